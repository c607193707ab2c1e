/*
 * Holds an English plan's progress as plain values; only todayStatus may be null.
 */
package com.brivafen.parent.data

data class EnglishPlanUi(
    val unitTitle: String,
    val planDay: Int,
    val approvedDays: Int,
    val todayStatus: EnglishReviewStatus?,
    val pendingCount: Int,
    val lastSubmittedAt: String,
    val planFinished: Boolean,
)
