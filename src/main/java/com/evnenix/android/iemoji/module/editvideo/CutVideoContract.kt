/*
 * Declares both sides of the video-cutting screen. The presenter exposes the loaded duration and a
 * cut request for a start and end time. The view supplies its context, lifecycle and time unit,
 * and it receives the video, errors, progress and the cut result.
 */
package com.evnenix.android.iemoji.module.editvideo

import android.arch.lifecycle.Lifecycle
import android.content.Context
import com.evnenix.android.iemoji.module.base.ProgressListener
import com.evnenix.android.iemoji.module.base.Refreshable
import com.evnenix.android.iemoji.widget.timeChoose.DurationController

interface CutVideoContract {
    interface Presenter : Refreshable {
        val duration: Long
        fun cutVideo(start: Double, end: Double, force: Boolean)
    }

    interface View : ProgressListener<Presenter> {
        /**
         * This is the unit the presenter converts the millisecond duration into before calling
         * showVideo.
         */
        fun getTimeUnit(): DurationController.TimeUnit
        fun showError()
        fun showVideo(path: String, startTime: Long, endTime: Long)
        fun showCutResult(resultPath: String)

        fun getContext(): Context

        fun getLifecycle(): Lifecycle
    }



}
