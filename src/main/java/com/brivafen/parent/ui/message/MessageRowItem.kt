package com.brivafen.parent.ui.message

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.brivafen.common.data.remote.dto.MessageDto

private class MessageRowItem(private val rows: List<MessageRow>) :
    Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(item: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        var changed = changed
        // When neither index bit is set, record 32 if the index changed since last composition,
        // else 16.
        if ((changed and 48) == 0) {
            changed = changed or if (composer.changed(index)) 32 else 16
        }
        // Skipping needs bits 128 and 16 set and bit 1 clear, so a changed index (32) always
        // recomposes.
        if ((changed and 145) == 144 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                1197698179,
                changed,
                -1,
                "com.brivafen.parent.ui.message.MessageScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MessageScreen.kt:161)"
            )
        }
        // index must be within rows. Each row kind has its own group, so a row changing type is
        // composed fresh.
        when (val row = rows[index]) {
            is MessageRow.Day -> {
                composer.startReplaceGroup(1235866508)
                DayDivider(row.label, composer, 0)
                composer.endReplaceGroup()
            }

            is MessageRow.Stamp -> {
                composer.startReplaceGroup(1235868974)
                StampDivider(row.label, composer, 0)
                composer.endReplaceGroup()
            }

            is MessageRow.Bubble -> {
                composer.startReplaceGroup(1235871539)
                MessageBubble(row.message, composer, MessageDto.`$stable`)
                composer.endReplaceGroup()
            }

            else -> {
                // The group is opened and closed before throwing so start and end calls stay
                // paired.
                composer.startReplaceGroup(1235864338)
                composer.endReplaceGroup()
                throw NoWhenBranchMatchedException()
            }
        }
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
