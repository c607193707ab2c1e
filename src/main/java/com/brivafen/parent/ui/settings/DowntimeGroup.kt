package com.brivafen.parent.ui.settings

/** Grouped downtime rule (same times, multiple days). */
internal data class DowntimeGroup(
    val startMinute: Int,
    val endMinute: Int,
    val days: List<Int>,
    val indices: List<Int>
)
