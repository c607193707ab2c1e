/*
 * Builds a lazy-list item for the pause section, passing in the pause data, countdown and
 * submitting flag from one state snapshot.
 */
package com.brivafen.parent.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.brivafen.parent.ui.pause.PauseSection

internal class PauseItem(
    private val state: ChildSettingsUiState,
    private val viewModel: ChildSettingsViewModel,
) {
    val content: @Composable LazyItemScope.() -> Unit = {
        PauseSection(
            childName = state.childName.ifBlank { "孩子" },
            dto = state.pause,
            countdownSeconds = state.pauseRemainingSeconds,
            submitting = state.pauseSubmitting,
            onOpenPicker = viewModel::openPausePicker,
            onResume = viewModel::resumePause,
        )
    }
}
