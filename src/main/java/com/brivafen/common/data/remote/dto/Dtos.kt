/*
 * Declares the JSON bodies exchanged with the family server, read and written by the single Gson
 * instance the service locator hands to Retrofit, SocketManager and TokenStore. Answer types give
 * every field a default; request types take all their values through the constructor and are only
 * sent as @Body. Nullable request fields that are null are left out of the JSON, since a plain
 * Gson skips nulls when serializing.
 */
package com.brivafen.common.data.remote.dto

// Bodies of the family server's API. Every field has a default, so Gson builds them through the
// no-argument constructor and a field the server leaves out keeps its default instead of null.

data class UserDto(
    val uid: String = "",
    val username: String = "",
    val displayName: String = "",
    val role: String = "",
)

/**
 * A success body without a token leaves "", which AuthRepository still stores; a blank token adds
 * no Authorization header and opens no socket.
 */
data class AuthResponse(val token: String = "", val user: UserDto = UserDto())

/**
 * Request bodies such as this one have no defaults; the app always builds them itself.
 */
data class LoginRequest(val username: String, val password: String)

data class RegisterRequest(
    val username: String,
    val password: String,
    val role: String,
    val displayName: String,
)

/** One bound child as the parent's list shows it, with today's usage. */
data class ChildCardDto(
    val uid: String = "",
    val displayName: String = "",
    val todayUsedMinutes: Int = 0,
    val todayLimitMinutes: Int = 0,
    val todayRemainingMinutes: Int = 0,
    val online: Boolean = false,
    val guardReleased: Boolean = false,
    val appVersionCode: Int = 0,
)

data class ChildrenResponse(val children: List<ChildCardDto> = emptyList())

/**
 * expiresAt stays null when the server leaves it out.
 */
data class InviteCodeResponse(val code: String = "", val expiresAt: String? = null)

data class TimeSlotDto(
    val id: String = "",
    val dayOfWeek: Int = 1,
    val startMinuteOfDay: Int = 0,
    val endMinuteOfDay: Int = 0,
    val subLimitMinutes: Int = 0,
    val hasSubLimit: Boolean = false,
)

data class DowntimeRangeDto(
    val id: String = "",
    val dayOfWeek: Int = 1,
    val startMinuteOfDay: Int = 0,
    val endMinuteOfDay: Int = 0,
)

/** A weekly rule of one app: on these days it may be used for at most limitMinutes (0 = not at all). */
data class AppLimitRuleDto(
    val daysOfWeek: List<Int> = emptyList(),
    val limitMinutes: Int = 0,
)

/**
 * Also decoded from the socket's pause_changed event, not only from HTTP answers.
 */
data class PauseStateDto(
    val paused: Boolean = false,
    val pausedUntil: String? = null,
    val pauseRemainingSeconds: Long = 0L,
    val pauseNote: String? = null,
)

/**
 * pause is the one nested object here that defaults to null rather than to an empty value.
 */
data class PolicyDto(
    val childUid: String = "",
    val totalLimitMinutes: Int = 0,
    val timeSlots: List<TimeSlotDto> = emptyList(),
    val downtime: List<DowntimeRangeDto> = emptyList(),
    val appLimitRules: Map<String, List<AppLimitRuleDto>> = emptyMap(),
    val pause: PauseStateDto? = null,
)

/** Only the fields that are set are sent, so the server changes only those. */
data class UpdatePolicyRequest(
    val totalLimitMinutes: Int? = null,
    val timeSlots: List<TimeSlotDto>? = null,
    val downtime: List<DowntimeRangeDto>? = null,
    val appLimitRules: Map<String, List<AppLimitRuleDto>>? = null,
)

/**
 * limitMinutes is nullable, so a missing value stays apart from 0.
 */
data class AppInfoDto(
    val packageName: String = "",
    val appName: String = "",
    val todayMinutes: Int = 0,
    val limitMinutes: Int? = null,
    val listAction: String = "none",
)

data class ChildAppsResponse(val apps: List<AppInfoDto> = emptyList())

/**
 * Example: AppLimitRequest(pkg, 30, null) sends packageName and limitMinutes only.
 */
data class AppLimitRequest(val packageName: String, val limitMinutes: Int?, val listAction: String?)

data class TimeAdjustmentDto(
    val id: Long = 0L,
    val type: String = "",
    val minutes: Int = 0,
    val createdAt: String = "",
)

data class TimeAdjustmentSummaryDto(
    val bonusMinutes: Int = 0,
    val penaltyMinutes: Int = 0,
    val netMinutes: Int = 0,
)

data class AdjustmentsResponse(
    val adjustments: List<TimeAdjustmentDto> = emptyList(),
    val summary: TimeAdjustmentSummaryDto? = null,
)

/**
 * Example: AdjustTimeRequest(10, null) serializes to {"addBonusMinutes":10}.
 */
data class AdjustTimeRequest(val addBonusMinutes: Int?, val addPenaltyMinutes: Int?)

data class AdjustTimeResponse(
    val duplicated: Boolean = false,
    val message: String? = null,
    val bonusMinutesAdded: Int = 0,
    val penaltyMinutesAdded: Int = 0,
)

/** Answer of calls whose only result is a sentence for the parent (cancel, clear, release …). */
data class MessageResponse(val message: String? = null)

/**
 * PauseRequest(null, null) serializes to an empty object.
 */
data class PauseRequest(val minutes: Int?, val note: String?)

/**
 * UsageRepository also builds these from this device's own statistics, so local and server
 * rankings share one type.
 */
data class AppRankingItem(val packageName: String = "", val name: String = "", val minutes: Int = 0)

data class DailyUsageDay(
    val date: String = "",
    val totalMinutes: Int = 0,
    /** Readable lines such as "19:00-20:00 35 分钟", shown as they are. */
    val slots: List<String> = emptyList(),
)

/**
 * The two rankings are null when absent, while days falls back to an empty list.
 */
data class DailyUsageResponse(
    val days: List<DailyUsageDay> = emptyList(),
    val appRanking: List<AppRankingItem>? = null,
    val systemRanking: List<AppRankingItem>? = null,
)

/**
 * Also decoded from the socket's message event.
 */
data class MessageDto(
    val id: Long = 0L,
    val fromUid: String = "",
    val fromRole: String = "",
    val toUid: String = "",
    val body: String = "",
    val createdAt: String = "",
    val readAt: String? = null,
)

data class MessageListResponse(val messages: List<MessageDto> = emptyList())

data class SendMessageRequest(val toUid: String?, val body: String?)

data class MarkReadRequest(val lastId: Long, val peerUid: String?)

data class EnglishSubmissionDto(
    val submissionId: Long = 0L,
    val childUid: String = "",
    val unitId: String = "",
    val unitTitle: String = "",
    val itemCount: Int = 0,
    val status: String = "",
    val rewardMinutes: Int? = null,
    val note: String? = null,
    val createdAt: String = "",
    val reviewedAt: String? = null,
    val hasPhoto: Boolean = false,
)

data class EnglishSubmissionListResponse(val submissions: List<EnglishSubmissionDto> = emptyList())

/**
 * rewardMinutes is a non-null Int, so it is always sent, whether approved is true or false.
 */
data class ReviewRequest(val approved: Boolean, val rewardMinutes: Int, val note: String?)
