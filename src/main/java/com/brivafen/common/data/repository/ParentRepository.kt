/*
 * Exposes each FamilyApi endpoint the parent side uses as a suspend function returning ApiResult.
 * Every method hands its Retrofit call to the file-level call helper, which sorts the response or
 * exception into Success or Failure; serverError pulls the server's own message out of an error
 * body. Only the pause methods, which accept a nullable uid, and the photo download, which reads
 * the body into bytes, add logic of their own.
 */
package com.brivafen.common.data.repository

import com.brivafen.common.data.remote.ApiResult
import com.brivafen.common.data.remote.FamilyApi
import com.brivafen.common.data.remote.dto.AdjustTimeRequest
import com.brivafen.common.data.remote.dto.AdjustTimeResponse
import com.brivafen.common.data.remote.dto.AdjustmentsResponse
import com.brivafen.common.data.remote.dto.AppLimitRequest
import com.brivafen.common.data.remote.dto.ChildAppsResponse
import com.brivafen.common.data.remote.dto.ChildrenResponse
import com.brivafen.common.data.remote.dto.DailyUsageResponse
import com.brivafen.common.data.remote.dto.EnglishSubmissionDto
import com.brivafen.common.data.remote.dto.EnglishSubmissionListResponse
import com.brivafen.common.data.remote.dto.InviteCodeResponse
import com.brivafen.common.data.remote.dto.MarkReadRequest
import com.brivafen.common.data.remote.dto.MessageDto
import com.brivafen.common.data.remote.dto.MessageListResponse
import com.brivafen.common.data.remote.dto.MessageResponse
import com.brivafen.common.data.remote.dto.PauseRequest
import com.brivafen.common.data.remote.dto.PauseStateDto
import com.brivafen.common.data.remote.dto.PolicyDto
import com.brivafen.common.data.remote.dto.ReviewRequest
import com.brivafen.common.data.remote.dto.SendMessageRequest
import com.brivafen.common.data.remote.dto.UpdatePolicyRequest
import com.google.gson.JsonParser
import java.io.IOException
import kotlin.coroutines.cancellation.CancellationException
import retrofit2.Response

/** The parent's calls to the family server; every failure comes back as a message to show. */
class ParentRepository(private val api: FamilyApi) {

    suspend fun children(): ApiResult<ChildrenResponse> = call { api.children() }

    suspend fun getPolicy(childUid: String): ApiResult<PolicyDto> = call { api.getPolicy(childUid) }

    suspend fun updatePolicy(childUid: String, request: UpdatePolicyRequest): ApiResult<PolicyDto> =
        call { api.updatePolicy(childUid, request) }

    suspend fun childApps(childUid: String): ApiResult<ChildAppsResponse> = call { api.childApps(childUid) }

    suspend fun updateAppLimit(childUid: String, request: AppLimitRequest): ApiResult<MessageResponse> =
        call { api.updateAppLimit(childUid, request) }

    suspend fun adjustments(childUid: String): ApiResult<AdjustmentsResponse> = call { api.adjustments(childUid) }

    suspend fun adjustTime(
        childUid: String,
        addBonusMinutes: Int?,
        addPenaltyMinutes: Int?,
    ): ApiResult<AdjustTimeResponse> =
        call { api.adjustTime(childUid, AdjustTimeRequest(addBonusMinutes, addPenaltyMinutes)) }

    suspend fun cancelAdjustment(childUid: String, id: Long): ApiResult<MessageResponse> =
        call { api.cancelAdjustment(childUid, id) }

    suspend fun clearTodayAdjustments(childUid: String): ApiResult<MessageResponse> =
        call { api.clearTodayAdjustments(childUid) }

    suspend fun generateInvite(): ApiResult<InviteCodeResponse> = call { api.generateInvite() }

    suspend fun releaseChild(childUid: String): ApiResult<MessageResponse> = call { api.releaseChild(childUid) }

    suspend fun resumeGuard(childUid: String): ApiResult<MessageResponse> = call { api.resumeGuard(childUid) }

    suspend fun dailyUsage(childUid: String, from: String, to: String): ApiResult<DailyUsageResponse> =
        call { api.dailyUsage(childUid, from, to) }

    suspend fun messages(peerUid: String?, sinceId: Long, limit: Int, latest: Boolean): ApiResult<MessageListResponse> =
        call { api.messages(peerUid, sinceId, limit, latest) }

    /**
     * The parameter order is body, then toUid, while SendMessageRequest takes toUid first; the
     * call below swaps them.
     */
    suspend fun sendMessage(body: String?, toUid: String?): ApiResult<MessageDto> =
        call { api.sendMessage(SendMessageRequest(toUid, body)) }

    suspend fun markMessagesRead(lastId: Long, peerUid: String?): ApiResult<MessageResponse> =
        call { api.markMessagesRead(MarkReadRequest(lastId, peerUid)) }

    // The pause callers hold the uid as nullable; a missing one would otherwise fail inside
    // Retrofit with an English message.
    suspend fun pauseChild(childUid: String?, minutes: Int?, note: String?): ApiResult<PauseStateDto> =
        if (childUid.isNullOrBlank()) ApiResult.Failure(NO_CHILD)
        else call { api.pauseChild(childUid, PauseRequest(minutes, note)) }

    /**
     * The same guard as pauseChild: a null or blank uid such as "  " returns the no-child Failure
     * without any request.
     */
    suspend fun resumeChildPause(childUid: String?): ApiResult<PauseStateDto> =
        if (childUid.isNullOrBlank()) ApiResult.Failure(NO_CHILD)
        else call { api.resumeChildPause(childUid) }

    suspend fun englishSubmissions(
        childUid: String,
        status: String,
        limit: Int,
    ): ApiResult<EnglishSubmissionListResponse> = call { api.englishSubmissions(childUid, status, limit) }

    // Retrofit buffers a non-streaming body, so reading the bytes here does no further I/O.
    suspend fun englishSubmissionPhoto(id: Long): ApiResult<ByteArray> =
        when (val result = call { api.englishSubmissionPhoto(id) }) {
            is ApiResult.Success -> ApiResult.Success(result.data.use { it.bytes() })
            is ApiResult.Failure -> result
        }

    suspend fun reviewEnglishSubmission(
        id: Long,
        approved: Boolean,
        rewardMinutes: Int,
        note: String?,
    ): ApiResult<EnglishSubmissionDto> =
        call { api.reviewEnglishSubmission(id, ReviewRequest(approved, rewardMinutes, note)) }

    private companion object {
        /**
         * Failure text returned when a pause method gets no usable uid.
         */
        const val NO_CHILD = "还没有选择孩子"
    }
}

/** Turns one server call into an [ApiResult], preferring the server's own {"error": …} text. */
internal suspend fun <T> call(block: suspend () -> Response<T>): ApiResult<T> = try {
    // Any exception from the request or from decoding the body lands in the catch blocks below.
    val response = block()
    val body = response.body()
    when {
        response.isSuccessful && body != null -> ApiResult.Success(body)
        // Example: a 204 answer has a null body and becomes a Failure that names HTTP 204.
        response.isSuccessful -> ApiResult.Failure("服务器没有返回内容（HTTP ${response.code()}）")
        else -> ApiResult.Failure(serverError(response) ?: "请求失败（HTTP ${response.code()}）")
    }
} catch (e: CancellationException) {
    // CancellationException is an IllegalStateException, so without this earlier catch the
    // Exception branch would swallow cancellation.
    throw e // a left screen cancels its call; that is not a failure to show
} catch (e: IOException) {
    // Covers refused connections, timeouts and unknown hosts; the text ends with the exception's
    // message or, failing that, its class name.
    ApiResult.Failure("网络连接失败，请检查服务器地址：${e.message ?: e.javaClass.simpleName}")
} catch (e: Exception) {
    // Catches the rest, such as a JsonSyntaxException thrown by the converter on a malformed 2xx
    // body.
    ApiResult.Failure(e.message ?: "请求失败：${e.javaClass.simpleName}")
}

/**
 * runCatching turns a body that is not a JSON object into null, so the caller falls back to the
 * HTTP-code text.
 */
private fun serverError(response: Response<*>): String? = runCatching {
    // string() consumes the error body, so it can be read only once per response.
    val text = response.errorBody()?.string() ?: return null
    // Example: {"error":"gone"} gives "gone"; {"error":null}, a missing key or "" gives null;
    // {"error":5} gives "5".
    JsonParser.parseString(text).asJsonObject.get("error")?.takeUnless { it.isJsonNull }?.asString
}.getOrNull()?.takeIf { it.isNotBlank() }
