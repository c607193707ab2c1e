/*
 * Describes every HTTP endpoint the app calls, for Retrofit to implement at runtime from the
 * annotations. Each method suspends and returns Response<T> rather than T, so a non-2xx answer
 * comes back as a value instead of an exception, and the shared call helper in the repository
 * package turns it into an ApiResult. JSON bodies go through the Gson converter; the photo
 * endpoint returns the raw ResponseBody instead. Parent endpoints carry the child's uid as a path
 * segment, which Retrofit URL-encodes.
 */
package com.brivafen.common.data.remote

import com.brivafen.common.data.remote.dto.AdjustTimeRequest
import com.brivafen.common.data.remote.dto.AdjustTimeResponse
import com.brivafen.common.data.remote.dto.AdjustmentsResponse
import com.brivafen.common.data.remote.dto.AppLimitRequest
import com.brivafen.common.data.remote.dto.AuthResponse
import com.brivafen.common.data.remote.dto.ChildAppsResponse
import com.brivafen.common.data.remote.dto.ChildrenResponse
import com.brivafen.common.data.remote.dto.DailyUsageResponse
import com.brivafen.common.data.remote.dto.EnglishSubmissionDto
import com.brivafen.common.data.remote.dto.EnglishSubmissionListResponse
import com.brivafen.common.data.remote.dto.InviteCodeResponse
import com.brivafen.common.data.remote.dto.LoginRequest
import com.brivafen.common.data.remote.dto.MarkReadRequest
import com.brivafen.common.data.remote.dto.MessageDto
import com.brivafen.common.data.remote.dto.MessageListResponse
import com.brivafen.common.data.remote.dto.MessageResponse
import com.brivafen.common.data.remote.dto.PauseRequest
import com.brivafen.common.data.remote.dto.PauseStateDto
import com.brivafen.common.data.remote.dto.PolicyDto
import com.brivafen.common.data.remote.dto.RegisterRequest
import com.brivafen.common.data.remote.dto.ReviewRequest
import com.brivafen.common.data.remote.dto.SendMessageRequest
import com.brivafen.common.data.remote.dto.UpdatePolicyRequest
import com.brivafen.common.update.UpdateInfo
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

// Paths are relative (no leading slash), so a base URL with a path prefix keeps it.
interface FamilyApi {

    /**
     * Login and register both answer with AuthResponse, which AuthRepository persists on success.
     */
    @POST("api/auth/login")
    suspend fun login(@Body body: LoginRequest): Response<AuthResponse>

    @POST("api/auth/register")
    suspend fun register(@Body body: RegisterRequest): Response<AuthResponse>

    /**
     * Sent without an explicit header; the Authorization header comes from the OkHttp interceptor
     * on every request.
     */
    @GET("api/parent/children")
    suspend fun children(): Response<ChildrenResponse>

    @POST("api/parent/invite")
    suspend fun generateInvite(): Response<InviteCodeResponse>

    @GET("api/parent/children/{uid}/policy")
    suspend fun getPolicy(@Path("uid") childUid: String): Response<PolicyDto>

    /**
     * The body may carry only some fields; the answer is the whole policy as the server now holds
     * it.
     */
    @PUT("api/parent/children/{uid}/policy")
    suspend fun updatePolicy(@Path("uid") childUid: String, @Body body: UpdatePolicyRequest): Response<PolicyDto>

    @GET("api/parent/children/{uid}/apps")
    suspend fun childApps(@Path("uid") childUid: String): Response<ChildAppsResponse>

    /**
     * Unlike updatePolicy, the answer carries only a message, not the changed app entry.
     */
    @PUT("api/parent/children/{uid}/app-limit")
    suspend fun updateAppLimit(@Path("uid") childUid: String, @Body body: AppLimitRequest): Response<MessageResponse>

    @GET("api/parent/children/{uid}/adjustments")
    suspend fun adjustments(@Path("uid") childUid: String): Response<AdjustmentsResponse>

    @POST("api/parent/children/{uid}/adjust-time")
    suspend fun adjustTime(@Path("uid") childUid: String, @Body body: AdjustTimeRequest): Response<AdjustTimeResponse>

    /**
     * Two path segments; the Long id is written as its decimal digits.
     */
    @DELETE("api/parent/children/{uid}/adjustments/{id}")
    suspend fun cancelAdjustment(@Path("uid") childUid: String, @Path("id") id: Long): Response<MessageResponse>

    @POST("api/parent/children/{uid}/adjustments/clear-today")
    suspend fun clearTodayAdjustments(@Path("uid") childUid: String): Response<MessageResponse>

    @POST("api/parent/children/{uid}/release")
    suspend fun releaseChild(@Path("uid") childUid: String): Response<MessageResponse>

    @POST("api/parent/children/{uid}/resume-guard")
    suspend fun resumeGuard(@Path("uid") childUid: String): Response<MessageResponse>

    /**
     * from and to are passed through as plain strings; no date type is checked here.
     */
    @GET("api/parent/children/{uid}/usage")
    suspend fun dailyUsage(
        @Path("uid") childUid: String,
        @Query("from") from: String,
        @Query("to") to: String,
    ): Response<DailyUsageResponse>

    /**
     * Both pause endpoints answer with the resulting PauseStateDto.
     */
    @POST("api/parent/children/{uid}/pause")
    suspend fun pauseChild(@Path("uid") childUid: String, @Body body: PauseRequest): Response<PauseStateDto>

    @POST("api/parent/children/{uid}/pause/resume")
    suspend fun resumeChildPause(@Path("uid") childUid: String): Response<PauseStateDto>

    /**
     * A null peerUid leaves that query parameter out entirely; the Boolean is sent as "true" or
     * "false".
     */
    @GET("api/messages")
    suspend fun messages(
        @Query("peerUid") peerUid: String?,
        @Query("sinceId") sinceId: Long,
        @Query("limit") limit: Int,
        @Query("latest") latest: Boolean,
    ): Response<MessageListResponse>

    @POST("api/messages")
    suspend fun sendMessage(@Body body: SendMessageRequest): Response<MessageDto>

    @POST("api/messages/read")
    suspend fun markMessagesRead(@Body body: MarkReadRequest): Response<MessageResponse>

    @GET("api/english/submissions")
    suspend fun englishSubmissions(
        @Query("childUid") childUid: String,
        @Query("status") status: String,
        @Query("limit") limit: Int,
    ): Response<EnglishSubmissionListResponse>

    /**
     * ResponseBody skips the Gson converter; whoever receives it must close it.
     */
    @GET("api/english/submissions/{id}/photo")
    suspend fun englishSubmissionPhoto(@Path("id") id: Long): Response<ResponseBody>

    @POST("api/english/submissions/{id}/review")
    suspend fun reviewEnglishSubmission(@Path("id") id: Long, @Body body: ReviewRequest): Response<EnglishSubmissionDto>

    /**
     * The app value goes out as a query string; the answer is decoded by Gson into UpdateInfo.
     */
    @GET("api/app/latest")
    suspend fun latestApp(@Query("app") app: String): Response<UpdateInfo>
}
