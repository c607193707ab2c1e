/*
 * Fills one lazy list item with the time slot section, which reads the whole policy and the saving
 * flag and passes time slot changes to the view model.
 */
package com.brivafen.parent.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.brivafen.common.data.remote.dto.PolicyDto

internal class TimeSlotsItem(
    private val policy: PolicyDto,
    private val state: ChildSettingsUiState,
    private val viewModel: ChildSettingsViewModel,
) {
    @Composable
    fun LazyItemScope.Content() {
        TimeSlotsSection(
            policy,
            state.saving,
            remember(viewModel) { viewModel::addTimeSlots },
            remember(viewModel) { viewModel::updateTimeSlots },
            remember(viewModel) { viewModel::removeTimeSlots },
        )
    }
}
