/*
 * Builds a lazy-list item for the total limit section, sending limit changes and time adjustments
 * to the view model.
 */
package com.brivafen.parent.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.brivafen.common.data.remote.dto.PolicyDto

internal class TotalLimitItem(
    private val policy: PolicyDto?,
    private val state: ChildSettingsUiState,
    private val viewModel: ChildSettingsViewModel,
) {
    /**
     * The policy is a separate constructor argument rather than read from the state, so the caller
     * chooses which policy the section shows.
     */
    val content: @Composable LazyItemScope.() -> Unit = {
        TotalLimitSection(
            policy = policy,
            saving = state.saving,
            onSetLimit = viewModel::setTotalLimit,
            onAdjustTime = viewModel::adjustTime,
        )
    }
}
