/*
 * Lets a caller follow one ffmpeg run from its start to success.
 */
package com.evnenix.android.iemoji.core

/**
 * Callbacks of an ffmpeg run started through EmojiEditor; progress goes from 0 to 1.
 */
interface FFmpegCallBack {

    fun onStart()

    fun onSuccess()

    fun onProgress(progress: Float)

}
