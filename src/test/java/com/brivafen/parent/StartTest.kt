/*
 * Checks which first screen MainActivity opens for each stored state: no session, a token with a
 * lock hash, a token alone. Each test stores its state before launching, as the route is chosen at
 * start.
 */
package com.brivafen.parent

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.brivafen.common.data.remote.dto.UserDto
import com.brivafen.common.di.ServiceLocator
import com.brivafen.common.util.PasswordHasher
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The start: MainActivity → ParentNavHost routes by the stored session. */
@RunWith(AndroidJUnit4::class)
class StartTest {
    @get:Rule val server = StubServer()
    @get:Rule val compose = createEmptyComposeRule()

    private fun launchAndSee(text: String) {
        server.launch(MainActivity::class.java)
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun noSessionOpensLogin() = launchAndSee("登录以管理孩子的使用时间")

    @Test
    fun tokenAndLockHashOpenUnlock() {
        ServiceLocator.tokenStore.saveSession(server.parentToken(), UserDto(uid = "p1", role = "parent"))
        // A lock hash saved beside the session sends the start to the unlock screen instead of
        // main.
        ServiceLocator.tokenStore.saveParentLockHash(PasswordHasher.hash("parent123"))
        launchAndSee("请输入密码解锁")
    }

    @Test
    fun tokenAloneOpensMainWithChildren() {
        ServiceLocator.tokenStore.saveSession(server.parentToken(), UserDto(uid = "p1", role = "parent"))
        launchAndSee("小明")
    }
}
