/*
 * Builds the parent's settings screen for one child. ChildSettingsScreen has
 * ChildSettingsViewModel load the child's policy, then lays out a scrolling list of items built
 * from the shared ui state and the view model. The sections below take plain values and callbacks
 * and keep only short-lived editor state in remember. Every change goes back through a callback,
 * so the view model does validation and saving, while `saving` disables the buttons during a
 * request. Time slots and downtime are stored as one entry per weekday; groupByWindow folds equal
 * windows into one row, and edit or delete then act on the whole group's ids or indices.
 */
package com.brivafen.parent.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.lifecycle.viewmodel.compose.viewModel
import com.brivafen.common.data.remote.dto.AppInfoDto
import com.brivafen.common.data.remote.dto.AppLimitRuleDto
import com.brivafen.common.data.remote.dto.PolicyDto
import com.brivafen.common.data.remote.dto.TimeAdjustmentDto
import com.brivafen.common.data.remote.dto.TimeAdjustmentSummaryDto
import com.brivafen.common.ui.component.SnCard
import com.brivafen.common.ui.component.SnErrorView
import com.brivafen.common.ui.component.SnLoadingView
import com.brivafen.common.ui.component.SnOutlineButton
import com.brivafen.common.ui.component.SnPickerSheet
import com.brivafen.common.ui.component.SnPrimaryButton
import com.brivafen.common.ui.component.SnSecondaryButton
import com.brivafen.common.ui.component.SnSmallOutlineButton
import com.brivafen.common.ui.component.SnTextButton
import com.brivafen.common.ui.component.SnTextField
import com.brivafen.common.ui.component.SnTopBar
import com.brivafen.common.ui.theme.SnColors
import com.brivafen.common.ui.theme.SnDimen
import com.brivafen.common.ui.theme.SnTypography
import com.brivafen.common.util.minutesToText
import com.brivafen.parent.ui.pause.LockOptionChip
import com.brivafen.parent.ui.pause.PauseLockDialog
import com.brivafen.parent.ui.pause.pauseUntilText
import kotlinx.coroutines.delay

/** 提示条停留的时长，之后自动消失。 */
private const val TOAST_MS = 3_000L
/** dayOfWeek 1 = 周一 … 7 = 周日。 */
private val WEEKDAYS = listOf("周一", "周二", "周三", "周四", "周五", "周六", "周日")
/** 今天临时加减的预设：分钟 to 是否扣减。 */
private val ADJUST_PRESETS = listOf(15 to false, 30 to false, 60 to false, 15 to true, 30 to true)

@Composable
fun ChildSettingsScreen(
    childUid: String,
    onBack: () -> Unit,
    onOpenReview: () -> Unit,
) {
    // viewModel() returns the instance scoped to the current ViewModelStoreOwner, so it and its
    // uiState outlive recomposition.
    val viewModel: ChildSettingsViewModel = viewModel()
    val state = viewModel.uiState
    // Keyed on childUid, so opening another child's settings loads again; the retry button below
    // calls load with force = true instead.
    LaunchedEffect(childUid) { viewModel.load(childUid) }
    // Keyed on the toast, so a new one restarts the timer and each stays readable the full time.
    LaunchedEffect(state.toast) {
        if (state.toast != null) {
            delay(TOAST_MS)
            // If the screen leaves composition during the delay, the effect is cancelled and this
            // consume call never runs.
            viewModel.consumeToast()
        }
    }
    // Hoisted above the when, so the effect below can drive the list that is only composed in the
    // last branch.
    val listState = rememberLazyListState()
    // The banner is the list's first item, out of view once the list has moved (a focused field
    // scrolls it too), so each new message scrolls back to it.
    LaunchedEffect(state.toast, state.error) {
        if (state.toast != null || state.error != null) listState.animateScrollToItem(0)
    }
    // A blank name falls back to a generic word, used both in the top bar title and in the pause
    // dialog.
    val childName = state.childName.ifBlank { "孩子" }

    Column(modifier = Modifier.fillMaxSize().background(SnColors.background)) {
        SnTopBar(title = "${childName}的设置", onNavigateBack = onBack)
        val policy = state.policy
        when {
            // Once a policy is loaded, reloads keep the list on screen instead of the spinner.
            policy == null && state.loading -> SnLoadingView(
                message = "正在读取规则…",
                modifier = Modifier.weight(1f),
            )
            // Reached only when nothing is loading and no policy exists. A null error still gets a
            // default message, and retry forces a reload.
            policy == null -> SnErrorView(
                message = state.error ?: "读取规则失败",
                modifier = Modifier.weight(1f),
                onRetry = { viewModel.load(childUid, force = true) },
            )
            else -> LazyColumn(
                modifier = Modifier.weight(1f),
                state = listState,
                contentPadding = PaddingValues(horizontal = SnDimen.pageHorizontal, vertical = SnDimen.space16),
                verticalArrangement = Arrangement.spacedBy(SnDimen.space24),
            ) {
                // The banner must stay at index 0, because the scroll effect above always returns
                // to item 0 to reveal a new message.
                item { FeedbackBannerItem(state)(this) }
                item(content = TimeRulesItem(policy).content)
                item(content = TotalLimitItem(policy, state, viewModel).content)
                item { with(TodayAdjustmentsItem(state, viewModel)) { Content() } }
                item { with(TimeSlotsItem(policy, state, viewModel)) { Content() } }
                item { with(DowntimeItem(policy, state, viewModel)) { Content() } }
                item { with(AppsItem(state, policy, viewModel)) { Content() } }
                item(content = PauseItem(state, viewModel).content)
                item(content = EnglishPlanItem(state, onOpenReview, viewModel).content)
                item(content = ReleaseGuardItem(state, viewModel).content)
            }
        }
    }

    // Drawn outside the Column, so the dialog overlays whichever branch is showing. Its open flag,
    // progress and error all come from the view model's state.
    if (state.pausePickerOpen) {
        PauseLockDialog(
            childName = childName,
            submitting = state.pauseSubmitting,
            error = state.pauseError,
            onConfirm = viewModel::requestPause,
            onDismiss = viewModel::closePausePicker,
        )
    }
}

@Composable
internal fun TimeRulesSummary(policy: PolicyDto?) {
    // With no policy the summary returns early and draws nothing at all.
    val p = policy ?: return
    Section("当前规则", "孩子端现在按这些规则执行") {
        // These are raw entry counts. A slot stored on Monday to Friday counts as 5 here, even
        // though TimeSlotsSection shows it as one grouped row.
        listOf(
            "每日总时长" to totalLimitText(p.totalLimitMinutes),
            "可用时段" to "${p.timeSlots.size} 条",
            "停用时间" to "${p.downtime.size} 条",
            "按星期规则" to "${p.appLimitRules.size} 个应用",
            "锁定手机" to if (p.pause?.paused == true) "已锁定" else "未锁定",
        ).forEach { (label, value) ->
            Row(Modifier.fillMaxWidth().padding(vertical = SnDimen.space4)) {
                Text(label, Modifier.weight(1f), style = SnTypography.typography.bodyMedium, color = SnColors.textSecondary)
                Text(value, style = SnTypography.typography.bodyMedium, color = SnColors.textPrimary)
            }
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun TotalLimitSection(
    policy: PolicyDto?,
    saving: Boolean,
    onSetLimit: (Int) -> Unit,
    onAdjustTime: (Int, Boolean) -> Unit,
) {
    // A missing policy reads as 0, which totalLimitText shows as unlimited.
    val total = policy?.totalLimitMinutes ?: 0
    // Re-seeded when the saved total changes, so the field follows what the server holds.
    var text by remember(total) { mutableStateOf(total.toString()) }
    Section("每日总时长", "当前：${totalLimitText(total)}（0 = 不限）") {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // MinutesField keeps at most four digits and the save button is off while the text is
            // empty, so text.toInt() cannot throw; values up to 9999 still reach onSetLimit.
            MinutesField("每日总时长（分钟，0-1440）", text, { text = it }, Modifier.weight(1f))
            Spacer(Modifier.width(SnDimen.space8))
            // The 0-1440 check is the view model's; its message shows in the banner.
            SnSmallOutlineButton("保存", onClick = { onSetLimit(text.toInt()) }, enabled = !saving && text.isNotEmpty())
        }
        Spacer(Modifier.height(SnDimen.space16))
        Text("今天临时加减", style = SnTypography.typography.labelMedium, color = SnColors.textSecondary)
        Spacer(Modifier.height(SnDimen.space8))
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(SnDimen.space8),
            verticalArrangement = Arrangement.spacedBy(SnDimen.space8),
        ) {
            // Each preset becomes one button. For example, 15 to true is labelled "−15 分钟" and
            // calls onAdjustTime(15, true).
            ADJUST_PRESETS.forEach { (minutes, penalty) ->
                SnSmallOutlineButton(
                    text = if (penalty) "−$minutes 分钟" else "+$minutes 分钟",
                    onClick = { onAdjustTime(minutes, penalty) },
                    enabled = !saving,
                )
            }
        }
    }
}

@Composable
internal fun TodayAdjustmentsSection(
    adjustments: List<TimeAdjustmentDto>,
    summary: TimeAdjustmentSummaryDto?,
    saving: Boolean,
    onCancel: (Long) -> Unit,
    onClearToday: () -> Unit,
) {
    Section("今天的加减记录", "撤销后按剩下的记录重新计算今天的可用时长") {
        // The totals line appears only when a summary exists, independent of whether any
        // adjustments are listed.
        if (summary != null) {
            Text(
                "加 ${summary.bonusMinutes} / 扣 ${summary.penaltyMinutes} / 净 ${summary.netMinutes} 分钟",
                style = SnTypography.typography.titleSmall,
                color = SnColors.ink,
            )
            Spacer(Modifier.height(SnDimen.space8))
        }
        if (adjustments.isEmpty()) EmptyLine("今天还没有加减时间")
        adjustments.forEach { a ->
            Row(Modifier.fillMaxWidth().padding(vertical = SnDimen.space4), verticalAlignment = Alignment.CenterVertically) {
                // Any type other than "penalty" is shown as a bonus.
                Text(
                    "${if (a.type == "penalty") "扣" else "加"} ${a.minutes} 分钟 · ${clockText(a.createdAt)}",
                    Modifier.weight(1f),
                    style = SnTypography.typography.bodyMedium,
                    color = SnColors.textPrimary,
                )
                // Undo addresses one entry by its id, not by its position in the list.
                SnSmallOutlineButton("撤销", onClick = { onCancel(a.id) }, enabled = !saving)
            }
        }
        // The clear-all button appears only when there is at least one entry to clear.
        if (adjustments.isNotEmpty()) {
            Spacer(Modifier.height(SnDimen.space8))
            SnOutlineButton("清零今天的调整", onClick = onClearToday, modifier = Modifier.fillMaxWidth(), enabled = !saving)
        }
    }
}

@Composable
internal fun TimeSlotsSection(
    policy: PolicyDto,
    saving: Boolean,
    onAdd: (Set<Int>, Int, Int, Int) -> Unit,
    onUpdate: (List<String>, Set<Int>, Int, Int, Int) -> Unit,
    onRemove: (List<String>) -> Unit,
) {
    // A group without ids stands for a slot being added.
    var editing by remember { mutableStateOf<TimeSlotGroup?>(null) }
    // Recomputed only when the timeSlots list changes. For example, Monday and Tuesday entries for
    // 08:00–21:00 without a sub-limit become one group with days [1, 2] and both entries' ids.
    val groups = remember(policy.timeSlots) {
        groupByWindow(policy.timeSlots, { slot ->
            // Same normalising as the view model: a sub-limit only counts when it is switched on.
            val sub = if (slot.hasSubLimit) slot.subLimitMinutes else 0
            // Because of the normalising, a slot with hasSubLimit true and 0 minutes gets the key
            // (start, end, false, 0). It therefore merges with a slot that has no sub-limit.
            TimeSlotKey(slot.startMinuteOfDay, slot.endMinuteOfDay, sub > 0, sub)
        }) { it.dayOfWeek }.map { g ->
            TimeSlotGroup(
                g.key.startMinute, g.key.endMinute, g.key.hasSubLimit, g.key.subLimitMinutes,
                g.days, g.indices.map { policy.timeSlots[it].id },
            )
        }
    }
    Section("可用时段", "设了时段后，孩子只能在这些时间里用手机；不设 = 全天可用") {
        if (groups.isEmpty()) EmptyLine("还没有设置可用时段")
        groups.forEach { g ->
            RuleRow(
                title = daysText(g.days),
                detail = "${hhmm(g.startMinute)}–${hhmm(g.endMinute)}" +
                    if (g.hasSubLimit) " · 其间最多 ${minutesToText(g.subLimitMinutes)}" else "",
                saving = saving,
                onEdit = { editing = g },
                onDelete = { onRemove(g.ids) },
            )
        }
        Spacer(Modifier.height(SnDimen.space8))
        SnSecondaryButton("添加可用时段", onClick = {
            editing = TimeSlotGroup(8 * 60, 21 * 60, false, 0, emptyList(), emptyList())
        }, modifier = Modifier.fillMaxWidth(), enabled = !saving)
    }
    editing?.let { g ->
        TimeSlotEditor(g, onDismiss = { editing = null }) { days, start, end, sub ->
            if (g.ids.isEmpty()) onAdd(days, start, end, sub) else onUpdate(g.ids, days, start, end, sub)
            editing = null
        }
    }
}

@Composable
private fun TimeSlotEditor(
    group: TimeSlotGroup,
    onDismiss: () -> Unit,
    onConfirm: (Set<Int>, Int, Int, Int) -> Unit,
) {
    // These states have no remember keys. Closing sets editing to null, which removes the editor
    // from composition, so the next open seeds fresh from its group.
    var days by remember { mutableStateOf(group.days.toSet()) }
    val start = remember { mutableStateOf(hhmm(group.startMinute)) }
    val end = remember { mutableStateOf(hhmm(group.endMinute)) }
    var sub by remember { mutableStateOf(group.subLimitMinutes.toString()) }
    // The first field still to fix; order and range checks are the view model's (banner).
    val pending = when {
        days.isEmpty() -> TimeSlotField.Days
        parseHhmm(start.value) == null -> TimeSlotField.Start
        parseHhmm(end.value) == null -> TimeSlotField.End
        // An empty sub-limit blocks confirm, while "0" is accepted and means no limit inside the
        // window.
        sub.isEmpty() -> TimeSlotField.SubLimit
        else -> null
    }
    SnPickerSheet(
        title = if (group.ids.isEmpty()) "添加可用时段" else "编辑可用时段",
        note = "选中的每一天都按这个时段算",
        onConfirm = { onConfirm(days, parseHhmm(start.value)!!, parseHhmm(end.value)!!, sub.toInt()) },
        onDismiss = onDismiss,
        confirmEnabled = pending == null,
    ) {
        WeekdayToggles(days, pending == TimeSlotField.Days) { days = it }
        TimeRangeFields(start, end, pending == TimeSlotField.Start, pending == TimeSlotField.End)
        MinutesField(
            "时段内最多可用（分钟）", sub, { sub = it },
            placeholder = "0 = 不限", isError = pending == TimeSlotField.SubLimit,
        )
    }
}

@Composable
internal fun DowntimeSection(
    policy: PolicyDto,
    saving: Boolean,
    onAdd: (Set<Int>, Int, Int) -> Unit,
    onUpdate: (List<Int>, Set<Int>, Int, Int) -> Unit,
    onRemove: (List<Int>) -> Unit,
) {
    // A group without indices stands for a range being added.
    var editing by remember { mutableStateOf<DowntimeGroup?>(null) }
    // Groups are keyed by the (start, end) pair. Their indices are positions in policy.downtime,
    // so onUpdate and onRemove receive list positions rather than ids.
    val groups = remember(policy.downtime) {
        groupByWindow(policy.downtime, { it.startMinuteOfDay to it.endMinuteOfDay }) { it.dayOfWeek }
            .map { DowntimeGroup(it.key.first, it.key.second, it.days, it.indices) }
    }
    Section("停用时间", "这些时间里孩子不能用手机，比如睡觉、上课") {
        if (groups.isEmpty()) EmptyLine("还没有设置停用时间")
        groups.forEach { g ->
            RuleRow(
                title = daysText(g.days),
                detail = "${hhmm(g.startMinute)}–${hhmm(g.endMinute)} 停用",
                saving = saving,
                onEdit = { editing = g },
                onDelete = { onRemove(g.indices) },
            )
        }
        Spacer(Modifier.height(SnDimen.space8))
        SnSecondaryButton("添加停用时间", onClick = {
            editing = DowntimeGroup(22 * 60, 24 * 60, emptyList(), emptyList())
        }, modifier = Modifier.fillMaxWidth(), enabled = !saving)
    }
    editing?.let { g ->
        DowntimeEditor(g, onDismiss = { editing = null }) { days, start, end ->
            if (g.indices.isEmpty()) onAdd(days, start, end) else onUpdate(g.indices, days, start, end)
            editing = null
        }
    }
}

@Composable
private fun DowntimeEditor(
    group: DowntimeGroup,
    onDismiss: () -> Unit,
    onConfirm: (Set<Int>, Int, Int) -> Unit,
) {
    var days by remember { mutableStateOf(group.days.toSet()) }
    val start = remember { mutableStateOf(hhmm(group.startMinute)) }
    val end = remember { mutableStateOf(hhmm(group.endMinute)) }
    // Days are checked first, then start, then end, so only the first problem is flagged at a
    // time.
    val pending = when {
        days.isEmpty() -> DowntimeTimeTarget.Days
        parseHhmm(start.value) == null -> DowntimeTimeTarget.Start
        parseHhmm(end.value) == null -> DowntimeTimeTarget.End
        else -> null
    }
    SnPickerSheet(
        title = if (group.indices.isEmpty()) "添加停用时间" else "编辑停用时间",
        note = "结束要晚于开始；跨过午夜请拆成两段（如 22:00–24:00 和 00:00–07:00）",
        onConfirm = { onConfirm(days, parseHhmm(start.value)!!, parseHhmm(end.value)!!) },
        onDismiss = onDismiss,
        confirmEnabled = pending == null,
    ) {
        WeekdayToggles(days, pending == DowntimeTimeTarget.Days) { days = it }
        TimeRangeFields(start, end, pending == DowntimeTimeTarget.Start, pending == DowntimeTimeTarget.End)
    }
}

@Composable
internal fun AppsSection(
    apps: List<AppInfoDto>,
    appLimitRules: Map<String, List<AppLimitRuleDto>>,
    saving: Boolean,
    onSetAppLimit: (String, Int?, String?, List<AppLimitRuleDto>) -> Unit,
) {
    // A non-null app keeps the limit sheet open; setting it back to null closes the sheet.
    var open by remember { mutableStateOf<AppInfoDto?>(null) }
    Section("应用限额", "点一个应用，设它的每日限额、黑白名单和按星期规则") {
        if (apps.isEmpty()) EmptyLine("孩子端还没有上报应用")
        apps.forEach { app ->
            val limit = when (app.listAction) {
                "whitelist" -> "白名单"
                "blacklist" -> "黑名单"
                else -> app.limitMinutes?.takeIf { it > 0 }?.let { "每天 ${minutesToText(it)}" } ?: "不限"
            }
            // Apps with no entry in the rule map get an empty list, so their rule count is 0.
            val ruleCount = appLimitRules[app.packageName].orEmpty().size
            Column(Modifier.fillMaxWidth().clickable { open = app }.padding(vertical = SnDimen.space8)) {
                Text(app.appName.ifBlank { app.packageName }, style = SnTypography.typography.titleSmall, color = SnColors.ink)
                Text(
                    "今天 ${minutesToText(app.todayMinutes)} · $limit" +
                        if (ruleCount > 0) " · $ruleCount 条按星期规则" else "",
                    style = SnTypography.typography.bodySmall,
                    color = SnColors.textSecondary,
                )
            }
        }
    }
    open?.let { app ->
        val limitText = remember(app) { mutableStateOf(app.limitMinutes?.takeIf { it > 0 }?.toString().orEmpty()) }
        val action = remember(app) { mutableStateOf(app.listAction) }
        val rules = remember(app) { mutableStateOf(appLimitRules[app.packageName].orEmpty()) }
        val editingRule = remember(app) { mutableStateOf<AppRuleEditTarget?>(null) }
        SnPickerSheet(
            title = app.appName.ifBlank { app.packageName },
            onConfirm = {
                onSetAppLimit(app.packageName, limitText.value.toIntOrNull()?.takeIf { it > 0 }, action.value, rules.value)
                open = null
            },
            onDismiss = { open = null },
            confirmText = "保存",
            confirmEnabled = !saving,
        ) {
            // Passes the stored limit rather than the typed text, which drives the hint in
            // AppLimitSheetContent.
            AppLimitSheetContent(app.limitMinutes, saving, limitText, action, rules, editingRule)
        }
        editingRule.value?.let { target ->
            AppRuleEditor(target, onDismiss = { editingRule.value = null }) { rule ->
                // Rules are kept in the sheet until its 保存 sends them all at once.
                rules.value = target.index?.let { i -> rules.value.toMutableList().also { it[i] = rule } }
                    ?: (rules.value + rule)
                editingRule.value = null
            }
        }
    }
}

@Composable
private fun AppRuleEditor(
    target: AppRuleEditTarget,
    onDismiss: () -> Unit,
    onSave: (AppLimitRuleDto) -> Unit,
) {
    // A new rule starts with no days and "0" minutes, which would mean fully blocked on the chosen
    // days.
    var days by remember { mutableStateOf(target.rule?.daysOfWeek.orEmpty().toSet()) }
    var minutes by remember { mutableStateOf((target.rule?.limitMinutes ?: 0).toString()) }
    SnPickerSheet(
        title = if (target.index == null) "添加按星期规则" else "编辑按星期规则",
        onConfirm = { onSave(AppLimitRuleDto(days.sorted(), minutes.toInt())) },
        onDismiss = onDismiss,
        confirmEnabled = days.isNotEmpty() && minutes.isNotEmpty(),
    ) {
        WeekdayToggles(days, days.isEmpty()) { days = it }
        MinutesField("这几天每天最多（分钟）", minutes, { minutes = it }, placeholder = "0 = 完全不能玩", isError = minutes.isEmpty())
    }
}

@Composable
internal fun AppRuleRow(
    rule: AppLimitRuleDto,
    saving: Boolean,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
) = RuleRow(
    title = daysText(rule.daysOfWeek),
    detail = if (rule.limitMinutes == 0) "完全不能玩" else "每天最多 ${minutesToText(rule.limitMinutes)}",
    saving = saving,
    onEdit = onEdit,
    onDelete = onDelete,
)

@Composable
internal fun ReleaseSection(
    saving: Boolean,
    guardReleased: Boolean,
    onRelease: () -> Unit,
    onResume: () -> Unit,
) {
    // Only releasing goes through this confirmation; resuming calls onResume directly.
    var confirming by remember { mutableStateOf(false) }
    Section("守护状态", if (guardReleased) "已解除守护：孩子端不再受限，也可以卸载" else "守护中：孩子端的限制和防卸载都在生效") {
        Text(
            "换手机或不再需要守护时可以解除；解除后随时能在这里恢复。",
            style = SnTypography.typography.bodySmall,
            color = SnColors.textSecondary,
        )
        Spacer(Modifier.height(SnDimen.space16))
        if (guardReleased) {
            // While saving, the resume button is disabled and shows its loading state.
            SnPrimaryButton("恢复守护", onClick = onResume, modifier = Modifier.fillMaxWidth(), enabled = !saving, loading = saving)
        } else {
            SnOutlineButton("解除守护", onClick = { confirming = true }, modifier = Modifier.fillMaxWidth(), enabled = !saving)
        }
    }
    if (confirming) {
        AlertDialog(
            onDismissRequest = { confirming = false },
            confirmButton = { SnTextButton("解除", onClick = { confirming = false; onRelease() }) },
            dismissButton = { SnTextButton("取消", onClick = { confirming = false }) },
            title = { Text("解除守护？") },
            text = { Text("解除后孩子端可以卸载，时间限制也不再生效；之后可以在这里恢复守护。") },
        )
    }
}

/** Every section: a title like PauseSection / EnglishPlanSection, then one card. */
@Composable
private fun Section(title: String, subtitle: String, content: @Composable ColumnScope.() -> Unit) {
    Column {
        Text(title, style = SnTypography.typography.titleLarge, color = SnColors.prussianBlue)
        Text(subtitle, style = SnTypography.typography.bodySmall, color = SnColors.textSecondary)
        Spacer(Modifier.height(SnDimen.space8))
        // The section's ColumnScope content is handed straight to SnCard as its body.
        SnCard(content = content)
    }
}

/** One editable rule: time slot or downtime group, or an app's weekly rule. */
@Composable
private fun RuleRow(title: String, detail: String, saving: Boolean, onEdit: () -> Unit, onDelete: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = SnDimen.space4), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, style = SnTypography.typography.bodyMedium, color = SnColors.textPrimary)
            Text(detail, style = SnTypography.typography.bodySmall, color = SnColors.textSecondary)
        }
        // Edit and delete are both disabled while saving, so a row cannot start a change during a
        // request.
        SnSmallOutlineButton("编辑", onClick = onEdit, enabled = !saving)
        Spacer(Modifier.width(SnDimen.space8))
        SnSmallOutlineButton("删除", onClick = onDelete, enabled = !saving)
    }
}

@Composable
private fun EmptyLine(text: String) {
    Text(text, style = SnTypography.typography.bodyMedium, color = SnColors.textSecondary)
}

/** The weekday row shared by the slot, downtime and app-rule editors. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun WeekdayToggles(days: Set<Int>, missing: Boolean, onChange: (Set<Int>) -> Unit) {
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(SnDimen.space8),
        verticalArrangement = Arrangement.spacedBy(SnDimen.space8),
    ) {
        // Position i maps to day i + 1, matching the WEEKDAYS numbering of 1 for Monday through 7
        // for Sunday.
        WEEKDAYS.forEachIndexed { i, name ->
            val day = i + 1
            // Tapping toggles membership. With days {1, 3}, tapping 周三 gives {1}, and tapping 周二
            // gives {1, 2, 3}.
            LockOptionChip(name, day in days) { onChange(if (day in days) days - day else days + day) }
        }
    }
    // Shown only when the caller flags the day set as missing, which every caller here does when
    // the set is empty.
    if (missing) Text("请至少选择一天", style = SnTypography.typography.labelSmall, color = SnColors.textSecondary)
    Spacer(Modifier.height(SnDimen.space12))
}

@Composable
private fun TimeRangeFields(start: MutableState<String>, end: MutableState<String>, startBad: Boolean, endBad: Boolean) {
    Row(horizontalArrangement = Arrangement.spacedBy(SnDimen.space8)) {
        listOf(Triple("开始", start, startBad), Triple("结束", end, endBad)).forEach { (label, text, bad) ->
            SnTextField(
                value = text.value,
                onValueChange = { v -> text.value = v.filter { it.isDigit() || it == ':' }.take(5) },
                modifier = Modifier.weight(1f),
                label = label,
                placeholder = "HH:mm",
                isError = bad,
                errorMessage = if (bad) "格式如 08:30" else null,
            )
        }
    }
    Spacer(Modifier.height(SnDimen.space12))
}

@Composable
private fun MinutesField(
    label: String,
    value: String,
    onChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String? = null,
    isError: Boolean = false,
) {
    // Digits only and at most 4, so a paste like "1a20" gives "120" and toInt cannot overflow.
    SnTextField(
        value = value,
        onValueChange = { v -> onChange(v.filter { it.isDigit() }.take(4)) },
        modifier = modifier,
        label = label,
        placeholder = placeholder,
        isError = isError,
        keyboardType = KeyboardType.Number,
    )
}

/** Rules equal in [key] on several weekdays become one group; indices point into [items]. */
internal fun <T, K> groupByWindow(items: List<T>, key: (T) -> K, day: (T) -> Int): List<WeekdayWindowGroup<K>> =
    items.withIndex().groupBy { key(it.value) }.map { (k, list) ->
        WeekdayWindowGroup(k, list.map { day(it.value) }.distinct().sorted(), list.map { it.index })
    }

/**
 * The match is on a set, so order and duplicates do not matter. For example, [5, 1, 2, 3, 4] gives
 * 工作日, [1, 3] gives "周一、周三", and a day outside 1..7 shows as "?".
 */
internal fun daysText(days: Collection<Int>): String = when (days.toSet()) {
    (1..7).toSet() -> "每天"
    (1..5).toSet() -> "工作日"
    setOf(6, 7) -> "周末"
    else -> days.distinct().sorted().joinToString("、") { WEEKDAYS.getOrElse(it - 1) { "?" } }
}

/** Minute of day → "HH:mm"; 1440 shows as "24:00", the end of the day. */
internal fun hhmm(minuteOfDay: Int): String =
    "${(minuteOfDay / 60).toString().padStart(2, '0')}:${(minuteOfDay % 60).toString().padStart(2, '0')}"

/** "H:mm" / "HH:mm" → minute of day (0..1440), or null. */
internal fun parseHhmm(text: String): Int? {
    // matchEntire needs the whole text to fit: one or two hour digits, a colon, then exactly two
    // minute digits. So "8:30" matches but "830" and "8:5" return null.
    val (h, m) = Regex("""(\d{1,2}):(\d{2})""").matchEntire(text)?.destructured ?: return null
    // The hour is bounded only through the total. "24:00" gives 1440 and passes, "24:01" gives
    // 1441 and fails, and "23:60" fails on the minute check.
    return (h.toInt() * 60 + m.toInt()).takeIf { m.toInt() < 60 && it <= 24 * 60 }
}

/** ISO time → local "HH:mm" as the pause card reads it; unreadable text is shown as it is. */
private fun clockText(iso: String): String = pauseUntilText(iso) ?: iso

/**
 * Zero or any negative value counts as unlimited.
 */
internal fun totalLimitText(minutes: Int): String = if (minutes <= 0) "不限" else minutesToText(minutes)
