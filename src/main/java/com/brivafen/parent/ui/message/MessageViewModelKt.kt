@file:JvmName("MessageViewModelKt")

package com.brivafen.parent.ui.message

import com.brivafen.common.data.remote.dto.MessageDto

// 是否为家长发出的消息。
internal fun MessageDto.isFromParent(): Boolean = fromRole.equals("parent", ignoreCase = true)
