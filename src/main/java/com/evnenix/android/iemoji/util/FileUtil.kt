/*
 * File helpers built on Okio: writing a string to a file, deleting a path if present, and copying
 * one file to another as an RxJava Single. The copy runs only when the Single is subscribed, on
 * the IO scheduler, and emits the output file.
 */
package com.evnenix.android.iemoji.util

import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe
import io.reactivex.schedulers.Schedulers
import okio.Okio
import java.io.File
import java.io.IOException

object FileUtil {

    @Throws(IOException::class)
    fun writeString(content: String, outputFile: File) {
        // Okio.sink opens the file without append, so existing content is replaced; the bytes are
        // the string's UTF-8 form.
        val sink = Okio.buffer(Okio.sink(outputFile))
        sink.write(content.toByteArray())
        sink.flush()
        sink.close()
    }

    fun deleteFile(path: String) {
        val file = File(path)
        if (file.exists()) {
            file.delete()
        }
    }

    fun copyFileAsync(inFile: File, outFile: File): Single<File> {
        return Single.create(FileCopySubscriber(outFile, inFile)).subscribeOn(Schedulers.io())
    }

    private class FileCopySubscriber(private val outFile: File,
                                     private val inFile: File) : SingleOnSubscribe<File> {

        @Throws(IOException::class)
        override fun subscribe(emitter: SingleEmitter<File>) {
            if (!outFile.parentFile.exists()) {
                outFile.parentFile.mkdirs()
            }

            val source = Okio.buffer(Okio.source(inFile))
            val sink = Okio.buffer(Okio.sink(outFile))
            val bytesCopied = sink.writeAll(source)
            // Closed first, so subscribers get the whole copy.
            sink.close()
            source.close()
            // An empty source copies zero bytes and is reported as an error; I/O exceptions thrown
            // above also reach the emitter as errors through Single.create.
            if (bytesCopied > 0) {
                emitter.onSuccess(outFile)
            } else {
                emitter.onError(IOException())
            }
        }
    }
}
