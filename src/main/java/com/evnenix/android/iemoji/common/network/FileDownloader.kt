/*
 * Downloads a URL to a file and reports progress as a Flowable of fractions from 0 to 1. download
 * checks connectivity, fetches the response through DownloadService, then streams the body to
 * disk. Any error deletes the partial file. The shared downloadCancelled flag is polled in the
 * copy loop, and cancel sets it to stop the running download and remove its file.
 */
package com.evnenix.android.iemoji.common.network

import android.annotation.SuppressLint
import com.evnenix.android.iemoji.util.LogUtil
import com.evnenix.android.iemoji.util.NetworkUtil
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.FileOutputStream
import okhttp3.Response

object FileDownloader {
    private val TAG = "FileDownload"
    /**
     * The flag is volatile so that a cancel from another thread is seen by the IO thread running
     * the loop.
     */
    @Volatile
    var downloadCancelled = false
    @SuppressLint("CheckResult")
    fun download(url: String, file: File): Flowable<Float> {
        if (!NetworkUtil.getNetworkState().isConnected) {
            return Flowable.create<Float>({
                it.onError(NetworkNotAvailableException())
            }, BackpressureStrategy.LATEST)
        }
        LogUtil.debug(TAG, "downloading: ${file.name} from $url")
        return DownloadService.getResponse(url)
                .toFlowable()
                .flatMap { buildDownloadFlowable(it, file) }
                .doOnError {
                    file.delete()
                }
    }

    fun cancel() {
        downloadCancelled = true
    }

    private fun buildDownloadFlowable(response: Response, file: File): Flowable<Float> = Flowable.create<Float>({ emitter ->
        emitter.onNext(0f)
        // The flag is reset as each copy starts, so a cancel made before the body begins streaming
        // has no effect.
        downloadCancelled = false
        if (!file.exists())
            file.parentFile.mkdirs()
        val body = response.body()!!
        val input = body.byteStream()
        val output = FileOutputStream(file)
        val buffer = ByteArray(4096)
        var length: Int
        var totalLength = 0
        val totalSize = body.contentLength().toFloat()
        while (true) {
            if (downloadCancelled) {
                output.flush()
                output.close()
                file.delete()
                // A cancelled download still reaches onComplete, so subscribers see completion
                // rather than an error.
                break
            }
            length = input.read(buffer)
            if (length == -1)
                break
            output.write(buffer, 0, length)
            totalLength += length
            // An unknown length (-1) gives no fraction to report.
            if (totalSize > 0)
                // For example, 8192 bytes read of a 16384-byte body emits 0.5. LATEST backpressure
                // keeps only the newest fraction for a slow consumer.
                emitter.onNext(totalLength.toFloat() / totalSize)
        }
        input.close()
        output.flush()
        output.close()
        emitter.onComplete()
    }, BackpressureStrategy.LATEST).subscribeOn(Schedulers.io())
}
