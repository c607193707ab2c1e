package com.brivafen.parent.ui.settings

import com.brivafen.common.data.remote.dto.AppInfoDto
import com.brivafen.common.data.remote.dto.PauseStateDto
import com.brivafen.common.data.remote.dto.PolicyDto
import com.brivafen.common.data.remote.dto.TimeAdjustmentDto
import com.brivafen.common.data.remote.dto.TimeAdjustmentSummaryDto
import com.brivafen.parent.data.EnglishPlanUi

/**
 * Defaults describe the screen before loading ends: loading is true, no policy or apps, no pause
 * with zero seconds left, and the picker is closed.
 */
data class ChildSettingsUiState(
    val childUid: String = "",
    val childName: String = "",
    val loading: Boolean = true,
    val saving: Boolean = false,
    val error: String? = null,
    val policy: PolicyDto? = null,
    val apps: List<AppInfoDto> = emptyList(),
    val toast: String? = null,
    val guardReleased: Boolean = false,
    val adjustments: List<TimeAdjustmentDto> = emptyList(),
    val adjustmentSummary: TimeAdjustmentSummaryDto? = null,
    /** The child's pause state; `null` when there is none. */
    val pause: PauseStateDto? = null,
    /** Seconds left of the pause. */
    val pauseRemainingSeconds: Long = 0L,
    /** Whether the pause picker is open. */
    val pausePickerOpen: Boolean = false,
    /** A pause request is being sent. */
    val pauseSubmitting: Boolean = false,
    /** The pause error, kept apart from the screen-wide [error]. */
    val pauseError: String? = null,
    /** The English study plan. */
    val englishPlan: EnglishPlanUi? = null,
    val englishLoading: Boolean = false,
    val englishError: String? = null,
)
