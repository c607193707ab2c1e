/*
 * Renders a read-only summary of the time rules for a policy that may be null; it takes no view
 * model, so it offers no actions.
 */
package com.brivafen.parent.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.brivafen.common.data.remote.dto.PolicyDto

internal class TimeRulesItem(
    private val policy: PolicyDto?,
) {
    val content: @Composable LazyItemScope.() -> Unit = {
        TimeRulesSummary(policy = policy)
    }
}
