/*
 * Reads size, duration and a frame of a local video file. The constructor rejects an empty path or
 * a missing file, then opens a MediaMetadataRetriever that the width, height and frame getters
 * query; duration and frame counting go through EmojiEditor instead.
 */
package com.evnenix.android.iemoji.util

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.text.TextUtils
import com.evnenix.android.iemoji.core.EmojiEditor
import java.io.File

class VideoMetadata(path: String) {

    private val filePath: String = path
    private val retriever: MediaMetadataRetriever
    private var durationMs: Long

    init {
        // filePath is declared above init so it is already set here; property initializers and
        // init blocks run top to bottom.
        if (TextUtils.isEmpty(filePath)) {
            throw RuntimeException("path must be not null !")
        }

        val file = File(filePath)
        if (!file.exists()) {
            throw RuntimeException("path file " + "  not exists !")
        } else {
            retriever = MediaMetadataRetriever()
            retriever.setDataSource(file.absolutePath)
            val fileDuration = duration
            // A Long's string form is never empty, so durationMs always takes the value from
            // getDuration.
            durationMs = if (TextUtils.isEmpty(fileDuration.toString())) 0L else fileDuration
        }
    }

    val width: Int
        get() {
            val value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
            // -1 marks a width the retriever could not report; height below works the same way.
            return if (TextUtils.isEmpty(value)) -1 else Integer.valueOf(value)
        }

    val height: Int
        get() {
            val value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
            return if (TextUtils.isEmpty(value)) -1 else Integer.valueOf(value)
        }

    val duration: Long
        get() = EmojiEditor.instance.getDuration(filePath)

    /**
     * With no time argument, the retriever picks the frame on its own.
     */
    val frame: Bitmap
        get() = retriever.frameAtTime

    fun fetchFrameCount(callback: (Int) -> Unit) {
        EmojiEditor.instance.fetchFrameCount(filePath, callback)
    }

}
