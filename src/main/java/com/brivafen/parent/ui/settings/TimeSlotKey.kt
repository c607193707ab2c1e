/*
 * Data class, so keys with equal fields compare equal and hash alike.
 */
package com.brivafen.parent.ui.settings

internal data class TimeSlotKey(
    val startMinute: Int,
    val endMinute: Int,
    val hasSubLimit: Boolean,
    val subLimitMinutes: Int
)
