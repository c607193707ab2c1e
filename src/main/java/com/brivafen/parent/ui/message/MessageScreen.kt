/*
 * Shows the parent's side of a chat with one bound child. It picks the target child, asks the view
 * model to enter that conversation, and turns the view model's message list into a timeline of day
 * dividers, time stamps and bubbles. State flows one way: MessageScreen reads viewModel.uiState,
 * passes plain values down to the private composables, and sends user actions (refresh, draft
 * edits, send, dismissals, child selection) back as callbacks. buildRows, parseLocalTime, dayLabel
 * and hmLabel turn ISO creation times into device-local labels. The composer sits below the list
 * area, which takes the remaining height.
 */
package com.brivafen.parent.ui.message

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.brivafen.common.data.remote.dto.ChildCardDto
import com.brivafen.common.data.remote.dto.MessageDto
import com.brivafen.common.ui.component.SnEmptyView
import com.brivafen.common.ui.component.SnErrorView
import com.brivafen.common.ui.component.SnLoadingView
import com.brivafen.common.ui.component.SnTextField
import com.brivafen.common.ui.component.SnTopBar
import com.brivafen.common.ui.component.SnTopBarAction
import com.brivafen.common.ui.component.snHatch
import com.brivafen.common.ui.theme.SnColors
import com.brivafen.common.ui.theme.SnDimen
import com.brivafen.common.ui.theme.SnTypography

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit

import kotlinx.coroutines.delay

/** Messages inside this window group into one run; a larger gap gets a time stamp. */
private const val GROUP_GAP_MINUTES = 5L

/** Delay before the toast dismisses itself. */
private const val MESSAGE_FEEDBACK_AUTO_DISMISS_MS = 5000L

/**
 * 与孩子互发消息。时间线由消息和日期/时间分割线组成（见 [MessageRow]），家长发出的消息靠右。
 */
@Composable
fun MessageScreen(
    viewModel: MessageViewModel,
    children: List<ChildCardDto>,
    selectedChildUid: String?,
    onSelectChild: (String) -> Unit,
) {
    val ui = viewModel.uiState
    val listState = rememberLazyListState()
    // The child whose uid matches selectedChildUid is used; if there is no match, the first bound
    // child is used, and with no children the result is null. So a stale or null selection still
    // shows a conversation whenever any child exists.
    val child = children.firstOrNull { it.uid == selectedChildUid } ?: children.firstOrNull()
    val childUid = child?.uid

    // Runs again whenever the resolved child changes, so the screen re-enters for the new peer.
    // onLeave() runs once, when the screen leaves composition.
    LaunchedEffect(childUid) { viewModel.enter(childUid) }
    // The key is Unit, so the effect is set up once per time the screen enters composition and is
    // not restarted when the child changes.
    DisposableEffect(Unit) { LeaveOnDispose(viewModel) }

    // The toast is transient: it dismisses itself after a few seconds.
    LaunchedEffect(ui.toast) {
        if (ui.toast != null) {
            delay(MESSAGE_FEEDBACK_AUTO_DISMISS_MS)
            viewModel.consumeToast()
        }
    }

    // The rows are rebuilt only when the messages list changes, not on every recomposition caused
    // by draft typing or the sending flag.
    val rows = remember(ui.messages) { buildRows(ui.messages) }
    // The effect is keyed on the row count, so it runs when rows are added or removed but not when
    // messages change in place with the same count. It scrolls to index rows.lastIndex of the
    // LazyColumn.
    LaunchedEffect(rows.size) {
        if (rows.isNotEmpty()) listState.animateScrollToItem(rows.lastIndex)
    }

    // imePadding keeps the composer above the soft keyboard, and the weight(1f) on each middle
    // branch makes that branch take the space left between the top bar and the composer.
    Column(Modifier.fillMaxSize().imePadding()) {
        SnTopBar(
            title = "消息",
            actions = {
                SnTopBarAction(onClick = viewModel::refresh, contentDescription = "刷新消息", icon = Icons.Filled.Refresh)
            },
        )
        // With a single child there is nothing to choose, so the picker is shown only for two or
        // more.
        if (children.size > 1) {
            ChildTargetRow(children = children, selectedUid = child?.uid, onSelect = onSelectChild)
        }

        when {
            children.isEmpty() -> SnEmptyView(
                title = "还没有绑定孩子",
                modifier = Modifier.weight(1f),
                description = "先在首页生成邀请码完成绑定，之后就能在这里和孩子互发消息",
            )
            // The branches are checked in order. The loading spinner replaces the list only when
            // there is nothing to show yet, so a refresh with messages already loaded keeps the
            // list visible.
            ui.loading && ui.messages.isEmpty() -> SnLoadingView("正在加载消息…", Modifier.weight(1f))
            // An error takes the whole area only when there are no messages; with messages present
            // it becomes the notice bar inside the list.
            ui.messages.isEmpty() && ui.error != null -> SnErrorView(ui.error, Modifier.weight(1f), onRetry = viewModel::refresh)
            ui.messages.isEmpty() -> SnEmptyView(
                title = "还没有消息",
                modifier = Modifier.weight(1f),
                description = "在这里给孩子留句话，孩子手机上的「我的时间」会收到提醒",
            )
            else -> LazyColumn(
                modifier = Modifier.weight(1f),
                state = listState,
                contentPadding = PaddingValues(horizontal = SnDimen.pageHorizontal, vertical = SnDimen.space16),
                verticalArrangement = Arrangement.spacedBy(SnDimen.space8),
            ) {
                if (ui.error != null) {
                    // This item comes before the timeline rows, so while it is shown every row
                    // index in the LazyColumn is shifted by one.
                    item { MessageNoticeBar("刷新不完整：${ui.error}") }
                }
                items(rows.size) { index ->
                    when (val row = rows[index]) {
                        is MessageRow.Day -> DayDivider(row.label)
                        is MessageRow.Stamp -> StampDivider(row.label)
                        is MessageRow.Bubble -> MessageBubble(row.message)
                    }
                }
            }
        }

        // canSend is false when no child resolved. onSend passes the childUid captured at this
        // composition, so a send always targets the child currently shown.
        MessageComposer(
            draft = ui.draft,
            sending = ui.sending,
            sendError = ui.sendError,
            toast = ui.toast,
            childName = child?.displayName,
            canSend = childUid != null,
            onDraftChange = viewModel::updateDraft,
            onSend = { viewModel.send(toUid = childUid) },
            onDismissSendError = viewModel::dismissSendError,
        )
    }
}

/** Insert a day divider whenever the calendar day changes, and a time stamp across quiet gaps. */
private fun buildRows(messages: List<MessageDto>): List<MessageRow> {
    // The rows come out in ascending id order. Example, all on one day: messages at 09:00, 09:03
    // and 09:10 give Day, Bubble, Bubble, Stamp "09:10", Bubble. The first message with a
    // parseable time always gets a Day row, because previousDay starts as null.
    val rows = mutableListOf<MessageRow>()
    var previous: LocalDateTime? = null
    var previousDay: LocalDate? = null
    // Messages are ordered by id, not by time, so if a time runs backwards the minute gap is
    // negative and no stamp is added.
    messages.sortedBy { it.id }.forEach { message ->
        val time = parseLocalTime(message.createdAt)
        val day = time?.toLocalDate()
        // A day change wins over a gap: a new day gets only a Day row, never a Day row and a
        // Stamp. The gap is measured from the previous timed message, not from the start of the
        // run, so messages 4 minutes apart form one long run. MINUTES.between truncates, so a gap
        // of 4 minutes 59 seconds counts as 4 and adds no stamp.
        when {
            day != null && day != previousDay -> rows.add(MessageRow.Day(dayLabel(message.createdAt)))
            time != null && previous != null &&
                ChronoUnit.MINUTES.between(previous, time) >= GROUP_GAP_MINUTES ->
                rows.add(MessageRow.Stamp(hmLabel(message.createdAt)))
        }
        rows.add(MessageRow.Bubble(message))
        // A message whose time can't be parsed gets no divider and doesn't reset the previous day
        // or time, so the next parseable message is compared with the last good one.
        day?.let { previousDay = it }
        time?.let { previous = it }
    }
    return rows
}

/**
 * An offset-bearing string is first converted to the device's time zone. If that parse fails, the
 * string is read as a plain local date-time with no zone conversion. If both fail the result is
 * null.
 */
private fun parseLocalTime(iso: String): LocalDateTime? =
    runCatching { OffsetDateTime.parse(iso).atZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime() }
        .recoverCatching { LocalDateTime.parse(iso) }
        .getOrNull()

private fun dayLabel(iso: String): String {
    // If the time can't be parsed, the raw string is shown as the label.
    val time = parseLocalTime(iso) ?: return iso
    val day = time.toLocalDate()
    // The dates are compared with the device's current date each time this runs. Example: a
    // message from 5 March, neither today nor yesterday, gets the label "3月5日" with no leading
    // zeros and no year.
    return when (day) {
        LocalDate.now() -> "今天"
        LocalDate.now().minusDays(1) -> "昨天"
        else -> "${day.monthValue}月${day.dayOfMonth}日"
    }
}

private fun hmLabel(iso: String): String {
    val time = parseLocalTime(iso) ?: return iso
    // Example: 9:05 becomes "09:05". String.format uses the default locale.
    return String.format("%02d:%02d", time.hour, time.minute)
}

/** A day separator in the timeline. */
@Composable
private fun DayDivider(label: String) {
    // The label sits on a rounded wash badge in the middle of the row.
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        Text(
            text = label,
            style = SnTypography.typography.labelSmall,
            color = SnColors.textSecondary,
            modifier = Modifier
                .clip(RoundedCornerShape(SnDimen.radiusBadge))
                .background(SnColors.wash)
                .padding(horizontal = SnDimen.space12, vertical = SnDimen.space4),
        )
    }
}

/** A time stamp between message runs — grey marginalia, never a bubble. */
@Composable
private fun StampDivider(time: String) {
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        Text(text = time, style = SnTypography.typography.labelSmall, color = SnColors.textDisabled)
    }
}

/**
 * One message bubble. Parent messages sit on the right in ink; the child's sit on the left on a card
 * with an offset shadow. Parent messages also show whether they were read next to the time.
 */
@Composable
private fun MessageBubble(message: MessageDto) {
    val isParent = message.isFromParent()
    val shape = RoundedCornerShape(SnDimen.radiusCard)
    // The row fills the width and pushes the bubble column to the end for parent messages and to
    // the start for the child's.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = if (isParent) Arrangement.End else Arrangement.Start) {
        // The bubble column is capped at 78% of the row width, and its alignment puts the bubble
        // and the time line on the same side as the row.
        Column(
            Modifier.fillMaxWidth(0.78f),
            horizontalAlignment = if (isParent) Alignment.End else Alignment.Start,
        ) {
            if (isParent) {
                Box(
                    Modifier
                        .clip(shape)
                        .background(SnColors.ink)
                        .border(SnDimen.borderWidth, SnColors.panelBorder, shape)
                        .padding(SnDimen.space12),
                ) {
                    Text(message.body, style = SnTypography.typography.bodyLarge, color = SnColors.paper)
                }
            } else {
                // Their bubbles float: a hard ink shadow block offset one step behind the panel.
                Box {
                    // matchParentSize sizes this block to the panel box declared after it, and
                    // offset moves only its drawing. Because it is declared first it is drawn
                    // behind the panel, with only the offset edge showing.
                    Box(
                        Modifier
                            .matchParentSize()
                            .offset(SnDimen.panelOffset, SnDimen.panelOffset)
                            .clip(shape)
                            .background(SnColors.panelShadow),
                    )
                    Box(
                        Modifier
                            .clip(shape)
                            .background(SnColors.cardBackground)
                            .border(SnDimen.borderWidth, SnColors.panelBorder, shape)
                            .padding(SnDimen.space12),
                    ) {
                        Text(message.body, style = SnTypography.typography.bodyLarge, color = SnColors.textPrimary)
                    }
                }
            }
            Spacer(Modifier.height(SnDimen.space4))
            // For parent messages the read state comes from readAt alone: null shows 未读 and any
            // value shows 已读. If createdAt can't be parsed, hmLabel shows the raw string here.
            Text(
                text = if (isParent) {
                    "${hmLabel(message.createdAt)} · ${if (message.readAt != null) "已读" else "未读"}"
                } else {
                    hmLabel(message.createdAt)
                },
                style = SnTypography.typography.labelSmall,
                color = SnColors.textDisabled,
            )
        }
    }
}

/** An inline notice block on the message page: wash fill with a hatched pattern and a border. */
@Composable
private fun MessageNoticeBar(text: String) {
    val shape = RoundedCornerShape(SnDimen.radiusCard)
    // The order of modifiers matters: clip comes before background and the hatch so they stay
    // inside the rounded shape, and padding comes last so the text is inset inside the border.
    Box(
        Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(SnColors.wash)
            .snHatch()
            .border(SnDimen.borderWidth, SnColors.panelBorder, shape)
            .padding(SnDimen.space12),
    ) {
        Text(text, style = SnTypography.typography.bodySmall, color = SnColors.textPrimary)
    }
}

/** Lets the parent pick which bound child the message goes to. */
@Composable
private fun ChildTargetRow(
    children: List<ChildCardDto>,
    selectedUid: String?,
    onSelect: (String) -> Unit,
) {
    Column(Modifier.padding(horizontal = SnDimen.pageHorizontal, vertical = SnDimen.space8)) {
        Text("发给谁", style = SnTypography.typography.labelSmall, color = SnColors.textSecondary)
        Spacer(Modifier.height(SnDimen.space4))
        Row(horizontalArrangement = Arrangement.spacedBy(SnDimen.space8)) {
            // selectedUid is the resolved child, so when the caller's selection matches nobody,
            // the first chip is the one shown as selected.
            children.forEach { child ->
                ChildChip(
                    name = child.displayName,
                    selected = child.uid == selectedUid,
                    onClick = { onSelect(child.uid) },
                )
            }
        }
    }
}

/**
 * One selectable name pill at least one touch target tall; selected chips switch to ink fill with
 * paper text. Because clickable comes before padding, the whole padded pill responds to taps, and
 * the ripple is clipped to its rounded shape.
 */
@Composable
private fun ChildChip(name: String, selected: Boolean, onClick: () -> Unit) {
    val shape = RoundedCornerShape(SnDimen.radiusBadge)
    Box(
        Modifier
            .height(SnDimen.minTouchTarget)
            .clip(shape)
            .background(if (selected) SnColors.ink else SnColors.cardBackground)
            .border(SnDimen.borderWidth, SnColors.panelBorder, shape)
            .clickable(onClick = onClick)
            .padding(horizontal = SnDimen.space16),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            name,
            style = SnTypography.typography.labelMedium,
            color = if (selected) SnColors.paper else SnColors.ink,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Input row with the send button. A send failure is shown above it with a tap-to-dismiss hint, and the
 * [toast] line is shown there too; the toast is dismissed automatically by [MessageScreen].
 */
@Composable
private fun MessageComposer(
    draft: String,
    sending: Boolean,
    sendError: String?,
    toast: String?,
    childName: String?,
    canSend: Boolean,
    onDraftChange: (String) -> Unit,
    onSend: () -> Unit,
    onDismissSendError: () -> Unit,
) {
    Column(
        Modifier
            .fillMaxWidth()
            .background(SnColors.background)
            .padding(horizontal = SnDimen.pageHorizontal, vertical = SnDimen.space8),
    ) {
        // This block is shown as long as sendError is non-null; tapping the hint text calls
        // onDismissSendError.
        if (sendError != null) {
            MessageNoticeBar("发送失败：$sendError")
            Spacer(Modifier.height(SnDimen.space8))
            Text(
                text = "内容已保留在输入框，可以稍后再点发送。点这里收起提示。",
                style = SnTypography.typography.labelSmall,
                color = SnColors.textSecondary,
                modifier = Modifier.clickable(onClick = onDismissSendError),
            )
            Spacer(Modifier.height(SnDimen.space8))
        }
        if (toast != null) {
            Text(toast, style = SnTypography.typography.labelSmall, color = SnColors.textSecondary)
            Spacer(Modifier.height(SnDimen.space8))
        }
        Row(verticalAlignment = Alignment.Bottom) {
            Box(Modifier.weight(1f)) {
                // The field is disabled while a send is in progress, so the draft can't change
                // under it.
                SnTextField(
                    value = draft,
                    onValueChange = onDraftChange,
                    placeholder = if (childName != null) "给 $childName 说点什么…" else "说点什么…",
                    enabled = !sending,
                )
            }
            Spacer(Modifier.width(SnDimen.space8))
            // The button is enabled only when there is a target child and the draft has
            // non-whitespace text.
            SendButton(
                enabled = canSend && draft.isNotBlank(),
                sending = sending,
                onClick = onSend,
            )
        }
    }
}

/**
 * One square send control. While sending it keeps the active ink look but ignores taps and shows a
 * spinner instead of the icon. When idle and disabled it uses the wash fill with a disabled-colour
 * border and icon tint.
 */
@Composable
private fun SendButton(enabled: Boolean, sending: Boolean, onClick: () -> Unit) {
    val shape = RoundedCornerShape(SnDimen.radiusBadge)
    Box(
        Modifier
            .size(SnDimen.minTouchTarget)
            .clip(shape)
            .background(if (enabled || sending) SnColors.ink else SnColors.wash)
            .border(SnDimen.borderWidth, if (enabled || sending) SnColors.panelBorder else SnColors.textDisabled, shape)
            .clickable(enabled = enabled && !sending, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        if (sending) {
            CircularProgressIndicator(
                modifier = Modifier.size(SnDimen.iconMedium),
                color = SnColors.paper,
                strokeWidth = 2.dp,
            )
        } else {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.Send,
                contentDescription = "发送",
                modifier = Modifier.size(SnDimen.iconMedium),
                tint = if (enabled) SnColors.paper else SnColors.textDisabled,
            )
        }
    }
}
