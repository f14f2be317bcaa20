/*
 * Renders the ASS [Script Info] header; playResX and playResY print as -1 unless assigned.
 */
package com.evnenix.android.iemoji.data.subtitle

import java.io.Serializable

data class ScriptInfo(var playResX: Int = -1, var playResY: Int = -1) : Serializable {
  override fun toString() =
      """[Script Info]
ScriptType: v4.00+
WrapStyle: 0
ScaledBorderAndShadow: yes
YCbCr Matrix: TV.601
PlayResX: $playResX
PlayResY: $playResY
"""
}
