/*
 * Base for screens. onCreate sets the subclass layout, then calls initViews and then loadData, so
 * loadData can rely on views already being bound. It owns one optional loading dialog.
 * setLoadingProgress shows that dialog at 0 and hides it at 1. onDestroy dismisses it if it is
 * still showing. A subclass can supply its own dialog through setLoadingDialog before the first
 * progress call; otherwise a default one is created on demand.
 */
package com.evnenix.android.iemoji.module.base

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import com.evnenix.android.iemoji.util.showToast
import com.evnenix.android.iemoji.util.showView
import android.widget.Toast
import com.evnenix.android.iemoji.widget.loading.LoadingDialog

abstract class BaseActivity : AppCompatActivity() {
    protected abstract fun getLayoutId(): Int

    protected abstract fun initViews()

    protected abstract fun loadData()

    private var loadingDialog: LoadingDialog? = null

    protected fun setLoadingDialog(loadingDialog: LoadingDialog?) {
        this.loadingDialog = loadingDialog
    }

    protected fun getLoadingDialog() = loadingDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayoutId())
        initViews()
        loadData()
    }

    /**
     * INVISIBLE keeps each view's layout space, so hiding does not shift neighbouring views.
     */
    protected fun hideViews(vararg views: View) {
        if (views.isNotEmpty()) {
            for (view in views) {
                view.visibility = android.view.View.INVISIBLE
            }
        }
    }

    protected fun showViews(vararg views: View) {
        if (views.isNotEmpty()) {
            for (view in views) {
                view.showView()
            }
        }
    }

    fun showToast(message: String) = showToast(message, Toast.LENGTH_SHORT)

    /**
     * Only exactly 0f and 1f act: 0.5f, for example, leaves the dialog as it is. The body goes
     * through runOnUiThread, so callers may be on a background thread.
     */
    open fun setLoadingProgress(progress: Float) {
        runOnUiThread {
            if (progress == 0f) {
                if (loadingDialog == null) {
                    loadingDialog = LoadingDialog(this)
                }
                if (!loadingDialog!!.isShowing)
                    loadingDialog?.show()
            } else if (progress == 1f) {
                if (loadingDialog != null && loadingDialog!!.isShowing)
                    loadingDialog?.dismiss()
            }
        }
    }

    /**
     * Dismissing here keeps a still-visible dialog from outliving its window.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (loadingDialog != null && loadingDialog!!.isShowing)
            loadingDialog!!.dismiss()
    }
}
