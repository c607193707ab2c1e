package com.brivafen.parent.navigation

/** 底部导航 5 个 tab */
enum class MainTab(val label: String) { HOME("首页"), REVIEW("审核"), MESSAGE("消息"), STATS("统计"), SETTINGS("设置") }
