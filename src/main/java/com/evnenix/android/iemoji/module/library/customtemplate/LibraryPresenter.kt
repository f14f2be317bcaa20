/*
 * Loads custom templates from CustomTemplateRepository into a list shown by a TemplateAdapter,
 * opens one for editing on click, and deletes selected ones. refresh empties the list and builds
 * the adapter on first use. fetchTemplates then refills the same list newest first and reports
 * empty state. Selecting any item turns edit mode on, and deleteSelected turns it off. The loading
 * flag and stored disposable keep loads from overlapping.
 */
package com.evnenix.android.iemoji.module.library.customtemplate

import android.annotation.SuppressLint
import android.content.Intent

import com.evnenix.android.iemoji.R
import com.evnenix.android.iemoji.app.IEmojiApp
import com.evnenix.android.iemoji.common.repository.CustomTemplateRepository
import com.evnenix.android.iemoji.data.Template
import com.evnenix.android.iemoji.module.edittemplate.EditActivity
import com.evnenix.android.iemoji.util.LogUtil

import io.reactivex.disposables.Disposable

import java.util.concurrent.atomic.AtomicBoolean

class LibraryPresenter(val view: CustomTemplateContract.View) :
    CustomTemplateContract.Presenter, TemplateAdapter.OnTemplateClickListener {

    private var adapter: TemplateAdapter? = null
    override fun getAdapter() = adapter
    /**
     * Cleared and refilled in place, never reassigned once created, because this object is what
     * the adapter is constructed with.
     */
    private var templates: ArrayList<Template>? = null
    /**
     * Set at the start of a load and cleared by its success or error callback; a refresh arriving
     * in between returns at once and is dropped.
     */
    private var loading = AtomicBoolean(false)
    private var disposable: Disposable? = null

    override fun refresh() {
        if (loading.get()) return
        val width = IEmojiApp.context.resources.getDimension(R.dimen.placeholder_width)
        if (templates == null) {
            templates = ArrayList()
        }
        templates?.clear()
        adapter?.notifyDataSetChanged()
        if (adapter == null) {
            // The same placeholder dimension is passed for both size arguments.
            adapter = TemplateAdapter(templates, this, width, width)
            // This only ever turns edit mode on; deleteSelected is what turns it off.
            adapter!!.selectionCallback = { selectedViews ->
                if (selectedViews.isNotEmpty()) {
                    view.setEditMode(true)
                }
            }
        }
        fetchTemplates()
    }


    @SuppressLint("CheckResult")
    private fun fetchTemplates() {
        if (disposable != null && !disposable!!.isDisposed) {
            disposable!!.dispose()
        }
        loading.set(true)
        // Sorting and copying into the shared list happen in map, before the subscriber notifies
        // the adapter and checks for emptiness.
        disposable = CustomTemplateRepository.getInstance()
            .loadTemplates()
            .map { templates ->
                // Newest first
                templates.sortByDescending { it.updateTime }
                this.templates?.clear()
                this.templates?.addAll(templates)
            }
            .subscribe({
                adapter?.notifyDataSetChanged()
                view.showEmptyState(templates!!.isEmpty())
                loading.set(false)
            }, {
                view.showEmptyState(true)
                loading.set(false)
                LogUtil.debug(TAG, it?.message)
            })
    }

    override fun onTemplateClick(template: Template) {
        val intent = Intent(IEmojiApp.context, EditActivity::class.java)
        intent.putExtra("template", template)
        view.startIntent(intent)
    }

    override fun deleteSelected() {
        // Returns without doing anything when there is no adapter or its list is null.
        adapter?.templates ?: return
        val deleted = mutableListOf<Template>()
        // Items are only collected here and removed after the loop, so the selected indices keep
        // pointing at the right items; positions at or past the list size are skipped.
        for (index in adapter!!.selectedPositions) {
            if (index < adapter!!.templates!!.size) {
                // Each delete request is sent on its own, with failures passed to ErrorConsumer;
                // the item leaves the local list whether or not the request succeeds.
                CustomTemplateRepository.getInstance()
                    .deleteTemplate(adapter!!.templates!![index].templateId!!)
                    .subscribe({}, ErrorConsumer)
                deleted.add(adapter!!.templates!![index])
            }
        }
        adapter!!.templates?.removeAll(deleted)
        adapter!!.selectedPositions.clear()
        adapter!!.notifyDataSetChanged()
        view.setEditMode(false)
        view.showEmptyState(adapter!!.templates!!.isEmpty())
    }

    override fun dispose() {
        disposable?.dispose()
    }

    companion object {
        private const val TAG = "LibraryPresenter"
    }

}
