package com.brivafen.parent.ui.message

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brivafen.common.data.remote.ApiResult
import com.brivafen.common.data.remote.dto.MessageDto
import com.brivafen.parent.data.ParentGuardian
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * 家长↔孩子的聊天。按 peerUid 拉消息、实时收推送、发送。
 *
 * 停留在会话界面时记 [viewing]，落地的孩子消息经 [markReadUpTo] 标已读。
 * 应用处后台时 [foreground]=false：来消息不弹通知。
 */
class MessageViewModel : ViewModel() {

    var uiState by mutableStateOf(MessageUiState())
        private set

    // 当前对话 uid；推送来的孩子消息按它过滤。
    private var peerUid: String? = null

    // 用户是否正停留在会话界面。
    private var viewing = false

    // 应用是否在前台；仅前台时弹新消息通知。
    private var foreground = false

    // 已成功标已读的最大消息 id；只前推，切换对话时归零。
    private var markedReadUpTo: Long = 0L

    // 已尝试弹过通知的消息 id，有界以免无限增长。
    private val announcedIds = LinkedHashSet<Long>()

    // 当前加载任务；新加载前先取消旧的。
    private var loadJob: Job? = null

    private companion object {
        // 单次拉取的消息条数上限。
        const val DISPLAY_LIMIT = 200
        // announcedIds 的容量上限。
        const val MAX_ANNOUNCED_IDS = 200
    }

    init {
        // 订阅 socket 推送，随 ViewModel 生命周期。
        observeSocket()
    }

    /**
     * 切换对话对象：清空会话；不在会话界面时经 [load] 拉新对话。
     */
    fun watchPeer(uid: String?) {
        // Returning early keeps the current messages when the same peer is set again.
        if (uid == peerUid) return
        peerUid = uid
        markedReadUpTo = 0L
        uiState = uiState.copy(messages = emptyList(), unreadCount = 0, sendError = null)
        // While viewing, enter() performs the load with markRead = true. Loading here with false
        // would count those messages as unread.
        if (!viewing) load(false)
    }

    /**
     * 进入会话界面：清掉通知，必要时切换对话，加载后标已读。
     */
    fun enter(uid: String?) {
        viewing = true
        // Opening the conversation makes a pending notice redundant.
        if (uiState.notice != null) uiState = uiState.copy(notice = null)
        if (uid != peerUid) {
            peerUid = uid
            markedReadUpTo = 0L
            uiState = uiState.copy(messages = emptyList(), unreadCount = 0, sendError = null)
        }
        load(true)
    }

    /** 离开会话界面。 */
    fun onLeave() {
        viewing = false
    }

    /** 应用回到前台。 */
    fun onAppForeground() {
        foreground = true
    }

    /** 应用进入后台：清掉滞留的通知。 */
    fun onAppBackground() {
        foreground = false
        if (uiState.notice != null) uiState = uiState.copy(notice = null)
    }

    /** 手动重新加载。 */
    fun refresh() = load(viewing)

    /**
     * 拉取当前 [peerUid] 的消息，旧的加载任务先取消。[markRead] 为 true 时把落地的孩子消息标已读
     * （[markReadUpTo]）。没有对话对象时清空会话。
     */
    private fun load(markRead: Boolean) {
        val uid = peerUid
        if (uid.isNullOrBlank()) {
            // Cancelling here stops an in-flight load from refilling the cleared conversation.
            loadJob?.cancel()
            uiState = uiState.copy(
                loading = false, error = null, messages = emptyList(), unreadCount = 0,
            )
            return
        }
        // Cancelling first stops a slower request for a previous peer from overwriting the state
        // for the new one.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            uiState = uiState.copy(loading = true, error = null)
            when (val result = ParentGuardian.messages(uid, 0L, DISPLAY_LIMIT, true)) {
                is ApiResult.Success -> {
                    val messages = result.data.messages
                    // markRead = 会话已停留，落地条即读、不计未读；否则据服务端 readAt 数真未读条。
                    val unread = if (markRead) 0 else messages.count { isUnreadFromChild(it) }
                    uiState = uiState.copy(
                        loading = false, error = null, messages = messages, unreadCount = unread,
                    )
                    if (markRead) markReadUpTo(messages, uid)
                }
                is ApiResult.Failure -> {
                    uiState = uiState.copy(loading = false, error = result.message)
                }
            }
        }
    }

    // 未读：孩子发我、且服务端未读（readAt 空）。己方自发与孩子已读皆不算。
    private fun isUnreadFromChild(dto: MessageDto) = !dto.isFromParent() && dto.readAt == null

    /**
     * 把当前对话标已读到最新一条孩子未读消息。已标过的 id 不重发，只把未读数清零；
     * 失败时按本地消息重算未读数并提示。
     */
    private fun markReadUpTo(list: List<MessageDto>, uid: String) {
        val anchor = list.lastOrNull { isUnreadFromChild(it) } ?: return
        // The server is skipped for an anchor at or below the last confirmed mark. With
        // markedReadUpTo = 50, a reload whose newest unread child message is 48 only zeroes the
        // count.
        if (anchor.id <= markedReadUpTo) {
            uiState = uiState.copy(unreadCount = 0)
            return
        }
        viewModelScope.launch {
            when (val result = ParentGuardian.markRead(anchor.id, uid)) {
                // This advances only on success, so after a failure the next load or push retries
                // the same anchor. A mark for a peer left meanwhile leaves the new one's state alone.
                is ApiResult.Success -> if (uid == peerUid) {
                    markedReadUpTo = anchor.id
                    uiState = uiState.copy(unreadCount = 0)
                }
                is ApiResult.Failure -> {
                    // This recounts from the current state rather than `list`, because pushes may
                    // have merged more messages while the request ran.
                    val recomputed = uiState.messages.count { isUnreadFromChild(it) }
                    uiState = uiState.copy(
                        unreadCount = recomputed,
                        toast = "已读状态没同步成功：${result.message}",
                    )
                }
            }
        }
    }

    /** 更新草稿并清掉发送错误。 */
    fun updateDraft(text: String) {
        uiState = uiState.copy(draft = text, sendError = null)
    }

    /** 清掉发送错误。 */
    fun dismissSendError() {
        uiState = uiState.copy(sendError = null)
    }

    /**
     * 把 [text] 去首尾空白后发给 [toUid]。内容为空或正在发送时不做事。[text] 默认草稿，
     * [toUid] 默认 [peerUid]；没有对话对象时给出发送错误。
     */
    fun send(text: String = uiState.draft, toUid: String? = peerUid) {
        val body = text.trim()
        if (body.isEmpty() || uiState.sending) return
        if (toUid.isNullOrBlank()) {
            uiState = uiState.copy(sendError = "还没有绑定孩子，无法发送消息")
            return
        }
        viewModelScope.launch {
            uiState = uiState.copy(error = null, sending = true, sendError = null)
            when (val result = ParentGuardian.sendMessage(body, toUid)) {
                is ApiResult.Success -> {
                    val sent = result.data
                    uiState = uiState.copy(
                        messages = merge(uiState.messages, sent),
                        // 草稿未改动时清空，否则保留发送期间的新输入。
                        draft = if (uiState.draft.trim() == body) "" else uiState.draft,
                        sending = false,
                        sendError = null,
                    )
                }
                is ApiResult.Failure -> {
                    uiState = uiState.copy(
                        sending = false, sendError = result.message,
                    )
                }
            }
        }
    }

    /**
     * 订阅 socket 推送的新消息，合并进当前对话。
     */
    private fun observeSocket() {
        viewModelScope.launch {
            ParentGuardian.messageEvents.collect { msg ->
                if (uiState.messages.any { it.id == msg.id }) return@collect  // 已有的消息跳过

                // 孩子发来的新消息，每个 id 只尝试弹一次通知。
                if (!msg.isFromParent() && markAnnounced(msg.id)) {
                    // The id is recorded even if the notice is suppressed, so a later foreground
                    // return never shows it.
                    maybeShowNotice(msg)
                }

                // 只合并当前对话的孩子消息和家长自己的消息。
                if (!msg.isFromParent() && msg.fromUid != peerUid) return@collect
                val merged = merge(uiState.messages, msg)
                // This counts one more unread only for a child message that arrives while the
                // conversation screen is not open.
                val unread = if (viewing || msg.isFromParent()) uiState.unreadCount else uiState.unreadCount + 1
                uiState = uiState.copy(
                    messages = merged,
                    unreadCount = unread,
                )
                // 正停留在会话界面时，把孩子的新消息标已读。
                val uid = peerUid
                if (viewing && uid != null && isUnreadFromChild(msg)) markReadUpTo(merged, uid)
            }
        }
    }

    /**
     * 显示新消息通知。仅应用在前台且不在会话界面时。
     */
    private fun maybeShowNotice(incoming: MessageDto) {
        if (!foreground || viewing) return
        uiState = uiState.copy(notice = MessageNotice(incoming.id, incoming.fromUid, incoming.body))
    }

    /**
     * 首次记录 [id] 返回 true，重复返回 false。超出上限时逐出最旧的。
     */
    private fun markAnnounced(id: Long): Boolean {
        if (!announcedIds.add(id)) return false
        // LinkedHashSet keeps insertion order, so first() is the oldest id. The 201st id evicts
        // the earliest one.
        while (announcedIds.size > MAX_ANNOUNCED_IDS) announcedIds.remove(announcedIds.first())
        return true
    }

    /** 关闭通知。 */
    fun dismissNotice() {
        if (uiState.notice != null) uiState = uiState.copy(notice = null)
    }

    fun consumeToast() {
        uiState = uiState.copy(toast = null)
    }

    // 按 id 去重合并新消息，并按 id 排序。
    private fun merge(current: List<MessageDto>, incoming: MessageDto): List<MessageDto> =
        (current.filter { it.id != incoming.id } + incoming).sortedBy { it.id }
}

// 是否为家长发出的消息。
internal fun MessageDto.isFromParent(): Boolean = fromRole.equals("parent", ignoreCase = true)
