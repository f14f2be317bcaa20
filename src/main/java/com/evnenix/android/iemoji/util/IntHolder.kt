/*
 * Keeps one process-wide Int that setValue replaces on each call.
 */
package com.evnenix.android.iemoji.util

object IntHolder {
    private var value = 0

    fun setValue(value: Int) {
        this.value = value
    }
}
