/*
 * Adapts a Kotlin lambda to an RxJava Action for doOnComplete.
 */
package com.evnenix.android.iemoji.core

import io.reactivex.functions.Action

class FunctionAction(private val function: () -> Unit): Action {
    override fun run() {
        function.invoke()
    }
}
