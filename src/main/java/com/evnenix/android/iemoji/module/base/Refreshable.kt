/*
 * refresh has an empty default body, so implementers override it only when needed.
 */
package com.evnenix.android.iemoji.module.base

interface Refreshable {
    fun refresh(){

    }
}
