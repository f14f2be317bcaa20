/*
 * Adds a shown flag set from outside. dismissIfShown calls onDismiss only while the flag is true
 * and leaves it set, so callers reset it with setShown.
 */
package com.evnenix.android.iemoji.module.base

abstract class DeferredFragment : BaseFragment() {
    private var shown = false

    fun setShown(shown: Boolean) {
        this.shown = shown
    }

    abstract fun onDismiss()

    /**
     * @return 若已显示则执行onShown()并返回真，否则返回假
     */
    fun dismissIfShown(): Boolean {
        return if (shown) {
            onDismiss()
            true
        } else
            false
    }
}
