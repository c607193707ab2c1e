/*
 * Shows a parent's usage-statistics screen for the child picked in a shared ChildrenViewModel,
 * using data loaded by a StatsViewModel. Whenever the selected child's uid changes, an effect asks
 * StatsViewModel to load that child, and period chips call selectPeriod. The screen then draws a
 * headline row, an optional trend chart, app and system ranking bars, the latest day's time slots
 * and any error text. All of these come from the StatsViewModel state; the small composables below
 * only style what StatsScreen passes them.
 */
package com.brivafen.parent.ui.stats

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.brivafen.common.ui.component.SnBar
import com.brivafen.common.ui.component.SnEmptyView
import com.brivafen.common.ui.component.SnLoadingView
import com.brivafen.common.ui.component.SnTopBar
import com.brivafen.common.ui.theme.SnColors
import com.brivafen.common.ui.theme.SnDimen
import com.brivafen.common.ui.theme.SnTypography
import com.brivafen.common.util.minutesToText
import com.brivafen.parent.ui.main.ChildrenViewModel
import com.patrykandpatrick.vico.compose.cartesian.CartesianChartHost
import com.patrykandpatrick.vico.compose.cartesian.rememberCartesianChart
import com.patrykandpatrick.vico.compose.cartesian.axis.rememberBottom
import com.patrykandpatrick.vico.compose.cartesian.axis.rememberStart
import com.patrykandpatrick.vico.compose.cartesian.layer.rememberLineCartesianLayer
import com.patrykandpatrick.vico.core.cartesian.axis.HorizontalAxis
import com.patrykandpatrick.vico.core.cartesian.axis.VerticalAxis
import com.patrykandpatrick.vico.core.cartesian.data.CartesianChartModelProducer
import com.patrykandpatrick.vico.core.cartesian.data.lineSeries

/**
 * 家长端 — 使用统计。
 *
 * 说明：
 * - 选孩子后拉取该孩子的使用统计。
 * - 趋势点不足 2 个时"趋势"自动隐藏（避免只有一个点的无意义折线）。
 */
@Composable
fun StatsScreen(childrenViewModel: ChildrenViewModel) {
    val childrenState = childrenViewModel.uiState
    val current = childrenViewModel.currentChild()

    val statsViewModel: StatsViewModel = viewModel()
    val state = statsViewModel.uiState

    // 选中孩子变化时拉取统计
    LaunchedEffect(current?.uid) {
        // The effect restarts only when the uid changes. A null uid (no current child) loads
        // nothing, so whatever stats the view model already holds stay in its state.
        current?.uid?.let { statsViewModel.load(it) }
    }

    Column(modifier = Modifier.fillMaxSize()) {
        SnTopBar(title = "使用统计")

        // Column is inline, so this return leaves StatsScreen itself and nothing below the top bar
        // and empty view is composed.
        if (childrenState.children.isEmpty()) {
            SnEmptyView(
                title = "还没有绑定孩子",
                modifier = Modifier.weight(1f),
                description = "绑定后即可查看使用统计",
            )
            return
        }

        // 孩子切换
        LazyRow(
            modifier = Modifier.fillMaxWidth(),
            contentPadding = PaddingValues(horizontal = SnDimen.pageHorizontal, vertical = SnDimen.space12),
            horizontalArrangement = Arrangement.spacedBy(SnDimen.space8),
        ) {
            // Uids are used as lazy-list keys, so they must be unique within the list; LazyRow
            // rejects duplicate keys. Tapping a chip only updates the selection, and the resulting
            // uid change reaches the LaunchedEffect above.
            items(childrenState.children, key = { it.uid }) { child ->
                ChildChip(
                    label = child.displayName.ifBlank { "孩子" },
                    selected = child.uid == childrenState.selectedChildUid,
                    onClick = { childrenViewModel.selectChild(child.uid) },
                )
            }
        }

        // 时间范围选择
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = SnDimen.pageHorizontal),
            horizontalArrangement = Arrangement.spacedBy(SnDimen.space8),
        ) {
            // One chip per StatsPeriod entry, each given equal width by weight(1f), so adding an
            // entry narrows every chip.
            StatsPeriod.entries.forEach { period ->
                PeriodChip(
                    label = period.label,
                    selected = state.period == period,
                    onClick = { statsViewModel.selectPeriod(period) },
                    modifier = Modifier.weight(1f),
                )
            }
        }

        // The full-screen loader appears only on the first load. When data already exists, a
        // reload keeps showing the previous usage until new data replaces it.
        if (state.loading && state.usage == null) {
            SnLoadingView(message = "正在统计…")
            return
        }

        val usage = state.usage

        LazyColumn(
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(horizontal = SnDimen.pageHorizontal, vertical = SnDimen.space16),
            verticalArrangement = Arrangement.spacedBy(SnDimen.space16),
        ) {
            // 顶部大数（取今日 + 累计）
            item {
                // "Today" is the last entry in days and "total" sums every entry. For example,
                // days of 30 and 45 minutes give today 45 and total 75. With no usage both show
                // minutesToText(0).
                val days = usage?.days.orEmpty()
                Row(modifier = Modifier.fillMaxWidth()) {
                    MetricBlock(
                        label = "今日",
                        value = minutesToText(days.lastOrNull()?.totalMinutes ?: 0),
                        modifier = Modifier.weight(1f),
                    )
                    MetricBlock(
                        label = "累计",
                        value = minutesToText(days.sumOf { it.totalMinutes }),
                        modifier = Modifier.weight(1f),
                    )
                }
            }

            // 每日用量折线（≥2 个点才有意义；不足时隐藏，避免只有一个点的空折线）
            if ((usage?.days?.size ?: 0) >= 2) {
                // This is reached only when there are at least two days, so TrendChart never gets
                // an empty or single-point series from here.
                item {
                    val days = usage?.days.orEmpty()
                    TrendChart(
                        labels = days.map { it.date },
                        values = days.map { it.totalMinutes.toFloat() },
                    )
                }
            }

            // 应用使用排行（无服务端排行时回退本地排行）
            val ranking = usage?.appRanking ?: state.localRanking
            // The local ranking is used only when usage or its appRanking is null. A non-null but
            // empty server list is kept, and then this section is hidden.
            if (ranking.isNotEmpty()) {
                item {
                    // Bars are scaled against the largest entry, so the top app fills its bar. For
                    // example, 60 and 15 minutes give fractions 1.0 and 0.25. The floor of 1
                    // avoids dividing by zero when every entry is 0 minutes; those bars then get
                    // 0.
                    val maxMinutes = ranking.maxOf { it.minutes }.coerceAtLeast(1)
                    Column(verticalArrangement = Arrangement.spacedBy(SnDimen.space12)) {
                        Text(
                            text = "应用使用",
                            color = SnColors.textPrimary,
                            style = SnTypography.typography.titleSmall,
                        )
                        ranking.forEach { app ->
                            AppRankingRow(
                                name = app.name,
                                minutes = app.minutes,
                                fraction = app.minutes.toFloat() / maxMinutes,
                                barColor = SnColors.doghouseRed,
                            )
                        }
                    }
                }
            }

            // 系统使用（仅展示分钟数大于 0 的项）
            val system = (usage?.systemRanking ?: emptyList()).filter { it.minutes > 0 }
            // Zero-minute entries are removed before both the emptiness check and the max, so the
            // section is hidden when every system entry is zero.
            if (system.isNotEmpty()) {
                item {
                    // Same scaling as the app ranking; after the filter the max is already at
                    // least 1, so the floor does not change it here.
                    val maxMinutes = system.maxOf { it.minutes }.coerceAtLeast(1)
                    Column(verticalArrangement = Arrangement.spacedBy(SnDimen.space12)) {
                        Text(
                            text = "系统使用",
                            color = SnColors.textPrimary,
                            style = SnTypography.typography.titleSmall,
                        )
                        system.forEach { entry ->
                            AppRankingRow(
                                name = entry.name,
                                minutes = entry.minutes,
                                fraction = entry.minutes.toFloat() / maxMinutes,
                                barColor = SnColors.prussianBlue,
                            )
                        }
                    }
                }
            }

            // 时段使用（最近一天）
            val today = usage?.days?.lastOrNull()
            // "Today" here means the last element of days, the same entry used for the headline
            // figure. Slots of earlier days are not shown.
            if (today != null && today.slots.isNotEmpty()) {
                item {
                    Column {
                        Text(
                            text = "时段使用",
                            color = SnColors.textPrimary,
                            style = SnTypography.typography.titleSmall,
                        )
                        Spacer(Modifier.height(SnDimen.space8))
                        // Each slot is shown as its own toString output, with no formatting
                        // applied on this screen.
                        today.slots.forEach { slot ->
                            Text(
                                text = slot.toString(),
                                color = SnColors.textSecondary,
                                style = SnTypography.typography.bodySmall,
                            )
                        }
                    }
                }
            }

            // The error is added after the data sections instead of replacing them, so stale or
            // partial stats stay visible alongside the message.
            if (state.error != null) {
                item {
                    Text(
                        text = state.error.orEmpty(),
                        color = SnColors.doghouseRed,
                        style = SnTypography.typography.bodySmall,
                    )
                }
            }

            // Trailing spacer adds extra room after the last section on top of the list's bottom
            // content padding.
            item { Spacer(Modifier.height(SnDimen.space16)) }
        }
    }
}

/**
 * Selected chips use a dark fill with light text, and unselected chips use the input background.
 * The whole padded box is the tap target.
 */
@Composable
internal fun ChildChip(label: String, selected: Boolean, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(SnDimen.radiusBadge))
            .background(if (selected) SnColors.prussianBlue else SnColors.inputBackground)
            .clickable(onClick = onClick)
            .padding(horizontal = SnDimen.space16, vertical = SnDimen.space12),
        contentAlignment = Alignment.TopStart,
    ) {
        Text(
            text = label,
            color = if (selected) SnColors.textOnDark else SnColors.textSecondary,
            style = SnTypography.typography.labelMedium,
        )
    }
}

/**
 * Callers pass a weighted modifier, and the fixed minTouchTarget height keeps each chip tappable
 * however narrow the weight makes it.
 */
@Composable
private fun PeriodChip(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier
            .height(SnDimen.minTouchTarget)
            .clip(RoundedCornerShape(SnDimen.radiusBadge))
            .background(
                if (selected) SnColors.doghouseRed.copy(alpha = 0.12f) else SnColors.inputBackground
            )
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            color = if (selected) SnColors.doghouseRed else SnColors.textDisabled,
            style = SnTypography.typography.labelMedium,
        )
    }
}

/**
 * Label above, large value below; the value is a preformatted string, so callers decide units.
 */
@Composable
internal fun MetricBlock(label: String, value: String, modifier: Modifier = Modifier) {
    Column(modifier = modifier) {
        Text(text = label, color = SnColors.textSecondary, style = SnTypography.typography.labelSmall)
        Spacer(Modifier.height(SnDimen.space4))
        Text(text = value, color = SnColors.doghouseRed, style = SnTypography.typography.headlineMedium)
    }
}

/**
 * The name takes the remaining width and is cut to one line, so the minutes text on the right is
 * never pushed off. The fraction goes straight to SnBar, so callers are expected to scale it into
 * 0..1.
 */
@Composable
private fun AppRankingRow(
    name: String,
    minutes: Int,
    fraction: Float,
    barColor: Color,
) {
    Column {
        Row {
            Text(
                text = name,
                modifier = Modifier.weight(1f),
                color = SnColors.textPrimary,
                style = SnTypography.typography.bodySmall,
                maxLines = 1,
            )
            Text(
                text = minutesToText(minutes),
                color = SnColors.textSecondary,
                style = SnTypography.typography.labelSmall,
            )
        }
        Spacer(Modifier.height(SnDimen.space4))
        SnBar(progress = fraction, color = barColor)
    }
}

/**
 * The producer is remembered once per call site, and each new values list (compared by equality)
 * triggers a fresh transaction that replaces the series. X values are positions 0 to n-1, not
 * dates, so the chart's bottom axis counts points. The date labels are drawn separately in the row
 * below.
 */
@Composable
internal fun TrendChart(labels: List<String>, values: List<Float>) {
    // 每日用量折线
    val producer = remember { CartesianChartModelProducer() }
    LaunchedEffect(values) {
        producer.runTransaction {
            lineSeries { series(values.indices.map { it.toDouble() }, values.map { it.toDouble() }) }
        }
    }
    CartesianChartHost(
        chart = rememberCartesianChart(
            rememberLineCartesianLayer(),
            startAxis = VerticalAxis.rememberStart(),
            bottomAxis = HorizontalAxis.rememberBottom(),
        ),
        modelProducer = producer,
        modifier = Modifier
            .fillMaxWidth()
            .height(180.dp),
    )
    Spacer(Modifier.height(SnDimen.space4))
    // X 轴标签
    Row(modifier = Modifier.fillMaxWidth()) {
        // Each label gets an equal-width cell cut to one line. The labels sit under the chart as a
        // plain row rather than on the chart's axis, so many days make every cell narrow.
        labels.forEach { label ->
            Text(
                text = label,
                modifier = Modifier.weight(1f),
                color = SnColors.textDisabled,
                style = SnTypography.typography.labelSmall,
                textAlign = TextAlign.Center,
                maxLines = 1,
            )
        }
    }
}
