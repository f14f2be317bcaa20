/*
 * Turns a loaded video into an exported template. loadVideo reads the video's metadata, first
 * frame and frame count, and tells the DataReadyListener once the count arrives. While the video
 * plays, polling every 200 ms looks up the timeline entry at the player position and shows its
 * subtitle through the preview controller. Export runs in two chained stages: convertVideo writes
 * a scaled temporary mp4, then its callback starts the GIF stage, whose callback builds the
 * Template. Progress is reported as 0–0.5 for the first stage and 0.5–1 for the second.
 * subtitlePreviewController must be assigned before polling, clicks or export.
 */
package com.evnenix.android.iemoji.module.newtemplate

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.view.View
import com.evnenix.android.iemoji.core.EmojiEditor
import com.evnenix.android.iemoji.core.FFmpeg
import com.evnenix.android.iemoji.core.FFmpegCallBack
import com.evnenix.android.iemoji.core.timeline.CircleTimeline
import com.evnenix.android.iemoji.data.Template
import com.evnenix.android.iemoji.data.TemplateProtocol
import com.evnenix.android.iemoji.data.subtitle.ScriptInfo
import com.evnenix.android.iemoji.data.subtitle.SubtitleStyles
import com.evnenix.android.iemoji.data.subtitle.SubtitlesContent
import com.evnenix.android.iemoji.util.BitmapUtil
import com.evnenix.android.iemoji.util.LogUtil
import com.evnenix.android.iemoji.util.PathUtil
import com.evnenix.android.iemoji.util.VideoMetadata
import com.evnenix.android.iemoji.widget.video.TextureVideoView
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.disposables.Disposable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.util.concurrent.TimeUnit

class NewTemplatePresenter(
    private val uiCallback: TextEditorCallback,
    private val dataReadyListener: DataReadyListener
) {
  val tag = "NewTemplatePresenter"
  var videoPath = ""
      private set
  val circleTimeline = CircleTimeline()
  lateinit var previewImage: Bitmap
  lateinit var subtitlePreviewController: SubtitlePreviewController
  var frameCount: Int = 0
  var duration: Long = 0
      private set
  /**
   * Setting this also updates duration, and a null value resets duration to 0.
   */
  var videoMetadata: VideoMetadata? = null
    set(value) {
      duration = value?.duration ?: 0
      field = value
    }
  private var progressDisposable: Disposable? = null

  /**
   * durationPair must be non-null when the subtitle is clicked, or the !! throws.
   */
  val onClickListener = View.OnClickListener {
    uiCallback.onDurationPairChanged(subtitlePreviewController.durationPair!!)
  }

  fun loadVideo(videoPath: String) {
    val videoMetadata = VideoMetadata(videoPath)
    this.videoMetadata = videoMetadata

    // frameCount is assigned before onDataReady fires, so the listener can read it.
    videoMetadata.fetchFrameCount {
      frameCount = it
      dataReadyListener.onDataReady(this)
    }

    previewImage = videoMetadata.frame
    this.videoPath = videoPath
  }

  fun startProgressPolling(videoView: TextureVideoView) {
    // PositionMapper discards each tick value and substitutes the player's current position, so
    // lookups follow playback even after seeking. It reads the player on the main thread, the
    // only thread ExoPlayer 2.14 accepts.
    progressDisposable = Observable.interval(200, TimeUnit.MILLISECONDS)
        .subscribeOn(Schedulers.computation())
        .observeOn(AndroidSchedulers.mainThread())
        .map(PositionMapper(videoView))
        .subscribe(Consumer<Long> { time ->
          val durationPair = circleTimeline.findPairAtTime(time ?: 0L)
          // A time between timeline entries clears the text; setText keeps the view visible with
          // empty text.
          if (durationPair == null) {
            subtitlePreviewController.setText(null)
          } else {
            subtitlePreviewController.showDurationPair(durationPair)
          }
        },
            Consumer<Throwable> { it -> LogUtil.error(tag, it.message) })
  }

  fun stopProgressPolling() {
    // The guard makes repeated calls harmless; the subtitle is only cleared while polling is
    // active.
    if (progressDisposable != null && !progressDisposable!!.isDisposed) {
      subtitlePreviewController.setText(null)
      progressDisposable!!.dispose()
    }
  }

  @SuppressLint("CheckResult")
  fun exportVideo(templateId: String) {
    val preData = computePreProcessData()
    val tmpPath = PathUtil.getTemplatePath("${templateId}_tmp.mp4")
    // The first stage writes "<templateId>_tmp.mp4", and VideoCallback carries that path on to the
    // GIF stage.
    EmojiEditor.instance.convertVideo(videoPath, tmpPath, preData.fps, preData.videoWidth,
        preData.videoHeight, VideoCallback(preData, tmpPath, this, templateId))
  }


  /**
   * Placeholders come from the joined subtitle texts, and previewImage is saved as
   * "<templateId>_image.png" beside the other template files.
   */
  private fun buildTemplate(
      templateId: String,
      subtitlesContent: SubtitlesContent
  ): Template {
    val templateProtocol = TemplateProtocol().apply {
      this.templateId = templateId
      title = templateId
      placeHolders = circleTimeline.joinSubtitleTexts()
    }
    return Template(templateProtocol)
        .apply {
          video = File(videoPath)
          localImage = BitmapUtil.saveBitmapAsPng(previewImage, PathUtil.getTemplatePath("${templateId}_image.png"))
          this.subtitlesContent = subtitlesContent
        }
  }

  /**
   * Files of 1 MB or more are reduced. fps in [10, 15) becomes 9 and fps above 15 becomes 12;
   * exactly 15 or below 10 keeps the measured value. The longer side is capped at 300 and the
   * other side is scaled to match. For example, 1280x720 gives scale 300/1280 = 0.234375 and
   * height 720 * 0.234375 = 168.75, truncated to 168.
   */
  private fun computePreProcessData(): PreProcessData {
    // 小于1MB不压缩
    val videoFile = File(videoPath)
    val videoSize = videoFile.length() / 1024.0 / 1024
    LogUtil.debug(tag, "original video's length: $videoSize MB")

    var fps = FFmpeg.instance.getFps(videoPath)
    // Requires loadVideo to have run first, or the !! throws.
    val videoMetadata = videoMetadata!!

    if (videoSize < 1) {
      return PreProcessData(fps, videoMetadata.width, videoMetadata.height, videoMetadata.width, videoMetadata.height,
          1.0F)
    } else {
      when {
        (fps >= 10 && fps < 15) -> fps = 9.0
        (fps > 15) -> fps = 12.0
      }
    }
    var newWidth = videoMetadata.width
    var newHeight = videoMetadata.height
    LogUtil.debug(tag, "original video size: $newWidth:$newHeight")
    if (newHeight < newWidth) {
      newWidth = if (newWidth > 300) 300 else newWidth
      val scale = (1.0F * newWidth / videoMetadata.width)
      newHeight = (videoMetadata.height * scale).toInt()
      // videoHeight -2 is passed to convertVideo, while actualHeight keeps the computed 168 for
      // subtitle layout.
      return PreProcessData(fps, newWidth, -2, newWidth, newHeight, scale)
    } else {
      newHeight = if (newHeight > 300) 300 else newHeight
      val scale = (1.0F * newHeight / videoMetadata.height)
      newWidth = (videoMetadata.width * scale).toInt()
      // Portrait mirror of the case above: 720x1280 yields height 300, width 168, and videoWidth
      // -2 for the converter.
      return PreProcessData(fps, -2, newHeight, newWidth, newHeight, scale)
    }
  }

  /**
   * Called once the frame count of a loaded video is known.
   */
  interface DataReadyListener {
    fun onDataReady(presenter: NewTemplatePresenter)
  }

  /**
   * videoWidth and videoHeight are the arguments given to convertVideo. actualWidth and
   * actualHeight are the resulting frame size used for subtitle layout, and scale is that size
   * divided by the original.
   */
  data class PreProcessData(
      val fps: Double,
      val videoWidth: Int,
      val videoHeight: Int,
      val actualWidth: Int,
      val actualHeight: Int,
      val scale: Float
  )

  private class PositionMapper(private val videoView: TextureVideoView) : Function<Long, Long> {
    override fun apply(it: Long): Long {
      // A null player position is read as 0, so the lookup finds the entry at the start.
      return videoView.getPosition() ?: 0L
    }
  }

  /**
   * Callback for the mp4 stage; its success starts the GIF stage on the same mp4 path.
   */
  private class VideoCallback(
      private val preProcessData: PreProcessData,
      private val mp4Path: String,
      private val presenter: NewTemplatePresenter,
      private val templateId: String
  ) : FFmpegCallBack {

    override fun onSuccess() {
      presenter.generateGif(templateId, preProcessData, mp4Path)
    }

    override fun onStart() {
      presenter.uiCallback.onExportStarted()
    }

    override fun onProgress(progress: Float) {
      // Halves the stage's progress, so a reported 0.4 shows as 0.2 overall.
      presenter.uiCallback.onExportProgress(0.5F * progress)
    }
  }

  /**
   * Callback for the GIF stage. onStart does nothing, so onExportStarted is reported only once per
   * export.
   */
  private class GifCallback(
      private val content: SubtitlesContent,
      private val gifPath: String,
      private val presenter: NewTemplatePresenter,
      private val templateId: String,
      private val mp4Path: String
  ) : FFmpegCallBack {

    override fun onSuccess() {

      // onExportFinished is sent before the built template, and the template is built only after
      // the GIF exists.
      presenter.uiCallback.onExportFinished()
      presenter.uiCallback.onTemplateExported(presenter.buildTemplate(templateId, content), gifPath)
    }

    override fun onStart() {}

    override fun onProgress(progress: Float) {
      presenter.uiCallback.onExportProgress(0.5F + progress * 0.5F)
    }
  }

  private fun generateGif(templateId: String, preData: PreProcessData, tmpPath: String) {
    // ass content, for Subtitles to generate gif.
    val subtitlesContent = buildSubtitlesContent(preData)
    // gif file
    val gifPath = PathUtil.getTemplatePath("${templateId}_tmp.gif")
    // The watermark flag is read when the GIF stage starts, not when export begins.
    val watermark = uiCallback.readWatermarkFlag()
    EmojiEditor.instance.exportSubtitles(subtitlesContent, templateId,
        tmpPath, gifPath, watermark,
        GifCallback(subtitlesContent, gifPath, this, templateId, tmpPath))
  }

  private fun buildSubtitlesContent(preData: PreProcessData): SubtitlesContent {
    // Uses the scaled frame size, so subtitle positions match the reduced video rather than the
    // original.
    val scriptInfo = ScriptInfo(preData.actualWidth, preData.actualHeight)
    val subtitleStyles = SubtitleStyles()
    subtitleStyles.styles.add(SubtitleStyles.Style(subtitlePreviewController.style))
    val events = circleTimeline.toSubtitleEvents(subtitleStyles)
    return SubtitlesContent(scriptInfo, subtitleStyles, events)
  }
}
