/*
 * EnglishGuardian is the parent-side gateway for a child's English submissions. It lists
 * submissions, fetches photos and sends reviews through ParentRepository, turns local id and
 * empty-data problems into ApiResult.Failure, and maps DTOs to EnglishSubmissionUi. It also parses
 * raw socket notifications. englishNotification accepts only parseable, English-scoped JSON, and
 * the id and notice helpers build on its result.
 */
package com.brivafen.parent.data

import com.brivafen.common.data.remote.ApiResult
import com.brivafen.common.data.remote.SocketManager
import com.brivafen.common.data.remote.dto.EnglishSubmissionDto
import com.brivafen.common.data.repository.ParentRepository
import com.brivafen.common.di.ServiceLocator
import kotlinx.coroutines.flow.SharedFlow
import org.json.JSONObject

/** 家长侧英语查看 / 审核入口：视图层不直接摸网络与 Socket。 */
object EnglishGuardian {

    /**
     * The repository and socket are looked up in ServiceLocator on every access, so swapping an
     * instance there takes effect here without caching.
     */
    private val repository: ParentRepository get() = ServiceLocator.parentRepository
    private val socket: SocketManager get() = ServiceLocator.socketManager

    const val PAGE_SIZE = 20
    const val STATUS_PENDING = "pending"
    const val STATUS_ALL = "all"

    suspend fun submissions(
        childUid: String,
        status: String = STATUS_PENDING,
        limit: Int = PAGE_SIZE,
    ): ApiResult<List<EnglishSubmissionUi>> {
        // A blank uid fails before any repository call is made.
        if (childUid.isBlank()) {
            return ApiResult.Failure("还没有绑定孩子")
        }
        // A Failure is returned unchanged, while a Success has each DTO mapped through toUi.
        return when (val result = repository.englishSubmissions(childUid, status, limit)) {
            is ApiResult.Success -> ApiResult.Success(result.data.submissions.map { it.toUi() })
            is ApiResult.Failure -> result
        }
    }

    suspend fun photo(submissionId: String): ApiResult<ByteArray> {
        // A non-numeric id such as "abc" fails locally, so the repository is never called.
        val id = submissionId.toLongOrNull()
            ?: return ApiResult.Failure("提交编号无效：$submissionId")
        return when (val result = repository.englishSubmissionPhoto(id)) {
            is ApiResult.Success -> if (result.data.isNotEmpty()) {
                ApiResult.Success(result.data)
            } else ApiResult.Failure("照片数据为空，请让孩子重新提交")
            is ApiResult.Failure -> result
        }
    }

    suspend fun review(
        submissionId: String,
        approved: Boolean,
        rewardMinutes: Int?,
        note: String?,
    ): ApiResult<EnglishSubmissionUi> {
        val id = submissionId.toLongOrNull()
            ?: return ApiResult.Failure("提交编号无效：$submissionId")
        // A null rewardMinutes is sent as 30, while an explicit 0 is kept as 0.
        return when (val result = repository.reviewEnglishSubmission(id, approved, rewardMinutes ?: 30, note)) {
            is ApiResult.Success -> ApiResult.Success(result.data.toUi())
            is ApiResult.Failure -> result
        }
    }

    /**
     * The socket stream is passed through unfiltered, so callers must filter it with
     * looksLikeEnglishNotification or the other helpers.
     */
    val notifications: SharedFlow<String> get() = socket.notifications

    private fun englishNotification(raw: String): JSONObject? {
        // Malformed JSON yields null instead of throwing.
        val obj = runCatching { JSONObject(raw) }.getOrNull() ?: return null
        val type = obj.optString("type")
        // A message matches if its type contains "english" or the raw text contains either marker
        // anywhere, so a chat type with a nested "english_reviewed" value still counts.
        val englishScoped = type.contains("english", ignoreCase = true) ||
            raw.contains("english_submission", ignoreCase = true) ||
            raw.contains("english_reviewed", ignoreCase = true)
        return obj.takeIf { englishScoped }
    }

    fun looksLikeEnglishNotification(raw: String): Boolean = englishNotification(raw) != null

    fun notificationSubmissionId(raw: String): String? {
        val obj = englishNotification(raw) ?: return null
        // The top level is searched first, then payload, then data, and the first valid id wins.
        val candidates = listOfNotNull(obj, obj.optJSONObject("payload"), obj.optJSONObject("data"))
        for (item in candidates) {
            val id = item.opt("submissionId") ?: item.opt("submission_id")
            val value = id?.toString()?.trim().orEmpty()
            // Only positive integers pass: 12 becomes "12", while "0", "-3" and the literal "null"
            // are rejected.
            if (value.isNotEmpty() && value != "null" && value.toLongOrNull()?.let { it > 0L } == true) {
                return value
            }
        }
        return null
    }

    fun notificationNotice(raw: String): EnglishSubmissionNotice? {
        val obj = englishNotification(raw) ?: return null
        // Reviewed events are skipped, so only new-submission notices are produced.
        if (obj.optString("type").contains("reviewed", ignoreCase = true)) return null
        val submissionId = notificationSubmissionId(raw) ?: return null
        val payload = obj.optJSONObject("payload")

        fun field(key: String): String? {
            // A payload value takes precedence over a top-level value with the same key.
            val value = (payload?.opt(key) ?: obj.opt(key))?.toString()?.trim().orEmpty()
            return value.takeIf { it.isNotEmpty() && it != "null" }
        }

        return EnglishSubmissionNotice(
            submissionId = submissionId,
            childName = field("childName"),
            unitTitle = field("unitTitle"),
            itemCount = field("itemCount")?.toIntOrNull(),
        )
    }
}

/**
 * Blank note and reviewedAt values become null, and the parsed status is stored alongside the raw
 * string.
 */
private fun EnglishSubmissionDto.toUi() = EnglishSubmissionUi(
    submissionId = submissionId.toString(),
    childUid = childUid,
    unitId = unitId,
    unitTitle = unitTitle,
    itemCount = itemCount,
    status = englishReviewStatusOf(status),
    rawStatus = status,
    rewardMinutes = rewardMinutes,
    note = note?.takeIf { it.isNotBlank() },
    createdAt = createdAt,
    reviewedAt = reviewedAt?.takeIf { it.isNotBlank() },
    hasPhoto = hasPhoto,
)
