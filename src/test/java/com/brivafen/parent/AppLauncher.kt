/*
 * Starts MainActivity inside a Robolectric test against the server address given by a system
 * property, waits until the sign-in text is on screen, then prints every text node and writes a
 * PNG of the window. The base URL is saved and the network rebuilt before the activity starts, so
 * its first requests go to that server. Native graphics mode lets PixelCopy fill the bitmap with
 * drawn pixels.
 */
package com.brivafen.parent

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.brivafen.common.di.ServiceLocator
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app the way its host does (README): MainActivity against the running stub server given by
 * -Dserver (default http://127.0.0.1:8080/), prints the texts on screen and saves target/launch.png.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    /**
     * An empty rule, because ActivityScenario starts the activity and the rule only finds its
     * composition.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun launch() {
        ServiceLocator.tokenStore.saveBaseUrl(System.getProperty("server") ?: "http://127.0.0.1:8080/")
        ServiceLocator.rebuildNetwork()
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        // Waits up to ten seconds for any node containing 登录, which shows the first screen has
        // been drawn.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("登录", substring = true).fetchSemanticsNodes().isNotEmpty() }
        compose.waitForIdle()
        // Uses the unmerged tree without the root, so texts inside merged containers such as
        // buttons are printed one by one.
        compose.onAllNodes(isRoot().not(), useUnmergedTree = true).fetchSemanticsNodes()
            .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }
            .forEach { println("screen: $it") }
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            // PixelCopy posts its result to the main looper, and idling the shadowed looper runs
            // it before the bitmap is compressed.
            PixelCopy.request(activity.window, bitmap, {}, Handler(Looper.getMainLooper()))
            shadowOf(Looper.getMainLooper()).idle()
            File("target/launch.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screenshot: target/launch.png")
        }
    }
}
