/*
 * Opens one Socket.IO connection authenticated with the stored token and turns four server events
 * into shared flows. connect builds a fresh socket from TokenStore's token and address, registers
 * the handlers, then connects; disconnect unregisters and closes it; reset does both in turn. All
 * three are synchronized on the instance, so only one thread at a time swaps the socket field.
 */
package com.brivafen.common.data.remote

import com.brivafen.common.data.prefs.TokenStore
import com.brivafen.common.data.remote.dto.MessageDto
import com.brivafen.common.data.remote.dto.PauseStateDto
import com.google.gson.Gson
import io.socket.client.IO
import io.socket.client.Socket
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import org.json.JSONObject

/**
 * The server's Socket.IO channel. The flows outlive every (re)connection, so collectors started
 * once keep receiving after a logout/login or an address change.
 */
class SocketManager(private val tokenStore: TokenStore, private val gson: Gson) {

    // Socket callbacks run on the client's own threads; tryEmit never blocks them, and the buffer
    // absorbs bursts while collectors are busy.
    private val _notifications = MutableSharedFlow<String>(extraBufferCapacity = 64)
    /**
     * With 64 events already buffered and collectors still busy, tryEmit returns false and the new
     * event is dropped.
     */
    private val _policyUpdates = MutableSharedFlow<String>(extraBufferCapacity = 64)
    private val _messageEvents = MutableSharedFlow<MessageDto>(extraBufferCapacity = 64)
    private val _pauseChanges = MutableSharedFlow<PauseStateDto>(extraBufferCapacity = 64)

    /**
     * No replay: a collector sees only events emitted after it subscribes, and an event emitted
     * while nothing collects is discarded.
     */
    val notifications: SharedFlow<String> = _notifications.asSharedFlow()
    val policyUpdates: SharedFlow<String> = _policyUpdates.asSharedFlow()
    val messageEvents: SharedFlow<MessageDto> = _messageEvents.asSharedFlow()
    val pauseChanges: SharedFlow<PauseStateDto> = _pauseChanges.asSharedFlow()

    private var socket: Socket? = null

    @Synchronized
    fun connect() {
        // Connected or still (re)connecting: nothing to do. A socket that gave up is replaced.
        if (socket?.isActive == true) return
        disconnect()
        // Without a non-blank token this returns with socket still null, so no connection exists
        // until connect is called again after login.
        val token = tokenStore.currentToken()?.takeIf { it.isNotBlank() } ?: return
        val options = IO.Options.builder()
            .setAuth(mapOf("token" to token))
            .setReconnection(true)
            // A new Manager each time: a cached one would keep the old address and connection.
            .setForceNew(true)
            .build()
        // currentBaseUrl always returns an address that parses, with a trailing slash.
        val next = IO.socket(tokenStore.currentBaseUrl(), options)
        next.on("notification") { args -> args.firstOrNull()?.let { _notifications.tryEmit(it.toString()) } }
        next.on("policy_updated") { args ->
            val arg = args.firstOrNull()
            // Accepts an object or a bare value: {"childUid":"c1"} gives "c1", an object without
            // that field gives "", and no argument gives "" as well.
            val childUid = if (arg is JSONObject) arg.optString("childUid") else arg?.toString()
            _policyUpdates.tryEmit(childUid.orEmpty())
        }
        next.on("message") { args -> parse(args, MessageDto::class.java)?.let { _messageEvents.tryEmit(it) } }
        next.on("pause_changed") { args -> parse(args, PauseStateDto::class.java)?.let { _pauseChanges.tryEmit(it) } }
        // Assigned before connecting, so the isActive check on the next connect sees a socket that
        // is still handshaking.
        socket = next
        next.connect()
    }

    @Synchronized
    fun disconnect() {
        socket?.run {
            // Handlers are removed before closing, so late events from the old socket cannot reach
            // the flows.
            off()
            close()
        }
        socket = null
    }

    /** After the server address changed: drop the old connection, reconnect only if one was up. */
    @Synchronized
    fun reset() {
        // Non-null means an earlier connect got past the token check, even if that socket has
        // since given up.
        val wasConnected = socket != null
        disconnect()
        if (wasConnected) connect()
    }

    // A malformed payload is dropped rather than thrown on the socket's event thread.
    private fun <T> parse(args: Array<out Any?>, type: Class<T>): T? =
        args.firstOrNull()?.let { runCatching { gson.fromJson(it.toString(), type) }.getOrNull() }
}
