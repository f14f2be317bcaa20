/*
 * Base for activities: onCreate sets the layout from getLayoutId, then calls initViews before
 * initData, so data setup can rely on views being ready. findView caches lookups by id for the
 * activity's lifetime, and helpers hide views or run processView over each of them.
 */
package com.evnenix.android.iemoji.base

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import com.evnenix.android.iemoji.util.processView
import com.evnenix.android.iemoji.util.showToast

abstract class BaseActivity : AppCompatActivity() {
    protected abstract fun getLayoutId(): Int

    private var viewCache: MutableMap<Int, View?> = mutableMapOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayoutId())
        initViews()
        initData()
    }

    protected abstract fun initViews()
    protected abstract fun initData()

    open fun findView(id: Int): View? {
        // Null results are stored too, but they lead to a fresh lookup on the next call.
        val view = viewCache[id] ?: findViewById<View>(id)
        viewCache[id] = view
        return view
    }

    protected fun setViewsInvisible(vararg view : View) {
        if (view.isNotEmpty()) view.forEach { it.visibility = View.INVISIBLE }
    }

    protected fun processViews(vararg view: View) {
        if (view.isNotEmpty()) view.forEach { processView(it) }
    }

    fun showToast(message: String) = showToast(this, message)
}
