/*
 * Wraps the native ffmpeg calls in one lazily made object. loadLibraries must run before any
 * external method, or that call fails with UnsatisfiedLinkError.
 */
package com.evnenix.android.iemoji.core

/**
 * JNI bridge to libiemoji.so, the native ffmpeg the app extracts into filesDir. Command arrays
 * are full argv lines starting with "ffmpeg"; exec and handleCommand block until ffmpeg exits.
 */
class FFmpeg private constructor() {

    /** Binds the natives below to the library at soPath (System.load, not loadLibrary). */
    fun loadLibraries(soPath: String) {
        System.load(soPath)
    }

    /** Prepares the fonts used by the ass and drawtext filters under dir. */
    external fun initFontConfig(dir: String)

    external fun getFrameCount(path: String): Int

    /** Duration in milliseconds. */
    external fun getDuration(path: String): Long

    external fun getFps(path: String): Double

    /** Runs the command, reporting progress from 0 to 1 through cb.onProgress on the calling thread. */
    external fun exec(cmd: Array<String>, cb: FFmpegCallBack)

    /**
     * Takes no callback, so the caller gets no start, progress or success events from this run.
     */
    external fun handleCommand(cmd: Array<String>)

    /** Returns the plain text of an encrypted subtitles file. */
    external fun decryptFile(path: String): String

    external fun encryptFile(inPath: String, outPath: String)

    companion object {

        // Kotlin's lazy is synchronized by default, so concurrent first calls still share one
        // instance.
        val instance by lazy { FFmpeg() }

    }

}
