/*
 * Serves as a DisposableEffect result whose disposal calls the view model's onLeave.
 */
package com.brivafen.parent.ui.message

import androidx.compose.runtime.DisposableEffectResult

class LeaveOnDispose(private val viewModel: MessageViewModel) : DisposableEffectResult {
    override fun dispose() {
        viewModel.onLeave()
    }
}
