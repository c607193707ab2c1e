/*
 * Builds a lazy-list item that shows the English plan section from one settings state snapshot,
 * with review and retry actions wired in.
 */
package com.brivafen.parent.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.brivafen.parent.ui.english.EnglishPlanSection

internal class EnglishPlanItem(
    private val state: ChildSettingsUiState,
    private val onOpenEnglishReview: () -> Unit,
    private val viewModel: ChildSettingsViewModel,
) {
    /**
     * The lambda reads the state captured at construction, so newer state appears only once a new
     * item is built; retry reloads the English data through the view model.
     */
    val content: @Composable LazyItemScope.() -> Unit = {
        EnglishPlanSection(
            ui = state.englishPlan,
            loading = state.englishLoading,
            error = state.englishError,
            onOpenReview = onOpenEnglishReview,
            onRetry = { viewModel.loadEnglish() },
        )
    }
}
