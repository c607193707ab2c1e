package com.brivafen.parent.ui.settings

import com.brivafen.common.data.remote.dto.AppLimitRuleDto

/** The weekly rule the app sheet edits; a null index (and rule) means a new one. */
internal data class AppRuleEditTarget(val index: Int?, val rule: AppLimitRuleDto?)
