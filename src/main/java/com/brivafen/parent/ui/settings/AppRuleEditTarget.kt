package com.brivafen.parent.ui.settings

import com.brivafen.common.data.remote.dto.AppLimitRuleDto

/**
 * Private, so only this file can create it.
 */
private data class AppRuleEditTarget(val index: Int?, val rule: AppLimitRuleDto?)
