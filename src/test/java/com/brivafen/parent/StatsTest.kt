/*
 * Verifies the Stats tab against the seeded usage, and that a late reply for an earlier period
 * does not overwrite a newer one. The race test points the app at a local socket that captures and
 * holds the week request, switches back to the stub for the month, then answers the week with
 * genuine stub data and checks the month view remains.
 */
package com.brivafen.parent

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.brivafen.common.di.ServiceLocator
import com.brivafen.parent.ui.stats.StatsPeriod
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.time.LocalDate
import java.util.concurrent.ArrayBlockingQueue
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Usage stats of the selected child: totals, period switch, trend chart and rankings from the seed. */
@RunWith(AndroidJUnit4::class)
class StatsTest {
    @get:Rule val server = StubServer()
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun totalsPeriodChartAndRankings() {
        compose.openMain(server, "统计")
        // 今日: 小明 used 20 + 15 + 10 minutes today, so both today and the total read 45.
        compose.see("45 分钟", times = 2)
        compose.onNodeWithText("本周").performClick()
        // The seeded week: 45 + 95 + 40 + 95 + 0 + 40 + 70 minutes.
        compose.see("6 小时 25 分钟")
        compose.see(LocalDate.now().minusDays(6).toString()) // the trend chart's first day
        // The rankings list is found as the node with a vertical scroll range.
        val list = compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))
        listOf("应用使用", "王者荣耀", "微信", "有道词典").forEach { list.performScrollToNode(hasText(it)) }
        compose.see("2 小时 15 分钟") // 王者荣耀: 10 + 40 + 55 + 30
    }

    @Test
    fun anEarlierPeriodAnsweredLastDoesNotReplaceTheNewerOne() {
        compose.openMain(server, "统计")
        compose.see("45 分钟", times = 2)
        // 本周 is asked of a loopback server that holds the request; 本月 then of the stub.
        val held = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        // Holds the one captured usage connection until the test answers it.
        val requests = ArrayBlockingQueue<Socket>(1)
        thread(isDaemon = true) {
            while (true) {
                val c = runCatching { held.accept() }.getOrNull() ?: break
                // The realtime channel knocks here too; only the usage request is held.
                if ("/usage" in c.getInputStream().bufferedReader().readLine().orEmpty()) requests.put(c) else c.close()
            }
        }
        fun pointAt(url: String) = ServiceLocator.tokenStore.saveBaseUrl(url).also { ServiceLocator.rebuildNetwork() }
        pointAt("http://127.0.0.1:${held.localPort}/")
        compose.onNodeWithText("本周").performClick()
        waitFor { requests.isNotEmpty() }
        // The 2 s read timeout bounds the readAllBytes further down.
        val week = requests.take().apply { soTimeout = 2_000 }
        pointAt(server.url)
        compose.onNodeWithText("本月").performClick()
        val monthStart = LocalDate.now().minusDays(29).toString()
        compose.see(monthStart)
        // Now the week's real answer arrives, last.
        val today = LocalDate.now()
        // The body is fetched from the stub for the same week range the app asked for, so the late
        // reply is a genuine one.
        val body = server.request("GET", "api/parent/children/c1/usage?from=${today.minusDays(6)}&to=$today", server.parentToken())
            .second.toByteArray()
        // runCatching absorbs the error if the app has dropped the connection or the read times
        // out.
        runCatching {
            val head = "HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: ${body.size}\r\nConnection: close\r\n\r\n"
            week.getOutputStream().write(head.toByteArray() + body)
            week.getInputStream().readAllBytes() // until the app has read it and closed
        }
        // Half a second of looper pumping gives the late reply time to be applied before the
        // check.
        val end = System.currentTimeMillis() + 500
        waitFor { System.currentTimeMillis() > end }
        compose.onNodeWithText(monthStart).assertExists()
        held.close()
    }

    @Test
    fun periodRanges() {
        val today = LocalDate.now()
        // range gives a from–to pair of ISO date strings ending today: week starts 6 days back,
        // month 29.
        assertEquals(today.toString() to today.toString(), StatsPeriod.TODAY.range())
        assertEquals(today.minusDays(6).toString() to today.toString(), StatsPeriod.WEEK.range())
        assertEquals(today.minusDays(29).toString() to today.toString(), StatsPeriod.MONTH.range())
    }
}
