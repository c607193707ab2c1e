/*
 * Shows a child's phone-lock status to the parent and collects the settings for a new lock.
 * PauseSection branches on dto.paused: when it is locked it shows LockedCard with the countdown
 * and a resume button, and otherwise an explanation card whose button calls onOpenPicker.
 * PauseLockDialog keeps the chip choice, the custom minutes and the note in local remembered
 * state. On confirm it passes the resolved minutes (null means no limit) and the note (null when
 * blank) to onConfirm. The submitting and error values come from the caller and disable or
 * annotate the controls; pauseUntilText formats the expected unlock time.
 */
package com.brivafen.parent.ui.pause

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.input.KeyboardType

import com.brivafen.common.data.remote.dto.PauseStateDto
import com.brivafen.common.ui.component.SnCard
import com.brivafen.common.ui.component.SnPickerSheet
import com.brivafen.common.ui.component.SnPrimaryButton
import com.brivafen.common.ui.component.SnSecondaryButton
import com.brivafen.common.ui.component.SnTextField
import com.brivafen.common.ui.component.snHatch
import com.brivafen.common.ui.theme.SnColors
import com.brivafen.common.ui.theme.SnDimen
import com.brivafen.common.ui.theme.SnTypography
import com.brivafen.common.util.secondsToCountdown
import java.time.LocalTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

// 「锁定手机」区块与对应 UI：
// - PauseSection：一键锁定按钮、已锁定态卡片；
// - PauseLockDialog：点「锁定手机」弹出的 sheet，选时长（预设 / 自定义 / 不设时限）+ 写备注。

private const val LOCK_MAX_MINUTES = 24 * 60
/**
 * Each entry becomes one chip, in list order, after the no-limit chip; the help text in
 * PauseSection names 15 / 30 / 60 literally and does not read this list.
 */
internal val LOCK_PRESETS = listOf(15, 30, 60)

/**
 * dto：手机锁定状态快照（paused=true 才算锁定）；
 * countdownSeconds：剩余秒数（负数表示未设时限）。
 */
@Composable
fun PauseSection(
    childName: String,
    dto: PauseStateDto?,
    countdownSeconds: Long,
    submitting: Boolean,
    onOpenPicker: () -> Unit,
    onResume: () -> Unit,
) {
    Column {
        Text(
            "锁定手机",
            style = SnTypography.typography.titleLarge,
            color = SnColors.prussianBlue,
        )
        Text(
            if (dto?.paused == true) "手机已锁定：孩子现在无法使用，解除后恢复正常策略"
            else "孩子现在用得停不下来时，一键把 $childName 的手机锁上",
            style = SnTypography.typography.bodySmall,
            color = SnColors.textSecondary,
        )

        Spacer(Modifier.height(SnDimen.space8))

        // Only an explicit true counts as locked; a null dto or a false paused flag both show the
        // unlocked card.
        if (dto?.paused == true) {
            // 已锁定：显示锁定状态卡片
            LockedCard(dto = dto, countdownSeconds = countdownSeconds, submitting = submitting, onResume = onResume)
        } else {
            // 未锁定：卡片 + 说明 + 锁定按钮
            SnCard {
                Text(
                    "锁定后孩子手机立刻进入禁止操控状态：不受时段与剩余时长影响，也不能靠等待或改系统时间绕过。",
                    style = SnTypography.typography.bodySmall,
                    color = SnColors.textSecondary,
                )
                Spacer(Modifier.height(SnDimen.space4))
                Text(
                    "默认不设时限，只有你在这里点「解除锁定」才会恢复；也可以选 15 / 30 / 60 分钟，到点自动解除。",
                    style = SnTypography.typography.labelSmall,
                    color = SnColors.textDisabled,
                )
                Spacer(Modifier.height(SnDimen.space16))
                // While a request is in flight the button is disabled and shows loading, so the
                // picker cannot be reopened.
                SnPrimaryButton(
                    text = "锁定手机",
                    onClick = onOpenPicker,
                    enabled = !submitting,
                    loading = submitting,
                )
            }
        }
    }
}

/**
 * Renders the locked state, with the countdown or a no-limit label, the expected unlock clock
 * time, the optional note and a resume button that calls onResume.
 */
@Composable
private fun LockedCard(
    dto: PauseStateDto,
    countdownSeconds: Long,
    submitting: Boolean,
    onResume: () -> Unit,
) {
    val shape = RoundedCornerShape(SnDimen.radiusCard)
    // 剩余秒数为负表示未设时限，不按倒计时显示。
    val noLimit = dto.pauseRemainingSeconds < 0 || countdownSeconds < 0
    // 底色 + 斜纹 + 描边
    val cardModifier = Modifier
        .fillMaxWidth()
        .clip(shape)
        .background(SnColors.wash)
        .snHatch()
        .border(SnDimen.borderWidth, SnColors.panelBorder, shape)
        .padding(SnDimen.cardPadding)

    Column(modifier = cardModifier) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("已锁定手机", style = SnTypography.typography.titleSmall, color = SnColors.ink)
            Spacer(Modifier.width(SnDimen.space8))
            // Either source being negative forces no-limit, e.g. pauseRemainingSeconds 600 with
            // countdownSeconds -1 still shows the no-limit label; only the countdown uses the
            // metric number font.
            val countdown = if (noLimit) "（未设时限）"
                else "还剩 ${secondsToCountdown(countdownSeconds)}"
            Text(
                countdown,
                style = if (noLimit) SnTypography.typography.bodyMedium else SnTypography.metricNumberSmall,
                color = SnColors.ink,
            )
        }
        Spacer(Modifier.height(SnDimen.space4))
        // 有具体时限时才给出预计解除时间
        val until = if (noLimit) null else pauseUntilText(dto.pausedUntil)
        val untilNote = if (until != null) "预计 $until 自动解除；" else ""
        Text(
            "${untilNote}解除前孩子手机保持锁定，期间不消耗今日可用时长。",
            style = SnTypography.typography.bodySmall,
            color = SnColors.textSecondary,
        )
        val pauseNote = dto.pauseNote
        // A null or whitespace-only note skips both the spacer and the text.
        if (!pauseNote.isNullOrBlank()) {
            Spacer(Modifier.height(SnDimen.space4))
            Text("备注：$pauseNote", style = SnTypography.typography.bodySmall, color = SnColors.textSecondary)
        }
        Spacer(Modifier.height(SnDimen.space16))
        // Disabled while submitting, but unlike the lock button it has no loading indicator.
        SnSecondaryButton(
            text = "解除锁定",
            onClick = onResume,
            enabled = !submitting,
        )
    }
}

/**
 * 锁定手机 sheet：选时限 + 写备注 → 确认锁定。
 * 不设时限（默认）= 一直锁到你手动解除；也可选预设 15/30/60 分或自定义分钟（1-1440，到点自动解除）。
 */
@Composable
fun PauseLockDialog(
    childName: String,
    submitting: Boolean,
    error: String?,
    onConfirm: (minutes: Int?, note: String?) -> Unit,
    onDismiss: () -> Unit,
) {
    // These three values survive recomposition but start over whenever the sheet leaves and
    // re-enters composition.
    var presetMinutes by remember { mutableStateOf<Int?>(null) }   // null=不设时限（默认）
    var customText by remember { mutableStateOf("") }
    var note by remember { mutableStateOf("") }

    val custom = customText.toIntOrNull()
    // Blank custom text is valid (a chip decides), and otherwise it must parse into
    // 1..LOCK_MAX_MINUTES: "0" and "1441" are invalid and "1440" is valid; the four-digit input
    // cap keeps toIntOrNull from overflowing.
    val inputValid = customText.isBlank() || (custom != null && custom in 1..LOCK_MAX_MINUTES)
    // 实际要锁的分钟：自定义非空时取自定义值；否则取预设（null=不设时限）
    val minutes = if (customText.isNotBlank()) custom else presetMinutes

    // Custom text overrides the chip: with the 30 chip chosen, typing "45" gives minutes = 45.
    // Confirm sends minutes plus the note with blank mapped to null, and is enabled only when the
    // input is valid and nothing is submitting.
    SnPickerSheet(
        title = "锁定 $childName 的手机",
        note = "锁定期间孩子手机无法使用，不影响每日可用时长的计算",
        onConfirm = { onConfirm(minutes, note.ifBlank { null }) },
        onDismiss = onDismiss,
        confirmText = "锁定",
        dismissText = "取消",
        confirmEnabled = inputValid && !submitting,
    ) {
        // 时限选项：默认「不设时限」，与预设并列（一横排，窄屏换行）
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(SnDimen.space8),
            verticalArrangement = Arrangement.spacedBy(SnDimen.space8),
        ) {
            // A chip counts as selected only while the custom field is blank, so typing deselects
            // every chip; tapping a chip clears the custom text so that the chip's value takes
            // effect again.
            LockOptionChip("不设时限", customText.isBlank() && presetMinutes == null) {
                presetMinutes = null; customText = ""
            }
            LOCK_PRESETS.forEach { m ->
                LockOptionChip("$m 分钟", customText.isBlank() && presetMinutes == m) {
                    presetMinutes = m; customText = ""
                }
            }
        }
        Spacer(Modifier.height(SnDimen.space12))
        // Non-digits are dropped and the text is cut to four characters, e.g. "12a345" becomes
        // "1234", which then fails the range check.
        SnTextField(
            value = customText,
            onValueChange = { v -> customText = v.filter { it.isDigit() }.take(4) },
            label = "自定义时限（分钟，1-1440；留空 = 不设时限）",
            placeholder = "例如 45",
            keyboardType = KeyboardType.Number,
            enabled = !submitting,
        )
        Spacer(Modifier.height(SnDimen.space12))
        // The note is cut to 60 characters; a blank note is sent as null.
        SnTextField(
            value = note,
            onValueChange = { note = it.take(60) },
            label = "备注（可选，孩子端会看到）",
            placeholder = "例如：写完作业再来找我解锁",
            enabled = !submitting,
        )
        Spacer(Modifier.height(SnDimen.space12))
        // Invalid input is checked first, so an out-of-range entry never shows a minutes summary;
        // null minutes means no limit.
        Text(
            when {
                !inputValid -> "请输入 1-1440 之间的分钟数（留空表示不设时限）"
                minutes == null -> "将一直锁定，直到你在这里点「解除锁定」"
                else -> "将在 $minutes 分钟后自动解除"
            },
            style = SnTypography.typography.bodyMedium,
            color = if (inputValid) SnColors.textPrimary else SnColors.textSecondary,
            modifier = Modifier.fillMaxWidth(),
        )
        // Shown alongside the disabled confirm button and fields while the lock request is
        // pending.
        if (submitting) {
            Spacer(Modifier.height(SnDimen.space8))
            Text("正在提交…", style = SnTypography.typography.labelSmall, color = SnColors.textSecondary)
        }
        // 提交失败时显示错误原因。
        if (error != null) {
            Spacer(Modifier.height(SnDimen.space8))
            Text(error, style = SnTypography.typography.labelSmall, color = SnColors.ink)
        }
    }
}

/** 可选/不选的胶囊选项。 */
@Composable
internal fun LockOptionChip(
    text: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // Selection inverts the colours (ink background, paper text), and the height is the minimum
    // touch target so that small labels stay tappable.
    val shape = RoundedCornerShape(SnDimen.radiusBadge)
    Box(
        modifier = Modifier
            .height(SnDimen.minTouchTarget)
            .clip(shape)
            .background(if (selected) SnColors.ink else SnColors.cardBackground)
            .border(SnDimen.borderWidth, SnColors.panelBorder, shape)
            .clickable(onClick = onClick)
            .padding(horizontal = SnDimen.space16),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            style = SnTypography.typography.labelMedium,
            color = if (selected) SnColors.paper else SnColors.ink,
        )
    }
}

/** ISO 时间→24 小时 HH:mm（用于「预计 HH:mm 解除」和今天的加减记录）；失败返回 null。 */
internal fun pauseUntilText(iso: String?): String? {
    // A null or blank input returns null before any parsing.
    if (iso.isNullOrBlank()) return null
    // First tries a timestamp with an offset and converts it to the device's default zone, e.g.
    // 09:30 at +08:00 shows as 01:30 on a device at +00:00.
    return runCatching {
        OffsetDateTime.parse(iso)
            .atZoneSameInstant(ZoneId.systemDefault()).toLocalTime()
            .format(DateTimeFormatter.ofPattern("HH:mm"))
    }.getOrElse {
        // As a fallback, a bare local time such as "21:05:30" is shown as "21:05" without zone
        // conversion; anything else gives null.
        runCatching {
            LocalTime.parse(iso).format(DateTimeFormatter.ofPattern("HH:mm"))
        }.getOrElse { null }
    }
}
