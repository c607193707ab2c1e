/*
 * Holds the parent-side English review screen state: it fetches each child's pending and full
 * submission lists, merges them into one `uiState`, decodes the selected submission's photo, and
 * sends approve or reject reviews. Loads start from `onChildrenChanged`, `ensureLoaded`,
 * `refresh`, a failed lookup in `openDetail`, a successful review, or a debounced notification,
 * and all of them run through `loadAll` under one mutex. The photo path keeps one live `Bitmap` in
 * `photoBitmap`, and replaced bitmaps are recycled only after a short delay. Review results are
 * applied to the local lists right away, then checked against the server with a later reload.
 */
package com.brivafen.parent.ui.english

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brivafen.common.data.remote.ApiResult
import com.brivafen.common.data.remote.dto.ChildCardDto
import com.brivafen.parent.data.EnglishGuardian
import com.brivafen.parent.data.EnglishGuardian.PAGE_SIZE
import com.brivafen.parent.data.EnglishGuardian.STATUS_ALL
import com.brivafen.parent.data.EnglishGuardian.STATUS_PENDING
import com.brivafen.parent.data.EnglishReviewStatus
import com.brivafen.parent.data.EnglishSubmissionUi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 英语批改页的状态：拉取各孩子的待批改 / 全部提交，处理照片预览与审核操作，
 * 并在收到英语相关推送时重新拉取真实数据。
 */
class EnglishReviewViewModel : ViewModel() {

    /**
     * Single snapshot read by the UI; every change replaces it through `copy`, so a coroutine that
     * writes after a suspension builds on the latest value.
     */
    var uiState by mutableStateOf(EnglishReviewUiState())
        private set

    /**
     * Last list passed to `onChildrenChanged`; `loadAll` takes a snapshot of it, and
     * `scheduleNotificationRefresh` skips its refresh while it is empty.
     */
    private var children: List<ChildCardDto> = emptyList()
    /**
     * Serializes `loadAll`, because it is started both through `loadJob` and through
     * `notificationRefreshJob`, which do not cancel each other.
     */
    private val loadMutex = Mutex()

    /** 持有当前解码好的大图，用于离开 / 清理时回收。 */
    private var photoBitmap: Bitmap? = null
    /**
     * Cancelled before each new decode, so only the latest request can publish a photo.
     */
    private var photoJob: Job? = null
    private var loadJob: Job? = null
    private var notificationRefreshJob: Job? = null

    /** 上次加载完成的时间，用于判断数据是否过期。 */
    private var lastLoadAt: Long = 0L

    /** 已加载过（含空态），用这个标记区分「还没拉过」和「真的就是 0 条」。 */
    private var loaded = false

    init {
        observeNotifications()
    }

    /**
     * children 列表变了。
     * 仅当「孩子集合真的变化」或「本页从来没拉过数据」时才刷新；否则不重复拉。
     */
    fun onChildrenChanged(children: List<ChildCardDto>) {
        // Compares uid lists in order, so a reorder such as [a, b] to [b, a] counts as a change
        // and reloads; a change to names alone only updates `childNames`.
        val oldUids = this.children.map { it.uid }
        val newUids = children.map { it.uid }
        this.children = children
        uiState = uiState.copy(childNames = children.associate { it.uid to it.displayName })
        if (oldUids != newUids || !loaded) {
            refreshInternal(showLoading = !loaded)
        }
    }

    /** 首次拉取；超过 STALE_MS 也拉一次；否则不动。 */
    fun ensureLoaded() {
        // For example, if the last load finished 40 s ago, 40000 > 30000 triggers a silent
        // refresh; after the first load the full-screen spinner is never requested again.
        if (!loaded || System.currentTimeMillis() - lastLoadAt > STALE_MS) {
            refreshInternal(showLoading = !loaded)
        }
    }

    fun refresh() {
        refreshInternal(showLoading = false)
    }

    /** 切换「待批改 / 全部」分段。 */
    fun setShowHistory(show: Boolean) {
        if (uiState.showHistory == show) return
        uiState = uiState.copy(showHistory = show)
    }

    fun consumeToast() {
        uiState = uiState.copy(toast = null)
    }

    private fun refreshInternal(showLoading: Boolean) {
        // The previous load is cancelled so that its result cannot overwrite a newer request.
        loadJob?.cancel()
        loadJob = viewModelScope.launch { loadAll(showLoading) }
    }

    private suspend fun loadAll(showLoading: Boolean): Unit = loadMutex.withLock {
        // Snapshot taken so that a concurrent `onChildrenChanged` cannot change the list partway
        // through the load.
        val kids = children
        // With no children there is nothing to fetch, but the page still counts as loaded, so it
        // shows the empty state instead of fetching again.
        if (kids.isEmpty()) {
            uiState = uiState.copy(
                loading = false,
                refreshing = false,
                error = null,
                pending = emptyList(),
                history = emptyList(),
                pendingCount = 0,
            )
            loaded = true
            lastLoadAt = System.currentTimeMillis()
            return@withLock
        }
        // The blocking spinner appears only when requested and nothing is on screen yet; otherwise
        // only the refreshing indicator shows and the old rows stay visible.
        uiState = uiState.copy(
            loading = showLoading && uiState.pending.isEmpty() && uiState.history.isEmpty(),
            refreshing = true,
        )
        val pendingAcc = ArrayList<EnglishSubmissionUi>()
        val historyAcc = ArrayList<EnglishSubmissionUi>()
        var firstError: String? = null
        // 多个孩子并发拉取，每个孩子依次拉 pending 和 all。
        val results = coroutineScope {
            kids.map { child ->
                async {
                    val pendingResult = EnglishGuardian.submissions(child.uid, status = STATUS_PENDING, limit = PAGE_SIZE)
                    val historyResult = EnglishGuardian.submissions(child.uid, status = STATUS_ALL, limit = PAGE_SIZE)
                    Triple(pendingResult, historyResult, child.uid)
                }
            }.awaitAll()
        }
        // Failures do not discard other results: data from successful calls is still shown, and
        // only the first failure message is kept as `error`.
        for ((p, h, _) in results) {
            when (p) {
                is ApiResult.Success -> pendingAcc += p.data
                is ApiResult.Failure -> if (firstError == null) firstError = p.message
            }
            when (h) {
                is ApiResult.Success -> historyAcc += h.data
                is ApiResult.Failure -> if (firstError == null) firstError = h.message
            }
        }
        // `distinctBy` keeps the first copy of a repeated submission id, then rows are sorted
        // newest first; `pendingCount` is the count after this deduplication.
        val pendingRows = pendingAcc.distinctBy { it.submissionId }
            .sortedByDescending { it.createdAt }
        val historyRows = historyAcc.distinctBy { it.submissionId }
            .sortedByDescending { it.createdAt }
        uiState = uiState.copy(
            loading = false,
            refreshing = false,
            error = firstError,
            pending = pendingRows,
            history = historyRows,
            pendingCount = pendingRows.size,
            childNames = kids.associate { it.uid to it.displayName },
        )
        loaded = true
        lastLoadAt = System.currentTimeMillis()

        // 当前打开的提交已经不在列表里时，关掉大图；刚从通知打开、这次才拉到的提交，现在加载照片
        uiState.detailId?.let { sid ->
            val detail = uiState.submission(sid)
            // The open submission disappeared from both lists after the reload, so the detail
            // closes and its bitmap is released.
            if (detail == null) {
                uiState = uiState.copy(detailId = null)
                releasePhoto()
            } else if (detail.hasPhoto && uiState.photo == EnglishPhotoState.Idle) {
                loadPhoto(sid)
            }
        }
    }

    /** 选中某张提交：切换大图。有照片就解码；解码慢 / 失败时图位显示 loading 或重试。 */
    fun openDetail(submissionId: String) {
        // Reopening the same submission does nothing, which avoids decoding its photo again.
        if (uiState.detailId == submissionId) return
        uiState = uiState.copy(
            detailId = submissionId,
            photo = EnglishPhotoState.Idle,
            reviewError = null,
            rejectOpen = false,
            rejectNote = "",
            rejectError = null,
        )
        // Cancels any decode for the previous submission and queues its bitmap for deferred
        // recycling.
        releasePhoto()
        val detail = uiState.submission(submissionId)
        // The id is not known locally yet; `detailId` stays set, so the tail of `loadAll` will
        // load the photo once the reload finds it.
        if (detail == null) {
            refreshInternal(showLoading = false)
            return
        }
        if (detail.hasPhoto) {
            loadPhoto(submissionId)
        }
    }

    fun closeDetail() {
        uiState = uiState.copy(detailId = null, rejectOpen = false, rejectNote = "", rejectError = null)
        releasePhoto()
    }

    /** 详情图位失败后允许用户点重试。 */
    fun retryPhoto() {
        val sid = uiState.detailId ?: return
        loadPhoto(sid)
    }

    private fun loadPhoto(submissionId: String) {
        photoJob?.cancel()
        photoJob = viewModelScope.launch {
            uiState = uiState.copy(photo = EnglishPhotoState.Loading)
            when (val result = EnglishGuardian.photo(submissionId)) {
                is ApiResult.Failure -> {
                    // The error is shown only if the user is still on the same submission.
                    if (uiState.detailId == submissionId) {
                        uiState = uiState.copy(photo = EnglishPhotoState.Failed(result.message))
                    }
                    return@launch
                }
                is ApiResult.Success -> {
                    val bitmap = withContext(Dispatchers.IO) { decodePhoto(result.data) }
                    // The user moved to another submission during the decode; this bitmap was
                    // never published, so it can be recycled immediately.
                    if (uiState.detailId != submissionId) {
                        bitmap?.recycle()
                        return@launch
                    }
                    if (bitmap == null) {
                        uiState = uiState.copy(
                            photo = EnglishPhotoState.Failed("照片无法解析（可能不是 JPG / PNG 图片）")
                        )
                    } else {
                        // The old bitmap may still be drawn this frame, so it goes through
                        // `recycleLater` instead of being recycled at once.
                        val old = photoBitmap
                        photoBitmap = bitmap
                        uiState = uiState.copy(photo = EnglishPhotoState.Ready(bitmap))
                        recycleLater(old)
                    }
                }
            }
        }
    }

    private fun releasePhoto() {
        photoJob?.cancel()
        val old = photoBitmap
        photoBitmap = null
        uiState = uiState.copy(photo = EnglishPhotoState.Idle)
        recycleLater(old)
    }

    /** 延迟回收上一张 Bitmap，留给 Compose 一个绘制帧，避免绘制已回收的位图。 */
    private fun recycleLater(bitmap: Bitmap?) {
        if (bitmap != null && !bitmap.isRecycled) {
            viewModelScope.launch {
                delay(RECYCLE_DELAY_MS)
                // Skipped if the bitmap has become the current `photoBitmap` again; `runCatching`
                // absorbs any error from recycling.
                if (!bitmap.isRecycled && bitmap != photoBitmap) {
                    runCatching { bitmap.recycle() }
                }
            }
        }
    }

    /** 解码为按需降采样的 Bitmap，避免大图 OOM。 */
    private fun decodePhoto(bytes: ByteArray): Bitmap? {
        if (bytes.isEmpty()) return null
        // The first pass only reads the dimensions into `opts` and allocates no pixels;
        // non-positive dimensions mean the bytes could not be parsed.
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
        if (opts.outWidth <= 0 || opts.outHeight <= 0) return null
        var sample = 1
        // The sample size doubles until the longest edge fits: for 4000x3000, 4000/1 and
        // 4000/2=2000 exceed 1600, and 4000/4=1000 does not, so sample is 4 and the result is
        // about 1000x750.
        while (maxOf(opts.outWidth, opts.outHeight) / sample > MAX_PHOTO_EDGE) {
            sample *= 2
        }
        val decodeOpts = BitmapFactory.Options().apply { inSampleSize = sample }
        // A decoder exception or error becomes null, and the caller shows the "cannot parse"
        // failure.
        return runCatching { BitmapFactory.decodeByteArray(bytes, 0, bytes.size, decodeOpts) }.getOrNull()
    }

    fun approve(minutes: Int) {
        // Only 50 and 30 minutes are offered; any other value, such as 40, becomes 30 with
        // `APPROVE_30`.
        val m = when (minutes) { 50 -> 50; else -> 30 }
        val action = if (m == 50) EnglishReviewAction.APPROVE_50 else EnglishReviewAction.APPROVE_30
        submitReview(action, approved = true, rewardMinutes = m, note = null)
    }

    fun openRejectDialog() {
        // The dialog opens only for an open, still-pending submission while no review is in
        // flight.
        val detail = uiState.submission(uiState.detailId) ?: return
        if (detail.status != EnglishReviewStatus.PENDING) return
        if (uiState.reviewing != null) return
        uiState = uiState.copy(rejectOpen = true, rejectNote = "", rejectError = null)
    }

    fun closeRejectDialog() {
        // Closing is blocked during a review, so the dialog stays up until the result arrives.
        if (uiState.reviewing != null) return
        uiState = uiState.copy(rejectOpen = false, rejectNote = "", rejectError = null)
    }

    fun updateRejectNote(text: String) {
        // Input is cut to 200 characters, and editing clears the previous reject error.
        uiState = uiState.copy(rejectNote = text.take(REJECT_NOTE_MAX), rejectError = null)
    }

    fun reject() {
        val note = uiState.rejectNote.trim()
        // A blank or whitespace-only note becomes null, which makes the success toast say the
        // child will recite again.
        submitReview(EnglishReviewAction.REJECT, approved = false, rewardMinutes = null, note = note.ifBlank { null })
    }

    private fun submitReview(
        action: EnglishReviewAction,
        approved: Boolean,
        rewardMinutes: Int?,
        note: String?,
    ) {
        val sid = uiState.detailId ?: return
        // A non-null `reviewing` marks a request in flight and blocks duplicate taps.
        if (uiState.reviewing != null) return
        viewModelScope.launch {
            uiState = uiState.copy(reviewing = action, reviewError = null, rejectError = null)
            when (val result = EnglishGuardian.review(sid, approved, rewardMinutes, note)) {
                is ApiResult.Success -> {
                    val reviewed = result.data
                    // The name is read before `applyReviewed` changes the lists.
                    val name = uiState.childName(reviewed.childUid)
                    applyReviewed(reviewed)
                    val text = if (approved) {
                        // Prefers the server's minutes, then the requested value, then 0.
                        val mins = reviewed.rewardMinutes ?: rewardMinutes ?: 0
                        "已通过：给${name}加了 $mins 分钟"
                    } else if (note.isNullOrBlank()) {
                        "已驳回，孩子会重新背一遍"
                    } else {
                        "已驳回，孩子会看到你的备注"
                    }
                    uiState = uiState.copy(
                        toast = text,
                        reviewing = null,
                        reviewError = null,
                        rejectOpen = false,
                        rejectNote = "",
                        rejectError = null,
                    )
                    // The local lists are already updated; a silent reload then brings them in
                    // line with the server.
                    closeDetail()
                    refreshInternal(showLoading = false)
                }
                is ApiResult.Failure -> {
                    // 显示真实的失败原因。
                    uiState = uiState.copy(
                        reviewing = null,
                        reviewError = result.message,
                        rejectError = result.message,
                    )
                    // 再拉一次确认：若这条提交已不在待批改列表，提示父母它已被处理。
                    verifyAfterFailure(sid, result.message)
                }
            }
        }
    }

    /**
     * 失败兜底：再请求一次 pending/all，找这条 submission 最新的处理状态。
     * - 仍在 pending 里或 pending 请求失败 → 保留失败态。
     * - pending 列表里没有了 → 从 pending 移除，给父母 toast 提示。
     * - all 里能找到 → 用最新状态替换或追加到 history。
     */
    private suspend fun verifyAfterFailure(sid: String, originalError: String?) {
        // If the submission is no longer available locally, the failure state shown above is left
        // as it is.
        val childUid = uiState.submission(sid)?.childUid ?: return
        // If the pending call fails, the function returns early and the failure state set by
        // `submitReview` stays as it is.
        val pendingResult = EnglishGuardian.submissions(childUid, status = STATUS_PENDING, limit = PAGE_SIZE)
        val pendingList = (pendingResult as? ApiResult.Success)?.data ?: return
        if (pendingList.any { it.submissionId == sid }) return
        // submission 已经不在 pending 里，再拉一次 all 取最新状态。
        val allResult = EnglishGuardian.submissions(childUid, status = STATUS_ALL, limit = PAGE_SIZE)
        // A failed history call counts as empty, so history is left unchanged and the label falls
        // back to the generic text.
        val allList = (allResult as? ApiResult.Success)?.data ?: emptyList()
        val freshDetail = allList.firstOrNull { it.submissionId == sid }
        val nextPending = uiState.pending.filter { it.submissionId != sid }
        val nextHistory = if (freshDetail != null) {
            val replaced = uiState.history.map { if (it.submissionId == sid) freshDetail else it }
            // The fresh row is appended unsorted if it was not already in history; the next full
            // load re-sorts it.
            if (replaced.any { it.submissionId == sid }) replaced else replaced + freshDetail
        } else uiState.history
        val finalLabel = freshDetail?.statusText() ?: "已被处理"
        uiState = uiState.copy(
            pending = nextPending,
            history = nextHistory,
            pendingCount = nextPending.size,
            toast = "这条提交已经审核过了（现在：$finalLabel）。服务端原话：$originalError",
            detailId = null,
            reviewError = null,
            rejectOpen = false,
            rejectNote = "",
            rejectError = null,
        )
        releasePhoto()
    }

    /** 把审核后的 submission 从 pending 移除，并用它替换或追加到 history。 */
    private fun applyReviewed(reviewed: EnglishSubmissionUi) {
        val sid = reviewed.submissionId
        val nextPending = uiState.pending.filter { it.submissionId != sid }
        val nextHistory = uiState.history.map { if (it.submissionId == sid) reviewed else it }
        // Same replace-or-append merge as in `verifyAfterFailure`; the order is restored by the
        // reload that `submitReview` starts afterwards.
        val mergedHistory = if (nextHistory.any { it.submissionId == sid }) nextHistory else nextHistory + reviewed
        uiState = uiState.copy(
            pending = nextPending,
            history = mergedHistory,
            pendingCount = nextPending.size,
        )
    }

    // ---------------------------------------------------------------------------------------
    // 收到英语相关推送时：能解析出提交就在顶部显示新提交横条入口，并去抖拉取真实数据；
    // 仅像英语推送时只做去抖刷新。
    // ---------------------------------------------------------------------------------------
    private fun observeNotifications() {
        viewModelScope.launch {
            // Runs for the lifetime of the view model; the banner is set even when there are no
            // children, although the refresh is then skipped.
            EnglishGuardian.notifications.collect { note ->
                val notice = EnglishGuardian.notificationNotice(note)
                if (notice != null) {
                    uiState = uiState.copy(newcomer = notice)
                    scheduleNotificationRefresh()
                } else if (EnglishGuardian.looksLikeEnglishNotification(note)) {
                    scheduleNotificationRefresh()
                }
            }
        }
    }

    /** 去抖：等待 NOTIFICATION_REFRESH_DEBOUNCE_MS 后重新拉 pending/history。 */
    private fun scheduleNotificationRefresh() {
        if (children.isEmpty()) return
        // Each new push cancels the pending job, so three pushes within 800 ms cause one load, 800
        // ms after the last push.
        notificationRefreshJob?.cancel()
        notificationRefreshJob = viewModelScope.launch {
            delay(NOTIFICATION_REFRESH_DEBOUNCE_MS)
            // Calls `loadAll` directly, not through `loadJob`, so `refresh()` does not cancel it;
            // the mutex still runs them one after another.
            loadAll(showLoading = false)
        }
    }

    /** 用户点横条：打开那条提交；本地还没有时 openDetail 会触发刷新。 */
    fun openFromNotice() {
        val notice = uiState.newcomer ?: return
        // The banner is cleared first, then `openDetail` either shows the submission or triggers
        // the reload that finds it.
        uiState = uiState.copy(newcomer = null)
        openDetail(notice.submissionId)
    }

    fun dismissNotice() {
        uiState = uiState.copy(newcomer = null)
    }

    override fun onCleared() {
        photoJob?.cancel()
        notificationRefreshJob?.cancel()
        // The bitmap is recycled immediately, because a delayed recycle launched in
        // `viewModelScope` would not run after the model is cleared.
        val old = photoBitmap
        photoBitmap = null
        if (old != null && !old.isRecycled) {
            runCatching { old.recycle() }
        }
        super.onCleared()
    }

    private companion object {
        /**
         * 30 s age limit used by `ensureLoaded`; `MAX_PHOTO_EDGE` is the longest decoded edge in
         * pixels, and `REJECT_NOTE_MAX` is the note length in characters.
         */
        const val STALE_MS = 30_000L
        const val MAX_PHOTO_EDGE = 1600
        const val RECYCLE_DELAY_MS = 300L
        const val REJECT_NOTE_MAX = 200
        /** 收到推送后等待再拉真实数据的去抖窗口。 */
        const val NOTIFICATION_REFRESH_DEBOUNCE_MS = 800L
    }
}
