/*
 * Carries a submission id with an optional child name, unit title and item count.
 */
package com.brivafen.parent.data

data class EnglishSubmissionNotice(
    val submissionId: String,
    val childName: String?,
    val unitTitle: String?,
    val itemCount: Int?,
)
