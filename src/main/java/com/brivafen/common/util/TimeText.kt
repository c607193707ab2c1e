package com.brivafen.common.util

import java.time.LocalDate
import java.util.Locale

/** Today in the device's zone, "yyyy-MM-dd" as the server's dates are. */
fun todayString(): String = LocalDate.now().toString()

fun daysAgoString(days: Int): String = LocalDate.now().minusDays(days.toLong()).toString()

/** "45 分钟", "2 小时", "1 小时 20 分钟"; a negative count shows as 0. */
fun minutesToText(minutes: Int): String {
    val total = minutes.coerceAtLeast(0)
    val hours = total / 60
    val rest = total % 60
    return when {
        hours == 0 -> "$rest 分钟"
        rest == 0 -> "$hours 小时"
        else -> "$hours 小时 $rest 分钟"
    }
}

/** "mm:ss" below an hour, "h:mm:ss" from an hour on; a negative count shows as "00:00". */
fun secondsToCountdown(seconds: Long): String {
    val total = seconds.coerceAtLeast(0L)
    val hours = total / 3600
    val minutes = total % 3600 / 60
    val secs = total % 60
    // Locale.ROOT keeps ASCII digits whatever the device language.
    return if (hours > 0) String.format(Locale.ROOT, "%d:%02d:%02d", hours, minutes, secs)
    else String.format(Locale.ROOT, "%02d:%02d", minutes, secs)
}
