/*
 * Declares the same progress and toast methods that BaseActivity and BaseFragment provide.
 */
package com.evnenix.android.iemoji.module.base

interface ProgressListener<T> {
    fun setLoadingProgress(progress: Float)

    fun showToast(msg: String)
}
