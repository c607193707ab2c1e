/*
 * Builds a lazy-list item for the guard release section, linking its release and resume actions to
 * the view model.
 */
package com.brivafen.parent.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class ReleaseGuardItem(
    private val state: ChildSettingsUiState,
    private val viewModel: ChildSettingsViewModel,
) {
    val content: @Composable LazyItemScope.() -> Unit = {
        ReleaseSection(
            saving = state.saving,
            guardReleased = state.guardReleased,
            onRelease = viewModel::releaseGuard,
            onResume = viewModel::resumeGuard,
        )
    }
}
