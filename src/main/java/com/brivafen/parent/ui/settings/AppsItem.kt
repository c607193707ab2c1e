/*
 * Fills one lazy list item with the app limit section, built from the state's app rows, the
 * policy's app limit rules and the saving flag.
 */
package com.brivafen.parent.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.brivafen.common.data.remote.dto.PolicyDto

internal class AppsItem(
    private val state: ChildSettingsUiState,
    private val policy: PolicyDto,
    private val viewModel: ChildSettingsViewModel,
) {
    @Composable
    fun LazyItemScope.Content() {
        AppsSection(
            state.apps,
            policy.appLimitRules,
            state.saving,
            remember(viewModel) { viewModel::setAppLimit },
        )
    }
}
