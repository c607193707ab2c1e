/*
 * Fills one lazy list item with today's adjustments, their summary and the saving flag, with
 * cancel and clear actions that go through the view model.
 */
package com.brivafen.parent.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class TodayAdjustmentsItem(
    private val state: ChildSettingsUiState,
    private val viewModel: ChildSettingsViewModel,
) {
    @Composable
    fun LazyItemScope.Content() {
        TodayAdjustmentsSection(
            state.adjustments,
            state.adjustmentSummary,
            state.saving,
            remember(viewModel) { CancelAdjustmentFunction(viewModel) },
            remember(viewModel) { ClearTodayAdjustmentsFunction(viewModel) },
        )
    }
}
