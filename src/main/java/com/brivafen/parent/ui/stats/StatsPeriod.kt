/*
 * Pairs each period with from/to day strings that always end today.
 */
package com.brivafen.parent.ui.stats

import com.brivafen.common.util.daysAgoString
import com.brivafen.common.util.todayString

/** 统计周期（日/周/月）。 */
enum class StatsPeriod(val label: String) {
    TODAY("今日"),
    WEEK("本周"),
    MONTH("本月");

    fun range(): Pair<String, String> = when (this) {
        TODAY -> todayString() to todayString()
        // Counting both ends, six days back through today is seven days; MONTH gives thirty.
        WEEK -> daysAgoString(6) to todayString()
        MONTH -> daysAgoString(29) to todayString()
    }
}
