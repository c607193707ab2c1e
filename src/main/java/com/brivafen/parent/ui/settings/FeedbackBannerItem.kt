/*
 * Holds one settings screen state and renders its toast and error as a single lazy list entry
 * through the shared English feedback banner.
 */
package com.brivafen.parent.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.brivafen.parent.ui.english.EnglishFeedbackBanner

/** List item showing the toast / error banner of the settings screen. */
class FeedbackBannerItem(
    private val state: ChildSettingsUiState,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Shows the toast and error from the state given at construction.
        EnglishFeedbackBanner(state.toast, state.error)
    }
}
