package com.evnenix.android.iemoji.data

/**
 * Gson fills this from get_latest_version; msg holds the release notes, one line each.
 */
data class VersionInfo(val versionCode: Int,
                       val version: String,
                       val url: String,
                       val msg: List<String>?)
