/*
 * Covers the parent's conversation with the child against the stub server. UI tests open main
 * through openMain and confirm on the server through serverMessages, polled until the app's
 * requests have landed. The incoming-message test first waits for a policy push so it knows the
 * socket is connected before the child writes. The last test points the app at a port with no
 * listener and drives MessageViewModel directly.
 */
package com.brivafen.parent

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.brivafen.common.data.remote.dto.UserDto
import com.brivafen.common.di.ServiceLocator
import com.brivafen.parent.ui.message.MessageViewModel
import java.net.ServerSocket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Messages with the child: history, send, read state, unread badge and the incoming banner. */
@RunWith(AndroidJUnit4::class)
class MessagesTest {
    @get:Rule val server = StubServer()
    @get:Rule val compose = createEmptyComposeRule()

    private fun openMain(tab: String?) = compose.openMain(server, tab)

    /** The parent's conversation with 小明 as the server holds it, oldest first. */
    private fun serverMessages(): List<JSONObject> {
        // Fetched fresh on every call, so the waitUntil loops see the server change.
        val (_, text) = server.request("GET", "api/messages?peerUid=c1&latest=true", server.parentToken())
        val list = JSONObject(text).getJSONArray("messages")
        return (0 until list.length()).map { list.getJSONObject(it) }
    }

    @Test
    fun historySendAndReadState() {
        openMain("消息")
        compose.see("妈妈，英语背完了，请检查。")
        // Opening the conversation marks the child's unread message read on the server.
        compose.waitUntil(10_000) { serverMessages().first { it.getLong("id") == 4L }.opt("readAt") is String }
        compose.onNode(hasSetTextAction()).performTextInput("今天表现很好")
        compose.onNodeWithContentDescription("发送").performClick()
        // A bubble, not the input's own text.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("今天表现很好") and !hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        // The list is oldest first, so last() is the newest message.
        compose.waitUntil(10_000) { serverMessages().last().getString("body") == "今天表现很好" }
        assertEquals("c1", serverMessages().last().getString("toUid"))
    }

    @Test
    fun incomingMessageRaisesBadgeAndShowsBanner() {
        openMain(null)
        compose.see("1", unmerged = true) // the seeded unread message
        // A policy push proves the socket is up before the child writes.
        var up = false
        // Unconfined runs the collector on the calling thread until it suspends, and up flips on
        // the first policy update the socket delivers.
        CoroutineScope(Dispatchers.Unconfined).launch { ServiceLocator.socketManager.policyUpdates.first(); up = true }
        var n = 0
        // An empty-bodied PUT on every 25th poll, about every half second given waitFor's 20 ms
        // sleep, until the push is seen.
        waitFor { if (n++ % 25 == 0) server.request("PUT", "api/parent/children/c1/policy", server.parentToken(), "{}"); up }
        val child = server.tokenOf("xiaoming", "child123")
        server.request("POST", "api/messages", child, """{"body":"可以再玩十分钟吗？"}""")
        compose.see("小明发来一条消息")
        // The badge goes from the seeded 1 to 2.
        compose.see("2", unmerged = true)
        compose.onNodeWithText("查看").performClick()
        compose.see("可以再玩十分钟吗？")
        // Opening the message clears the banner.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("小明发来一条消息").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun failedLoadShowsErrorAndBlankSendDoesNothing() {
        ServiceLocator.tokenStore.saveSession(server.parentToken(), UserDto(uid = "p1", role = "parent"))
        // The port comes from a socket closed at once, so nothing listens there and connections
        // fail; rebuildNetwork makes the new base URL take effect.
        ServiceLocator.tokenStore.saveBaseUrl("http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/")
        ServiceLocator.rebuildNetwork()
        val vm = MessageViewModel()
        vm.watchPeer("c1")
        waitFor { vm.uiState.error != null }
        assertTrue(vm.uiState.error!!.startsWith("网络连接失败"))
        // A blank body starts no send and sets no send error.
        vm.send("   ", "c1")
        assertFalse(vm.uiState.sending)
        assertNull(vm.uiState.sendError)
    }
}
