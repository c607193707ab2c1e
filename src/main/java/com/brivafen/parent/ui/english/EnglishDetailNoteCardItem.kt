package com.brivafen.parent.ui.english

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.brivafen.common.ui.component.SnSoftCard
import com.brivafen.common.ui.theme.SnColors
import com.brivafen.common.ui.theme.SnDimen
import com.brivafen.common.ui.theme.SnTypography
import com.brivafen.parent.data.EnglishReviewStatus
import com.brivafen.parent.data.EnglishSubmissionUi

private class EnglishDetailNoteCardItem(private val submission: EnglishSubmissionUi) :
    @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        SnSoftCard {
            // REJECTED submissions get their own note label. Every other status uses the second
            // label, and the same note text is shown below either way.
            Text(
                text =
                    if (submission.status == EnglishReviewStatus.REJECTED) "驳回备注"
                    else "审核备注",
                style = SnTypography.typography.labelSmall,
                color = SnColors.textSecondary,
            )
            Spacer(Modifier.height(SnDimen.space4))
            // The note is shown as given. An empty note still renders the card, with only its
            // label.
            Text(submission.note, style = SnTypography.typography.bodyMedium, color = SnColors.textPrimary)
        }
    }
}
