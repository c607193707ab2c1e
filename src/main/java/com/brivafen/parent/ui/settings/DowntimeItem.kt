/*
 * Fills one lazy list item with the downtime section, which reads the whole policy and the saving
 * flag and sends add, update and remove edits to the view model.
 */
package com.brivafen.parent.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.brivafen.common.data.remote.dto.PolicyDto

internal class DowntimeItem(
    private val policy: PolicyDto,
    private val state: ChildSettingsUiState,
    private val viewModel: ChildSettingsViewModel,
) {
    @Composable
    fun LazyItemScope.Content() {
        DowntimeSection(
            policy,
            state.saving,
            remember(viewModel) { viewModel::addDowntime },
            remember(viewModel) { viewModel::updateDowntime },
            remember(viewModel) { viewModel::removeDowntime },
        )
    }
}
