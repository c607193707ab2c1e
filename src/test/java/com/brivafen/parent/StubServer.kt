/*
 * A JUnit rule giving each test its own stub server process and the app configuration that points
 * to it. before takes a free port, starts the process, waits for its listening line and saves the
 * base URL; after closes launched activities, resets ParentGuardian and stops the process. request
 * and tokenOf talk to the stub over HttpURLConnection, bypassing the app. waitFor is the
 * looper-pumping poll the tests use for view-model state.
 */
package com.brivafen.parent

import android.app.Activity
import android.os.Looper
import androidx.test.core.app.ActivityScenario
import com.brivafen.common.di.ServiceLocator
import com.brivafen.parent.data.ParentGuardian
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import java.util.concurrent.TimeUnit

/**
 * Starts the family-server stand-in (stubs/server.js) on a free loopback port for one test, so each
 * test begins from the seeded state, and points the app's own settings at it.
 */
class StubServer : ExternalResource() {
    /**
     * Set in before; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var url: String
    private var process: Process? = null
    private val scenarios = mutableListOf<ActivityScenario<*>>()

    /** Starts [activity]; it is closed after the test, so no composition of it outlives the test. */
    fun <A : Activity> launch(activity: Class<A>): ActivityScenario<A> =
        ActivityScenario.launch(activity).also { scenarios += it }

    override fun before() {
        // Binding port 0 gets a free port from the OS; the socket is closed again so the stub can
        // bind it.
        val port = ServerSocket(0).use { it.localPort }
        url = "http://127.0.0.1:$port/"
        val p = ProcessBuilder("node", "stubs/server.js", "--port", "$port").redirectErrorStream(true).start()
        process = p
        val reader = p.inputStream.bufferedReader()
        // The stub prints one line when it listens; anything else first is its own error text.
        val first = reader.readLine() ?: error("stub exited: ${p.waitFor()}")
        check(first.contains("listening")) { "stub did not start: $first" }
        // Keeps draining the output so the stub never blocks on a full pipe.
        Thread { reader.forEachLine { } }.apply { isDaemon = true }.start()
        ServiceLocator.tokenStore.saveBaseUrl(url)
        // Rebuilding after saving the URL makes the app's clients use the stub.
        ServiceLocator.rebuildNetwork()
    }

    override fun after() {
        scenarios.forEach { it.close() }
        // ParentGuardian is process-wide and outlives the test's Application; reset its connect flag.
        ParentGuardian.disconnectRealtime()
        process?.destroy()
        // Waits at most 5 s for the process to exit.
        process?.waitFor(5, TimeUnit.SECONDS)
    }

    /** Signs in through the app's own repository, as the login screen does. */
    suspend fun signIn(user: String = "parent", password: String = "parent123") =
        ServiceLocator.authRepository.login(user, password)

    /** A call as another account (a child), straight to the server. */
    fun request(method: String, path: String, token: String? = null, body: String? = null): Pair<Int, String> {
        // The leading slash is dropped because url already ends in one.
        val c = URL(url + path.removePrefix("/")).openConnection() as HttpURLConnection
        c.requestMethod = method
        token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        if (body != null) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(body.toByteArray()) }
        }
        val code = c.responseCode
        // Bodies of error codes come from errorStream, which may be null and then gives "".
        val text = (if (code < 400) c.inputStream else c.errorStream)?.bufferedReader()?.readText().orEmpty()
        return code to text
    }

    fun tokenOf(user: String, password: String): String {
        // getString throws if the login failed and no token came back.
        val (_, text) = request("POST", "api/auth/login", body = """{"username":"$user","password":"$password"}""")
        return org.json.JSONObject(text).getString("token")
    }

    fun parentToken() = tokenOf("parent", "parent123")
}

/** Runs the main looper until [condition] holds, as the app's coroutines resume there. */
fun waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        // Throws IllegalStateException once the timeout has passed.
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
        // idle runs the tasks queued on the main looper so coroutines resumed there make progress;
        // the sleep gives background threads time.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

