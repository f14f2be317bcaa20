/*
 * Lets the user pick a segment of at most 15 seconds from a video and passes it on for cutting.
 * The activity is the view for a presenter that initViews builds from the "video_uri" extra. The
 * presenter is expected to call showVideo once the video is ready, showError on failure, and
 * showCutResult with the cut file. A DurationController tied to the start, end and center views
 * reports range changes back, and these update the millisecond start and end times, the duration
 * label and the preview. The next button sends the range in seconds to the presenter, and the
 * result dialog opens the crop or template screen with the cut file.
 */
package com.evnenix.android.iemoji.module.editvideo

import android.content.Context
import android.content.Intent
import com.evnenix.android.iemoji.R
import com.evnenix.android.iemoji.module.base.BaseActivity
import com.evnenix.android.iemoji.module.cropvideo.CropVideoActivity
import com.evnenix.android.iemoji.module.newtemplate.NewTemplateActivity
import com.evnenix.android.iemoji.util.showToast
import com.evnenix.android.iemoji.widget.HasSubtitlesDialog
import com.evnenix.android.iemoji.widget.timeChoose.DurationController
import kotlinx.android.synthetic.main.activity_cut_video.*

class CutVideoActivity : BaseActivity(), CutVideoContract.View {

    private var videoUri: String? = null
    // Selected range start in milliseconds, whatever unit the controller currently displays;
    // endTime is its matching end.
    private var startTime: Long = 0L
    private var endTime: Long = 0L
    // Baseline range as of the last showVideo or showCutResult; comparing against it tells the
    // presenter whether the user has moved the range since then.
    private var savedStartTime: Long = startTime
    private var savedEndTime: Long = endTime
    // Unit the controller shows positions in; it is exposed through getTimeUnit and cycled by the
    // change-unit button.
    private var timeUnit: DurationController.TimeUnit = DurationController.TimeUnit.MILLIS
    private var backDialog: HasSubtitlesDialog? = null
    private var subtitleDialog: HasSubtitlesDialog? = null
    private var durationController: DurationController? = null
    private var presenter: CutVideoContract.Presenter? = null

    companion object {
        private const val CUT_TIME = 15 * 1000L//最长截取时长，毫秒
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_cut_video
    }

    override fun getContext(): Context = this

    override fun initViews() {
        // Without a video_uri extra there is nothing to edit, so an error toast is shown and the
        // activity closes; with one, the presenter is created and refreshed, and the early return
        // skips the error path.
        videoUri = intent?.getStringExtra("video_uri")
        videoUri?.let {
            this.presenter = CutVideoPresenter(this, it).also { p ->
                p.refresh()
            }
            return
        }
        //error
        showToast(getString(R.string.choose_video_error))
        finish()
    }

    // Back asks for confirmation through the same dialog as the back button instead of closing at
    // once.
    override fun onBackPressed() {
        showBackDialog()
    }

    override fun loadData() {
        next.setOnClickListener {
            // Times go to the presenter in seconds, so 2500 ms becomes 2.5; the flag is true only
            // when the range differs from the saved baseline.
            presenter?.cutVideo(
                startTime / 1000.0,
                endTime / 1000.0,
                savedStartTime != startTime || savedEndTime != endTime
            )
        }

        back.setOnClickListener {
            showBackDialog()
        }

        changeTimeUnit.setOnClickListener {
            timeUnit = nextTimeUnit()
            updateTimeUnitText()
            // Positions are kept in milliseconds, so they are converted into the new unit before
            // the controller switches to it.
            durationController?.setStartPosition(DurationController.convert(startTime.toDouble(), DurationController.TimeUnit.MILLIS, timeUnit))
            durationController?.setEndPosition(DurationController.convert(endTime.toDouble(), DurationController.TimeUnit.MILLIS, timeUnit))
            durationController?.setTimeUnit(timeUnit)
        }
    }

    private fun showBackDialog() {
        // The dialog is built on first use and reused afterwards; confirming it finishes the
        // activity.
        if (backDialog == null) {
            backDialog = HasSubtitlesDialog.Builder(this).title(getString(R.string.quit_cut_video)).positiveBackground(R.drawable.red_rect_bg).positiveListener {
                finish()
            }.build()
        }
        backDialog?.show()
    }

    override fun getTimeUnit(): DurationController.TimeUnit = timeUnit

    override fun showVideo(videoPath: String, start: Long, end: Long) {
        // start and end arrive in the current timeUnit and are stored as milliseconds; the end is
        // capped at CUT_TIME, so an end of 20000 ms becomes 15000.
        startTime = DurationController.convert(start.toDouble(), timeUnit, DurationController.TimeUnit.MILLIS).toLong()
        endTime = DurationController.convert(end.toDouble(), timeUnit, DurationController.TimeUnit.MILLIS).toLong().let {
            if (CUT_TIME < it) CUT_TIME else it
        }
        // The controller is built with the uncapped end value, while its end handle is placed at
        // the capped endTime.
        durationController =
                DurationController(startChoose, endChoose, centerIndicator, end)
                        .also {
                            it.setStartPosition(start.toDouble())
                            it.setEndPosition(endTime.toDouble())
                        }
        // The range listener captures isInitial. A true flag turns the label, indicator text and
        // rectangle red. A false flag gives white while this method is still setting up and green
        // once isInitial turns false at its end.
        var isInitial = true
        durationController?.let { c ->
            c.setRangeListener {
                if (it) {
                    timeDuration.setTextColor(resources.getColor(R.color.red_text))
                    timeDurationIndicator.setTextColor(resources.getColor(R.color.red_text))
                    indicatorRect.setColorFilter(resources.getColor(R.color.red_text))
                } else {
                    if (isInitial) {
                        timeDuration.setTextColor(resources.getColor(R.color.white))
                        timeDurationIndicator.setTextColor(resources.getColor(R.color.white))
                        indicatorRect.setColorFilter(resources.getColor(R.color.white))
                    } else {
                        timeDuration.setTextColor(resources.getColor(R.color.normal_green))
                        timeDurationIndicator.setTextColor(resources.getColor(R.color.normal_green))
                        indicatorRect.setColorFilter(resources.getColor(R.color.normal_green))
                    }
                }
            }
            // An unchanged range only resumes a paused preview. A new range is stored and the
            // duration label is updated, then the preview plays the new segment when seek is set
            // or pauses at the new start otherwise.
            c.setDurationListener { newStart, newEnd, seek ->
                if (startTime == newStart && endTime == newEnd) {
                    with(videoView) {
                        if (paused) startPlayback()
                    }
                } else {
                    endTime = newEnd
                    startTime = newStart
                    timeDuration.text =
                            DurationController.format((newEnd - newStart).toDouble(), DurationController.TimeUnit.MILLIS)
                    if (seek) {
                        videoView.playSegment(startTime, endTime, true)
                    } else {
                        videoView.pauseAt(newStart)
                    }
                }
            }
            c.setTimeUnit(timeUnit)
        }
        timeDuration.text =
                DurationController.format((endTime - startTime).toDouble(), DurationController.TimeUnit.MILLIS)

        updateTimeUnitText()

        // The loaded range becomes the baseline, so pressing next without moving it sends false.
        savedStartTime = startTime
        savedEndTime = endTime

        videoView.run {
            setPlaybackRange(startTime, endTime, true)
            setDataSource(videoPath)
        }
        isInitial = false
    }

    override fun showError() {
        // Loading progress is set to full before the toast and finish.
        setLoadingProgress(1f)
        showToast(getString(R.string.choose_video_error))
        finish()
    }

    override fun showCutResult(filePath: String) {
        // The cut range becomes the new baseline, so cutting again without changes passes false.
        savedStartTime = startTime
        savedEndTime = endTime

        // The dialog, along with the file path its listeners capture, is built on the first call;
        // later calls show that same dialog.
        if (subtitleDialog == null) {
            // Positive opens CropVideoActivity with the file as video_uri; negative opens
            // NewTemplateActivity with it as video_path.
            subtitleDialog = HasSubtitlesDialog.Builder(this).title(getString(R.string.has_subtitles)).positiveListener {

                val intent = Intent(this, CropVideoActivity::class.java)
                intent.putExtra("video_uri", filePath)
                startActivity(intent)
            }.negativeListener {
                Intent(this, NewTemplateActivity::class.java)
                        .putExtra("video_path", filePath).also {
                            startActivity(it)
                        }
            }.build()
        }
        subtitleDialog?.show()
    }

    private fun updateTimeUnitText() {
        timeUnitText.text = when (timeUnit) {
            DurationController.TimeUnit.MILLIS -> getString(R.string.millis_time_unit)
            DurationController.TimeUnit.SECOND -> getString(R.string.second_time_unit)
            DurationController.TimeUnit.MINUTE -> getString(R.string.minute_time_unit)
        }
    }

    // SECOND moves to MINUTE only when presenter.duration / 1000 exceeds 60, otherwise back to
    // MILLIS. A duration of 90000 gives 90 > 60 and so MINUTE, while 60000 gives 60, which is not
    // over 60, and so MILLIS. Without a presenter, SECOND goes to MILLIS.
    private fun nextTimeUnit(): DurationController.TimeUnit {
        return when (timeUnit) {
            DurationController.TimeUnit.MILLIS -> DurationController.TimeUnit.SECOND
            DurationController.TimeUnit.SECOND -> presenter?.let {
                return if (it.duration / 1000 > 60) {
                    DurationController.TimeUnit.MINUTE
                } else {
                    DurationController.TimeUnit.MILLIS
                }
            } ?: DurationController.TimeUnit.MILLIS
            DurationController.TimeUnit.MINUTE -> DurationController.TimeUnit.MILLIS
        }
    }
}
