/*
 * Base for fragments that inflate the layout given by getLayoutId without attaching it to the
 * container, then call initViews once the host activity is created, so subclasses can reach their
 * views there. findView caches lookups per id, and the cache is emptied in onDestroyView so a
 * recreated view is not served views from the old one.
 */
package com.evnenix.android.iemoji.base

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import com.evnenix.android.iemoji.util.showToast

abstract class BaseFragment : Fragment() {
    protected abstract fun getLayoutId(): Int

    private var viewCache: MutableMap<Int, View?> = mutableMapOf()

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(getLayoutId(), container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        // The view from onCreateView already exists here, so initViews can use it before the super
        // call runs.
        initViews()
        super.onActivityCreated(savedInstanceState)
    }

    protected abstract fun initViews()

    fun showToast(message: String) = showToast(message, Toast.LENGTH_SHORT)

    // Returns null while the fragment has no view yet
    open fun findView(id: Int): View? {
        val view = viewCache[id] ?: (this.view ?: return null).findViewById<View>(id)
        viewCache[id] = view
        return view
    }

    open fun clearViewCache() {
        viewCache.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }
}
