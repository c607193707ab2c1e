/*
 * Three constants choosing a downtime rule's start time, end time or days.
 */
package com.brivafen.parent.ui.settings

internal enum class DowntimeTimeTarget { Start, End, Days }
