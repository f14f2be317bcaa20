/*
 * Callback contract through which the timeline reports resets, seeks in milliseconds, and pair
 * selection and edits, and registers for the video's play-end notifications.
 */
package com.evnenix.android.iemoji.core.timeline

import com.evnenix.android.iemoji.data.editor.DurationPair
import com.evnenix.android.iemoji.widget.video.TextureVideoView

interface TimelineListener {
    fun onTimelineReset()
    fun onSeek(msec: Long)
    fun onPairSelected(pair: DurationPair)
    fun onPairChanged(pair: DurationPair, loop: Boolean)
    fun addOnPlayEndListener(listener: TextureVideoView.OnPlayEndListener)
}
