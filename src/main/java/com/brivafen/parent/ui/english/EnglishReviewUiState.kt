/*
 * Holds everything the English review screen shows: a pending queue and a history list, with a
 * flag choosing which one is visible, plus state for the detail sheet, its photo, review actions,
 * the reject-reason dialog and one-off toast and newcomer notices. Lookups search both lists, so
 * an id opened from either list still resolves after the user switches lists.
 */
package com.brivafen.parent.ui.english

import com.brivafen.parent.data.EnglishSubmissionNotice
import com.brivafen.parent.data.EnglishSubmissionUi

data class EnglishReviewUiState(
    val loading: Boolean = false,
    val refreshing: Boolean = false,
    val error: String? = null,
    val pending: List<EnglishSubmissionUi> = emptyList(),
    val history: List<EnglishSubmissionUi> = emptyList(),
    val pendingCount: Int = 0,
    /** false = 待审队列(默认), true = 历史 */
    val showHistory: Boolean = false,
    val childNames: Map<String, String> = emptyMap(),
    val toast: String? = null,
    /** 打开详情弹层的提交单 id (从任一列表定位) */
    val detailId: String? = null,
    /** 详情里背词照片加载状态 */
    val photo: EnglishPhotoState = EnglishPhotoState.Idle,
    /** 进行中的审核动作 (区分通过/驳回) */
    val reviewing: EnglishReviewAction? = null,
    val reviewError: String? = null,
    /** 驳回原因输入弹层开关 */
    val rejectOpen: Boolean = false,
    val rejectNote: String = "",
    val rejectError: String? = null,
    val newcomer: EnglishSubmissionNotice? = null,
) {
    /**
     * When showHistory is true this returns history; otherwise it returns pending.
     */
    val visible: List<EnglishSubmissionUi> get() = if (showHistory) history else pending

    /** 当前详情对应的单 (可能在待审/历史任一列表里). */
    fun submission(id: String?): EnglishSubmissionUi? {
        if (id == null) return null
        // Pending is searched first, so an id present in both lists resolves to the pending entry;
        // a null id or no match returns null.
        return pending.firstOrNull { it.submissionId == id }
            ?: history.firstOrNull { it.submissionId == id }
    }

    /**
     * A missing or blank name falls back to "孩子", so the UI never shows an empty name.
     */
    fun childName(uid: String): String = childNames[uid]?.takeIf { it.isNotBlank() } ?: "孩子"
}
