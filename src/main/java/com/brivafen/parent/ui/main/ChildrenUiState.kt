/*
 * Holds, as one immutable value, what the children screen shows: the child card list and
 * selection, a time adjustment in progress, the invite code, an app update download, and pause
 * data in maps with String keys. As a data class it can be changed field by field with copy().
 */
package com.brivafen.parent.ui.main

import com.brivafen.common.data.remote.dto.ChildCardDto
import com.brivafen.common.data.remote.dto.PauseStateDto
import com.brivafen.common.update.UpdateInfo

/**
 * Defaults describe the state before any data arrives: loading is true, the list and maps are
 * empty, and every other field is null, zero or false.
 */
data class ChildrenUiState(
    val loading: Boolean = true,
    val error: String? = null,
    val children: List<ChildCardDto> = emptyList(),
    val selectedChildUid: String? = null,
    val adjustTarget: ChildCardDto? = null,
    val adjustIsPenalty: Boolean = false,
    val adjustSubmitting: Boolean = false,
    val adjustSuccess: Boolean = false,
    val adjustAddedMinutes: Int = 0,
    val inviteCode: String? = null,
    val inviteLoading: Boolean = false,
    val toast: String? = null,
    val loggedOut: Boolean = false,
    val updateInfo: UpdateInfo? = null,
    val updateDownloading: Boolean = false,
    val updateProgress: Int = 0,
    val updateError: String? = null,
    val childLatestVersionCode: Int = 0,        // 孩子端最新可用版本
    val pauses: Map<String, PauseStateDto> = emptyMap(),
    val pauseRemaining: Map<String, Long> = emptyMap(),
)
