/*
 * Logs each RxJava error it receives under a fixed tag with an empty message; accept only forwards
 * to logError.
 */
package com.evnenix.android.iemoji.module.library.customtemplate

import com.evnenix.android.iemoji.util.LogUtil
import io.reactivex.functions.Consumer

object ErrorConsumer: Consumer<Throwable> {
    override fun accept(t: Throwable) {
        logError(t)
    }

    fun logError(e: Throwable) {
        LogUtil.errorWithThrowable("CustomTemplateAdapter", "", e)
    }

}
