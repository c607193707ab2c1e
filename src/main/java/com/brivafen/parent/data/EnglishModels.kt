/*
 * This file derives the English plan progress shown to parents from a list of submissions. It
 * focuses on the unit of the newest submission and counts the distinct approved local days, capped
 * at ENGLISH_PLAN_DAYS. It then uses today's status to pick the current plan day.
 */
package com.brivafen.parent.data

import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId

/**
 * 根据最近一次提交所在的单元汇总英语学习计划进度。
 */
fun buildEnglishPlan(
    submissions: List<EnglishSubmissionUi>,
    today: LocalDate = LocalDate.now(),
): EnglishPlanUi? {
    if (submissions.isEmpty()) return null
    // createdAt values are compared as strings, so "latest" means lexically greatest.
    val latest = submissions.maxByOrNull { it.createdAt } ?: return null
    val unitSubmissions = submissions.filter { it.unitId == latest.unitId }
    // Two approvals on the same day count once, and the total is capped at 3.
    val approvedDays = unitSubmissions
        .filter { it.status == EnglishReviewStatus.APPROVED }
        .mapNotNull { englishLocalDate(it.createdAt) }
        .distinct()
        .size
        .coerceAtMost(ENGLISH_PLAN_DAYS)
    val todaySubmission = unitSubmissions
        .filter { englishLocalDate(it.createdAt) == today }
        .maxByOrNull { it.createdAt }
    // 今天尚未通过审核时，当前天数算作下一天
    val todayPending = if (todaySubmission?.status == EnglishReviewStatus.APPROVED) 0 else 1
    // For example, one approved day with nothing approved today gives day 2, and 3 plus 1 is
    // clamped to 3.
    val currentDay = (approvedDays + todayPending).coerceIn(1, ENGLISH_PLAN_DAYS)
    return EnglishPlanUi(
        unitTitle = latest.unitTitle.ifBlank { latest.unitId },
        planDay = currentDay,
        approvedDays = approvedDays,
        todayStatus = todaySubmission?.status,
        pendingCount = submissions.count { it.status == EnglishReviewStatus.PENDING },
        lastSubmittedAt = latest.createdAt,
        planFinished = approvedDays >= ENGLISH_PLAN_DAYS,
    )
}

fun englishLocalDate(iso: String?): LocalDate? =
    runCatching {
        // A null or unparseable timestamp yields null, so that submission drops out of the day
        // counts.
        OffsetDateTime.parse(iso).atZoneSameInstant(ZoneId.systemDefault()).toLocalDate()
    }.getOrNull()

fun englishReviewStatusOf(raw: String?): EnglishReviewStatus =
    when (raw?.trim()?.lowercase()) {
        "pending" -> EnglishReviewStatus.PENDING
        "approved" -> EnglishReviewStatus.APPROVED
        "rejected" -> EnglishReviewStatus.REJECTED
        else -> EnglishReviewStatus.UNKNOWN
    }

// 英语学习计划天数。
const val ENGLISH_PLAN_DAYS = 3
