package com.brivafen.parent.ui.pause

import android.os.SystemClock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Малая обёртка вокруг корутины: каждые [TICK_MS] мс сообщает оставшиеся секунды.
 *
 * [start] сам запускает корутину в переданном [CoroutineScope].
 * Повторный [start] отменяет предыдущий счёт.
 */
class PauseCountdown(
    private val scope: CoroutineScope,
    private val onTick: (remainingSeconds: Long) -> Unit,
    private val onFinished: () -> Unit,
) {
    private var job: Job? = null

    /** true, если сейчас идёт счёт. */
    val isRunning: Boolean get() = job?.isActive == true

    /**
     * Запускает обратный отсчёт на [seconds] секунд. Остаток считается от
     * `elapsedRealtime` на момент запуска, а не по числу тиков.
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

    /** Останавливает счёт. */
    fun stop() {
        job?.cancel()
        job = null
    }

    private companion object {
        const val TICK_MS = 1_000L
    }
}
