package com.brivafen.parent.ui.english

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.brivafen.parent.data.EnglishSubmissionUi

/**
 * Photo section of the detail list; a retry is passed back to the caller through onRetryPhoto.
 */
private class EnglishDetailPhotoItem(
    private val submission: EnglishSubmissionUi,
    private val state: EnglishReviewUiState,
    private val onRetryPhoto: () -> Unit,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        EnglishPhotoArea(submission, state.photo, onRetryPhoto)
    }
}
