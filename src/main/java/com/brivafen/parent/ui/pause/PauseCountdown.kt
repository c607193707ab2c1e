package com.brivafen.parent.ui.pause

import android.os.SystemClock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * A small wrapper around a coroutine: every [TICK_MS] ms it reports the seconds left.
 *
 * [start] launches the coroutine itself in the given [CoroutineScope].
 * Calling [start] again cancels the previous count.
 */
class PauseCountdown(
    private val scope: CoroutineScope,
    private val onTick: (remainingSeconds: Long) -> Unit,
    private val onFinished: () -> Unit,
) {
    private var job: Job? = null

    /** True while a count is running. */
    val isRunning: Boolean get() = job?.isActive == true

    /**
     * Starts a countdown of [seconds] seconds. The time left is measured from
     * `elapsedRealtime` at the start, not by counting ticks.
     */
    fun start(seconds: Long) {
        // Stopping first ensures a second start never leaves two jobs calling onTick.
        stop()
        if (seconds < 0L) return
        // Zero finishes at once without a coroutine, while a negative value reports nothing, not
        // even onFinished.
        if (seconds == 0L) {
            onTick(0L)
            onFinished()
            return
        }
        onTick(seconds)
        val baseMs = SystemClock.elapsedRealtime()
        job = scope.launch {
            if (!isActive) return@launch
            // The first delay runs before any check because onTick(seconds) has already reported
            // the starting value.
            delay(TICK_MS)
            while (true) {
                // Time left comes from real elapsed time, so late ticks don't drift. Division
                // floors, e.g. 2500 ms into 10 s gives 8.
                val elapsedSec = (SystemClock.elapsedRealtime() - baseMs) / 1000L
                val left = seconds - elapsedSec
                if (left <= 0L) {
                    onTick(0L)
                    onFinished()
                    return@launch
                }
                onTick(left)
                if (!isActive) return@launch
                delay(TICK_MS)
            }
        }
    }

    /** Stops the count. */
    fun stop() {
        job?.cancel()
        job = null
    }

    private companion object {
        const val TICK_MS = 1_000L
    }
}
