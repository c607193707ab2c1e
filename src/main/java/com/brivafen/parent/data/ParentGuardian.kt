/*
 * Forwards parent-side care-message and pause calls to the repository and exposes the socket's
 * message and pause flows, both resolved from ServiceLocator. markRead, pauseChild and
 * resumeChildPause replace a success payload with Unit and return a failure as is. connectRealtime
 * and disconnectRealtime share the realtimeRequested flag: connecting needs a non-blank token, and
 * only the first call since the last disconnect reaches the socket. Errors thrown by connect or
 * disconnect are logged, never rethrown.
 */
package com.brivafen.parent.data

import android.util.Log
import com.brivafen.common.data.prefs.TokenStore
import com.brivafen.common.data.remote.ApiResult
import com.brivafen.common.data.remote.SocketManager
import com.brivafen.common.data.remote.dto.MessageDto
import com.brivafen.common.data.remote.dto.MessageListResponse
import com.brivafen.common.data.remote.dto.PauseStateDto
import com.brivafen.common.data.repository.ParentRepository
import com.brivafen.common.di.ServiceLocator
import kotlinx.coroutines.flow.SharedFlow

/**
 * 家长关怀数据门面 —— 家长端接入 shared 层 [ParentRepository]（关怀消息 / 暂停）与
 * [SocketManager] 实时事件的轻薄入口。家长端各 ViewModel 经此转发关怀 / 暂停动作，
 * 不直连 Retrofit / Socket。
 *
 * 实时通道说明：[connectRealtime] 建连服务端 Socket.IO；实时事件经 [messageEvents] / [pauseEvents]
 * 推给界面。Socket 未连上时，消息仍可经 [messages] 的 HTTP 拉取兜底。
 */
object ParentGuardian {

    private const val TAG = "ParentGuardian"

    /** 客户端单次拉取上限。 */
    private const val PAGE_SIZE = 50

    /**
     * Set under the object lock by the first connectRealtime that passes the token check and
     * cleared by disconnectRealtime, so repeated connect calls in between return early.
     */
    @Volatile private var realtimeRequested = false

    /**
     * A getter, not a stored value: each access asks ServiceLocator again rather than keeping the
     * first instance it returned.
     */
    private val repository: ParentRepository get() = ServiceLocator.parentRepository
    private val socket: SocketManager get() = ServiceLocator.socketManager
    private val tokenStore: TokenStore get() = ServiceLocator.tokenStore

    /* ------------------- 关怀消息（HTTP） ------------------- */

    /** 单次拉取 [peerUid] 会话的消息历史。 */
    suspend fun messages(
        peerUid: String?,
        sinceId: Long = 0,
        limit: Int = PAGE_SIZE,
        latest: Boolean = false,
    ): ApiResult<MessageListResponse> = repository.messages(peerUid, sinceId, limit, latest)

    /** 给会话内某孩子发一条关怀消息。 */
    suspend fun sendMessage(body: String?, toUid: String?): ApiResult<MessageDto> =
        repository.sendMessage(body, toUid)

    /** 将 [peerUid] 会话的消息游标推进到 [lastId]。 */
    suspend fun markRead(lastId: Long, peerUid: String?): ApiResult<Unit> =
        when (val result = repository.markMessagesRead(lastId, peerUid)) {
            is ApiResult.Success -> ApiResult.Success(Unit)
            is ApiResult.Failure -> result
        }

    /* ------------------- 暂停（HTTP） ------------------- */

    /** 远程暂停 [childUid] 的监护，[minutes] 为暂停时长，[note] 可选备注。 */
    suspend fun pauseChild(childUid: String?, minutes: Int?, note: String?): ApiResult<Unit> =
        when (val result = repository.pauseChild(childUid, minutes, note)) {
            is ApiResult.Success -> ApiResult.Success(Unit)
            is ApiResult.Failure -> result
        }

    /** 恢复 [childUid] 的监护。 */
    suspend fun resumeChildPause(childUid: String?): ApiResult<Unit> =
        when (val result = repository.resumeChildPause(childUid)) {
            is ApiResult.Success -> ApiResult.Success(Unit)
            is ApiResult.Failure -> result
        }

    /* ------------------- 实时事件 ------------------- */

    /** 实时推送的消息事件。 */
    val messageEvents: SharedFlow<MessageDto> get() = socket.messageEvents

    /** 实时推送的暂停状态变更事件。 */
    val pauseEvents: SharedFlow<PauseStateDto> get() = socket.pauseChanges

    /* ------------------- 连接 ------------------- */

    /** 建连服务端 Socket.IO（已登录才连）；重复调用幂等。连不上仅记日志。 */
    fun connectRealtime() {
        // Checked before the flag is touched, so a call without a token leaves it false and a
        // later call after login can still connect.
        if (tokenStore.currentToken().isNullOrBlank()) return
        synchronized(this) {
            if (realtimeRequested) return
            realtimeRequested = true
        }
        // The flag is already true here, so if connect throws, further connectRealtime calls
        // return early until disconnectRealtime resets it.
        runCatching { socket.connect() }.onFailure {
            Log.w(TAG, "建立实时连接失败（消息/角标仍有 HTTP 兜底）", it)
        }
    }

    /** 断开实时连接。 */
    fun disconnectRealtime() {
        // Cleared before disconnecting and whether or not disconnect throws, so the next
        // connectRealtime can connect again.
        synchronized(this) { realtimeRequested = false }
        runCatching { socket.disconnect() }.onFailure {
            Log.w(TAG, "断开实时连接失败", it)
        }
    }
}
