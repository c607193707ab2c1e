package com.brivafen.parent.ui.message

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

private class MessageErrorItem(private val state: MessageUiState) :
    Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(item: LazyItemScope, composer: Composer, i: Int) {
        // Skip only when bit 16 is set, bit 1 is clear and the composer allows skipping. Otherwise
        // the notice bar is drawn again.
        if ((i and 17) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                -330738127,
                i,
                -1,
                "com.brivafen.parent.ui.message.MessageScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MessageScreen.kt:157)"
            )
        }
        // A null error is templated as the text "null".
        MessageNoticeBar("没能拉到新消息：${state.error}", composer, 0)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
