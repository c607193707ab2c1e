package com.brivafen.parent.ui.message

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound to one view model, so two instances compare equal only for that same receiver.
 */
private class MessageViewModelRefresh(private val viewModel: MessageViewModel) :
    FunctionReferenceImpl(0, viewModel, MessageViewModel::class.java, "refresh", "refresh()V", 0),
    Function0<Unit> {
    override fun invoke() {
        viewModel.refresh()
    }
}
