/*
 * Maps submission fields and review statuses to the Chinese display strings used by the English
 * review UI. The status mappings are pure, but englishTimeText depends on the device time zone and
 * the current date, so its result can change at midnight.
 */
package com.brivafen.parent.ui.english

import com.brivafen.parent.data.EnglishReviewStatus
import com.brivafen.parent.data.EnglishSubmissionUi
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

// === 格式化 (纯函数) ===

private val HM = DateTimeFormatter.ofPattern("HH:mm")
private val MD_HM = DateTimeFormatter.ofPattern("M月d日 HH:mm")

fun EnglishSubmissionUi.statusText(): String = when (status) {
    EnglishReviewStatus.PENDING -> "待审核"
    // With rewardMinutes 15 this gives "已通过 +15 分钟"; a null reward drops the suffix.
    EnglishReviewStatus.APPROVED -> rewardMinutes?.let { "已通过 +$it 分钟" } ?: "已通过"
    EnglishReviewStatus.REJECTED -> "已驳回"
    // Shows the raw status string unless it is blank, so unmapped values stay visible.
    EnglishReviewStatus.UNKNOWN -> rawStatus.ifBlank { "状态未知" }
}

/** 单元名 (标题为空时退回 id) */
fun EnglishSubmissionUi.unitText(): String = unitTitle.ifBlank { unitId }

fun EnglishSubmissionUi.itemCountText(): String = "本次背诵 $itemCount 个词/句"

/** ISO 时间 → 本地时区 "今天 HH:mm" / "M月d日 HH:mm"; 解析失败原样返回. */
fun englishTimeText(iso: String): String =
    runCatching {
        // Converting to the device zone before comparing dates makes "today" mean the local
        // calendar day: 23:30 at UTC+0 is 07:30 the next day at UTC+8.
        val z = OffsetDateTime.parse(iso).atZoneSameInstant(ZoneId.systemDefault())
        // Only today's times get the "今天" prefix; any other day, including yesterday, uses month
        // and day with no year.
        if (z.toLocalDate() == LocalDate.now()) "今天 ${z.format(HM)}" else z.format(MD_HM)
    }.getOrElse { iso }

/** 孩子今日英语状态动态文案 */
fun englishTodayStatusText(status: EnglishReviewStatus?): String = when (status) {
    // Null means no submission exists for today, which is distinct from UNKNOWN.
    null -> "今天还没提交"
    EnglishReviewStatus.PENDING -> "已提交，等家长审核"
    EnglishReviewStatus.APPROVED -> "今天已完成"
    EnglishReviewStatus.REJECTED -> "被驳回，需要重背"
    EnglishReviewStatus.UNKNOWN -> "状态未知"
}

/** 孩子今日英语状态短词 (依 status) */
fun englishTodayShortText(status: EnglishReviewStatus?): String = when (status) {
    // These short labels map the same statuses as englishTodayStatusText, so a new status needs a
    // branch in both.
    null -> "未提交"
    EnglishReviewStatus.PENDING -> "待审核"
    EnglishReviewStatus.APPROVED -> "已完成"
    EnglishReviewStatus.REJECTED -> "已驳回"
    EnglishReviewStatus.UNKNOWN -> "未知"
}
