/*
 * Hosts a scrolling list of templates and shows its page loads, download progress and error state.
 * Every user action goes to a GifPresenter created in initViews. The presenter supplies the
 * adapter and the swipe, scroll and button listeners. It calls back into the View methods here to
 * toggle the spinner, drive a horizontal progress dialog, show the error layout and start
 * activities. The presenter must exist before any listener is bound, and it is disposed in
 * onDestroyView before the views go.
 */
package com.evnenix.android.iemoji.module.home.gif

import android.app.ProgressDialog
import android.content.Intent
import android.support.v7.widget.LinearLayoutManager
import com.evnenix.android.iemoji.R
import com.evnenix.android.iemoji.module.base.BaseFragment
import com.evnenix.android.iemoji.util.LogUtil
import kotlinx.android.synthetic.main.fragment_gif.*

class GifFragment :BaseFragment(), HomeContract.View {
  companion object {
    fun newInstance(): GifFragment {
      return GifFragment()
    }
  }

  private var progressDialog: ProgressDialog? = null
  private lateinit var mPresenter:HomeContract.Presenter

  override fun getLayoutId(): Int {
    return R.layout.fragment_gif
  }

  // The presenter is created first because the adapter and all three listeners come from it, and
  // refresh runs last, after the swipe and scroll listeners are attached.
  override fun initViews() {
    mPresenter = GifPresenter(this)
    template_list.layoutManager = LinearLayoutManager(context)
    template_list.adapter = mPresenter.getAdapter()
    bindListeners()
    mPresenter.refresh()
  }

  private fun bindListeners() {
    load_more.setOnRefreshListener(mPresenter.getRefreshListener())
    template_list.addOnScrollListener(mPresenter.getScrollListener())
    open_custom_template.setOnClickListener(mPresenter.getButtonListener())
  }

  override fun setLoading(loading: Boolean) {
    try {
      // A null load_more is skipped, and an IllegalStateException from setting isRefreshing is
      // logged instead of thrown.
      load_more?.isRefreshing = loading
    }catch (e:IllegalStateException){
      LogUtil.error("GifFragment", "load_more caused IllegalStateException: ${e.message}")
    }
  }
  override fun updateProgress(progress:Int) {
    // The dialog is built on first use and reused for later downloads; a touch outside does not
    // close it, but a cancel stops the download through the presenter.
    if (progressDialog == null) {
      progressDialog = ProgressDialog(activity)
      progressDialog!!.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
      progressDialog!!.setCanceledOnTouchOutside(false)
      progressDialog!!.setOnCancelListener {
        mPresenter.cancelDownload()
      }
    }
    // 0 opens the dialog, 100 closes it, anything else is the current progress
    when (progress) {
      0 -> progressDialog!!.show()
      100 -> {
        // Resetting to 0 before dismissing makes the next download's bar start empty.
        progressDialog!!.progress = 0
        progressDialog!!.dismiss()
      }
      else -> progressDialog!!.progress = progress
    }
  }

  override fun setErrorVisibility(visibility:Int) {
    error_layout.visibility = visibility
  }

  override fun openIntent (intent: Intent) {
    startActivity(intent)
  }

  override fun openActivity (cls: Class<*>) {
    startActivity(Intent(activity, cls))
  }

  override fun onDestroyView() {
    // Stops the page request and a template download before the views and dialog they update are
    // gone.
    mPresenter.dispose()
    progressDialog?.dismiss()
    super.onDestroyView()
  }
}
