/*
 * Drives the child settings screen for child c1 against the stub server and checks what the server
 * stored through direct HTTP requests made with a parent token. Each test either shows the
 * composable on its own or builds a ChildSettingsViewModel, and waits by polling, because the view
 * model's requests finish on the main looper. The get, policy and child helpers fetch fresh JSON
 * on every call, so until blocks see the server's latest state. PauseCountdown is also checked
 * alone, with the looper's virtual clock standing in for real seconds.
 */
package com.brivafen.parent

import android.os.Looper
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.brivafen.common.data.remote.dto.UserDto
import com.brivafen.common.di.ServiceLocator
import com.brivafen.parent.ui.pause.PauseCountdown
import com.brivafen.parent.ui.settings.ChildSettingsScreen
import com.brivafen.parent.ui.settings.ChildSettingsViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import kotlin.math.abs

/** Child settings (child c1 = 小明): the page's sections and the view model against the stub. */
@RunWith(AndroidJUnit4::class)
class ChildSettingsTest {
    @get:Rule val server = StubServer()
    /**
     * Unlike the empty rule, this one hosts whatever setContent shows, so no activity is launched.
     */
    @get:Rule val compose = createComposeRule()
    private lateinit var token: String

    /**
     * Runs before each test, so the view model finds a parent session when it loads.
     */
    @Before
    fun signIn() {
        token = server.parentToken()
        ServiceLocator.tokenStore.saveSession(token, UserDto(uid = "p1", role = "parent"))
    }

    /**
     * request returns a pair whose second part is the response body.
     */
    private fun get(path: String) = JSONObject(server.request("GET", "api/parent/children/c1/$path", token).second)
    private fun policy() = get("policy")
    /**
     * Takes the full children list and keeps the entry whose uid is c1.
     */
    private fun child() = JSONObject(server.request("GET", "api/parent/children", token).second)
        .getJSONArray("children").objects().first { it["uid"] == "c1" }
    /**
     * JSONArray has no iterator, so its objects are fetched by index.
     */
    private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }

    private fun open() {
        compose.setContent { MaterialTheme { ChildSettingsScreen("c1", onBack = {}, onOpenReview = {}) } }
        // Waits for the daily total heading, which shows that the policy has loaded.
        see("每日总时长")
    }

    /** Waits until [text] is on the page, scrolling the page's list to it. */
    private fun see(text: String) = until {
        // runCatching turns a failed scroll, made while the text is still missing, into false, so
        // until keeps polling instead of failing.
        runCatching { compose.onAllNodes(hasScrollAction())[0].performScrollToNode(hasText(text, substring = true)) }.isSuccess
    }

    // waitFor runs the main looper, where the view model's chained requests resume.
    private fun until(check: () -> Boolean) = waitFor(condition = check)

    /** Scrolls the page's list to the first node matching [m] and taps it. */
    private fun tap(m: SemanticsMatcher) {
        compose.onNode(hasScrollAction()).performScrollToNode(m)
        // Takes the first match because several nodes can carry the same text, for example more
        // than one save button.
        compose.onAllNodes(m)[0].performClick()
    }

    private fun tap(text: String) = tap(hasText(text) and hasClickAction())
    private fun inDialog(text: String) = compose.onNode(hasText(text) and hasAnyAncestor(isDialog()))
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label, substring = true))

    @Test
    fun dailyLimitSavesAndRejectsOutOfRange() {
        open()
        // The label is matched by substring, so this prefix finds the field without its closing
        // bracket.
        field("每日总时长（分钟").performTextReplacement("150")
        tap("保存")
        until { policy().getInt("totalLimitMinutes") == 150 }
        see("当前：2 小时 30 分钟")
        // 1441 is one above the 1440 upper bound, so the save is refused and the server keeps 150.
        field("每日总时长（分钟").performTextReplacement("1441")
        tap("保存")
        // The banner heads the list: the message brings it into view (no scrolling here).
        until { compose.onAllNodesWithText("每日总时长需在 0-1440 分钟之间").fetchSemanticsNodes().isNotEmpty() }
        assertEquals(150, policy().getInt("totalLimitMinutes"))
    }

    @Test
    fun todayAdjustmentsAddCancelAndClear() {
        open()
        tap("+30 分钟")
        see("加 30 分钟 · ")
        // Adding 30 minutes shows up on the server as a bonus of 30.
        assertEquals(30, get("adjustments").getJSONObject("summary").getInt("bonusMinutes"))
        // Cancelling the only entry leaves the list empty and the net adjustment at 0.
        tap("撤销")
        until { get("adjustments").getJSONArray("adjustments").length() == 0 }
        see("今天还没有加减时间")
        assertEquals(0, get("adjustments").getJSONObject("summary").getInt("netMinutes"))
        tap("+15 分钟")
        see("加 15 分钟 · ")
        // Adding 15 and taking off 15 makes two entries, and clearing today's adjustments removes
        // both.
        tap("−15 分钟")
        see("扣 15 分钟 · ")
        tap("清零今天的调整")
        until { get("adjustments").getJSONArray("adjustments").length() == 0 }
        see("今天还没有加减时间")
    }

    @Test
    fun identicalAdjustmentWithinASecondIsIgnored() {
        val vm = ChildSettingsViewModel().apply { load("c1") }
        waitFor { vm.uiState.policy != null }
        vm.adjustTime(10)
        waitFor { !vm.uiState.saving }
        // A second identical request within a second is refused before anything is sent, so the
        // toast is already set without any waiting.
        vm.adjustTime(10)
        assertEquals("刚才已经提交过同样的调整，这次点击被忽略", vm.uiState.toast)
        // Another value is not held back.
        vm.adjustTime(20)
        // Two entries in total, 10 and 20, because the repeated 10 was never sent.
        until { get("adjustments").getJSONArray("adjustments").length() == 2 }
    }

    /** Taps [button] in the rule row whose detail line is [detail] (the row's buttons sit level with it). */
    private fun tapInRow(detail: String, button: String) {
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(detail))
        val y = compose.onNodeWithText(detail).fetchSemanticsNode().boundsInRoot.center.y
        val nodes = compose.onAllNodes(hasText(button) and hasClickAction())
        // Every row has its own buttons with the same text, so the one whose vertical centre is
        // closest to the detail line's centre is tapped.
        nodes[nodes.fetchSemanticsNodes().withIndex().minBy { abs(it.value.boundsInRoot.center.y - y) }.index].performClick()
    }

    /** Fills the open slot / downtime editor and confirms it. */
    private fun fillEditor(days: List<String>, start: String? = null, end: String? = null) {
        // Day labels in the dialog toggle on each tap, so an empty list keeps the days already
        // chosen.
        days.forEach { inDialog(it).performClick() }
        start?.let { field("开始").performTextReplacement(it) }
        end?.let { field("结束").performTextReplacement(it) }
        inDialog("确定").performClick()
    }

    @Test
    fun timeSlotsAddEditRemoveAsOneGroup() {
        open()
        tap("添加可用时段")
        fillEditor(listOf("周一", "周三"), "08:00", "10:00")
        // The seed has two slots, and Monday plus Wednesday add one slot each, giving four, which
        // the page shows as one group.
        until { policy().getJSONArray("timeSlots").length() == 4 }
        see("周一、周三")
        val added = policy().getJSONArray("timeSlots").objects().drop(2)
        assertEquals(listOf(1, 3), added.map { it.getInt("dayOfWeek") })
        tapInRow("08:00–10:00", "编辑")
        fillEditor(emptyList(), end = "11:00")
        // Editing the group sets the end of both new slots to 11:00, which is 11 × 60 = 660
        // minutes.
        until { policy().getJSONArray("timeSlots").objects().drop(2).all { it.getInt("endMinuteOfDay") == 660 } }
        // The ids stay the same, so editing updates the slots in place instead of replacing them.
        assertEquals(added.map { it.getString("id") }, policy().getJSONArray("timeSlots").objects().drop(2).map { it.getString("id") })
        tapInRow("08:00–11:00", "删除")
        // Deleting the group removes both added slots and leaves the two seed entries.
        until { policy().getJSONArray("timeSlots").length() == 2 }
    }

    @Test
    fun timeSlotRulesSendNothing() {
        val vm = ChildSettingsViewModel().apply { load("c1") }
        waitFor { vm.uiState.policy != null }
        // Start and end are both 600, so the slot has no length and is refused.
        vm.addTimeSlots(setOf(1), 600, 600, 0)
        assertEquals("结束时间必须晚于开始时间", vm.uiState.error)
        // 周六 09:00–12:00 with 60 minutes is in the seed.
        vm.addTimeSlots(setOf(6), 540, 720, 60)
        assertEquals("所选星期已经有同样的可用时段了", vm.uiState.error)
        // A sub-limit of 1441 is outside the allowed minutes, so it is refused before sending.
        vm.addTimeSlots(setOf(1), 600, 660, 1441)
        assertTrue(vm.uiState.error!!.startsWith("子限额需在"))
        // None of the three refused calls reached the server, which still has its two seed slots.
        assertEquals(2, policy().getJSONArray("timeSlots").length())
    }

    @Test
    fun downtimeAddEditRemove() {
        open()
        tap("添加停用时间")
        fillEditor(listOf("周三"))
        // The seed has two downtime entries, and Wednesday with the default times adds a third.
        until { policy().getJSONArray("downtime").length() == 3 }
        tapInRow("22:00–24:00 停用", "编辑")
        fillEditor(emptyList(), start = "21:00")
        // 21:00 is 21 × 60 = 1260 minutes from midnight.
        until { policy().getJSONArray("downtime").objects().last().getInt("startMinuteOfDay") == 1260 }
        tapInRow("21:00–24:00 停用", "删除")
        until { policy().getJSONArray("downtime").length() == 2 }
    }

    @Test
    fun appLimitListAndWeeklyRules() {
        open()
        tap("王者荣耀")
        field("默认每日限额").performTextReplacement("50")
        inDialog("白名单").performClick()
        inDialog("添加按星期规则").performScrollTo().performClick()
        inDialog("周三").performClick()
        field("这几天每天最多").performTextReplacement("20")
        inDialog("确定").performClick()
        inDialog("保存").performClick()
        val pkg = "com.tencent.tmgp.sgame"
        // The package's weekly rules grow to three, so the new 20-minute rule is the one at index
        // 2.
        until { policy().getJSONObject("appLimitRules").optJSONArray(pkg)?.length() == 3 }
        val app = get("apps").getJSONArray("apps").objects().first { it["packageName"] == pkg }
        assertEquals(50, app.getInt("limitMinutes"))
        assertEquals("whitelist", app.getString("listAction"))
        assertEquals(20, policy().getJSONObject("appLimitRules").getJSONArray(pkg).getJSONObject(2).getInt("limitMinutes"))
        // Deleting every weekly rule removes the package's entry.
        tap("王者荣耀")
        // Always takes the first delete button, since each tap removes a row and the next one
        // moves up.
        repeat(3) { compose.onAllNodes(hasText("删除") and hasAnyAncestor(isDialog()))[0].performScrollTo().performClick() }
        inDialog("保存").performClick()
        until { !policy().getJSONObject("appLimitRules").has(pkg) }
    }

    @Test
    fun lockWithCountdownThenUnlock() {
        open()
        tap(hasText("锁定手机") and hasClickAction())
        inDialog("30 分钟").performClick()
        inDialog("锁定").performClick()
        see("还剩 ")
        val pause = policy().getJSONObject("pause")
        assertTrue(pause.getBoolean("paused"))
        // Thirty minutes is 1800 seconds, and the lower bound of 1790 allows up to ten seconds to
        // pass before the read.
        assertTrue(pause.getLong("pauseRemainingSeconds") in 1790..1800)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        // Five virtual seconds later about 1795 seconds remain, shown as 29:55, which this prefix
        // matches.
        see("还剩 29:5")
        tap("解除锁定")
        until { !policy().getJSONObject("pause").getBoolean("paused") }
        // Unlocking also has to remove the locked-phone banner from the page.
        until { compose.onAllNodesWithText("已锁定手机").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun lockPickerRejectsOutOfRangeAndLocksWithoutLimit() {
        open()
        tap(hasText("锁定手机") and hasClickAction())
        val custom = field("自定义时限")
        listOf("0", "1441").forEach {
            custom.performTextReplacement(it)
            // 0 and 1441 both fall outside the allowed range, so the lock button stays disabled.
            inDialog("锁定").assertIsNotEnabled()
        }
        custom.performTextReplacement("")
        inDialog("锁定").assertIsEnabled().performClick()
        see("（未设时限）")
        // With the custom field empty the phone is locked with no limit, which the server stores
        // as -1 remaining seconds.
        assertEquals(-1L, policy().getJSONObject("pause").getLong("pauseRemainingSeconds"))
    }

    @Test
    fun pauseCountdownTicksAndFinishes() {
        val ticks = mutableListOf<Long>()
        var finished = 0
        // Dispatchers.Main runs on the Robolectric main looper, so idleFor advances the countdown
        // without real waiting.
        val countdown = PauseCountdown(CoroutineScope(Dispatchers.Main), { ticks += it }, { finished++ })
        countdown.start(3)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        // Starting at 3 gives one tick per second down to 0, then a single finish call.
        assertEquals(listOf(3L, 2L, 1L, 0L), ticks)
        assertEquals(1, finished)
        countdown.start(0)
        // Starting at 0 finishes at once, with no idling needed.
        assertEquals(2, finished)
        ticks.clear()
        countdown.start(-1)
        countdown.start(5)
        countdown.stop()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        // A start at -1 gives neither ticks nor a finish, and stop right after starting at 5
        // leaves only the first tick, with none in the next six seconds.
        assertEquals(listOf(5L), ticks)
        assertFalse(countdown.isRunning)
        assertEquals(2, finished)
    }

    @Test
    fun releaseAndResumeGuard() {
        open()
        tap("解除守护")
        // Releasing the guard waits for a confirm dialog before anything is sent.
        compose.onNodeWithText("解除").performClick()
        until { child().getBoolean("guardReleased") }
        tap("恢复守护")
        until { !child().getBoolean("guardReleased") }
        // Once the guard is resumed, the release button shows again.
        see("解除守护")
    }
}
