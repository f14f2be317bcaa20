/*
 * Pairs the home template screen with its presenter. View holds the calls the presenter makes back
 * into the screen. Presenter hands the screen its adapter and listeners and takes refresh, cancel
 * and dispose calls.
 */
package com.evnenix.android.iemoji.module.home.gif

import android.content.Intent
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import com.evnenix.android.iemoji.module.base.ProgressListener
import com.evnenix.android.iemoji.module.base.Refreshable

interface HomeContract {

  interface View : ProgressListener<Presenter>{
    fun openActivity (cls: Class<*>)
    fun openIntent (intent: Intent)
    fun setLoading (loading: Boolean)
    /**
     * Takes a percentage; GifFragment treats 0 as show and 100 as close.
     */
    fun updateProgress(progress: Int)
    fun setErrorVisibility(visibility: Int)
  }

  interface Presenter : Refreshable{
    fun getScrollListener(): RecyclerView.OnScrollListener
    fun getAdapter():TemplateAdapter
    fun getRefreshListener(): SwipeRefreshLayout.OnRefreshListener
    fun getButtonListener(): android.view.View.OnClickListener
    fun cancelDownload()
    fun dispose()
  }
}
