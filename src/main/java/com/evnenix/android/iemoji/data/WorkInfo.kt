/*
 * Work record keyed by templateId; updateTime defaults to construction time in milliseconds.
 */
package com.evnenix.android.iemoji.data

data class WorkInfo(
    var templateId: String,
    var imgUrl: String? = null,
    var gifUrl: String? = null,
    var title: String? = null,
    var updateTime: Long = System.currentTimeMillis())
