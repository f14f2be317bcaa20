/*
 * Fragment counterpart of BaseActivity. onCreateView inflates getLayoutId without attaching it to
 * the container. initViews runs later, in onActivityCreated, once the host activity exists. It
 * keeps its own lazily created loading dialog, driven by setLoadingProgress the same way: shown at
 * 0, hidden at 1, other values ignored. There is no loadData step, so subclasses start any loading
 * themselves.
 */
package com.evnenix.android.iemoji.module.base

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.evnenix.android.iemoji.util.showToast
import android.widget.Toast
import com.evnenix.android.iemoji.widget.loading.LoadingDialog

abstract class BaseFragment : Fragment() {
    protected abstract fun getLayoutId(): Int

    protected abstract fun initViews()

    private var loadingDialog: LoadingDialog? = null

    protected fun setLoadingDialog(loadingDialog: LoadingDialog?) {
        this.loadingDialog = loadingDialog
    }

    protected fun getLoadingDialog() = loadingDialog

    private lateinit var rootView: View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(getLayoutId(), container, false)
        return rootView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        // By this callback onCreateView has returned, so views can be looked up through
        // requireView.
        initViews()
        super.onActivityCreated(savedInstanceState)

    }

    fun showToast(message: String) = showToast(message, Toast.LENGTH_SHORT)

    /**
     * The root view from onCreateView; throws when there is none yet or any more.
     */
    fun requireView(): View = view ?: throw IllegalStateException("Fragment $this has no view")

    fun setLoadingProgress(progress: Float) {
        // When activity is null the call does nothing; the dialog is built from the fragment's
        // context on first show.
        activity?.runOnUiThread {
            if (progress == 0f) {
                if (loadingDialog == null) {
                    loadingDialog = LoadingDialog(context!!)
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
     * Same cleanup as BaseActivity: a dialog still showing is dismissed with the fragment.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (loadingDialog != null && loadingDialog!!.isShowing)
            loadingDialog?.dismiss()
    }
}
