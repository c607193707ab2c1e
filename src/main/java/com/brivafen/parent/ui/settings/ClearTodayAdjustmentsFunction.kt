/*
 * Adapts the view model's call that clears today's adjustments into a no-argument callback.
 */
package com.brivafen.parent.ui.settings

internal class ClearTodayAdjustmentsFunction(
    private val viewModel: ChildSettingsViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.clearTodayAdjustments()
    }
}
