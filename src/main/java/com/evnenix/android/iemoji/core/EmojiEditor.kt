/*
 * Runs editing jobs through the native FFmpeg binding with RxJava. initConfig extracts a bundled
 * archive from assets once, loads the native library from filesDir and sets up fonts, and records
 * each step as a PreferenceStore flag. The editing methods build ffmpeg argument arrays and hand
 * them to executeCommand. executeCommand runs them on the io scheduler and reports to an
 * FFmpegCallBack on the main thread. Subtitle export first writes a temporary ASS file through
 * EmojiEditUtils, then burns it in, and the ASS file is deleted once the command completes.
 */
package com.evnenix.android.iemoji.core

import android.annotation.SuppressLint
import com.hzy.lib7z.ExtractCallback
import com.hzy.lib7z.Z7Extractor
import com.evnenix.android.iemoji.app.IEmojiApp
import com.evnenix.android.iemoji.data.Template
import com.evnenix.android.iemoji.data.subtitle.SubtitlesContent
import com.evnenix.android.iemoji.util.FileUtil
import com.evnenix.android.iemoji.util.LogUtil
import com.evnenix.android.iemoji.util.PathUtil
import com.evnenix.android.iemoji.util.PreferenceStore
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class EmojiEditor {

    val tag = "EmojiEditor"

    @SuppressLint("CheckResult")
    fun initConfig() {
        // Reading the flags and extracting the archive run on the io scheduler, not on the thread
        // that calls initConfig.
        Single.just(PreferenceStore.instance)
                .subscribeOn(Schedulers.io())
                .map {
                    if (!it["init_font_and_lib", false]) {
                        Z7Extractor.extractAsset(IEmojiApp.context.assets,
                                "iemoji.7z",
                                IEmojiApp.context.filesDir.path,
                                object : ExtractCallback {
                                    override fun onError(code: Int, message: String) {
                                        // An extraction error is only logged, so the chain still
                                        // goes on to the font step and the subscriber still logs
                                        // success.
                                        LogUtil.debug(tag, message)
                                    }

                                    override fun onProgress(name: String, size: Long) {}

                                    override fun onSucceed() {
                                        FFmpeg.instance.loadLibraries(IEmojiApp.context.filesDir.path + "/" + "libiemoji.so")
                                        // Set only once extracted and loaded, so later runs take the
                                        // else branch and a failed run extracts again next time.
                                        it.put("init_font_and_lib", true)
                                    }
                                }
                        )
                    } else {
                        // Later runs assume the library extracted on an earlier run is still in
                        // filesDir.
                        FFmpeg.instance.loadLibraries(IEmojiApp.context.filesDir.path + "/" + "libiemoji.so")
                    }
                    it
                }
                .map {
                    // If initFontConfig throws, the flag stays false, so fonts are set up again on
                    // the next run, and the subscriber logs the error.
                    if (!it["init_font_config", false]) {
                        FFmpeg.instance.initFontConfig(IEmojiApp.context.filesDir.path)
                        it.put("init_font_config", true)
                    }
                    true
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { result, e ->
                    if (result != null)
                        // The result is non-null only when both map steps return; an exception in
                        // either step arrives as e instead.
                        LogUtil.debug(tag, "config inited")
                    else
                        LogUtil.errorWithThrowable(tag, "error init config", e)
                }
    }

    @SuppressLint("CheckResult")
    fun fetchFrameCount(inputFile: String, callback: (count: Int) -> Unit) {
        // The callback is invoked on the main thread only on success; on failure the error is
        // logged and the callback is never called.
        Single.fromCallable { FFmpeg.instance.getFrameCount(inputFile) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { result, e ->
                    result?.let {
                        callback.invoke(it)
                    } ?: LogUtil.errorWithThrowable(tag, "error getFrameCount", e)
                }
    }

    @SuppressLint("CheckResult")
    fun getDuration(inputFile: String): Long {
        // This runs synchronously on the calling thread and blocks until the native call returns.
        return FFmpeg.instance.getDuration(inputFile).also {
            LogUtil.debug(tag, "Duration: $it")
        }
    }

    @SuppressLint("CheckResult")
    fun scaleVideo(inputFile: String, outputFile: String, callback: FFmpegCallBack?) {
        // trunc(iw/2)*2 rounds each dimension down to an even number, so 641x481 becomes 640x480,
        // which yuv420p output needs.
        executeCommand(
                arrayOf("ffmpeg", "-i", inputFile,
                        "-vf", "scale=trunc(iw/2)*2:trunc(ih/2)*2",
                        "-pix_fmt", "yuv420p",
                        "-y",
                        outputFile), callback = callback)
    }

    @SuppressLint("CheckResult")
    fun trimVideo(inputFile: String, outputFile: String, start: Double, duration: Double, width: Int, height: Int, callback: FFmpegCallBack?) {
        // Because -ss comes after -i, the input is decoded from its start and then cut. For
        // example, start=2.5 and duration=3.0 keep 2.5s to 5.5s. The video is re-encoded and
        // scaled while the audio is copied.
        executeCommand(
                arrayOf(
                        "ffmpeg",
                        "-i", inputFile,
                        "-ss", "$start",
                        "-t", "$duration",
                        "-vcodec", "libx264",
                        "-preset", "ultrafast",
                        "-acodec", "copy",
                        "-vf", "scale=$width:$height",
                        "-y",
                        outputFile
                ),
                callback = callback
        )
    }

    @SuppressLint("CheckResult")
    fun cropVideo(inputFile: String, outputFile: String, w: Int, h: Int, x: Int, y: Int, callback: FFmpegCallBack?) {
        // For example, w=320, h=240, x=10, y=20 keeps a 320x240 region whose top-left corner is at
        // (10,20).
        executeCommand(
                arrayOf("ffmpeg",
                        "-i", inputFile,
                        "-filter:v", "crop=$w:$h:$x:$y",
                        "-vcodec", "libx264",
                        "-acodec", "copy",
                        "-y",
                        outputFile),
                callback = callback
        )
    }

    @SuppressLint("CheckResult")
    fun convertVideo(inputFile: String, outputFile: String, fps: Double, width: Int, height: Int, callback: FFmpegCallBack?) {
        // fps is formatted with Double.toString, so 15 becomes "-r 15.0".
        executeCommand(
                arrayOf("ffmpeg",
                        "-i", inputFile,
                        "-r", "$fps",
                        "-vcodec", "libx264",
                        "-preset", "ultrafast",
                        "-acodec", "copy",
                        "-vf", "scale=$width:$height",
                        "-y",
                        outputFile),
                callback = callback
        )
    }

    @SuppressLint("CheckResult")
    fun burnSubtitles(videoFile: String, subtitlesFile: String, outputFile: String, watermark: Boolean = true, callback: FFmpegCallBack? = null, info: ClipInfo? = null) {
        // The deletion runs through doOnComplete, so the ASS file is removed only after the
        // command returns normally.
        executeCommand(
                EmojiEditUtils.buildFfmpegCommand(videoFile, subtitlesFile, outputFile, watermark, info),
                onComplete = {
                    // delete temp ass file
                    FileUtil.deleteFile(subtitlesFile)
                },
                callback = callback
        )
    }

    @SuppressLint("CheckResult")
    fun exportSubtitles(subtitlesContent: SubtitlesContent, templateId: String, videoFile: String, outputFile: String, watermark: Boolean, callback: FFmpegCallBack?) {
        // If writing the ASS file fails, the error is only logged, and the callback gets neither
        // onStart nor onSuccess.
        EmojiEditUtils.writeSubtitlesAss(subtitlesContent, templateId)
                .subscribe({ value ->
                    burnSubtitles(videoFile, value, outputFile, watermark, callback)
                }, { e -> LogUtil.errorWithThrowable(tag, "error write ass", e) })
    }

    @SuppressLint("CheckResult")
    fun exportTemplate(template: Template, outputFile: String, watermark: Boolean, callback: FFmpegCallBack?) {
        // This throws to the caller before any file is written or any command is scheduled.
        if (!template.isFileInited())
            throw IllegalStateException("files in template not inited!")
        EmojiEditUtils.writeTemplateAss(template)
                .subscribe({ value ->
                    burnSubtitles(
                            videoFile = PathUtil.getTemplateFilePath(template.protocol!!),
                            subtitlesFile = value,
                            outputFile = outputFile,
                            watermark = watermark,
                            callback = callback
                    )
                }, { e -> LogUtil.errorWithThrowable(tag, "error write ass", e) })
    }

    @SuppressLint("CheckResult")
    private fun executeCommand(commands: Array<String>, onComplete: (() -> Unit)? = null, callback: FFmpegCallBack? = null) {
        LogUtil.debug(tag, commands.contentToString())
        // Both calls block inside create until the command ends, and only then is completion
        // emitted. The callback is passed to exec only when it is present.
        Completable.create {
            if (callback != null)
                FFmpeg.instance.exec(commands, callback)
            else
                FFmpeg.instance.handleCommand(commands)
            it.onComplete()
        }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { callback?.onStart() }
                .let {
                    // With onComplete present, doOnComplete comes before subscribe, so the cleanup
                    // finishes on the main thread before onSuccess fires.
                    if (onComplete == null)
                        it.subscribe {
                            callback?.onSuccess()
                        }
                    else
                        it.doOnComplete(FunctionAction(onComplete::invoke))
                                .subscribe {
                                    callback?.onSuccess()
                                }
                }
    }

    companion object {

        /**
         * Created on first access; Kotlin's default lazy initialization is synchronized.
         */
        val instance by lazy { EmojiEditor() }

    }

}
