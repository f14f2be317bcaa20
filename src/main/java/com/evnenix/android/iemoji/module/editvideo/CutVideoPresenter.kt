/*
 * Runs the video-cutting screen. refresh resolves the source content URI to a file path and
 * converts a GIF into a temporary MP4 when needed. It then reads the duration and hands the video
 * to the view. cutVideo then trims the chosen range into a second temporary MP4. Both transcodes
 * go through EmojiEditor callbacks that pass their progress on to the view. The presenter
 * registers itself as a lifecycle observer only in refresh, so refresh must run for the temporary
 * files to be deleted on ON_DESTROY.
 */
package com.evnenix.android.iemoji.module.editvideo

import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.LifecycleObserver
import android.arch.lifecycle.OnLifecycleEvent
import android.net.Uri
import android.provider.MediaStore
import android.support.v4.content.CursorLoader
import android.webkit.MimeTypeMap
import com.evnenix.android.iemoji.app.IEmojiApp
import com.evnenix.android.iemoji.core.EmojiEditor
import com.evnenix.android.iemoji.core.FFmpegCallBack
import com.evnenix.android.iemoji.util.LogUtil
import com.evnenix.android.iemoji.util.PathUtil
import com.evnenix.android.iemoji.util.VideoMetadata
import com.evnenix.android.iemoji.widget.timeChoose.DurationController
import io.reactivex.Single
import io.reactivex.SingleOnSubscribe
import io.reactivex.schedulers.Schedulers
import java.io.File

class CutVideoPresenter(val mView: CutVideoContract.View, private val sourceUri: String?) :
        CutVideoContract.Presenter, LifecycleObserver {

    /**
     * Holds the metadata of the current videoPath and is rebuilt by each loadDuration call.
     */
    private var mediaInfo: VideoMetadata? = null
    /**
     * Path of the most recent cut output, which is deleted on ON_DESTROY.
     */
    private var cutVideoPath: String? = null
    /**
     * File path resolved from the URI. After a successful GIF conversion it names the temporary
     * MP4 instead.
     */
    private var videoPath: String? = null
    /**
     * Length in milliseconds. It stays 0 until loadDuration has run.
     */
    override var duration: Long = 0
        private set
    /**
     * Set when the source MIME type maps to the gif extension, and makes deleteTmpVideo remove the
     * file that videoPath names.
     */
    private var isGif: Boolean = false

    override fun refresh() {
        // Registering here is what ties deleteTmpVideo to this view's ON_DESTROY.
        mView.getLifecycle().addObserver(this)
        mView.setLoadingProgress(0f)
        sourceUri?.let {
            val fileUri = Uri.parse(it)
            val path = fileUri.getPathFromUri()
            videoPath = path
            if (path == null || !File(path).exists()) {
                mView.showError()
                return
            }
            val resolver = IEmojiApp.context.contentResolver
            // Maps the resolver's MIME type to an extension, so image/gif gives gif. A GIF goes
            // through conversion before anything is shown.
            val type = MimeTypeMap.getSingleton().getExtensionFromMimeType(resolver.getType(fileUri))
            if (type == "gif") {
                convertGifToMp4()
                isGif = true
            } else {
                loadDuration()
                mView.setLoadingProgress(1f)
                // The end time is the millisecond duration converted into whatever unit the view
                // reports.
                mView.showVideo(path, 0, DurationController.convert(duration.toDouble(), DurationController.TimeUnit.MILLIS, mView.getTimeUnit()).toLong())
            }
        } ?: mView.showError()
    }

    /**
     * The output name comes from the source file name, so repeated cuts of one file share one
     * path. Unless force is set, an existing file there is shown as it is, even if start and end
     * have changed since it was made.
     */
    override fun cutVideo(start: Double, end: Double, force: Boolean) {
        val path = PathUtil.getTemplatePath(PathUtil.getFileNameWithoutExtension(videoPath) + "_cut.mp4")
        cutVideoPath = path
        if (force.not() && File(path).exists()) {
            mView.setLoadingProgress(1f)
            mView.showCutResult(path)
        } else {
            val (w, h) = computeScaledSize()
            // trimVideo takes a start and a length rather than an end, so start 1.5 and end 4.0
            // give a length of 2.5.
            EmojiEditor.instance.trimVideo(videoPath!!, path, start, end - start, w, h, object : FFmpegCallBack {
                override fun onSuccess() {
                    mView.setLoadingProgress(1f)
                    mView.showCutResult(cutVideoPath!!)
                }

                override fun onProgress(progress: Float) {
                    mView.setLoadingProgress(progress)
                }

                override fun onStart() {
                    mView.setLoadingProgress(0f)
                }
            })
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun deleteTmpVideo() {
        if (isGif) {
            Single.create(SingleOnSubscribe<Any> {
                if (videoPath.isNullOrEmpty().not()) {
                    val file = File(videoPath)
                    if (file.exists()) {
                        file.delete()
                    }
                }
            }).subscribeOn(Schedulers.io()).subscribe()
        }
        if (cutVideoPath.isNullOrEmpty().not()) {
            Single.create(SingleOnSubscribe<Any> {
                File(cutVideoPath).let { file ->
                    if (file.exists()) {
                        file.delete()
                    }
                }
            }).subscribeOn(Schedulers.io()).subscribe()
        }

    }

    /**
     * Reads the MediaStore DATA column for this URI. loadInBackground runs the query on the
     * calling thread. Returns null when there is no cursor or no row.
     */
    private fun Uri.getPathFromUri(): String? {
        val proj = arrayOf(MediaStore.Images.Media.DATA)
        // 好像是android多媒体数据库的封装接口，具体的看Android文档
        val cursor = CursorLoader(mView.getContext(), this, proj, null, null, null).loadInBackground()
        // 获得数据列的索引值
        val columnIndex = cursor?.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
        // 将光标移至开头 ，这个很重要，不小心很容易引起越界
        cursor?.moveToFirst()
        // 最后根据索引值获取文件路径
        val path = if (cursor != null && columnIndex != null && cursor.count > 0)
            cursor.getString(columnIndex)
        else
            null
        cursor?.close()
        return path
    }

    /**
     * Does nothing when videoPath is null.
     */
    private fun loadDuration() {
        videoPath?.let {
            mediaInfo = VideoMetadata(it)
            duration = mediaInfo?.duration!!
        }
    }

    /**
     * On success videoPath is switched to the MP4, so later duration reads, cuts and cleanup use
     * it instead of the GIF.
     */
    private fun convertGifToMp4() {
        val tmpPath = PathUtil.getTemplatePath(PathUtil.getFileNameWithoutExtension(videoPath) + "_tmp.mp4")
        EmojiEditor.instance.scaleVideo(videoPath!!, tmpPath, object : FFmpegCallBack {
            override fun onSuccess() {
                videoPath = tmpPath
                loadDuration()
                mView.setLoadingProgress(1f)
                mView.showVideo(tmpPath, 0, DurationController.convert(duration.toDouble(), DurationController.TimeUnit.MILLIS, mView.getTimeUnit()).toLong())
            }

            override fun onProgress(progress: Float) {
                mView.setLoadingProgress(progress)
            }

            override fun onStart() {
                mView.setLoadingProgress(0f)
            }
        })
    }

    /**
     * Caps the longer side at 500 and passes -2 for the other side to trimVideo. For example,
     * 1280x720 gives (500, -2) and 400x600 gives (-2, 500). A square 600x600 falls into the else
     * branch and gives (-2, 500).
     */
    private fun computeScaledSize(): Pair<Int, Int> {
        val vi = VideoMetadata(videoPath!!)
        val w = vi.width
        val h = vi.height
        LogUtil.debug("TextureVideoView", "scale   $w:$h")
        return if (w > h) {
            val width = if (w > 500) 500 else w
            Pair(width, -2)
        } else {
            val height = if (h > 500) 500 else h
            Pair(-2, height)
        }
    }
}
