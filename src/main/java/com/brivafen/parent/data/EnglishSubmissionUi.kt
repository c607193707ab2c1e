/*
 * Holds one English submission for display, pairing the typed status with rawStatus text;
 * rewardMinutes, note and reviewedAt may be null.
 */
package com.brivafen.parent.data

data class EnglishSubmissionUi(
    val submissionId: String,
    val childUid: String,
    val unitId: String,
    val unitTitle: String,
    val itemCount: Int,
    val status: EnglishReviewStatus,
    val rawStatus: String,
    val rewardMinutes: Int?,
    val note: String?,
    val createdAt: String,
    val reviewedAt: String?,
    val hasPhoto: Boolean,
)
