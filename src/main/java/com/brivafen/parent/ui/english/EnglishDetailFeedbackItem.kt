package com.brivafen.parent.ui.english

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class EnglishDetailFeedbackItem(private val state: EnglishReviewUiState) :
    @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // Feedback is always null here, so the banner shows only state.reviewError.
        EnglishFeedbackBanner(feedback = null, error = state.reviewError)
    }
}
