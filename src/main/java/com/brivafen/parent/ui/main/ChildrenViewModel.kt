/*
 * Drives the parent home screen by holding one Compose-observed ChildrenUiState and replacing it
 * with a copy on every change, so each step reads the latest state and writes a new one.
 * Construction starts a children load, listeners for socket and pause events, and update checks.
 * Each successful children load refetches every child's policy, which rebuilds the pause entries
 * and a per-child countdown kept in a map keyed by uid. Time adjustments are de-duplicated locally
 * for 1.5 seconds before reaching the repository, and a reload follows each one.
 */
package com.brivafen.parent.ui.main

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brivafen.common.data.remote.ApiResult
import com.brivafen.common.data.remote.dto.ChildCardDto
import com.brivafen.common.data.remote.dto.PauseStateDto
import com.brivafen.common.di.ServiceLocator
import com.brivafen.parent.data.ParentGuardian
import com.brivafen.parent.ui.pause.PauseCountdown
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/** 家长首页：孩子列表 + 加减时间 + 邀请码生成 + 暂停倒计时 */
class ChildrenViewModel : ViewModel() {

    /**
     * App identifiers passed to appUpdater: the parent build's own update check and the latest
     * child build's version lookup.
     */
    private companion object {
        const val APP_CHILD = "child"
        const val APP_PARENT = "parent"
    }

    /**
     * These getters resolve through ServiceLocator on every access instead of being captured once
     * at construction.
     */
    private val parentRepository get() = ServiceLocator.parentRepository
    private val socketManager get() = ServiceLocator.socketManager

    /**
     * Only this class writes it, and every write copies the current value, so each coroutine
     * starts from whatever the previous writer left.
     */
    var uiState by mutableStateOf(ChildrenUiState())
        private set

    /**
     * Holds one PauseCountdown per paused child uid; entries are stopped as they are removed, so
     * no ticker keeps writing state for a child that is gone.
     */
    private val pauseCountdowns = mutableMapOf<String, PauseCountdown>()

    /**
     * Fingerprint and timestamp of the last accepted adjustTime submission, used to drop identical
     * repeats within 1500 ms.
     */
    private var lastAdjustFingerprint: String? = null
    private var lastAdjustAtMs: Long = 0L

    /**
     * Each call launches its own coroutine, so none of the three waits for another.
     */
    init {
        refresh()
        observeSocket()
        checkForUpdates()
    }

    /** 检查家长端新版本，并获取孩子端最新版本号；失败时静默忽略 */
    fun checkForUpdates() {
        // The two lookups run as separate launches so one failure does not block the other;
        // runCatching turns any exception into null and leaves state unchanged.
        viewModelScope.launch {
            runCatching { ServiceLocator.appUpdater.check(APP_PARENT) }.getOrNull()?.let {
                uiState = uiState.copy(updateInfo = it)
            }
        }
        viewModelScope.launch {
            // A versionCode of 0 or below counts as no information and is not stored.
            runCatching { ServiceLocator.appUpdater.latest(APP_CHILD) }.getOrNull()
                ?.takeIf { it.versionCode > 0 }
                ?.let { uiState = uiState.copy(childLatestVersionCode = it.versionCode) }
        }
    }

    fun startUpdate() {
        // Needs an offered update, and returns while a download runs so a second tap starts no
        // parallel download.
        val info = uiState.updateInfo ?: return
        if (uiState.updateDownloading) return
        viewModelScope.launch {
            uiState = uiState.copy(updateDownloading = true, updateProgress = 0, updateError = null)
            try {
                // The progress callback writes each percentage into state as it arrives.
                val file = ServiceLocator.appUpdater.download(info) { pct ->
                    uiState = uiState.copy(updateProgress = pct)
                }
                uiState = uiState.copy(updateDownloading = false, updateProgress = 100)
                // Without install permission the user is sent to settings with a prompt to tap
                // update again, and the downloaded file is not installed on this pass.
                if (!ServiceLocator.appUpdater.canRequestInstall()) {
                    uiState = uiState.copy(updateError = "请先允许「安装未知应用」，返回后重新点更新")
                    ServiceLocator.appUpdater.openInstallPermissionSettings()
                } else {
                    ServiceLocator.appUpdater.cleanupCache(file)
                    // install returning false only sets the error text; the downloading flag was
                    // already cleared above.
                    if (!ServiceLocator.appUpdater.install(file)) {
                        uiState = uiState.copy(updateError = "无法拉起安装器，请允许「安装未知应用」后重试")
                    }
                }
            } catch (e: Exception) {
                // Any exception from download or install clears the downloading flag, and the
                // message falls back to generic text when null.
                uiState = uiState.copy(updateDownloading = false, updateError = e.message ?: "更新失败，请稍后重试")
            }
        }
    }

    /**
     * Clears the offer, progress and error, but leaves updateDownloading as it is.
     */
    fun dismissUpdate() { uiState = uiState.copy(updateInfo = null, updateProgress = 0, updateError = null) }

    private fun observeSocket() {
        // refresh only launches a Job and returns, so collectLatest cancelling its block on the
        // next event does not cancel a reload already in progress.
        viewModelScope.launch { socketManager.notifications.collectLatest { refresh() } }
        viewModelScope.launch { socketManager.policyUpdates.collectLatest { refresh() } }
        // Pause events re-read policies for the children already in state and do not reload the
        // list.
        viewModelScope.launch { ParentGuardian.pauseEvents.collectLatest { refreshPauses(uiState.children) } }
    }

    /**
     * Returns the Job so callers can wait for the reload. An existing selection is kept as is;
     * only when none exists does the first child's uid, or null for an empty list, become
     * selected.
     */
    fun refresh(): Job {
        return viewModelScope.launch {
            uiState = uiState.copy(loading = true, error = null)
            when (val result = parentRepository.children()) {
                is ApiResult.Success -> {
                    val children = result.data.children
                    uiState = uiState.copy(
                        loading = false,
                        error = null,
                        children = children,
                        selectedChildUid = uiState.selectedChildUid ?: children.firstOrNull()?.uid
                    )
                    // Runs after the new list is in state, so the removal check in each policy
                    // fetch compares against this list; connectRealtime is called after every
                    // successful load.
                    refreshPauses(children)
                    ParentGuardian.connectRealtime()
                }
                is ApiResult.Failure -> uiState = uiState.copy(loading = false, error = result.message)
            }
        }
    }

    /** 清理已不在列表中的孩子的倒计时，并逐个拉取策略中的暂停状态 */
    private fun refreshPauses(children: List<ChildCardDto>) {
        // Example: countdowns for a and b with a new list [b, c] stops a and removes its pause
        // entries, then fetches the policies of b and c in parallel.
        val uids = children.map { it.uid }.toSet()
        pauseCountdowns.keys.filter { it !in uids }.forEach { uid ->
            pauseCountdowns.remove(uid)?.stop()
            uiState = uiState.copy(
                pauses = uiState.pauses - uid,
                pauseRemaining = uiState.pauseRemaining - uid
            )
        }
        children.forEach { child ->
            viewModelScope.launch {
                when (val r = parentRepository.getPolicy(child.uid)) {
                    is ApiResult.Success -> {
                        // 拉取期间孩子可能已从列表移除，此时丢弃结果
                        if (uiState.children.any { it.uid == child.uid }) applyPause(child.uid, r.data.pause)
                    }
                    else -> Unit
                }
            }
        }
    }

    /**
     * A null or unpaused state removes the child's pause; otherwise the server's remaining seconds
     * are stored before the countdown is started.
     */
    private fun applyPause(childUid: String, pause: PauseStateDto?) {
        if (pause == null || !pause.paused) {
            pauseCountdowns.remove(childUid)?.stop()
            uiState = uiState.copy(
                pauses = uiState.pauses - childUid,
                pauseRemaining = uiState.pauseRemaining - childUid
            )
            return
        }
        uiState = uiState.copy(
            pauses = uiState.pauses + (childUid to pause),
            pauseRemaining = uiState.pauseRemaining + (childUid to pause.pauseRemainingSeconds)
        )
        // getOrPut reuses an existing countdown, so repeated refreshes restart the same ticker
        // instead of stacking new ones; both callbacks capture childUid.
        val countdown = pauseCountdowns.getOrPut(childUid) {
            PauseCountdown(
                scope = viewModelScope,
                onTick = { remaining ->
                    uiState = uiState.copy(pauseRemaining = uiState.pauseRemaining + (childUid to remaining))
                },
                onFinished = {
                    pauseCountdowns.remove(childUid)?.stop()
                    uiState = uiState.copy(
                        pauses = uiState.pauses - childUid,
                        pauseRemaining = uiState.pauseRemaining - childUid
                    )
                }
            )
        }
        // Example: 90 starts counting down from 90, while -1 leaves the pause shown with a
        // remaining value of -1 and no ticking.
        if (pause.pauseRemainingSeconds >= 0) countdown.start(pause.pauseRemainingSeconds)
        else countdown.stop() // 负值：不倒计时
    }

    fun selectChild(childUid: String) { uiState = uiState.copy(selectedChildUid = childUid) }

    /** 打开调整对话框（默认加时）。 */
    fun openAdjustDialog(child: ChildCardDto, isPenalty: Boolean = false) {
        // Resets success and added minutes so an earlier result is not shown for the new target.
        uiState = uiState.copy(
            adjustTarget = child,
            adjustIsPenalty = isPenalty,
            adjustSuccess = false,
            adjustAddedMinutes = 0,
            error = null
        )
    }

    fun closeAdjustDialog() {
        uiState = uiState.copy(adjustTarget = null, adjustIsPenalty = false, adjustSuccess = false, adjustAddedMinutes = 0)
    }

    /** 切换加时 / 扣时方向。 */
    fun switchAdjustMode(isPenalty: Boolean) {
        uiState = uiState.copy(adjustIsPenalty = isPenalty, adjustSuccess = false, adjustAddedMinutes = 0, error = null)
    }

    /**
     * 为当前目标孩子加减时间。
     * 分钟数须在 1..240 之间。
     * 防重：1.5 秒内忽略同 (child, minutes, isPenalty) 的重复提交。
     */
    fun adjustTime(minutes: Int, isPenalty: Boolean = uiState.adjustIsPenalty) {
        // With no dialog target there is nothing to adjust; 0 or 241 minutes sets an error and
        // returns before a fingerprint is recorded.
        val target = uiState.adjustTarget ?: return
        if (minutes !in 1..240) {
            uiState = uiState.copy(error = "时间需在 1-240 分钟之间")
            return
        }
        // Example: "u1:30:true" sent twice 800 ms apart drops the second call silently, while a
        // different amount or a gap of 1500 ms or more goes through. The fingerprint is recorded
        // before the request, so an identical retry after a failure is also blocked for 1.5
        // seconds.
        val fingerprint = "${target.uid}:$minutes:$isPenalty"
        val now = System.currentTimeMillis()
        if (fingerprint == lastAdjustFingerprint && now - lastAdjustAtMs < 1500L) {
            return
        }
        lastAdjustFingerprint = fingerprint
        lastAdjustAtMs = now

        viewModelScope.launch {
            uiState = uiState.copy(adjustSubmitting = true, error = null)
            // Exactly one of bonus and penalty is non-null, depending on the direction.
            val (bonus, penalty) = if (isPenalty) Pair(null, minutes) else Pair(minutes, null)
            when (val result = parentRepository.adjustTime(target.uid, bonus, penalty)) {
                is ApiResult.Success -> {
                    if (result.data.duplicated) {
                        // Reloaded first: a reload clears error, and the server's message must stay.
                        refresh().join()
                        uiState = uiState.copy(
                            adjustSubmitting = false,
                            error = result.data.message ?: "检测到重复提交，已忽略这次"
                        )
                        return@launch
                    }
                    // The toast reports the minutes the server says it added, not the amount
                    // requested.
                    val added = if (isPenalty) result.data.penaltyMinutesAdded else result.data.bonusMinutesAdded
                    uiState = uiState.copy(
                        adjustSubmitting = false,
                        adjustSuccess = true,
                        adjustAddedMinutes = added,
                        toast = if (isPenalty) {
                            "已为 ${target.displayName} 扣减 $added 分钟"
                        } else {
                            "已为 ${target.displayName} 增加 $added 分钟"
                        }
                    )
                    // The reload is not awaited; its reset of loading and error comes after the
                    // success flags and toast are written.
                    refresh()
                }
                is ApiResult.Failure -> uiState = uiState.copy(adjustSubmitting = false, error = result.message)
            }
        }
    }

    /** 生成邀请码展示给家长 */
    fun generateInvite() {
        viewModelScope.launch {
            uiState = uiState.copy(inviteLoading = true, error = null)
            // On success the code stays in state until dismissInvite clears it.
            when (val result = parentRepository.generateInvite()) {
                is ApiResult.Success -> uiState = uiState.copy(inviteLoading = false, inviteCode = result.data.code)
                is ApiResult.Failure -> uiState = uiState.copy(inviteLoading = false, error = result.message)
            }
        }
    }

    fun dismissInvite() { uiState = uiState.copy(inviteCode = null) }

    fun consumeToast() { uiState = uiState.copy(toast = null) }

    fun logout() {
        viewModelScope.launch {
            // Logs out, closes the realtime connection, and only then sets loggedOut.
            ServiceLocator.authRepository.logout()
            ParentGuardian.disconnectRealtime()
            uiState = uiState.copy(loggedOut = true)
        }
    }

    /**
     * Null when nothing is selected or the selected uid is no longer in the list.
     */
    fun currentChild(): ChildCardDto? = uiState.children.find { it.uid == uiState.selectedChildUid }
}
