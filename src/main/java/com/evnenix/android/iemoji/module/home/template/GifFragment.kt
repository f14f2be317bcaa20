/*
 * Shows a list of templates and acts as the view side of HomeContract. initViews builds a
 * GifPresenter bound to this fragment and gives its adapter and listeners to the list, the refresh
 * layout and the custom-template button, then asks it to refresh. The presenter then drives the
 * screen back through setLoading, updateProgress, setErrorVisibility and the open methods. One
 * progress dialog is created on first use and reused for later downloads.
 */
package com.evnenix.android.iemoji.module.home.template

import android.app.ProgressDialog
import android.content.Intent
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import com.evnenix.android.iemoji.R
import com.evnenix.android.iemoji.base.BaseFragment
import com.evnenix.android.iemoji.module.home.gif.GifPresenter
import com.evnenix.android.iemoji.module.home.gif.HomeContract
import kotlinx.android.synthetic.main.fragment_gif.*

class GifFragment : BaseFragment(), HomeContract.View  {
    private lateinit var presenter: HomeContract.Presenter
    private var viewCache: MutableMap<Int, View?> = mutableMapOf()

    override fun getLayoutId(): Int = R.layout.fragment_gif

    override fun initViews() {
        // The presenter must exist before the adapter and setupListeners, which both read from it.
        presenter = GifPresenter(this)
        template_list.layoutManager = LinearLayoutManager(context)
        template_list.adapter = presenter.getAdapter()
        setupListeners()
        presenter.refresh()
    }

    private fun setupListeners() {
        load_more.setOnRefreshListener(presenter.getRefreshListener())
        template_list.addOnScrollListener(presenter.getScrollListener())
        open_custom_template.setOnClickListener(presenter.getButtonListener())
    }

    override fun setLoading(refreshing: Boolean) {
        load_more.isRefreshing = refreshing
    }

    private var progressDialog: ProgressDialog? = null
    override fun updateProgress(progress: Int) {
        // The first call builds the dialog. Touching outside it does nothing, and any other
        // cancel, such as back, tells the presenter to cancel the download.
        val dialog = progressDialog ?: ProgressDialog(activity).apply {
            setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
            setCanceledOnTouchOutside(false)
            setOnCancelListener { presenter.cancelDownload() }
            progressDialog = this
        }
        // For example, 0 shows the dialog, 45 sets the bar to 45, and 100 resets the bar to 0 and
        // dismisses the dialog so the next download starts empty.
        when (progress) {
            0 -> dialog.show()
            100 -> {
                dialog.progress = 0
                dialog.dismiss()
            }
            else -> dialog.progress = progress
        }
    }

    // 0 shows and 1 hides loading, as the progress dialog's 0 and 100.
    override fun setLoadingProgress(progress: Float) = updateProgress((progress * 100).toInt())

    override fun setErrorVisibility(visibility: Int) {
        error_layout.visibility = visibility
    }

    override fun openIntent(intent: Intent) = startActivity(intent)

    override fun openActivity(cls: Class<*>) = startActivity(Intent(activity, cls))

    // Keeps its own cache map, separate from BaseFragment's private one, and clears it after the
    // super call in onDestroyView.
    override fun findView(id: Int): View? {
        val view = viewCache[id] ?: (this.view ?: return null).findViewById<View>(id)
        viewCache[id] = view
        return view
    }

    override fun clearViewCache() = viewCache.clear()

    override fun onDestroyView() {
        // Stops the page request and a template download before the views and dialog they update
        // are gone.
        presenter.dispose()
        progressDialog?.dismiss()
        super.onDestroyView()
        clearViewCache()
    }

    companion object Factory {
        fun create(): GifFragment = GifFragment()
    }
}
