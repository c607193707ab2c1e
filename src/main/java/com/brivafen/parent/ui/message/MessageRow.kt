package com.brivafen.parent.ui.message

import com.brivafen.common.data.remote.dto.MessageDto

/**
 * One row of the parent-side messages board.
 */
sealed interface MessageRow {
    /** A day divider. */
    data class Day(val label: String) : MessageRow

    /** A timestamp label. */
    data class Stamp(val label: String) : MessageRow

    /** A single message. */
    data class Bubble(val message: MessageDto) : MessageRow
}
