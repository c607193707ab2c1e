/*
 * Exercises the Home tab of the parent app against the stub server. Most tests save a session,
 * launch MainActivity and check both the screen and the server's adjustment summary read through
 * summary(). Two tests drive ChildrenViewModel directly, one with no screen and one hosting
 * HomeScreen in a bare ComponentActivity, and use waitFor to pump the main looper where the view
 * model's coroutines resume. The realtime test keeps resending a policy change until the socket
 * has joined and the card shows the new limit.
 */
package com.brivafen.parent

import android.content.Intent
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.brivafen.common.data.remote.dto.UserDto
import com.brivafen.common.di.ServiceLocator
import com.brivafen.parent.ui.home.HomeScreen
import com.brivafen.parent.ui.main.ChildrenViewModel
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The Home tab: children, add / deduct time, invite, update, realtime refresh, log out. */
@RunWith(AndroidJUnit4::class)
class HomeTest {
    @get:Rule val server = StubServer()
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Set by signIn; summary and the direct requests reuse it, so signIn must run before either.
     */
    private lateinit var token: String

    private fun signIn() {
        token = server.parentToken()
        ServiceLocator.tokenStore.saveSession(token, UserDto(uid = "p1", role = "parent"))
    }

    private fun launchMain() {
        signIn()
        server.launch(MainActivity::class.java)
        see("小明")
    }

    /**
     * Polls for up to 10 s until at least one node matches; the text overload matches the whole
     * text unless substring is set.
     */
    private fun see(m: SemanticsMatcher) = compose.waitUntil(10_000) { compose.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }

    private fun see(text: String, substring: Boolean = false) = see(hasText(text, substring))

    /**
     * A substring match, so the wait goes on while any node still contains the text.
     */
    private fun gone(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, true).fetchSemanticsNodes().isEmpty()
    }

    /**
     * Assumes a single node on screen has a scroll-to-node action; onNode fails when there are
     * several.
     */
    private fun scrollTo(m: SemanticsMatcher) = compose.onNode(hasScrollToNodeAction()).performScrollToNode(m)

    /**
     * Child cards are the clickable nodes whose merged text holds the name; adding further hasText
     * matchers checks state on that same card.
     */
    private fun card(name: String) = hasClickAction() and hasText(name)

    /**
     * Reads the summary object of the child's adjustments from the server, where bonusMinutes and
     * penaltyMinutes are checked.
     */
    private fun summary(uid: String) =
        JSONObject(server.request("GET", "api/parent/children/$uid/adjustments", token).second).getJSONObject("summary")

    @Test
    fun childrenShowTheirStateAndSelect() {
        signIn()
        // The second child is paused for 10 minutes before launch, so its card opens locked with
        // time left.
        server.request("POST", "api/parent/children/c2/pause", token, """{"minutes":10}""")
        server.launch(MainActivity::class.java)
        see("今日已用 45 分钟 / 上限 2 小时")
        scrollTo(hasText("今日已用 45 分钟 / 上限 1 小时 30 分钟"))
        compose.onNode(card("小明") and hasText("当前")).assertExists()
        scrollTo(card("小红"))
        see(card("小红") and hasText("已锁定 · 还剩 ", true))

        compose.onNode(card("小红")).performClick()
        see(card("小红") and hasText("当前"))
        scrollTo(card("小明"))
        compose.onNode(card("小明") and hasText("当前")).assertDoesNotExist()
    }

    @Test
    fun addAndDeductTimeReachTheServer() {
        launchMain()
        // onFirst takes the first card's button; the outcome is then read back from c1's summary.
        compose.onAllNodesWithText("加时").onFirst().performScrollTo().performClick()
        compose.onNodeWithText("30 分").performClick()
        compose.onNodeWithText("确认加时").performClick()
        see("已增加 30 分钟")
        compose.onNodeWithText("好的").performClick()
        gone("已增加 30 分钟")
        assertEquals(30, summary("c1").getInt("bonusMinutes"))
        // A 2-hour limit plus the 30-minute bonus reads 2 hours 30 minutes.
        see("今日已用 45 分钟 / 上限 2 小时 30 分钟")

        compose.onAllNodesWithText("扣时").onFirst().performScrollTo().performClick()
        compose.onNodeWithText("15 分").performClick()
        compose.onNodeWithText("确认扣时").performClick()
        see("已扣减 15 分钟")
        assertEquals(15, summary("c1").getInt("penaltyMinutes"))
    }

    @Test
    fun adjustRulesAndServerDuplicate() {
        signIn()
        // Another client adds 20 minutes first (before this view model listens, so no push races it).
        server.request("POST", "api/parent/children/c1/adjust-time", token, """{"addBonusMinutes":20}""")
        val vm = ChildrenViewModel()
        // Two seeded children are expected once the view model's first load has finished.
        waitFor { vm.uiState.children.size == 2 }
        vm.openAdjustDialog(vm.uiState.children.first { it.uid == "c1" })
        // 0 and 241 lie just outside the 1–240 range; both are refused with the same error, and
        // the server still holds only the one earlier adjustment.
        for (m in listOf(0, 241)) {
            vm.adjustTime(m)
            assertEquals("时间需在 1-240 分钟之间", vm.uiState.error)
        }
        assertEquals(1, JSONObject(server.request("GET", "api/parent/children/c1/adjustments", token).second)
            .getJSONArray("adjustments").length())

        // The same 20 minutes within 10 s: the server refuses the repeat and says why.
        vm.adjustTime(20)
        // The refusal comes from the server, so the wait is for the request to finish and an error
        // to be set.
        waitFor { !vm.uiState.adjustSubmitting && vm.uiState.error != null }
        assertEquals("10 秒内已提交过同样的调整，本次未生效", vm.uiState.error)
        assertEquals(false, vm.uiState.adjustSuccess)
        // Still 20: only the first add took effect.
        assertEquals(20, summary("c1").getInt("bonusMinutes"))
    }

    @Test
    fun inviteCodeIsFreshEachTime() {
        launchMain()
        fun code(): String {
            scrollTo(hasText("生成邀请码"))
            compose.onNodeWithText("生成邀请码").performClick()
            see("输入这个邀请码", true)
            // Collects every text in the dialog's unmerged tree; single fails unless exactly one
            // six-character uppercase-or-digit string is among them.
            val texts = compose.onAllNodes(hasAnyAncestor(isDialog()), useUnmergedTree = true).fetchSemanticsNodes()
                .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }.map { it.text }
            assertTrue(texts.contains("邀请孩子绑定"))
            val code = texts.single { Regex("[A-Z0-9]{6}").matches(it) }
            compose.onNodeWithText("好的").performClick()
            gone("输入这个邀请码")
            return code
        }
        // Two dialogs in a row must give different codes.
        assertNotEquals(code(), code())
    }

    @Test
    fun updateChecksDownloadsAndInstalls() {
        signIn()
        val vm = ChildrenViewModel()
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        server.launch(ComponentActivity::class.java).onActivity {
            // HomeScreen is hosted alone with the test's own view model, so its state can be read
            // beside the screen.
            it.setContent { MaterialTheme { HomeScreen(vm, {}, {}) } }
        }
        see("发现新版本 1.4.0")
        // The child's latest version code comes from the update check that HomeScreen starts.
        assertEquals(4, vm.uiState.childLatestVersionCode)
        see(card("小明") and hasText("孩子端有新版本可更新")) // version 3 < 4

        // Robolectric starts without the install permission: the settings screen is asked for.
        compose.onNodeWithText("立即更新").performClick()
        see("请先允许「安装未知应用」，返回后重新点更新")
        // Progress 100 and a file size equal to the server's reported size show the APK was fully
        // downloaded before the permission was asked for.
        assertEquals(100, vm.uiState.updateProgress)
        val size = JSONObject(server.request("GET", "api/app/latest?app=parent", token).second).getLong("size")
        assertEquals(size, File(app.cacheDir, "updates/parent-5.apk").length())
        val shadowApp = shadowOf(app)
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowApp.nextStartedActivity.action)

        // With the permission granted through the shadow, the second tap goes on to the install
        // intent.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        compose.onNodeWithText("立即更新").performClick()
        var install: Intent? = null
        // nextStartedActivity hands out each started intent once, so the loop keeps the first one
        // that arrives.
        waitFor { shadowApp.nextStartedActivity?.also { install = it } != null }
        assertEquals(Intent.ACTION_VIEW, install!!.action)
        assertEquals("application/vnd.android.package-archive", install!!.type)
        assertNull(vm.uiState.updateError)
    }

    @Test
    fun realtimePolicyChangeRefreshesTheCard() {
        launchMain()
        see("今日已用 45 分钟 / 上限 2 小时")
        // Changed by another client; resent each second until the socket has joined.
        var sent = 0L
        // At most one PUT per second for up to 15 s; a 150-minute limit shows as 2 hours 30
        // minutes.
        compose.waitUntil(15_000) {
            if (System.currentTimeMillis() - sent > 1_000) {
                sent = System.currentTimeMillis()
                server.request("PUT", "api/parent/children/c1/policy", token, """{"totalLimitMinutes":150}""")
            }
            compose.onAllNodesWithText("今日已用 45 分钟 / 上限 2 小时 30 分钟").fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test
    fun logoutFromSettingsThenSignInAgain() {
        launchMain()
        compose.onNodeWithContentDescription("设置", useUnmergedTree = true).performClick()
        see("点一个孩子", true)
        compose.onAllNodesWithText("退出登录").onFirst().performClick()
        see("登录以管理孩子的使用时间")
        // Logging out clears the stored token.
        assertNull(ServiceLocator.tokenStore.currentToken())

        compose.onNodeWithText("用户名").performTextInput("parent")
        compose.onNodeWithText("密码").performTextInput("parent123")
        compose.onNodeWithText("登录").performScrollTo().performClick()
        see("小明")
        // A fresh scaffold: the Home tab, and no stale logged-out flag sending it back.
        scrollTo(hasText("生成邀请码"))
        // No settings-list text, so the new scaffold opened on Home and not on the Settings tab.
        compose.onAllNodesWithText("点一个孩子", true).assertCountEquals(0)
        // The idle wait lets any late navigation back to login run before the last check.
        compose.waitForIdle()
        compose.onAllNodesWithText("登录以管理孩子的使用时间").assertCountEquals(0)
    }
}
