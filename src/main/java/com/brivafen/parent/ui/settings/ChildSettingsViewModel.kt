/*
 * Backs a parent's settings screen for one child at a time. It keeps the child's policy, app list,
 * time adjustments, guard status, pause state and English plan in one Compose-observed
 * ChildSettingsUiState, and replaces that state with a copy on every change. Time-slot, downtime,
 * daily-total and app-rule edits are built locally from the loaded policy. The full changed list
 * goes through save/submitPolicy, which stores the policy the server returns. Adjustments, guard
 * changes and pauses call their own endpoints and then reload with load(force = true). A local
 * PauseCountdown mirrors an active pause; applyPause starts or stops it, and refreshPauseState
 * re-syncs it with the server.
 */
package com.brivafen.parent.ui.settings

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brivafen.common.data.remote.ApiResult
import com.brivafen.common.data.remote.dto.AppLimitRequest
import com.brivafen.common.data.remote.dto.AppLimitRuleDto
import com.brivafen.common.data.remote.dto.DowntimeRangeDto
import com.brivafen.common.data.remote.dto.PauseStateDto
import com.brivafen.common.data.remote.dto.TimeSlotDto
import com.brivafen.common.data.remote.dto.UpdatePolicyRequest
import com.brivafen.common.data.repository.ParentRepository
import com.brivafen.common.di.ServiceLocator
import com.brivafen.parent.data.EnglishGuardian
import com.brivafen.parent.data.ParentGuardian
import com.brivafen.parent.data.buildEnglishPlan
import com.brivafen.parent.ui.pause.PauseCountdown
import kotlinx.coroutines.launch

/**
 * One instance can serve several children in turn: load switches childUid, and coroutines compare
 * childUid again before writing results, so late responses for a previous child are dropped.
 */
class ChildSettingsViewModel : ViewModel() {

    /**
     * Compose snapshot state holding the whole screen; each assignment of a new copy lets
     * composables reading it recompose, and only this class can assign it.
     */
    var uiState by mutableStateOf(ChildSettingsUiState())
        private set

    // 调时的防抖：同一个调整（同类型、同分钟数）在 ADJUST_DEBOUNCE_MS 内被连点时直接忽略，不发请求。
    private var lastAdjustKey: String? = null
    /**
     * Set only in adjustTime from System.currentTimeMillis; load does not reset it, so the same
     * key and timestamp carry over when a different child is loaded.
     */
    private var lastAdjustAtMs: Long = 0L

    // 本机独立倒数锁定剩余时间。
    private val pauseCountdown = PauseCountdown(
        scope = viewModelScope,
        onTick = { remaining ->
            uiState = uiState.copy(
                pauseRemainingSeconds = remaining,
            )
        },
        onFinished = {
            uiState = uiState.copy(
                pause = null,
                pauseRemainingSeconds = 0L,
                toast = "锁定时间到，已自动解除锁定",
            )
            // 到点之后问一次服务端，把状态拉齐。
            refreshPauseState()
        },
    )

    /**
     * A getter body, so the repository is looked up from ServiceLocator on every access rather
     * than captured when the model is built.
     */
    private val parentRepository: ParentRepository get() = ServiceLocator.parentRepository

    /**
     * Stops the local pause countdown when the model is discarded.
     */
    override fun onCleared() {
        pauseCountdown.stop()
        super.onCleared()
    }

    /**
     * Without force, a repeat call for the child already loaded returns at once; the edit and
     * adjustment methods pass force = true to re-fetch after a change.
     */
    fun load(childUid: String, force: Boolean = false) {
        if (!force && uiState.childUid == childUid && uiState.policy != null) return
        // Another child's name and adjustments are no fallback for this one, so a switch starts
        // from a blank state.
        val base = if (uiState.childUid == childUid) uiState else ChildSettingsUiState()
        // For the same child the old policy and lists stay visible while loading is true; only
        // error is cleared.
        uiState = base.copy(childUid = childUid, loading = true, error = null)
        viewModelScope.launch {
            // The four requests run one after another in this coroutine, not in parallel, and only
            // a policy failure is shown as an error.
            val policyResult = parentRepository.getPolicy(childUid)
            val appsResult = parentRepository.childApps(childUid)
            val adjustmentsResult = parentRepository.adjustments(childUid)
            val adjustments = (adjustmentsResult as? ApiResult.Success)?.data
            // 守护解除状态和显示名从孩子列表里取。
            val childrenResult = parentRepository.children()
            val child = (childrenResult as? ApiResult.Success)?.data
                ?.children?.firstOrNull { it.uid == childUid }
            // False when the children request fails or the child is missing from the list.
            val guardReleased = child?.guardReleased == true
            // A later load for another child owns the state now, so these results are dropped.
            if (uiState.childUid != childUid) return@launch
            // On policy failure the name, apps and adjustments keep their previous values and only
            // loading and error change.
            when (policyResult) {
                is ApiResult.Failure -> uiState = uiState.copy(loading = false, error = policyResult.message)
                is ApiResult.Success -> {
                    // Fallbacks differ: apps become an empty list if their request failed, while
                    // name, adjustments and summary keep their earlier values.
                    uiState = uiState.copy(
                        loading = false,
                        error = null,
                        policy = policyResult.data,
                        childName = child?.displayName ?: uiState.childName,
                        apps = (appsResult as? ApiResult.Success)?.data?.apps.orEmpty(),
                        adjustments = adjustments?.adjustments ?: uiState.adjustments,
                        adjustmentSummary = adjustments?.summary ?: uiState.adjustmentSummary,
                        guardReleased = guardReleased,
                    )
                    // The pause carried in the fetched policy decides whether the local countdown
                    // runs.
                    applyPause(policyResult.data.pause)
                }
            }
        }
        // Starts right away and does not wait for the policy coroutine above.
        loadEnglish(childUid)
    }

    /**
     * A blank childUid means no child has been loaded yet, so nothing is fetched.
     */
    fun loadEnglish(childUid: String = uiState.childUid) {
        if (childUid.isBlank()) return
        viewModelScope.launch {
            uiState = uiState.copy(englishLoading = true, englishError = null)
            val result = EnglishGuardian.submissions(childUid, EnglishGuardian.STATUS_ALL, EnglishGuardian.PAGE_SIZE)
            // If another child was loaded meanwhile, this result is discarded and the newer load's
            // English request owns the loading flag.
            if (uiState.childUid != childUid) return@launch
            when (result) {
                is ApiResult.Success -> uiState = uiState.copy(
                    englishPlan = buildEnglishPlan(result.data),
                    englishLoading = false,
                    englishError = null,
                )

                is ApiResult.Failure -> uiState = uiState.copy(
                    englishLoading = false,
                    englishError = result.message,
                )
            }
        }
    }

    /**
     * Called once the UI has shown the toast, so later copies of the state don't carry the same
     * message again.
     */
    fun consumeToast() {
        uiState = uiState.copy(toast = null)
    }

    fun setTotalLimit(minutes: Int) {
        // Silently ignored until a policy has loaded.
        if (uiState.policy == null) return
        // Accepts 0 through 24 * 60 = 1440 minutes.
        if (minutes !in 0..MAX_PAUSE_MINUTES) {
            uiState = uiState.copy(error = "每日总时长需在 0-$MAX_PAUSE_MINUTES 分钟之间")
            return
        }
        save(
            request = UpdatePolicyRequest(totalLimitMinutes = minutes),
            successMessage = "已更新每日总时长",
        )
    }

    /**
     * 新增可用时段：每选中 1 个星期几就生成 1 条同配置的记录。
     * 已经存在的完全相同（星期、起止、子限额都一样）的记录不重复加。
     */
    fun addTimeSlots(daysOfWeek: Set<Int>, startMinute: Int, endMinute: Int, subLimitMinutes: Int) {
        // Each guard below returns early; the validation failure is the only one that sets an
        // error.
        val policy = uiState.policy ?: return
        if (!validateTimeSlot(daysOfWeek, startMinute, endMinute, subLimitMinutes)) return
        val existing = policy.timeSlots
        val candidates = buildTimeSlots(daysOfWeek, startMinute, endMinute, subLimitMinutes)
        // Example: existing Monday (1) 480–600 with no sub-limit, request days {1, 2} with the
        // same values: day 1 is filtered out, only day 2 is added, and the toast reads 1 day.
        val toAdd = candidates.filter { candidate ->
            existing.none { sameRuleAs(it, candidate) }
        }
        // All chosen days already match, so an error is shown and no request is sent.
        if (toAdd.isEmpty()) {
            uiState = uiState.copy(error = "所选星期已经有同样的可用时段了")
            return
        }
        // The request carries the complete list, old entries plus new ones, not just the
        // additions.
        save(
            request = UpdatePolicyRequest(timeSlots = existing + toAdd),
            successMessage = "已添加 ${toAdd.size} 天的可用时段",
        )
    }

    /**
     * 编辑可用时段：把 [slotIds] 对应的记录删掉，再按新配置重新补回来一组。记录的 `id`
     * 尽量沿用同一个 dayOfWeek 对应的旧 id，只有原来没有的星期才会新生成 id。
     */
    fun updateTimeSlots(
        slotIds: List<String>,
        daysOfWeek: Set<Int>,
        startMinute: Int,
        endMinute: Int,
        subLimitMinutes: Int,
    ) {
        val policy = uiState.policy ?: return
        if (slotIds.isEmpty()) return
        val idSet = slotIds.toSet()
        // If none of the ids is present, e.g. after another edit already replaced them, the call
        // does nothing.
        if (policy.timeSlots.none { it.id in idSet }) return
        if (!validateTimeSlot(daysOfWeek, startMinute, endMinute, subLimitMinutes)) return
        val others = policy.timeSlots.filter { it.id !in idSet }
        // If two selected slots share a dayOfWeek, associate keeps the id of the later one.
        val oldIdByDay = policy.timeSlots.filter { it.id in idSet }.associate { it.dayOfWeek to it.id }
        // Example: editing slots a (day 1) and b (day 3) into days {1, 5}: day 1 reuses id a, day
        // 5 gets slot_<time>_1 because it is index 1 in sorted {1, 5}, and b disappears.
        val replacements = buildTimeSlots(daysOfWeek, startMinute, endMinute, subLimitMinutes, oldIdByDay)
            .filter { replacement -> others.none { sameRuleAs(it, replacement) } }
        // Replacements that duplicate an untouched slot are dropped, so this can submit fewer
        // slots than days chosen, even none.
        save(
            request = UpdatePolicyRequest(timeSlots = others + replacements),
            successMessage = "已更新可用时段",
        )
    }

    /** 删除 [slotIds] 对应的可用时段记录；一条都没匹配上就不提交。 */
    fun removeTimeSlots(slotIds: List<String>) {
        val policy = uiState.policy ?: return
        if (slotIds.isEmpty()) return
        val idSet = slotIds.toSet()
        val remaining = policy.timeSlots.filter { it.id !in idSet }
        // Unchanged size means no id matched, so no request is made.
        if (remaining.size == policy.timeSlots.size) return
        save(
            request = UpdatePolicyRequest(timeSlots = remaining),
            successMessage = "已删除可用时段",
        )
    }

    /**
     * Checks run in order (days, time order, sub-limit); the first failure is written to error and
     * the rest are skipped.
     */
    private fun validateTimeSlot(
        daysOfWeek: Set<Int>,
        startMinute: Int,
        endMinute: Int,
        subLimitMinutes: Int,
    ): Boolean {
        if (daysOfWeek.isEmpty()) {
            uiState = uiState.copy(error = "请至少选择一个星期")
            return false
        }
        // Ranges are within one day; one crossing midnight, such as 1320 to 360, is rejected.
        if (endMinute <= startMinute) {
            uiState = uiState.copy(error = "结束时间必须晚于开始时间")
            return false
        }
        // 0..1440; 0 is accepted and stored as "no sub-limit".
        if (subLimitMinutes !in 0..MAX_SUBLIMIT_MINUTES) {
            uiState = uiState.copy(error = "子限额需在 0-$MAX_SUBLIMIT_MINUTES 分钟之间（0 = 不限）")
            return false
        }
        return true
    }

    private fun buildTimeSlots(
        daysOfWeek: Set<Int>,
        startMinute: Int,
        endMinute: Int,
        subLimitMinutes: Int,
        reuseIds: Map<Int, String> = emptyMap(),
    ): List<TimeSlotDto> {
        // One timestamp for the whole batch; the index keeps ids in the batch distinct.
        val createdAt = System.currentTimeMillis()
        // A sub-limit of 0 is stored with hasSubLimit false, matching how sameRuleAs normalizes
        // it.
        val hasSubLimit = subLimitMinutes > 0
        // Example: days {5, 1} at time T give slot_T_0 for day 1 and slot_T_1 for day 5, unless
        // reuseIds supplies an id for that day.
        return daysOfWeek.sorted().mapIndexed { index, dayOfWeek ->
            TimeSlotDto(
                id = reuseIds[dayOfWeek] ?: "slot_${createdAt}_$index",
                dayOfWeek = dayOfWeek,
                startMinuteOfDay = startMinute,
                endMinuteOfDay = endMinute,
                subLimitMinutes = if (hasSubLimit) subLimitMinutes else 0,
                hasSubLimit = hasSubLimit,
            )
        }
    }

    /** 同一星期、同一起止时间、同一子限额才算"同一条规则"，id/创建时间可以不同。 */
    private fun sameRuleAs(a: TimeSlotDto, b: TimeSlotDto): Boolean {
        // A limit counts only when the flag is set and the value is positive; a slot with
        // hasSubLimit false and 30 minutes equals one with true and 0, since both normalize to 0.
        val aLimit = if (a.hasSubLimit && a.subLimitMinutes > 0) a.subLimitMinutes else 0
        val bLimit = if (b.hasSubLimit && b.subLimitMinutes > 0) b.subLimitMinutes else 0
        return a.dayOfWeek == b.dayOfWeek &&
            a.startMinuteOfDay == b.startMinuteOfDay &&
            a.endMinuteOfDay == b.endMinuteOfDay &&
            aLimit == bLimit
    }

    /** 新增停用时间：同可用时段一样，多选星期就生成多条同配置记录。 */
    fun addDowntime(daysOfWeek: Set<Int>, startMinute: Int, endMinute: Int) {
        // Same checks and duplicate filtering as addTimeSlots, minus the sub-limit.
        val policy = uiState.policy ?: return
        if (daysOfWeek.isEmpty()) {
            uiState = uiState.copy(error = "请至少选择一个星期")
            return
        }
        if (endMinute <= startMinute) {
            uiState = uiState.copy(error = "结束时间必须晚于开始时间")
            return
        }
        val existing = policy.downtime
        val candidates = buildDowntime(daysOfWeek, startMinute, endMinute)
        val toAdd = candidates.filter { candidate ->
            existing.none { sameRuleAs(it, candidate) }
        }
        // Every chosen day already has an identical range, so nothing is submitted.
        if (toAdd.isEmpty()) {
            uiState = uiState.copy(error = "所选星期已经有同样的停用时间了")
            return
        }
        save(
            request = UpdatePolicyRequest(downtime = existing + toAdd),
            successMessage = "已添加 ${toAdd.size} 天的停用时间",
        )
    }

    /** 按下标删除一组停用时间记录。 */
    fun removeDowntime(indices: List<Int>) {
        val policy = uiState.policy ?: return
        if (indices.isEmpty()) return
        // Indices are positions in the currently loaded downtime list; values outside its range
        // match nothing.
        val remaining = policy.downtime.filterIndexed { i, _ -> i !in indices }
        save(
            request = UpdatePolicyRequest(downtime = remaining),
            successMessage = "已删除停用时间",
        )
    }

    /**
     * 编辑停用时间：把 [indices] 对应的记录删掉，再按新配置重新补回来一组。
     * 不沿用旧 id，每次编辑直接整组重新生成。
     */
    fun updateDowntime(indices: List<Int>, daysOfWeek: Set<Int>, startMinute: Int, endMinute: Int) {
        val policy = uiState.policy ?: return
        // Returns without a request when no index points at an existing entry.
        if (indices.isEmpty() || indices.none { policy.downtime.getOrNull(it) != null }) return
        if (daysOfWeek.isEmpty()) {
            uiState = uiState.copy(error = "请至少选择一个星期")
            return
        }
        if (endMinute <= startMinute) {
            uiState = uiState.copy(error = "结束时间必须晚于开始时间")
            return
        }
        val others = policy.downtime.filterIndexed { i, _ -> i !in indices }
        // Fresh ids every time; replacements equal to an untouched range are left out.
        val replacements = buildDowntime(daysOfWeek, startMinute, endMinute)
            .filter { replacement -> others.none { sameRuleAs(it, replacement) } }
        save(
            request = UpdatePolicyRequest(downtime = others + replacements),
            successMessage = "已更新停用时间",
        )
    }

    /**
     * Ids follow down_<time>_<index> over the sorted days, like buildTimeSlots but with no reuse.
     */
    private fun buildDowntime(daysOfWeek: Set<Int>, startMinute: Int, endMinute: Int): List<DowntimeRangeDto> {
        val createdAt = System.currentTimeMillis()
        return daysOfWeek.sorted().mapIndexed { index, dayOfWeek ->
            DowntimeRangeDto(
                id = "down_${createdAt}_$index",
                dayOfWeek = dayOfWeek,
                startMinuteOfDay = startMinute,
                endMinuteOfDay = endMinute,
            )
        }
    }

    /**
     * Overload picked by argument type; ids are ignored, so equal day and times mean the same
     * rule.
     */
    private fun sameRuleAs(a: DowntimeRangeDto, b: DowntimeRangeDto): Boolean =
        a.dayOfWeek == b.dayOfWeek &&
            a.startMinuteOfDay == b.startMinuteOfDay &&
            a.endMinuteOfDay == b.endMinuteOfDay

    /**
     * Two steps: the app-limit endpoint gets the package, minutes and list action, then the rules
     * are merged into the policy's appLimitRules map.
     */
    fun setAppLimit(packageName: String, limitMinutes: Int?, listAction: String?, rules: List<AppLimitRuleDto>) {
        // 先走应用限时的专用接口，成功后再把规则合并进 policy 提交。
        viewModelScope.launch {
            // saving is set here for the first request; submitPolicy sets it again for the second.
            uiState = uiState.copy(saving = true, error = null)
            when (val result = parentRepository.updateAppLimit(
                uiState.childUid, AppLimitRequest(packageName, limitMinutes, listAction)
            )) {
                is ApiResult.Failure -> uiState = uiState.copy(saving = false, error = result.message)
                is ApiResult.Success -> {
                    // 规则为空就移除该应用的规则，否则覆盖为新规则。
                    val rulesMap = uiState.policy?.appLimitRules.orEmpty()
                    // Example: rules empty removes the package's key; otherwise the package's
                    // previous rule list is replaced whole.
                    val nextRulesMap = if (rules.isEmpty()) {
                        rulesMap - packageName
                    } else {
                        rulesMap + (packageName to rules)
                    }
                    // If no policy is loaded, submitPolicy reports an error and returns false,
                    // although the app-limit endpoint has already accepted the change.
                    val policyOk = submitPolicy(
                        UpdatePolicyRequest(appLimitRules = nextRulesMap),
                        "已更新应用规则",
                    )
                    // Reload only when both steps succeeded, to pick up apps and policy together.
                    if (policyOk) load(uiState.childUid, force = true)
                }
            }
        }
    }

    /**
     * Launches and discards submitPolicy's result; failures still reach the UI through error.
     */
    private fun save(request: UpdatePolicyRequest, successMessage: String) {
        viewModelScope.launch {
            submitPolicy(request, successMessage)
        }
    }

    /** 返回是否成功，方便需要"提交成功后再做下一步"的调用方（目前只有 [setAppLimit]）知道结果。 */
    private suspend fun submitPolicy(request: UpdatePolicyRequest, successMessage: String): Boolean {
        if (uiState.policy == null) {
            uiState = uiState.copy(saving = false, error = "策略还没加载完成，请稍后再试")
            return false
        }
        uiState = uiState.copy(saving = true, error = null)
        // The stored policy becomes the one the server returns, not a local merge of the request.
        return when (val applied = parentRepository.updatePolicy(uiState.childUid, request)) {
            is ApiResult.Failure -> {
                uiState = uiState.copy(saving = false, error = applied.message)
                false
            }
            is ApiResult.Success -> {
                uiState = uiState.copy(saving = false, policy = applied.data, toast = successMessage)
                true
            }
        }
    }

    /**
     * Ignored while any save is running.
     */
    fun adjustTime(minutes: Int, isPenalty: Boolean = false) {
        if (uiState.saving) return
        // 防抖只针对同一个数值被连点，不同数值的调整互不影响。
        val key = "${if (isPenalty) "penalty" else "bonus"}:$minutes"
        val now = System.currentTimeMillis()
        // Example: a bonus:15 at t = 1000 ms and another at t = 1800 ms is ignored with a toast;
        // at t = 2000 ms the difference equals ADJUST_DEBOUNCE_MS, so it goes through.
        if (key == lastAdjustKey && now - lastAdjustAtMs < ADJUST_DEBOUNCE_MS) {
            uiState = uiState.copy(toast = "刚才已经提交过同样的调整，这次点击被忽略")
            return
        }
        // Recorded before the request, so even a failed attempt blocks an identical tap for one
        // second.
        lastAdjustKey = key
        lastAdjustAtMs = now
        viewModelScope.launch {
            uiState = uiState.copy(saving = true, error = null)
            // Exactly one of the two amounts is non-null, chosen by isPenalty.
            when (val result = parentRepository.adjustTime(
                childUid = uiState.childUid,
                addBonusMinutes = if (isPenalty) null else minutes,
                addPenaltyMinutes = if (isPenalty) minutes else null,
            )) {
                is ApiResult.Success -> {
                    val msg = when {
                        // The server's duplicated flag wins over the amount messages, using its
                        // own message when present.
                        result.data.duplicated -> result.data.message ?: "检测到重复提交，本次未生效"
                        isPenalty -> "已扣减 ${result.data.penaltyMinutesAdded} 分钟"
                        else -> "已增加 ${result.data.bonusMinutesAdded} 分钟"
                    }
                    uiState = uiState.copy(saving = false, toast = msg)
                    // 本地快照不会自己更新，重新加载以刷新今日调整流水和可用时间。
                    load(uiState.childUid, force = true)
                }
                is ApiResult.Failure -> uiState = uiState.copy(saving = false, error = result.message)
            }
        }
    }

    /**
     * Ignored while saving; on success the list is re-fetched so the cancelled entry and totals
     * update.
     */
    fun cancelAdjustment(id: Long) {
        if (uiState.saving) return
        viewModelScope.launch {
            uiState = uiState.copy(saving = true, error = null)
            when (val result = parentRepository.cancelAdjustment(uiState.childUid, id)) {
                is ApiResult.Success -> {
                    uiState = uiState.copy(saving = false, toast = result.data.message ?: "已撤销这条调整")
                    load(uiState.childUid, force = true)
                }
                is ApiResult.Failure -> uiState = uiState.copy(saving = false, error = result.message)
            }
        }
    }

    /**
     * Same flow as cancelAdjustment, but for all of today's adjustments at once.
     */
    fun clearTodayAdjustments() {
        if (uiState.saving) return
        viewModelScope.launch {
            uiState = uiState.copy(saving = true, error = null)
            when (val result = parentRepository.clearTodayAdjustments(uiState.childUid)) {
                is ApiResult.Success -> {
                    uiState = uiState.copy(saving = false, toast = result.data.message ?: "已清零今天的调整")
                    load(uiState.childUid, force = true)
                }
                is ApiResult.Failure -> uiState = uiState.copy(saving = false, error = result.message)
            }
        }
    }

    /**
     * No saving guard here; the reload refreshes guardReleased from the children list.
     */
    fun releaseGuard() {
        viewModelScope.launch {
            uiState = uiState.copy(saving = true, error = null)
            when (val result = parentRepository.releaseChild(uiState.childUid)) {
                is ApiResult.Success -> {
                    uiState = uiState.copy(
                        saving = false,
                        toast = "已解除守护，孩子端现在可以卸载了",
                    )
                    load(uiState.childUid, force = true)
                }
                is ApiResult.Failure -> uiState = uiState.copy(saving = false, error = result.message)
            }
        }
    }

    /**
     * Counterpart of releaseGuard; the reload shows the guard as active again.
     */
    fun resumeGuard() {
        viewModelScope.launch {
            uiState = uiState.copy(saving = true, error = null)
            when (val result = parentRepository.resumeGuard(uiState.childUid)) {
                is ApiResult.Success -> {
                    uiState = uiState.copy(
                        saving = false,
                        toast = "已恢复守护，孩子端的限制与防卸载重新生效",
                    )
                    load(uiState.childUid, force = true)
                }
                is ApiResult.Failure -> uiState = uiState.copy(saving = false, error = result.message)
            }
        }
    }

    fun openPausePicker() {
        uiState = uiState.copy(pausePickerOpen = true, pauseError = null)
    }

    fun closePausePicker() {
        // The picker stays open while a pause request is in flight.
        if (uiState.pauseSubmitting) return
        uiState = uiState.copy(pausePickerOpen = false, pauseError = null)
    }

    /**
     * 父母主动开始一次锁定。成功后按 [minutes] 起本机倒计时，再向服务端拉一次实际状态。
     * [minutes] 传 null = 不设时限，一直锁到家长手动解除为止。
     */
    fun requestPause(minutes: Int?, note: String?) {
        if (uiState.pauseSubmitting) return
        // null means no time limit; otherwise 1..1440 minutes, and errors show in the picker via
        // pauseError.
        if (minutes != null && minutes !in 1..MAX_PAUSE_MINUTES) {
            uiState = uiState.copy(pauseError = "锁定时长需在 1-$MAX_PAUSE_MINUTES 分钟之间")
            return
        }
        viewModelScope.launch {
            // Both error fields are cleared so an old message doesn't stay beside the picker.
            uiState = uiState.copy(pauseSubmitting = true, pauseError = null, error = null)
            when (val result = ParentGuardian.pauseChild(uiState.childUid, minutes, note)) {
                is ApiResult.Success -> {
                    uiState = uiState.copy(
                        pauseSubmitting = false,
                        pauseError = null,
                        pausePickerOpen = false,
                        toast = if (minutes == null) {
                            "已锁定手机（不设时限，解除前一直有效）"
                        } else {
                            "已锁定手机 $minutes 分钟，到点自动解除"
                        },
                    )
                    // 不设时限时剩余秒数记为 -1，applyPause 不会为它起本机倒数。
                    applyPause(
                        PauseStateDto(
                            true,
                            null,
                            if (minutes == null) UNLIMITED_REMAINING else minutes * 60L,
                            note,
                        ),
                    )
                    // The server's pause state then overwrites the locally assumed one.
                    refreshPauseState()
                }
                is ApiResult.Failure -> {
                    // The picker stays open and shows the failure.
                    uiState = uiState.copy(pauseSubmitting = false, pauseError = result.message)
                }
            }
        }
    }

    /** 提前手动解除一次锁定，不等到点。 */
    fun resumePause() {
        if (uiState.pauseSubmitting) return
        viewModelScope.launch {
            uiState = uiState.copy(pauseSubmitting = true, pauseError = null, error = null)
            when (val result = ParentGuardian.resumeChildPause(uiState.childUid)) {
                is ApiResult.Success -> {
                    uiState = uiState.copy(
                        pauseSubmitting = false,
                        pauseError = null,
                        toast = "已解除锁定，孩子端恢复原策略",
                    )
                    // Clears the pause and stops the countdown locally before the server state
                    // arrives.
                    applyPause(null)
                    refreshPauseState()
                }
                is ApiResult.Failure -> {
                    // Failure goes to the general error, not pauseError, since no picker is
                    // involved.
                    uiState = uiState.copy(pauseSubmitting = false, error = result.message)
                }
            }
        }
    }

    // 统一处理暂停状态：只保留生效中的暂停并刷新展示；剩余秒数 >= 0 时起本机倒数，
    // 否则（-1 = 不设时限）或没有暂停时停掉倒数。
    private fun applyPause(pause: PauseStateDto?) {
        // A state with paused false is treated the same as no pause.
        val active = pause?.takeIf { it.paused }
        // The shown remaining time is 0 with no pause and stays -1 for an unlimited one.
        uiState = uiState.copy(pause = active, pauseRemainingSeconds = active?.pauseRemainingSeconds ?: 0L)
        // Example: remaining 1800 starts a 30-minute countdown; remaining -1 or no pause stops it.
        if (active != null && active.pauseRemainingSeconds >= 0) {
            pauseCountdown.start(active.pauseRemainingSeconds)
        } else {
            pauseCountdown.stop()
        }
    }

    /**
     * 主动向服务端拉一次当前策略和暂停状态，不用等下一次整页 [load]。
     * 请求回来时如果已经切换到别的孩子，就丢弃结果。
     */
    private fun refreshPauseState() {
        // The child is captured before launching so the response can be checked against a later
        // switch.
        val childUid = uiState.childUid
        if (childUid.isBlank()) return
        viewModelScope.launch {
            val policyResult = parentRepository.getPolicy(childUid)
            // Failures are ignored silently, leaving the previous policy and pause in place.
            if (policyResult is ApiResult.Success && uiState.childUid == childUid) {
                uiState = uiState.copy(policy = policyResult.data)
                applyPause(policyResult.data.pause)
            }
        }
    }

    companion object {
        /**
         * 1440 minutes; also bounds the daily total in setTotalLimit.
         */
        private const val MAX_PAUSE_MINUTES = 24 * 60
        private const val MAX_SUBLIMIT_MINUTES = 24 * 60
        // 不设时限的暂停用 -1 表示剩余秒数。
        private const val UNLIMITED_REMAINING = -1L
        /**
         * Window in which an identical adjustment tap is ignored.
         */
        private const val ADJUST_DEBOUNCE_MS = 1_000L
    }
}
