/*
 * Checks sign-in, registration, the server address dialog and the parent lock against the stub
 * server, reading the results back from the token store. Each test launches MainActivity through
 * the server rule and then waits for on-screen text, because the screens load through network
 * calls. The helpers find fields by label and scroll before clicking, so items below the visible
 * area can still be reached. The lock tests seed a session and a lock hash before launch, so the
 * app opens on the unlock screen rather than on login.
 */
package com.brivafen.parent

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.brivafen.common.data.remote.dto.UserDto
import com.brivafen.common.di.ServiceLocator
import com.brivafen.common.util.PasswordHasher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import java.net.ServerSocket

/** Sign in, register, the server address, and the parent lock. */
@RunWith(AndroidJUnit4::class)
class AuthTest {
    @get:Rule val server = StubServer()
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * A getter, so every read goes to the token store ServiceLocator holds at that moment.
     */
    private val store get() = ServiceLocator.tokenStore

    /**
     * Polls for up to fifteen seconds until a matching node exists, which covers screens that
     * appear after a network reply.
     */
    private fun see(m: SemanticsMatcher) =
        compose.waitUntil(15_000) { compose.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }

    private fun see(text: String) = see(hasText(text, substring = true))

    /**
     * Matches an editable node whose label text equals the given text exactly.
     */
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))

    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    private fun launchLogin() {
        server.launch(MainActivity::class.java)
        see("登录以管理孩子的使用时间")
    }

    /**
     * The button defaults to sign-in; the register test passes its own button text and reuses the
     * same two fields.
     */
    private fun signIn(user: String, password: String, button: String = "登录") {
        field("用户名").performTextReplacement(user)
        field("密码").performTextReplacement(password)
        click(button)
    }

    @Test
    fun parentSignsInAndThePasswordBecomesTheLock() {
        launchLogin()
        signIn("parent", "parent123")
        see("小明")
        // p1 is the stub's parent account, and the lock hash is built from the password typed at
        // sign-in.
        assertEquals("p1", store.currentUser()?.uid)
        assertTrue(PasswordHasher.verify("parent123", store.parentLockHash()))
    }

    @Test
    fun wrongPasswordAndChildAccountAreRefusedWithoutSession() {
        launchLogin()
        signIn("xiaoming", "wrong-pw")
        see("用户名或密码错误")
        // The right password for the child account is still refused, and neither a token nor a
        // lock hash is stored.
        field("密码").performTextReplacement("child123")
        click("登录")
        see("这是孩子端账号")
        assertNull(store.currentToken())
        assertNull(store.parentLockHash())
    }

    @Test
    fun registerRefusesATakenNameThenOpensMain() {
        launchLogin()
        click("还没有账号？立即注册")
        signIn("parent", "secret1", "注册并登录")
        see("用户名已被占用")
        signIn("mama01", "secret1", "注册并登录")
        see("还没有绑定孩子")
        assertEquals("parent", store.currentUser()?.role)
    }

    @Test
    fun serverAddressIsCheckedSavedAndUsed() {
        // Binding port 0 gets a free port, and closing the socket leaves an address where nothing
        // listens, so requests fail with a network error.
        val dead = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/"
        store.saveBaseUrl(dead)
        ServiceLocator.rebuildNetwork()
        launchLogin()
        signIn("parent", "parent123")
        see("网络连接失败")

        click("服务器：$dead")
        val address = compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog()))
        // A single space counts as no address at all.
        address.performTextReplacement(" ")
        compose.onNodeWithText("保存").performClick()
        see("请输入服务器地址")
        // An address without a scheme is refused, and the stored base URL stays the dead one.
        address.performTextReplacement("127.0.0.1:8080")
        compose.onNodeWithText("保存").performClick()
        see("地址格式不对")
        assertEquals(dead, store.currentBaseUrl())

        // Saved without the trailing slash, yet shown with one afterwards, so the saved address
        // gets a slash appended.
        address.performTextReplacement(server.url.removeSuffix("/"))
        compose.onNodeWithText("保存").performClick()
        see("服务器：${server.url}")
        click("登录")
        see("小明")
    }

    private fun launchLocked() {
        // A stored session plus a lock hash makes the app open the unlock screen instead of login.
        store.saveSession(server.parentToken(), UserDto(uid = "p1", role = "parent"))
        store.saveParentLockHash(PasswordHasher.hash("parent123"))
        server.launch(MainActivity::class.java)
        see("请输入密码解锁")
    }

    @Test
    fun unlockRefusesAWrongPasswordThenOpensMain() {
        launchLocked()
        field("密码").performTextReplacement("parent124")
        compose.onNodeWithText("解锁").performClick()
        see("密码不正确，请重试")
        field("密码").performTextReplacement("parent123")
        compose.onNodeWithText("解锁").performClick()
        see("小明")
    }

    @Test
    @Config(qualifiers = "h640dp") // the link sits below a 470dp-high screen's edge
    fun switchAccountClearsTheSessionAndOpensLogin() {
        launchLocked()
        // Switching accounts must clear both the token and the lock hash, as the asserts below
        // check.
        compose.onNodeWithText("换个账号登录").performClick()
        see("登录以管理孩子的使用时间")
        assertNull(store.currentToken())
        assertNull(store.parentLockHash())
    }
}
