/*
 * Holds per-clip output settings; timing and region default to null so a clip may set the frame
 * rate alone.
 */
package com.evnenix.android.iemoji.core

/**
 * Output options for EmojiEditUtils.buildFfmpegCommand: frameRate goes out as the frame rate (-r),
 * timing is a window in seconds (-ss/-t) and region a crop in pixels.
 */
data class ClipInfo(val frameRate: Int, val timing: Timing? = null, val region: Region? = null) {

    data class Timing(val start: Double, val duration: Double)

    data class Region(val width: Int, val height: Int, val x: Int, val y: Int)

}
