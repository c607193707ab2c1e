/*
 * Renders the parent's summary card for the child's English recitation plan. The public composable
 * chooses among loading, error-with-retry, empty and content states using the nullable plan, the
 * loading flag and the error text. It calls PlanContent only when a plan exists. PlanContent
 * builds the day label, today's badge and hint, the pending count and the review button label from
 * that one plan. If a refresh fails while a plan is already loaded, the plan stays on screen and a
 * note shows the error below the card.
 */
package com.brivafen.parent.ui.english

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.brivafen.common.ui.component.SnCard
import com.brivafen.common.ui.component.SnSecondaryButton
import com.brivafen.common.ui.component.SnSmallOutlineButton
import com.brivafen.common.ui.component.SnSoftCard
import com.brivafen.common.ui.theme.SnColors
import com.brivafen.common.ui.theme.SnDimen
import com.brivafen.common.ui.theme.SnTypography
import com.brivafen.parent.data.EnglishPlanUi
import com.brivafen.parent.data.EnglishReviewStatus

/**
 * 英语背诵进度卡片（摘要）。
 */
@Composable
fun EnglishPlanSection(
    ui: EnglishPlanUi?,
    loading: Boolean,
    error: String?,
    onOpenReview: () -> Unit,
    onRetry: () -> Unit,
) {
    Column {
        Column(modifier = Modifier.padding(bottom = SnDimen.space8)) {
            Text("英语背诵", style = SnTypography.typography.titleLarge, color = SnColors.prussianBlue)
            Text(
                "孩子最近在背的单元与今天的状态",
                style = SnTypography.typography.bodySmall,
                color = SnColors.textSecondary,
            )
        }

        SnCard {
            // Branch order matters: the loading and error states appear only when there is no
            // plan, so a reload or failed refresh with an existing plan keeps showing content.
            when {
                loading && ui == null ->
                    Text(
                        "正在读取英语提交…",
                        style = SnTypography.typography.bodyMedium,
                        color = SnColors.textSecondary,
                    )
                // The retry button appears only in this branch, meaning no plan and an error; with
                // no plan, the error branch wins whenever loading is false.
                ui == null && error != null -> {
                    Text(error, style = SnTypography.typography.bodyMedium, color = SnColors.textPrimary)
                    Spacer(Modifier.height(SnDimen.space8))
                    SnSmallOutlineButton(text = "重试", onClick = onRetry)
                }
                // Reached when there is no plan, no error and loading is false, which is treated
                // as the child never having submitted.
                ui == null -> {
                    Text(
                        "还没有英语提交记录",
                        style = SnTypography.typography.bodyMedium,
                        color = SnColors.textSecondary,
                    )
                    Spacer(Modifier.height(SnDimen.space4))
                    Text(
                        "孩子拍照提交第一次背诵后，这里会显示今天的进度。",
                        style = SnTypography.typography.labelSmall,
                        color = SnColors.textDisabled,
                    )
                }
                else ->
                    PlanContent(ui, onOpenReview)
            }
        }
        // This note sits outside the card and appears only when a plan and an error coexist, for
        // example a previously loaded plan followed by a failed refresh.
        if (ui != null && error != null) {
            Spacer(Modifier.height(SnDimen.space4))
            Text(
                "这次刷新失败：$error",
                style = SnTypography.typography.labelSmall,
                color = SnColors.textDisabled,
            )
        }
    }
}

@Composable
private fun PlanContent(plan: EnglishPlanUi, onOpenReview: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(plan.unitTitle, style = SnTypography.typography.titleSmall, color = SnColors.textPrimary)
            // A finished plan overrides planDay; an unfinished plan with planDay 2 reads "三天计划 第 2
            // 天".
            val dayLabel = when {
                plan.planFinished -> "三天计划已完成"
                else -> "三天计划 第 ${plan.planDay} 天"
            }
            Text(dayLabel, style = SnTypography.typography.bodySmall, color = SnColors.textSecondary)
        }
        // The badge is omitted entirely when there is no status for today.
        plan.todayStatus?.let { st ->
            EnglishStatusBadge(st, englishTodayStatusText(st))
        }
    }

    Spacer(Modifier.height(SnDimen.space12))

    SnSoftCard {
        Row(horizontalArrangement = Arrangement.spacedBy(SnDimen.space16)) {
            Column(Modifier.weight(1f)) {
                Text("今天", style = SnTypography.typography.labelSmall, color = SnColors.textSecondary)
                // Receives the nullable status directly, so the null case must also yield short
                // text here.
                Text(
                    englishTodayShortText(plan.todayStatus),
                    style = SnTypography.typography.titleSmall,
                    color = SnColors.textPrimary,
                )
            }
            Column(Modifier.weight(1f)) {
                Text("待审核", style = SnTypography.typography.labelSmall, color = SnColors.textSecondary)
                // Any count of zero or below shows "无"; a count of 3 shows "3 条".
                Text(
                    text = if (plan.pendingCount > 0) "${plan.pendingCount} 条" else "无",
                    style = SnTypography.typography.titleSmall,
                    color = SnColors.textPrimary,
                )
            }
        }
        Spacer(Modifier.height(SnDimen.space8))
        // The checks run in order REJECTED, null, PENDING; any other status falls through to the
        // completed message.
        Text(
            when {
                // 如果今天被驳回了，提示家长
                plan.todayStatus == EnglishReviewStatus.REJECTED ->
                    "上次被驳回了，提醒孩子按备注重背一遍再交。"
                plan.todayStatus == null ->
                    "今天还没提交，可以提醒孩子背一遍。"
                // 如果今天提交了但是待审
                plan.todayStatus == EnglishReviewStatus.PENDING ->
                    "照片已经交了，等你审核。"
                else -> "今天已完成，保持住。"
            },
            style = SnTypography.typography.bodySmall,
            color = SnColors.textSecondary,
        )
    }

    Spacer(Modifier.height(SnDimen.space12))
    // Only the label changes with the pending count; both labels trigger the same onOpenReview
    // callback.
    SnSecondaryButton(
        text =
            if (plan.pendingCount > 0) "去审核（${plan.pendingCount} 条待审）"
            else "查看审核记录",
        onClick = onOpenReview,
        modifier = Modifier.fillMaxWidth(),
    )
    Spacer(Modifier.height(SnDimen.space8))
    Text(
        "计划天数按已通过的提交记录推算；完整的单元计划以孩子端显示为准。",
        style = SnTypography.typography.labelSmall,
        color = SnColors.textDisabled,
    )
}
