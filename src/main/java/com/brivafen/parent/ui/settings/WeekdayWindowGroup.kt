package com.brivafen.parent.ui.settings

/** Grouped downtime or time slot rule (same params, multiple days). */
internal data class WeekdayWindowGroup<K>(
    val key: K,
    val days: List<Int>,
    val indices: List<Int>
)
