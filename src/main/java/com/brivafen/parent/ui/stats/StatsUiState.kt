package com.brivafen.parent.ui.stats

import com.brivafen.common.data.remote.dto.AppRankingItem
import com.brivafen.common.data.remote.dto.DailyUsageResponse

/** 家长端使用统计状态。 */
data class StatsUiState(
    val childUid: String = "",
    val period: StatsPeriod = StatsPeriod.TODAY,
    val loading: Boolean = false,
    val error: String? = null,
    val usage: DailyUsageResponse? = null,
    /** 本地聚合的应用排行。 */
    val localRanking: List<AppRankingItem> = emptyList()
)
