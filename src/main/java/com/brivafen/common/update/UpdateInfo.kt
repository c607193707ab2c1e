package com.brivafen.common.update

/** The server's newest build of one app (GET /api/app/latest). */
data class UpdateInfo(
    val app: String = "",
    val versionCode: Int = 0,
    val versionName: String = "",
    val changelog: String = "",
    val downloadUrl: String = "",
    val size: Long = 0L,
)
