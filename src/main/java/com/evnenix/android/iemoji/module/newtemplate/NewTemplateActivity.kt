/*
 * Lets the user place timed subtitles on a video and export the result as a template. onCreate
 * gives the video path to the presenter before the base setup runs, and initViews later reads the
 * presenter's path and duration. When the presenter reports its data ready, this activity links
 * the subtitle preview controller, the text editor fragment and the circle timeline view. Timeline
 * callbacks drive segment playback and preview text, and editing a pair swaps the circle view for
 * the editor fragment until the pair is confirmed. Export shrinks the video container under a
 * progress dialog, then opens the result screen with request code 563, whose return reverses the
 * shrink.
 */
package com.evnenix.android.iemoji.module.newtemplate

import android.app.ActivityOptions
import android.content.Intent
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v4.app.ActivityCompat
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import com.evnenix.android.iemoji.R
import com.evnenix.android.iemoji.common.config.ConfigManager
import com.evnenix.android.iemoji.core.timeline.TimelineListener
import com.evnenix.android.iemoji.data.Template
import com.evnenix.android.iemoji.data.editor.DurationPair
import com.evnenix.android.iemoji.module.base.BaseActivity
import com.evnenix.android.iemoji.module.preview.EditSuccessActivity
import com.evnenix.android.iemoji.util.LogUtil
import com.evnenix.android.iemoji.util.isViewVisible
import com.evnenix.android.iemoji.widget.HasSubtitlesDialog
import com.evnenix.android.iemoji.widget.KeyboardDetectorFrameLayout
import com.evnenix.android.iemoji.widget.loading.RectLoadingDialog
import com.evnenix.android.iemoji.widget.video.TextureVideoView
import kotlinx.android.synthetic.main.activity_new_template.*

class NewTemplateActivity : BaseActivity(),
    TimelineListener,
    NewTemplatePresenter.DataReadyListener,
    TextEditorCallback {

    val logTag = "NewTemplateActivity"
    private var rectLoadingDialog: RectLoadingDialog? = null
    // True only during whole-video playback started by startPlayback; each timeline callback
    // clears it, and the play-end listener, onPause and onResume read it.
    private var isPlaying = false
    private val presenter = NewTemplatePresenter(this, this)
    // One fragment instance is reused for every pair: onDurationPairChanged adds it the first time
    // and only shows it afterwards.
    private val editFragment = TextEditorFragment().apply { callback = this@NewTemplateActivity }
    // Position of the last frame paused on in onPairSelected, used to throttle repeated seeks
    // while a pair end is dragged.
    private var lastPreviewPosition = 0L

    override fun getLayoutId() = R.layout.activity_new_template

    override fun onCreate(savedInstanceState: Bundle?) {
        // Makes the window resize rather than pan when the soft keyboard opens.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        val path = intent.getStringExtra("video_path")
        // Runs ahead of super.onCreate because initViews depends on the path and duration the
        // presenter holds.
        presenter.loadVideo(path)
        super.onCreate(savedInstanceState)
    }

    override fun initViews() {
        back.setOnClickListener { onBackPressed() }
        video_view.setDataSource(presenter.videoPath)
        video_view.setPlaybackRange(0L, presenter.duration, true)
    }

    override fun onDataReady(presenter: NewTemplatePresenter) {
        // setup preview controller
        val previewController = SubtitlePreviewController(video_container)
        previewController.setTextOnClickListener(presenter.onClickListener)
        // The !! throws if the presenter reported ready without metadata; the video's own width
        // and height become the preview controller's reference size.
        presenter.videoMetadata!!.apply {
            previewController.referenceHeight = height
            previewController.referenceWidth = width
        }

        presenter.subtitlePreviewController = previewController

        // setup editor
        editFragment.previewController = presenter.subtitlePreviewController

        // setup circle view
        circle_view.apply {
            videoPreview = this@NewTemplateActivity
            uiCallback = this@NewTemplateActivity
        }
        circle_view.setup(presenter.circleTimeline, presenter.duration, presenter.frameCount)
    }

    override fun loadData() {
        // show PlayAll button when playback of the whole video ends
        addOnPlayEndListener(object : TextureVideoView.OnPlayEndListener {
            override fun onPlayEnded() {
                // Segment previews clear isPlaying, so only the end of whole-video playback brings
                // back the PlayAll button.
                if (isPlaying) {
                    setPlayAllVisible(true)
                }
            }
        })

        next.setOnClickListener {
            // Export is refused with a toast when the timeline holds no pairs.
            if (presenter.circleTimeline.getPairs().isEmpty()) {
                Toast.makeText(this, R.string.no_subtitles_added, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // The current time in milliseconds gives each export a distinct numeric name.
            val name = System.currentTimeMillis().toString()
            presenter.exportVideo(name)
        }

        tick.setOnClickListener { circle_view.reset() }
        tick_bg.setOnClickListener { circle_view.reset() }

        play_all_bt.setOnClickListener {
            setPlayAllVisible(false)
            startPlayback()
        }

        keyboard.setOnSoftKeyboardListener(object :
            KeyboardDetectorFrameLayout.SoftKeyboardListener {
            override fun onKeyboardShown(keyboardHeight: Int) {
                layoutFragmentAboveKeyboard(keyboardHeight)
            }

            override fun onKeyboardHidden() {
                restoreFragmentLayout()
            }
        })
    }

    // Unhooks the container's top from the seekbar and pins its bottom to the parent's bottom, so
    // it sits at the bottom of the resized window, just above the keyboard.
    private fun layoutFragmentAboveKeyboard(keyboardHeight: Int) {
        val layoutParams = fragment_container.layoutParams as ConstraintLayout.LayoutParams
        layoutParams.topToBottom = ConstraintLayout.LayoutParams.UNSET
        layoutParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
        fragment_container.layoutParams = layoutParams
        fragment_container.visibility = View.VISIBLE
    }

    // Reattaches the top to the seekbar and drops the bottom pin; visibility is left as it is.
    private fun restoreFragmentLayout() {
        val layoutParams = fragment_container.layoutParams as ConstraintLayout.LayoutParams
        layoutParams.topToBottom = R.id.seekbar
        layoutParams.bottomToBottom = ConstraintLayout.LayoutParams.UNSET
        fragment_container.layoutParams = layoutParams
    }

    // Ends whole-video playback and its polling, then plays only this pair's span, looping when
    // asked.
    override fun onPairChanged(pair: DurationPair, loop: Boolean) {
        isPlaying = false
        presenter.stopProgressPolling()
        video_view.playSegment(pair.startPoint, pair.endPoint, loop)

        LogUtil.verbose(logTag, "preview duration: ${pair.startPoint} - ${pair.endPoint} repeat:$loop")

        presenter.subtitlePreviewController.showDurationPair(pair)
    }

    override fun onPairSelected(pair: DurationPair) {
        isPlaying = false
        presenter.stopProgressPolling()

        // The frame shown is whichever end of the pair is currently being moved.
        val startPoint = if (pair.chasedPoint == DurationPair.ChasedPoint.START) {
            pair.startPoint
        } else {
            pair.endPoint
        }
        // Throttles seeks to moves larger than 1/250 of the timeline: with a total duration of
        // 10000, the chased point must move more than 40 from the last previewed position before
        // the video pauses on a new frame.
        if (Math.abs(startPoint - lastPreviewPosition) > presenter.circleTimeline.totalDuration / 250) {
            LogUtil.debug(logTag, "preview frame $startPoint")
            video_view.pauseAt(startPoint)
            presenter.subtitlePreviewController.showDurationPair(pair)
            lastPreviewPosition = startPoint
        }
    }

    override fun onSeek(time: Long) {
        isPlaying = false
        // A time inside a pair previews that pair through onPairSelected; a time in a gap just
        // pauses there with no subtitle text.
        val pair = presenter.circleTimeline.findPairAtTime(time)
        if (pair != null) {
            onPairSelected(pair)
        } else {
            video_view.pauseAt(time)
            presenter.subtitlePreviewController.setText(null)
        }
    }

    /**
     * starts playing the whole video
     */
    fun startPlayback() {
        // Plays from 0 to the full duration without looping and lets the presenter poll the view's
        // progress.
        isPlaying = true
        video_view.playSegment(0L, presenter.duration, false)
        presenter.startProgressPolling(video_view)
    }

    override fun onTimelineReset() {
        isPlaying = false
        video_view.pauseAtCurrent()
    }

    override fun onPause() {
        // isPlaying stays true here, so onResume calls startPlayback, which restarts the video
        // from the beginning.
        if (isPlaying)
            presenter.stopProgressPolling()
        super.onPause()
    }

    override fun onResume() {
        if (isPlaying)
            startPlayback()
        super.onResume()
    }

    override fun addOnPlayEndListener(listener: TextureVideoView.OnPlayEndListener) {
        video_view.addOnPlayEndListener(listener)
    }

    // Switches to editing: the pair goes to the fragment, the preview and circle view are hidden,
    // and PlayAll and the action buttons disappear.
    override fun onDurationPairChanged(pair: DurationPair) {
        presenter.subtitlePreviewController.hide()
        editFragment.durationPair = pair
        next.visibility = View.INVISIBLE
        circle_view.visibility = View.INVISIBLE
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        // An instance never added is not hidden, so the first call adds it; after
        // onDurationPairConfirmed hides it, later calls only show it.
        if (editFragment.isHidden) {
            fragmentTransaction.show(editFragment).commit()
        } else {
            fragmentTransaction.add(R.id.fragment_container, editFragment).commit()
        }
        setPlayAllVisible(false)
        editFragment.setInitialText()
        hideActionButtons()
    }

    // Returns from editing: hides the container and fragment, brings back the circle view with
    // this pair selected and animated, and through setNextVisible(false) shows the tick while
    // hiding Next and PlayAll.
    override fun onDurationPairConfirmed(pair: DurationPair) {
        fragment_container.visibility = View.INVISIBLE
        supportFragmentManager.beginTransaction().hide(editFragment).commit()
        circle_view.apply {
            visibility = View.VISIBLE
            selectPair(pair)
            startAnimation(pair)
        }
        setNextVisible(false)
    }

    override fun onColorChanged(color: Int) {
        tick_bg.setColorFilter(color)
    }

    /**
     * The tick shows when Next and PlayAll don't.
     */
    override fun setNextVisible(visible: Boolean) {
        // The tick pair and the Next/PlayAll pair are kept mutually exclusive.
        tick.visibility = if (visible) View.INVISIBLE else View.VISIBLE
        tick_bg.visibility = if (visible) View.INVISIBLE else View.VISIBLE
        next.visibility = if (visible) View.VISIBLE else View.INVISIBLE
        setPlayAllVisible(visible)
    }

    override fun hideActionButtons() {
        tick.visibility = View.INVISIBLE
        tick_bg.visibility = View.INVISIBLE
        next.visibility = View.INVISIBLE
    }

    /**
     * show/hide PlayAll button
     */
    fun setPlayAllVisible(flag: Boolean) {
        play_all_bt.visibility = if (flag) View.VISIBLE else View.INVISIBLE
    }

    override fun onExportStarted() {
        // Posted to the UI thread because the view work here must run there, whichever thread
        // calls this.
        runOnUiThread {
            hideActionButtons()
            circle_view.visibility = View.GONE
            // Over 300 ms the container moves 240 px down and shrinks to 90%; only when that ends
            // is the dialog placed at the container's screen location with 90% of its width and
            // height.
            video_container.animate()
                .translationY(240f)
                .scaleX(0.9f)
                .scaleY(0.9f)
                .setDuration(300)
                .withEndAction {
                    val loc = IntArray(2)
                    video_container.getLocationOnScreen(loc)

                    Log.d(logTag, "rect dialog created")
                    rectLoadingDialog = RectLoadingDialog(
                        this@NewTemplateActivity,
                        loc[0],
                        loc[1],
                        (video_container.width * 0.9f).toInt(),
                        (video_container.height * 0.9f).toInt()
                    )
                    // Not cancelable, so the user cannot dismiss it while the export runs.
                    rectLoadingDialog?.setCancelable(false)
                    rectLoadingDialog?.show()
                }
                .start()
        }
        setLoadingProgress(0f)
    }

    override fun onExportProgress(progress: Float) {
        setLoadingProgress(progress)
    }

    override fun onExportFinished() {
        setLoadingProgress(1f)
    }

    // Posts to the UI thread; nothing happens while rectLoadingDialog is still null.
    override fun setLoadingProgress(progress: Float) {
        runOnUiThread {
            rectLoadingDialog?.updateProgress(progress)
        }
    }

    override fun onTemplateExported(template: Template, gifPath: String) {
        val intent = Intent(this, EditSuccessActivity::class.java)
        intent.putExtra("tmp_gif_url", gifPath)
        intent.putExtra("template", template)
        intent.putExtra("is_new_template", true)
        // video_container is the shared element named "share" for the transition into the result
        // screen.
        val transitionOpt = ActivityOptions.makeSceneTransitionAnimation(
            this, video_container, "share"
        )
        // After 500 ms the dialog is dismissed and the result screen starts with request code 563,
        // which onActivityResult checks.
        video_container.postDelayed({
            rectLoadingDialog?.dismiss()
            ActivityCompat.startActivityForResult(this, intent, 563, transitionOpt.toBundle())
        },500)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only the code from onTemplateExported is handled; resultCode and data are not read.
        if (requestCode == 563) {
            // Undoes the shrink from onExportStarted, then confirms the current pair again to show
            // the circle view.
            video_container.animate()
                .translationY(0f)
                .scaleX(1f)
                .scaleY(1f)
                .setDuration(300)
                .withEndAction {
                    editFragment.durationPair?.let { onDurationPairConfirmed(it) }
                }
        }
    }

    override fun onBackPressed() {
        // While the circle view is hidden the editor is open, so back confirms the current pair
        // instead of leaving; the !! throws if the fragment holds no pair.
        if (!circle_view.isViewVisible()) {
            onDurationPairConfirmed(editFragment.durationPair!!)
            return
        }
        val message = getString(R.string.confirm_exit_new_template)
        // Otherwise the user must confirm leaving, and only the positive button finishes the
        // activity.
        val dialog = HasSubtitlesDialog.Builder(this)
            .title(message)
            .positiveBackground(R.drawable.red_rect_bg)
            .positiveListener { finish() }
            .build()
        dialog.show()
    }

    // Reads the watermark flag from this app's private preferences, giving false when it was never
    // stored.
    override fun readWatermarkFlag(): Boolean {
        val sp = getSharedPreferences(
            ConfigManager.PREFS_NAME,
            MODE_PRIVATE
        )
        return sp.getBoolean(ConfigManager.WATERMARK_KEY, false)
    }
}
