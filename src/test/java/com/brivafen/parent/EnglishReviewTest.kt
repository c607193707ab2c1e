/*
 * Drives the parent app's English homework review against the stub server. Each UI test signs in
 * and opens a tab through openMain, acts on the Compose tree, then reads the server's own record
 * back through submissions() to check what was stored. The realtime test keeps posting as the
 * child until the socket passes one on, because the socket connects only after the children have
 * loaded. Two tests call EnglishGuardian's notification parsers and buildEnglishPlan directly,
 * without any UI. The see and openMain extensions at the end are shared with the other test
 * classes in this package.
 */
package com.brivafen.parent

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.brivafen.common.data.remote.dto.UserDto
import com.brivafen.common.di.ServiceLocator
import com.brivafen.parent.data.EnglishGuardian
import com.brivafen.parent.data.EnglishReviewStatus
import com.brivafen.parent.data.EnglishSubmissionUi
import com.brivafen.parent.data.ParentGuardian
import com.brivafen.parent.data.buildEnglishPlan
import java.time.LocalDate
import java.time.OffsetDateTime
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** English homework review through MainActivity's Review tab, and the realtime new-homework banner. */
@RunWith(AndroidJUnit4::class)
class EnglishReviewTest {
    @get:Rule val server = StubServer()
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Every UI test here goes through this, so ParentGuardian's realtime flag is always reset
     * before MainActivity starts.
     */
    private fun openMain(tab: String?) = compose.openMain(server, tab)

    /** The seeded pending submission (id 3) opened with its photo loaded. */
    private fun openPending() {
        openMain("审核")
        compose.see("待审核 1")
        // The seed holds exactly one pending submission, so this single link opens submission 3;
        // 点开全屏 shows only once its photo has loaded.
        compose.onNodeWithText("点开看照片并审核 →").performClick()
        compose.see("点开全屏")
    }

    private fun submissions(): List<JSONObject> {
        // status=all returns approved and rejected submissions as well as pending ones, and a
        // fresh parent token is fetched on every call, so polling loops always see the server's
        // current state.
        val (_, text) = server.request("GET", "api/english/submissions?childUid=c1&status=all", server.parentToken())
        val list = JSONObject(text).getJSONArray("submissions")
        return (0 until list.length()).map { list.getJSONObject(it) }
    }

    /**
     * first throws if no submission has that id, which fails the test instead of yielding null.
     */
    private fun submission(id: Int) = submissions().first { it.getInt("submissionId") == id }

    @Test
    fun pendingAndHistory() {
        openMain("审核")
        compose.see("待审核 1")
        compose.see("Unit 3 At the Zoo")
        compose.onNodeWithText("历史").performClick()
        compose.see("已驳回")
        compose.see("备注：发音再练练")
        // performScrollToNode fails when no such node is in the scrollable list, so this doubles
        // as the assertion that the approved entry exists.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("已通过 +30 分钟"))
    }

    @Test
    fun approvePlus30AddsBonus() {
        openPending()
        compose.onNodeWithText("通过 · +30 分钟").performClick()
        compose.see("已通过：给小明加了 30 分钟")
        // An approval is checked on both sides: the submission records its reward, and the
        // parent's adjustments gain exactly one bonus of the same 30 minutes.
        val s = submission(3)
        assertEquals("approved", s.getString("status"))
        assertEquals(30, s.getInt("rewardMinutes"))
        val (_, adj) = server.request("GET", "api/parent/children/c1/adjustments", server.parentToken())
        val list = JSONObject(adj).getJSONArray("adjustments")
        assertEquals(1, list.length())
        assertEquals("bonus", list.getJSONObject(0).getString("type"))
        assertEquals(30, list.getJSONObject(0).getInt("minutes"))
    }

    @Test
    fun rejectWithNote() {
        openPending()
        compose.onNodeWithText("驳回").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("第 3 个单词拼错了")
        compose.onNodeWithText("确认驳回").performClick()
        compose.see("已驳回，孩子会看到你的备注")
        // The dialog must be gone before the server is read, so the rejection request has been
        // answered by then.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("驳回这次背诵").fetchSemanticsNodes().isEmpty() }
        val s = submission(3)
        assertEquals("rejected", s.getString("status"))
        assertEquals("第 3 个单词拼错了", s.getString("note"))
    }

    @Test
    fun reviewOfAlreadyReviewedLeavesPending() {
        openPending()
        // Another parent device rejects it first.
        server.request("POST", "api/english/submissions/3/review", server.parentToken(), """{"approved":false,"rewardMinutes":0}""")
        // The detail still shows the submission as pending although the server has already
        // rejected it, so this approve meets a reviewed submission; the app must report the
        // current status and drop it from the pending list.
        compose.onNodeWithText("通过 · +30 分钟").performClick()
        compose.see("这条提交已经审核过了（现在：已驳回）", substring = true)
        compose.see("没有待审核的背诵")
    }

    @Test
    fun realtimeSubmissionShowsBannerAndOpensIt() {
        openMain(null)
        val child = server.tokenOf("xiaoming", "child123")
        val png = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg=="
        val body = """{"unitId":"u4","unitTitle":"Unit 4 Colours","itemCount":12,"photoBase64":"$png"}"""
        // Sent again until the socket, which connects after the children load, has passed one on.
        var sentAt = 0L
        // At most one POST every 2 s for up to 15 s; each repeat is a separate request, so the
        // final assertion picks the approved submission by its reward rather than by position or
        // count.
        compose.waitUntil(15_000) {
            if (System.currentTimeMillis() - sentAt > 2_000) {
                sentAt = System.currentTimeMillis()
                server.request("POST", "api/english/submissions", child, body)
            }
            compose.onAllNodesWithText("Unit 4 Colours · 12 个词/句 · 待审核").fetchSemanticsNodes().isNotEmpty()
        }
        // Tapped at once, before the list has reloaded: the detail must still load its photo.
        compose.onNodeWithText("小明交了背诵照片").assertExists()
        compose.onNodeWithText("去审核").performClick()
        compose.see("点开全屏")
        // The detail is the new submission: +50 approves that one.
        compose.onNodeWithText("通过 · +50 分钟").performClick()
        compose.see("已通过：给小明加了 50 分钟")
        // Seeded submission 3 stays pending, which shows the banner opened the new submission and
        // not the first pending one in the list.
        assertEquals("pending", submission(3).getString("status"))
        assertEquals("u4", submissions().first { it.optInt("rewardMinutes") == 50 }.getString("unitId"))
    }

    @Test
    fun notificationParsing() {
        val g = EnglishGuardian
        // itemCount arrives as the string "5" and must come out as the integer 5, while the
        // numeric submissionId 7 comes out as the string "7".
        val n = g.notificationNotice("""{"type":"english_submission","submissionId":7,"payload":{"childName":"小明","unitTitle":"U1","itemCount":"5"}}""")
        assertEquals("7", n?.submissionId)
        assertEquals("小明", n?.childName)
        assertEquals(5, n?.itemCount)
        // Only english_submission notifications give a notice; a review result or a plain message
        // give null.
        assertNull(g.notificationNotice("""{"type":"english_reviewed","submissionId":7}"""))
        assertNull(g.notificationNotice("""{"type":"message","submissionId":7}"""))
        // The id may sit inside payload; a top-level id of 0 is passed over in favour of
        // data.submission_id, and a negative id with nothing else to fall back on gives null.
        assertEquals("8", g.notificationSubmissionId("""{"type":"english_submission","payload":{"submissionId":8}}"""))
        assertEquals("9", g.notificationSubmissionId("""{"type":"english_submission","submissionId":0,"data":{"submission_id":"9"}}"""))
        assertNull(g.notificationSubmissionId("""{"type":"english_submission","submissionId":-3}"""))
    }

    @Test
    fun planCountsApprovedDays() {
        val today = LocalDate.now()
        // Ids join the day offset and the status, e.g. "2APPROVED", and createdAt is now minus
        // daysAgo days.
        fun sub(daysAgo: Long, status: EnglishReviewStatus, unit: String = "u3") = EnglishSubmissionUi(
            submissionId = "$daysAgo$status", childUid = "c1", unitId = unit, unitTitle = "Unit 3", itemCount = 5,
            status = status, rawStatus = status.name, rewardMinutes = null, note = null,
            createdAt = OffsetDateTime.now().minusDays(daysAgo).toString(), reviewedAt = null, hasPhoto = true,
        )
        val approved = EnglishReviewStatus.APPROVED
        // Two approvals on one day count once; today's pending one makes it day 2.
        val plan = buildEnglishPlan(listOf(sub(2, approved), sub(2, approved), sub(5, approved, "u1"), sub(0, EnglishReviewStatus.PENDING)), today)!!
        assertEquals(1, plan.approvedDays)
        assertEquals(2, plan.planDay)
        assertEquals(EnglishReviewStatus.PENDING, plan.todayStatus)
        // Four approved days cap at 3 and finish the plan.
        val done = buildEnglishPlan((0L..3L).map { sub(it, approved) }, today)!!
        assertEquals(3, done.approvedDays)
        assertEquals(3, done.planDay)
        assertEquals(EnglishReviewStatus.APPROVED, done.todayStatus)
        assertEquals(true, done.planFinished)
        // With no submissions at all there is no plan.
        assertNull(buildEnglishPlan(emptyList(), today))
    }
}

/** Waits until [text] shows on [times] nodes or more. */
internal fun ComposeTestRule.see(text: String, times: Int = 1, substring: Boolean = false, unmerged: Boolean = false) =
    waitUntil(10_000) { onAllNodesWithText(text, substring, useUnmergedTree = unmerged).fetchSemanticsNodes().size >= times }

/** Signs in as the seeded parent, starts MainActivity and opens the bottom tab labelled [tab] (null: Home). */
internal fun ComposeTestRule.openMain(server: StubServer, tab: String?) {
    // Robolectric keeps objects between tests while the app re-creates its socket, so the
    // realtime flag of an earlier test must not stop this one from connecting.
    ParentGuardian.disconnectRealtime()
    // A saved session lets MainActivity skip the login screen and go straight to the main
    // scaffold.
    ServiceLocator.tokenStore.saveSession(server.parentToken(), UserDto(uid = "p1", role = "parent"))
    server.launch(MainActivity::class.java)
    // The child's name showing means the children list has loaded, which the tabs and the socket
    // rely on.
    see("小明")
    // The tab is matched by its content description in the unmerged tree; null leaves the first
    // tab as it opened.
    tab?.let { onNodeWithContentDescription(it, useUnmergedTree = true).performClick() }
}
