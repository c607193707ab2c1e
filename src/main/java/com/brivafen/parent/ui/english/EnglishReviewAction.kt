package com.brivafen.parent.ui.english

/**
 * 审核动作 / review action.
 */
enum class EnglishReviewAction {
    /**
     * Reordering these constants changes their ordinal and compareTo results.
     */
    APPROVE_30,
    APPROVE_50,
    REJECT,
}
