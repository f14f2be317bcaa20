/*
 * Loads GIF works from WorkInfoRepository, keeps only those whose file exists, shows them newest
 * first, and deletes or opens them on request. refresh builds the adapter on first use and then
 * starts a load. The presenter and WorkAdapter hold one shared ArrayList, so each change to it is
 * followed by notifyDataSetChanged. The loading flag makes refresh return at once while a load
 * runs, and dispose drops a pending load.
 */
package com.evnenix.android.iemoji.module.library.work

import android.content.Intent
import android.support.v4.app.ActivityOptionsCompat
import android.support.v7.widget.RecyclerView
import android.view.View
import com.evnenix.android.iemoji.R
import com.evnenix.android.iemoji.app.IEmojiApp
import com.evnenix.android.iemoji.common.repository.WorkInfoRepository
import com.evnenix.android.iemoji.data.WorkInfo
import com.evnenix.android.iemoji.module.preview.EditSuccessActivity
import com.evnenix.android.iemoji.util.LogUtil
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.io.File
import java.util.ArrayList
import java.util.concurrent.atomic.AtomicBoolean

class MyWorkPresenter(private val view: WorkContract.View) : WorkContract.Presenter,
        WorkAdapter.OnGifClickListener {
    /**
     * Created by the first refresh and then kept; it reads the same list object as works.
     */
    private var adapter: WorkAdapter? = null
    private var works: ArrayList<WorkInfo>? = null

    /**
     * Set when a load starts and cleared by its success or error handler.
     */
    private val loading = AtomicBoolean(false)
    private var disposable: Disposable? = null

    /**
     * Valid only after refresh has run once, since before that adapter is null and the !! throws.
     */
    fun getAdapter(): WorkAdapter {
        return adapter!!
    }

    /**
     * Passes the works reference held now, so a call before the first refresh passes null.
     */
    fun createItemDecoration(): RecyclerView.ItemDecoration {
        return WorkDateDecoration.Builder()
                .setItems(works)
                .setBackgroundColor(IEmojiApp.context.resources.getColor(R.color.work_decoration_line))
                .setCornerRadius(IEmojiApp.context.resources.getDimension(R.dimen.work_decoration_radius).toInt())
                .setDotColor(IEmojiApp.context.resources.getColor(R.color.work_decoration_dot))
                .setTextColor(IEmojiApp.context.resources.getColor(R.color.work_decoration_text))
                .setTextSize(IEmojiApp.context.resources.getDimension(R.dimen.work_decoration_text_size))
                .build()
    }

    /**
     * 开始刷新
     */
    override fun refresh() {
        if (loading.get()) return

        val placeholderWidth = IEmojiApp.context.resources.getDimension(R.dimen.placeholder_width)
        if (works == null) works = ArrayList()
        // Cleared rather than replaced because the adapter holds this same list object; the screen
        // empties at once while the load runs.
        works?.clear()
        adapter?.notifyDataSetChanged()

        if (adapter == null) {
            adapter = WorkAdapter(works, this, placeholderWidth, placeholderWidth)
            // The adapter calls this only when a position is added, so it can only show the delete
            // icon; deleteSelected hides it again.
            adapter?.selectionListener = { selectedPositions ->
                if (selectedPositions.isNotEmpty()) view.setDeleteIconVisible(true)
            }
        }

        refreshWorks()
    }

    private fun refreshWorks() {
        // Drops an earlier load still running so its result cannot overwrite this one.
        if (disposable != null && !disposable!!.isDisposed) {
            disposable!!.dispose()
        }

        loading.set(true)
        disposable = WorkInfoRepository.getInstance().loadWorkInfos()
                .map { workList ->
                    val tempList = ArrayList<WorkInfo>()
                    // Keeps entries whose gifUrl names an existing file, so the later gifUrl!! in
                    // this presenter and in the adapter gets a non-null path.
                    workList.forEach { info ->
                        if (info.gifUrl != null
                                && File(info.gifUrl!!).exists()) {
                            tempList.add(info)
                        }
                    }

                    val result = tempList.toTypedArray()
                    // UpdateTimeComparator puts the largest updateTime first; times 100, 300, 200
                    // become 300, 200, 100.
                    if (result.size > 1) {
                        result.sortWith(UpdateTimeComparator())
                    }
                    result
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ result ->
                    // The shared list changes on the main thread, together with the adapter's
                    // notice.
                    works?.clear()
                    works?.addAll(result)
                    adapter?.notifyDataSetChanged()
                    view.showEmptyState(works!!.isEmpty())
                    loading.set(false)
                }, { throwable ->
                    view.showEmptyState(true)
                    loading.set(false)
                    LogUtil.debug("MyWorkPresenter", throwable.toString())
                })

    }

    fun deleteSelected() {
        // Nothing is selected or shown before the first refresh builds the adapter.
        if (adapter == null || adapter!!.works == null) return

        val toBeRemoved = ArrayList<WorkInfo>()
        adapter!!.selectedPositions.forEach { position ->
            if (position < adapter!!.works!!.size) {
                val workInfo = adapter!!.works?.get(position)
                val filePath = workInfo?.gifUrl!!
                // The returned stream is subscribed without being kept; errors are only logged,
                // and the item leaves the list either way.
                WorkInfoRepository.getInstance().deleteWork(filePath)
                        .subscribe({}, { LogUtil.debug("MyWorkPresenter", it.toString()) })

                toBeRemoved.add(adapter!!.works?.get(position)!!)
            }
        }
        // Removing after the loop keeps every selected position pointing at its own item; removing
        // inside it would shift later indices onto other items.
        adapter?.works?.removeAll(toBeRemoved)
        // An empty selection makes taps open a GIF again instead of selecting it.
        adapter?.selectedPositions?.clear()
        adapter?.notifyDataSetChanged()

        view.setDeleteIconVisible(false)
        view.showEmptyState(adapter!!.works!!.isEmpty())
    }

    /**
     * Drops a load still running when the view goes.
     */
    fun dispose() {
        disposable?.dispose()
    }

    override fun onGifClick(gifUrl: String, gifView: View) {
        val intent = Intent(IEmojiApp.context, EditSuccessActivity::class.java)
        intent.putExtra("tmp_gif_url", gifUrl)     // 之前存在本地的gif
        intent.putExtra("is_temporary", false)    // gifUrl是否是临时的
        intent.putExtra("has_saved", true)    // 是否已经保存
        intent.putExtra("show_finish", false)
        intent.putExtra("show_continue_edit", false)

        // Animates the tapped GIF view into the new screen under the transition name myGif.
        val options = ActivityOptionsCompat.makeSceneTransitionAnimation(view.getHostActivity(),
                gifView, "myGif")
        view.getHostActivity().startActivity(intent, options.toBundle())
    }
}
