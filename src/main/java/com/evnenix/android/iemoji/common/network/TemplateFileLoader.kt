/*
 * Downloads a template's subtitle file and then its video file into paths derived from its
 * protocol, skipping any file that already exists. Only the video download reports Float progress
 * to the subscriber. Once both steps complete, the template is pointed at the local files.
 * Disposing or cancelling the stream calls FileDownloader.cancel.
 */
package com.evnenix.android.iemoji.common.network

import android.annotation.SuppressLint
import com.evnenix.android.iemoji.data.Template
import com.evnenix.android.iemoji.util.LogUtil
import com.evnenix.android.iemoji.util.PathUtil
import io.reactivex.BackpressureStrategy
import io.reactivex.Completable
import io.reactivex.Flowable
import java.io.File

object TemplateFileLoader {

    @SuppressLint("CheckResult")
    fun downloadTemplate(template: Template?): Flowable<Float> {
        // A null template yields a Flowable that fails as soon as it is subscribed.
        if (template == null) {
            return Flowable.create<Float>({
                it.onError(Throwable("template not found"))
            }, BackpressureStrategy.LATEST)
        }

        // A missing protocol or URL throws here at call time, not as a stream error.
        val protocol = template.protocol!!
        val templateFile = File(PathUtil.getTemplateFilePath(protocol))
        val subtitleFile = File(PathUtil.getAssFilePath(protocol))
        val subtitlesUrl = protocol.subtitlesUrl!!
        val videoUrl = protocol.videoUrl!!

        val subtitlesDownload = downloadSubtitles(subtitlesUrl, subtitleFile)

        val videoProgress = downloadVideo(videoUrl, templateFile)

        // andThen starts the video only after subtitles complete. The template fields are set only
        // on success, not on error or cancel.
        return subtitlesDownload.andThen(videoProgress)
                .doOnComplete {
                    template.video = templateFile
                    template.assFile = subtitleFile
                }
    }

    private fun downloadSubtitles(url: String, saveFile: File): Completable {
        return Completable.create {
            // An existing file counts as already downloaded and completes at once.
            if (!saveFile.exists()) {
                // Handing the inner subscription to the emitter lets disposal of the outer
                // Completable cancel the download. Progress values are discarded here.
                it.setDisposable(FileDownloader.download(url, saveFile)
                        .doOnCancel {
                            LogUtil.debug("TemplateFileLoader", "On cancel")
                            FileDownloader.cancel()
                        }
                        .subscribe({}, { t -> it.onError(t) }, { it.onComplete() }))
            } else {
                it.onComplete()
            }
        }
    }

    private fun downloadVideo(url: String, saveFile: File): Flowable<Float> {
        // Flowable.empty completes with no progress values, so subscribers see only completion.
        return if (saveFile.exists()) {
            Flowable.empty()
        } else {
            FileDownloader.download(url, saveFile)
                    .doOnCancel {
                        LogUtil.debug("TemplateFileLoader", "On cancel")
                        FileDownloader.cancel()
                    }
        }
    }

}
