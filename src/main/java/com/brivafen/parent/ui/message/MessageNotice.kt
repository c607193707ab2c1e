package com.brivafen.parent.ui.message

/**
 * One pending incoming-message prompt: the message's id, the sender's uid and its text.
 */
data class MessageNotice(val messageId: Long, val peerUid: String, val body: String)
