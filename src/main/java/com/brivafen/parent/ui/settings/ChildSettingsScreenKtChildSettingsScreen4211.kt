package com.brivafen.parent.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** List item showing the toast / error banner of the settings screen. */
class FeedbackBannerItem(
    private val state: ChildSettingsUiState,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Shows the toast and error from the state given at construction.
        FeedbackBanner(state.toast, state.error)
    }
}
