/*
 * Plays the chosen video in the view's player and turns fractional crop ratios into a pixel crop
 * that EmojiEditor carries out. The ratios are scaled by the video's own width and height. The
 * result is written to a file named after the source plus a suffix. Progress callbacks drive the
 * view's loading indicator until success opens the template screen.
 */
package com.evnenix.android.iemoji.module.cropvideo

import com.evnenix.android.iemoji.core.EmojiEditor
import com.evnenix.android.iemoji.core.FFmpegCallBack
import com.evnenix.android.iemoji.util.LogUtil
import com.evnenix.android.iemoji.util.PathUtil
import com.evnenix.android.iemoji.util.VideoMetadata
import com.evnenix.android.iemoji.widget.video.CropParam
import com.evnenix.android.iemoji.widget.video.VideoPlayer

class CropVideoPresenter(private val view: CropVideoContract.CropVideoView,
                         private val videoPath: String)
    : CropVideoContract.CropVideoPresenterContract {
    private lateinit var videoPlayer: VideoPlayer
    override fun refresh() {
        videoPlayer = view.getVideoPlayer()
        videoPlayer.setDataSource(videoPath)
        videoPlayer.prepare(true)
    }

    fun cropVideo(cropParam: CropParam) {
        val metadata = VideoMetadata(videoPath)
        val width = metadata.width
        val height = metadata.height
        // Ratios are fractions of the source size: a 1280x720 video with width and height ratios
        // of 0.5 gives a 640x360 crop, and toInt truncates any fraction.
        val cropWidth = (width * cropParam.cropWidth).toInt()
        val cropHeight = (height * cropParam.cropHeight).toInt()

        // Offsets stay floating point for the log and are truncated only when passed to the
        // editor; for example, xRatio 0.25 of 1280 gives 320.
        val x = width * cropParam.cropX
        val y = height * cropParam.cropY
        val outputPath = PathUtil.getTemplatePath(
                PathUtil.getFileNameWithoutExtension(videoPath) + CroppedFileSuffix)

        LogUtil.debug("CropVideoPresenter", "xRatio=${cropParam.cropX}, yRatio=${cropParam.cropY}, " +
                "widthRatio=${cropParam.cropWidth}, heightRatio=${cropParam.cropHeight}")
        LogUtil.debug("CropVideoPresenter", "x=$x, y=$y, width=$cropWidth, height=$cropHeight")

        EmojiEditor.instance.cropVideo(videoPath, outputPath, cropWidth, cropHeight,
                x.toInt(), y.toInt(), object : FFmpegCallBack {
            override fun onSuccess() {
                // Progress is set to 1 before leaving, so the indicator shows complete before
                // navigation.
                view.setLoadingProgress(1f)
                view.navigateToNewTemplate(outputPath)
            }

            override fun onProgress(percent: Float) {
                view.setLoadingProgress(percent)
            }

            override fun onStart() {
                view.setLoadingProgress(0f)
            }
        })
    }

    companion object {
        private const val CroppedFileSuffix = "_crop.mp4"
    }
}
