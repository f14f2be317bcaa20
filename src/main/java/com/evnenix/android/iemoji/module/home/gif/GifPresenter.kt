/*
 * Loads template pages from TemplateRepository into a list shared with TemplateAdapter. A tapped
 * template is downloaded, its subtitles are loaded, and EditActivity opens. Page loads are started
 * by refresh, the swipe listener or scrolling near the bottom, and are tracked by currentPage,
 * reachedEnd and loading. Each page request is held in disposable, so a newer load replaces it.
 * The download and the subtitles load share downloadTask, so cancelDownload and dispose stop
 * whichever is running.
 */
package com.evnenix.android.iemoji.module.home.gif

import android.annotation.SuppressLint
import android.content.Intent
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import com.evnenix.android.iemoji.R
import com.evnenix.android.iemoji.app.IEmojiApp
import com.evnenix.android.iemoji.common.network.NetworkNotAvailableException
import com.evnenix.android.iemoji.common.repository.TemplateRepository
import com.evnenix.android.iemoji.data.Template
import com.evnenix.android.iemoji.data.TemplateProtocol
import com.evnenix.android.iemoji.module.edittemplate.EditActivity
import com.evnenix.android.iemoji.module.library.LibraryActivity
import com.evnenix.android.iemoji.util.DrawUtil
import com.evnenix.android.iemoji.util.LogUtil
import com.evnenix.android.iemoji.util.NetworkUtil
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

class GifPresenter(
  private val mView: HomeContract.View) : HomeContract.Presenter,
  TemplateAdapter.OnTemplateClickListener {
  private lateinit var disposable:Disposable
  private lateinit var downloadTask:Disposable
  private val context = IEmojiApp.context
  /**
   * The same list object is handed to the adapter, so pages appended by setTemplates land here
   * too.
   */
  private val templates = ArrayList<TemplateProtocol>()
  /**
   * The two sizes set the placeholder bitmap; on a 1080 px wide screen that is 950.4 by 383.4 px.
   */
  private val adapter = TemplateAdapter(templates, this,
    DrawUtil.getScreenWidth(IEmojiApp.context)*0.88f,
    DrawUtil.getScreenWidth(IEmojiApp.context)*0.355f)
  /**
   * Counts pages that returned items; loadNextPage asks for currentPage + 1, so after the first
   * filled page it requests page 2.
   */
  private var currentPage = 0
  /**
   * Set once an empty page arrives while connected; after that loadPage only clears the spinner.
   */
  private var reachedEnd = false
  /**
   * True while a page request runs, so the swipe and scroll listeners do not start another.
   */
  private var loading = false

  @SuppressLint("CheckResult")
  override fun onTemplateClick(templateId: String) {
    // A templateId unknown to the repository throws here.
    val template = TemplateRepository.instance.getTemplate(templateId)!!
    // Each emitted value is scaled by 100 for the dialog, so 0.42 shows 42; subscribing opens the
    // dialog with 0 and completion closes it with 100.
    downloadTask = template.initFile()
      .doOnSubscribe {
        mView.updateProgress(0)
      }
      .doOnComplete({
        mView.updateProgress(100)
      })
      .subscribe(
        {
          mView.updateProgress((it * 100).toInt())
        },
        {
          LogUtil.debug("GifPresenter", it.toString())
          // Any failure closes the dialog first; a network error then gets its own toast and every
          // other error a generic one.
          mView.updateProgress(100)
          if (it != null) {
            when(it){
              is NetworkNotAvailableException -> mView.showToast(context.getString(R.string.open_internet_error))
              else -> mView.showToast(context.getString(R.string.other_error))
            }
          }
        },
        {
          // Runs after doOnComplete has already sent 100, so the dialog is closed before the
          // subtitles load.
          openEditor(template)
        }
      )
  }

  @SuppressLint("CheckResult")
  private fun openEditor(template: Template) {
    mView.updateProgress(100)
    // Reusing downloadTask lets cancelDownload or dispose also stop this second step.
    downloadTask = template.initSubtitlesContent()
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe(
        {
          val intent = Intent(context, EditActivity::class.java)
          intent.putExtra("template", template)
          intent.putExtra("feed", true)
          mView.openIntent(intent)
        },
        {
          // An error with no message shows no toast.
          it.message?.let{mView.showToast(it)}
        }
      )
  }

  override fun cancelDownload() {
    if(!downloadTask.isDisposed){
      LogUtil.debug("GifPresenter", "disposed downloading task")
      downloadTask.dispose()
    }
  }

  override fun getAdapter(): TemplateAdapter {
    return adapter
  }

  override fun getScrollListener(): RecyclerView.OnScrollListener {
    return object : RecyclerView.OnScrollListener() {
      override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        // Scrolling down close to the end of the list loads the next page
        if (dy > 0) {
          val lastVisibleItem =
            (recyclerView.layoutManager as LinearLayoutManager).findLastCompletelyVisibleItemPosition()
          // With 10 items the threshold is 6, so loading starts once position 7, the eighth row,
          // is fully visible; only downward scrolls reach this check.
          if (lastVisibleItem > adapter.itemCount - 4) {
            if (!loading) {
              mView.setLoading(true)
              loadNextPage()
            }
          }
        }
      }
    }
  }

  override fun getRefreshListener(): SwipeRefreshLayout.OnRefreshListener {
    return SwipeRefreshLayout.OnRefreshListener {
      // A swipe loads the page after currentPage instead of restarting at page 1; the swipe layout
      // shows its own spinner.
      if (!loading) loadNextPage()
    }
  }

  override fun getButtonListener(): View.OnClickListener {
    return View.OnClickListener { mView.openActivity(LibraryActivity::class.java) }
  }

  @SuppressLint("CheckResult")
  private fun loadPage(page: Int, pageSize: Int) {
    // A still-running request is disposed before the new one starts, so its callbacks never fire.
    if (loading) {
      if (!disposable.isDisposed) disposable.dispose()
    }
    if (!reachedEnd) {
      loading = true
      LogUtil.debug("GifPresenter", "Loading page " + currentPage)
      disposable = TemplateRepository.instance.fetchTemplates(page, pageSize)
        .observeOn(AndroidSchedulers.mainThread())
        .doAfterTerminate {
          if (adapter.itemCount == 0) {
            mView.setErrorVisibility(View.VISIBLE)
          }else {
            mView.setErrorVisibility(View.GONE)
          }
        }
        .subscribe(
          {
            if (it.isEmpty()) {
              // With no connection the empty page is reported without setting reachedEnd, so a
              // later scroll or swipe retries; when connected it marks the end.
              val errorMessage =
                if (!NetworkUtil.getNetworkState().isConnected)
                IEmojiApp.context.getString(R.string.template_fetch_no_network)
                else {
                  reachedEnd = true
                  IEmojiApp.context.getString(R.string.template_fetch_reach_end)

                }
              mView.showToast(errorMessage)
            } else {
              adapter.setTemplates(it)
              currentPage++
            }
            mView.setLoading(false)
            loading = false
          }, {
            mView.setLoading(false)
            LogUtil.errorWithThrowable("GifPresenter", "TemplateProtocol Fetch Error", it)
            loading = false
          }
        )
    }else{
      mView.setLoading(false)
      loading = false
    }
  }

  fun loadNextPage() {
    loadPage(currentPage + 1, 10)
  }

  @SuppressLint("CheckResult")
  override fun refresh() {
    mView.setLoading(true)
    // Always asks for page 1 with size 10, and the results are appended to whatever the list
    // already holds.
    loadPage(1, 10)
  }

  override fun dispose() {
    // disposable has no initialization check, so this expects loadPage to have run, which refresh
    // from initViews ensures.
    if(!disposable.isDisposed) disposable.dispose()
    // A template download, or the editor's opening after it, stops with the view as well.
    if(::downloadTask.isInitialized && !downloadTask.isDisposed) downloadTask.dispose()
  }
}
