package com.brivafen.parent.ui.settings

/** Grouped time limit rule (same time slot, multiple days). */
internal data class TimeSlotGroup(
    val startMinute: Int,
    val endMinute: Int,
    val hasSubLimit: Boolean,
    val subLimitMinutes: Int,
    val days: List<Int>,
    val ids: List<String>
)
