/*
 * Reaches the Settings tab through MainActivity: the @Before method signs in, picks the tab and
 * opens the first child's settings page, so each test starts on that page. tap and tapLast wait
 * for the text, then click the first or the last node that both carries it and is clickable.
 */
package com.brivafen.parent

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.brivafen.common.data.remote.dto.UserDto
import com.brivafen.common.di.ServiceLocator
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The Settings tab through MainActivity: its children open their settings; the plan card leads to Review. */
@RunWith(AndroidJUnit4::class)
class SettingsTabTest {
    @get:Rule val server = StubServer()
    @get:Rule val compose = createEmptyComposeRule()

    private fun see(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun tap(text: String) {
        see(text)
        // Index 0 fails if no node is both that text and clickable.
        compose.onAllNodes(hasText(text) and hasClickAction())[0].performClick()
    }

    /** The last clickable [name]: the bottom bar's tab (Home's child card has a 设置 too), the list's log-out. */
    private fun tapLast(name: String) {
        see(name)
        // size - 1 takes the last match in tree order.
        compose.onAllNodes(hasText(name) and hasClickAction()).let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
    }

    /** Signed in → main → 设置 tab → 小明's settings page. */
    @Before
    fun openChildSettings() {
        ServiceLocator.tokenStore.saveSession(server.parentToken(), UserDto(uid = "p1", role = "parent"))
        server.launch(MainActivity::class.java)
        tapLast("设置")
        see("退出登录")
        tap("小明")
        see("小明的设置")
        see("每日总时长")
    }

    @Test
    fun childSettingsShowTheServersDataAndTheTabLogsOut() {
        // The daily total shown comes from the server's policy for the child.
        see("当前：2 小时（0 = 不限）")
        compose.onNodeWithContentDescription("返回").performClick()
        tapLast("设置")
        tapLast("退出登录")
        see("登录以管理孩子的使用时间")
        assertNull(ServiceLocator.tokenStore.currentToken())
    }

    @Test
    fun englishPlanLeadsToReviewTab() {
        // The plan card sits below the fold, so it is scrolled into view before the tap.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("去审核（1 条待审）"))
        tap("去审核（1 条待审）")
        see("英语背诵审核")
    }
}
