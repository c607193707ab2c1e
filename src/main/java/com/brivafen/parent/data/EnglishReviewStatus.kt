/*
 * Names four review states, used by submissions and by a plan's todayStatus.
 */
package com.brivafen.parent.data

enum class EnglishReviewStatus {
    PENDING,
    APPROVED,
    REJECTED,
    UNKNOWN,
}
