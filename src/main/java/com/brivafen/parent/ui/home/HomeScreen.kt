package com.brivafen.parent.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import com.brivafen.common.data.remote.dto.ChildCardDto
import com.brivafen.common.data.remote.dto.PauseStateDto
import com.brivafen.common.ui.component.SnBar
import com.brivafen.common.ui.component.SnCard
import com.brivafen.common.ui.component.SnEmptyView
import com.brivafen.common.ui.component.SnErrorView
import com.brivafen.common.ui.component.SnLoadingView
import com.brivafen.common.ui.component.SnPrimaryButton
import com.brivafen.common.ui.component.SnSecondaryButton
import com.brivafen.common.ui.component.SnSmallOutlineButton
import com.brivafen.common.ui.component.SnSoftCard
import com.brivafen.common.ui.component.SnTextButton
import com.brivafen.common.ui.component.SnTextField
import com.brivafen.common.ui.component.SnTopBar
import com.brivafen.common.ui.theme.SnColors
import com.brivafen.common.ui.theme.SnDimen
import com.brivafen.common.ui.theme.SnTypography
import com.brivafen.common.util.minutesToText
import com.brivafen.common.util.secondsToCountdown
import com.brivafen.parent.ui.main.ChildrenUiState
import com.brivafen.parent.ui.main.ChildrenViewModel
import com.brivafen.parent.ui.pause.LockOptionChip
import java.time.LocalTime
import kotlinx.coroutines.delay

/** 提示条自动消失前停留的时长。 */
private const val TOAST_MS = 3_000L
private val ADJUST_PRESETS = listOf(15, 30, 60)

/** 首页问候语，按本地时间分段：5–11 早上、11–13 中午、13–18 下午，其余晚上。 */
internal fun greetingText(hour: Int = LocalTime.now().hour): String {
    val part = when (hour) {
        in 5 until 11 -> "早上好"
        in 11 until 13 -> "中午好"
        in 13 until 18 -> "下午好"
        else -> "晚上好"
    }
    return "$part，今天也一起守护孩子"
}

@Composable
fun HomeScreen(
    vm: ChildrenViewModel,
    onChildClick: (String) -> Unit,
    onLoggedOut: () -> Unit,
) {
    val ui = vm.uiState
    val error = ui.error

    LaunchedEffect(ui.loggedOut) { if (ui.loggedOut) onLoggedOut() }
    // Keyed on the text, so a new toast restarts the timer; a null toast does nothing.
    LaunchedEffect(ui.toast) {
        if (ui.toast != null) {
            delay(TOAST_MS)
            vm.consumeToast()
        }
    }

    Column(modifier = Modifier.fillMaxSize()) {
        SnTopBar(title = "首页")

        ui.toast?.let { toast ->
            SnSoftCard(modifier = Modifier.padding(horizontal = SnDimen.pageHorizontal, vertical = SnDimen.space8)) {
                Text(toast, style = SnTypography.typography.bodyMedium, color = SnColors.ink)
            }
        }

        LazyColumn(
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(horizontal = SnDimen.pageHorizontal, vertical = SnDimen.space16),
            verticalArrangement = Arrangement.spacedBy(SnDimen.space12),
        ) {
            item(content = ComposableSingletonsHomeScreenKt.greetingHeader)

            ui.updateInfo?.let { info ->
                item {
                    SnCard {
                        Text("发现新版本 ${info.versionName}", style = SnTypography.typography.titleSmall, color = SnColors.prussianBlue)
                        if (info.changelog.isNotBlank()) {
                            Spacer(Modifier.height(SnDimen.space4))
                            Text(info.changelog, style = SnTypography.typography.bodySmall, color = SnColors.textSecondary)
                        }
                        if (ui.updateDownloading) {
                            Spacer(Modifier.height(SnDimen.space8))
                            SnBar(progress = ui.updateProgress / 100f, color = SnColors.prussianBlue)
                            Text("正在下载 ${ui.updateProgress}%", style = SnTypography.typography.labelSmall, color = SnColors.textSecondary)
                        }
                        ui.updateError?.let {
                            Spacer(Modifier.height(SnDimen.space4))
                            Text(it, style = SnTypography.typography.bodySmall, color = SnColors.doghouseRed)
                        }
                        Spacer(Modifier.height(SnDimen.space12))
                        SnPrimaryButton(text = "立即更新", onClick = vm::startUpdate, loading = ui.updateDownloading)
                        SnTextButton(
                            text = "以后再说",
                            onClick = vm::dismissUpdate,
                            modifier = Modifier.align(Alignment.End),
                            enabled = !ui.updateDownloading,
                        )
                    }
                }
            }

            // The full-page states show only while there is no list to keep on screen.
            when {
                ui.children.isEmpty() && ui.loading -> item {
                    SnLoadingView(message = "正在加载孩子列表…", modifier = Modifier.fillParentMaxHeight(0.6f))
                }
                ui.children.isEmpty() && error != null -> item {
                    SnErrorView(message = error, modifier = Modifier.fillParentMaxHeight(0.6f), onRetry = vm::refresh)
                }
                ui.children.isEmpty() -> item {
                    SnEmptyView(
                        title = "还没有绑定孩子",
                        modifier = Modifier.fillParentMaxHeight(0.6f),
                        description = "生成邀请码，在孩子手机上输入即可完成绑定",
                        actionLabel = "生成邀请码",
                        onAction = vm::generateInvite,
                    )
                }
                else -> {
                    if (error != null) {
                        item { Text(error, style = SnTypography.typography.bodySmall, color = SnColors.doghouseRed) }
                    }
                    items(ui.children, key = { it.uid }) { child ->
                        ChildCard(
                            child = child,
                            selected = child.uid == ui.selectedChildUid,
                            pause = ui.pauses[child.uid],
                            pauseRemaining = ui.pauseRemaining[child.uid],
                            // 0 from either side means the version is unknown, so no hint.
                            childUpdate = ui.childLatestVersionCode > 0 &&
                                child.appVersionCode in 1 until ui.childLatestVersionCode,
                            onSelect = { vm.selectChild(child.uid) },
                            onAdjust = { isPenalty -> vm.openAdjustDialog(child, isPenalty) },
                            onSettings = { onChildClick(child.uid) },
                        )
                    }
                    item {
                        SnSoftCard {
                            Text("邀请孩子绑定", style = SnTypography.typography.titleSmall, color = SnColors.textPrimary)
                            Text("再添一个孩子：生成邀请码，在孩子手机上输入", style = SnTypography.typography.bodySmall, color = SnColors.textSecondary)
                            Spacer(Modifier.height(SnDimen.space12))
                            SnSecondaryButton(text = "生成邀请码", onClick = vm::generateInvite, loading = ui.inviteLoading)
                        }
                    }
                }
            }
        }
    }

    ui.inviteCode?.let { code ->
        AlertDialog(
            onDismissRequest = vm::dismissInvite,
            confirmButton = { TextButton(onClick = vm::dismissInvite, content = ComposableSingletonsHomeScreenKt.okButtonLabel) },
            title = ComposableSingletonsHomeScreenKt.inviteDialogTitle,
            text = {
                Column {
                    Text(code, style = SnTypography.typography.displaySmall, color = SnColors.ink)
                    Spacer(Modifier.height(SnDimen.space8))
                    Text("在孩子手机上打开应用，输入这个邀请码即可完成绑定", style = SnTypography.typography.bodySmall, color = SnColors.textSecondary)
                }
            },
            containerColor = SnColors.paper,
        )
    }

    ui.adjustTarget?.let { target ->
        AdjustDialog(
            ui = ui,
            target = target,
            onSwitchMode = vm::switchAdjustMode,
            onSubmit = { vm.adjustTime(it) },
            onClose = vm::closeAdjustDialog,
        )
    }
}

@Composable
private fun ChildCard(
    child: ChildCardDto,
    selected: Boolean,
    pause: PauseStateDto?,
    pauseRemaining: Long?,
    childUpdate: Boolean,
    onSelect: () -> Unit,
    onAdjust: (isPenalty: Boolean) -> Unit,
    onSettings: () -> Unit,
) {
    SnCard(onClick = onSelect) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                child.displayName.ifBlank { "孩子" },
                modifier = Modifier.weight(1f),
                style = SnTypography.typography.titleMedium,
                color = SnColors.textPrimary,
            )
            if (selected) {
                Text(
                    "当前",
                    modifier = Modifier
                        .background(SnColors.ink, RoundedCornerShape(SnDimen.radiusBadge))
                        .padding(horizontal = SnDimen.space8, vertical = SnDimen.space4),
                    style = SnTypography.typography.labelSmall,
                    color = SnColors.paper,
                )
                Spacer(Modifier.width(SnDimen.space8))
            }
            Text(
                if (child.online) "在线" else "离线",
                style = SnTypography.typography.labelMedium,
                color = if (child.online) SnColors.prussianBlue else SnColors.textDisabled,
            )
        }
        if (pause != null) {
            // The ticking value wins over the snapshot; a negative one means no time limit.
            val remaining = pauseRemaining ?: pause.pauseRemainingSeconds
            Text(
                if (remaining < 0) "已锁定 · 未设时限" else "已锁定 · 还剩 ${secondsToCountdown(remaining)}",
                style = SnTypography.metricNumberSmall,
                color = SnColors.doghouseRed,
            )
        }
        Spacer(Modifier.height(SnDimen.space8))
        Text(
            "今日已用 ${minutesToText(child.todayUsedMinutes)} / 上限 ${minutesToText(child.todayLimitMinutes)}",
            style = SnTypography.typography.bodySmall,
            color = SnColors.textSecondary,
        )
        Spacer(Modifier.height(SnDimen.space4))
        SnBar(
            progress = if (child.todayLimitMinutes > 0) child.todayUsedMinutes.toFloat() / child.todayLimitMinutes else 0f,
            color = if (child.todayRemainingMinutes > 0) SnColors.prussianBlue else SnColors.doghouseRed,
        )
        Spacer(Modifier.height(SnDimen.space4))
        Text("剩余 ${minutesToText(child.todayRemainingMinutes)}", style = SnTypography.metricNumberSmall, color = SnColors.ink)
        if (child.guardReleased) {
            Text("已解除守护，孩子手机暂不受管控", style = SnTypography.typography.bodySmall, color = SnColors.doghouseRed)
        }
        if (childUpdate) {
            Text("孩子端有新版本可更新", style = SnTypography.typography.labelSmall, color = SnColors.prussianBlue)
        }
        Spacer(Modifier.height(SnDimen.space12))
        Row(
            horizontalArrangement = Arrangement.spacedBy(SnDimen.space8),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            SnSmallOutlineButton(text = "加时", onClick = { onAdjust(false) })
            SnSmallOutlineButton(text = "扣时", onClick = { onAdjust(true) })
            Spacer(Modifier.weight(1f))
            SnTextButton(text = "设置", onClick = onSettings)
        }
    }
}

@Composable
private fun AdjustDialog(
    ui: ChildrenUiState,
    target: ChildCardDto,
    onSwitchMode: (Boolean) -> Unit,
    onSubmit: (Int) -> Unit,
    onClose: () -> Unit,
) {
    // Dropped with the dialog, so each opening starts blank.
    var minutesText by remember { mutableStateOf("") }
    val penalty = ui.adjustIsPenalty
    val name = target.displayName.ifBlank { "孩子" }
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            if (ui.adjustSuccess) {
                TextButton(onClick = onClose, content = ComposableSingletonsHomeScreenKt.okButtonLabel)
            } else {
                SnTextButton(text = "取消", onClick = onClose)
            }
        },
        title = {
            Text(
                if (penalty) "给 $name 扣时" else "给 $name 加时",
                style = SnTypography.typography.titleLarge,
                color = SnColors.textPrimary,
            )
        },
        text = {
            if (ui.adjustSuccess) {
                val n = ui.adjustAddedMinutes
                Text(
                    if (penalty) "已扣减 $n 分钟" else "已增加 $n 分钟",
                    style = SnTypography.typography.bodyLarge,
                    color = SnColors.textPrimary,
                )
            } else {
                Column(verticalArrangement = Arrangement.spacedBy(SnDimen.space12)) {
                    Row(horizontalArrangement = Arrangement.spacedBy(SnDimen.space8)) {
                        LockOptionChip("加时", !penalty) { onSwitchMode(false) }
                        LockOptionChip("扣时", penalty) { onSwitchMode(true) }
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(SnDimen.space8)) {
                        ADJUST_PRESETS.forEach { m ->
                            LockOptionChip("$m 分", minutesText == "$m") { minutesText = "$m" }
                        }
                    }
                    // Digits only, at most 3; the range 1–240 is the view model's check.
                    SnTextField(
                        value = minutesText,
                        onValueChange = { v -> minutesText = v.filter { it.isDigit() }.take(3) },
                        label = "分钟（1-240）",
                        placeholder = "例如 20",
                        isError = ui.error != null,
                        errorMessage = ui.error,
                        keyboardType = KeyboardType.Number,
                        enabled = !ui.adjustSubmitting,
                    )
                    SnPrimaryButton(
                        text = if (penalty) "确认扣时" else "确认加时",
                        onClick = { onSubmit(minutesText.toIntOrNull() ?: 0) },
                        loading = ui.adjustSubmitting,
                    )
                }
            }
        },
        containerColor = SnColors.paper,
    )
}
