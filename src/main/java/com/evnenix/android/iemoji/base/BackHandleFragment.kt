/*
 * Lets a subclass take over back presses once enabled. handleBackPress calls onHandleBack and
 * returns true, or returns false while handling is off (the default) so the caller handles the
 * press itself. Found views are cached per id until onDestroyView.
 */
package com.evnenix.android.iemoji.base

import android.view.View

abstract class BackHandleFragment : BaseFragment() {
    private var backHandleEnabled = false
    private var viewCache: MutableMap<Int, View?> = mutableMapOf()

    fun setBackHandleEnabled(enabled: Boolean) {
        backHandleEnabled = enabled
    }

    fun handleBackPress(): Boolean {
        if (backHandleEnabled) {
            onHandleBack()
            return true
        }
        return false
    }

    abstract fun onHandleBack()

    // Returns null while the fragment has no view yet
    override fun findView(id: Int): View? {
        // A cached view is reused, but a missing or null entry is looked up again in the current
        // view.
        val view = viewCache[id] ?: (this.view ?: return null).findViewById<View>(id)
        viewCache[id] = view
        return view
    }

    override fun clearViewCache() {
        viewCache.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }
}
