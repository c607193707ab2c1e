/*
 * Holds an immutable snapshot of the message screen's loading, list, draft and send state; the
 * defaults describe a screen that is still loading and has no messages.
 */
package com.brivafen.parent.ui.message

import com.brivafen.common.data.remote.dto.MessageDto

data class MessageUiState(
    val loading: Boolean = true,
    val error: String? = null,
    val messages: List<MessageDto> = emptyList(),
    val unreadCount: Int = 0,
    val notice: MessageNotice? = null,
    val draft: String = "",
    val sending: Boolean = false,
    val sendError: String? = null,
    val toast: String? = null,
)
