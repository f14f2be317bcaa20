/*
 * Thin wrappers over android.util.Log for verbose, debug and error output, each gated by one
 * constant flag.
 */
package com.evnenix.android.iemoji.util

import android.util.Log

object LogUtil {

    /**
     * With this false, every method returns without logging.
     */
    private val enabled = false

    fun verbose(tag: String, msg: String?) {
        if (enabled) {
            Log.v(tag, msg)
        }
    }

    fun debug(tag: String, msg: String?) {
        if (enabled) {
            Log.d(tag, msg)
        }
    }

    fun error(tag: String, msg: String?) {
        if (enabled) {
            Log.e(tag, msg)
        }
    }

    fun errorWithThrowable(tag: String, msg: String?, t: Throwable?) {
        if (enabled) {
            Log.e(tag, msg, t)
        }
    }
}
