/*
 * Loads a child's usage summary for a period into Compose state: load stores the child and period,
 * cancels the prior job, reads the local ranking, then fetches the server summary and writes one
 * final state. selectPeriod reuses the stored child, so it does nothing until load has been given
 * a non-blank uid.
 */
package com.brivafen.parent.ui.stats

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.brivafen.common.data.remote.ApiResult
import com.brivafen.common.di.ServiceLocator

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * 家长端使用统计 VM。通过 parentRepository 拉取每日汇总，
 * 按 [StatsPeriod] 给出日期区间（今日/本周/本月）。
 */
class StatsViewModel : ViewModel() {
    var uiState by mutableStateOf(StatsUiState())
        private set

    /**
     * These are getters, so each access reads ServiceLocator's current instance rather than one
     * captured at construction.
     */
    private val parentRepository get() = ServiceLocator.parentRepository
    private val usageRepository get() = ServiceLocator.usageRepository

    // 当前加载任务；新加载前先取消旧的。
    private var loadJob: Job? = null

    /**
     * A blank uid returns without touching state; the default period keeps the currently selected
     * one.
     */
    fun load(childUid: String, period: StatsPeriod = uiState.period) {
        if (childUid.isBlank()) return
        uiState = uiState.copy(childUid = childUid, period = period, loading = true, error = null)
        // Cancelling first stops a slower request for the previous child or period from
        // overwriting the state for the new one.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            val (from, to) = period.range()
            // 本地排行按截止日期计算，先于网络请求取得
            val local = usageRepository.localRanking(to)
            // On failure, usage from the previous load stays in state next to the new error.
            when (val r = parentRepository.dailyUsage(childUid, from, to)) {
                is ApiResult.Success -> uiState = uiState.copy(
                    loading = false, error = null, usage = r.data, localRanking = local
                )
                is ApiResult.Failure -> uiState = uiState.copy(
                    loading = false, error = r.message, localRanking = local
                )
            }
        }
    }

    fun selectPeriod(period: StatsPeriod) = load(uiState.childUid, period)
}
