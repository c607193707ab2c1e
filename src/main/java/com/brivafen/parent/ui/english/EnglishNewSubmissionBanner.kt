/*
 * Shows a card announcing that a child has submitted recitation photos, with a headline naming the
 * child and a one-line summary. Two text buttons pass control back to the caller through onOpen
 * and onDismiss. The summary is built by a private helper from the notice's optional fields.
 */
package com.brivafen.parent.ui.english

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.brivafen.common.ui.component.SnCard
import com.brivafen.common.ui.component.SnTextButton
import com.brivafen.common.ui.theme.SnColors
import com.brivafen.common.ui.theme.SnDimen
import com.brivafen.common.ui.theme.SnTypography
import com.brivafen.parent.data.EnglishSubmissionNotice

/**
 * 「孩子交了背诵照片」通知条 / new submission banner with "去审核" and "忽略" actions.
 */
@Composable
fun EnglishNewSubmissionBanner(
    notice: EnglishSubmissionNotice,
    onOpen: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    SnCard(modifier = modifier) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1f gives the text column all the leftover width, which keeps both buttons at
            // their natural size at the row's right end.
            Column(modifier = Modifier.weight(1f)) {
                // When childName is null, the headline uses a generic word for "child" instead.
                Text(
                    text = (notice.childName ?: "孩子") + "交了背诵照片",
                    style = SnTypography.typography.titleSmall,
                    color = SnColors.textPrimary,
                )
                Spacer(Modifier.height(SnDimen.space4))
                Text(
                    text = noticeSummary(notice),
                    style = SnTypography.typography.labelSmall,
                    color = SnColors.textSecondary,
                )
            }
            SnTextButton(text = "去审核", onClick = onOpen, color = SnColors.ink)
            SnTextButton(text = "忽略", onClick = onDismiss, color = SnColors.textSecondary)
        }
    }
}

private fun noticeSummary(notice: EnglishSubmissionNotice): String {
    // A null unit title or item count is skipped, and the pending-review label is always added
    // last, so the result is never empty. For example, "Unit 3" with 5 items gives "Unit 3 · 5
    // 个词/句 · 待审核", and both null gives just "待审核".
    val parts = buildList {
        notice.unitTitle?.let { add(it) }
        notice.itemCount?.let { add("$it 个词/句") }
        add("待审核")
    }
    return parts.joinToString(" · ")
}
