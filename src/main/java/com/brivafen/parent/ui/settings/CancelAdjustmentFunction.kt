/*
 * Adapts the view model's adjustment cancellation into a (Long) -> Unit callback that passes the
 * id straight through.
 */
package com.brivafen.parent.ui.settings

internal class CancelAdjustmentFunction(
    private val viewModel: ChildSettingsViewModel,
) : Function1<Long, Unit> {
    override fun invoke(adjustmentId: Long) {
        viewModel.cancelAdjustment(adjustmentId)
    }
}
