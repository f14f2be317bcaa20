/*
 * Gson-mapped config: JSON key "a" fills watermark, and the nested notice carries version,
 * keep_showing and msg.
 */
package com.evnenix.android.iemoji.data

import com.google.gson.annotations.SerializedName

data class ConfigProtocol(@SerializedName("a") val watermark: Boolean,
                          val notice: Notice) {
    data class Notice(
            val version: Int,
            @SerializedName("keep_showing") val keepShowing: Boolean,
            val msg: String)
}
