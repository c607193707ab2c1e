/*
 * Four constants naming a time slot's days, start, end and sub-limit.
 */
package com.brivafen.parent.ui.settings

internal enum class TimeSlotField { Days, Start, End, SubLimit }
