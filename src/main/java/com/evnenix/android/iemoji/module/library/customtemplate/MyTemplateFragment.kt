/*
 * Shows the user's templates in a two-column grid and manages multi-select deletion around the
 * adapter's selectedPositions list. initViews creates a LibraryPresenter, refreshes, wires the
 * grid to the presenter's adapter and hooks the delete icon to a confirm dialog. Selection state
 * lives only in the adapter: clearSelectedTemplates restyles the selected rows, empties that list
 * and leaves edit mode. A tap that lands outside every row's image and title also clears the
 * selection. onDestroyView hands disposal to the presenter.
 */
package com.evnenix.android.iemoji.module.library.customtemplate

import android.content.Intent
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.evnenix.android.iemoji.R
import com.evnenix.android.iemoji.module.base.BaseFragment
import com.evnenix.android.iemoji.module.library.LibraryActivity
import com.evnenix.android.iemoji.util.hideView
import com.evnenix.android.iemoji.util.showView
import com.evnenix.android.iemoji.util.TouchUtil
import com.evnenix.android.iemoji.widget.DeleteConfirmDialog

class MyTemplateFragment : BaseFragment(), CustomTemplateContract.View {
    /**
     * Null until initViews; every use goes through ?. so calls made earlier do nothing.
     */
    private var presenter: CustomTemplateContract.Presenter? = null

    override fun getLayoutId(): Int {
        return R.layout.fragment_my_template
    }

    override fun onResume() {
        super.onResume()
        // Reloads on every resume, in addition to the refresh issued from initViews.
        presenter?.refresh()
    }

    override fun initViews() {
        // Must be set before setupRecyclerView, which reads getAdapter() once; if that returns
        // null at this point the grid gets no adapter from this call.
        presenter = LibraryPresenter(this)
        presenter?.refresh()
        setupRecyclerView()
        requireView().findViewById<ImageView>(R.id.delete_icon).setOnClickListener {
            // show confirm delete dialog
            val deleteConfirmDialog = DeleteConfirmDialog(context!!)
            // Highlights are reset before deleteSelected, while selectedPositions still lists the
            // highlighted rows.
            deleteConfirmDialog.confirmListener = {
                resetItemHighlights()
                // delete confirmed
                presenter?.deleteSelected()
                deleteConfirmDialog.dismiss()
            }
            // Cancelling unselects every row and leaves edit mode, so the user starts over.
            deleteConfirmDialog.cancelListener = {
                // delete cancelled
                clearSelectedTemplates()
            }
            deleteConfirmDialog.show()
        }
    }

    private fun setupRecyclerView() {
        requireView().findViewById<RecyclerView>(R.id.recyclerview).layoutManager = GridLayoutManager(context, 2)
        requireView().findViewById<RecyclerView>(R.id.recyclerview)?.adapter = presenter?.getAdapter()
        requireView().findViewById<RecyclerView>(R.id.recyclerview).addOnItemTouchListener(object : RecyclerView.OnItemTouchListener {
            override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {}

            // Returning true intercepts the ACTION_UP, so the tap that clears selection is not
            // delivered to any row as a click; it returns true whether or not anything was
            // selected.
            override fun onInterceptTouchEvent(rv: RecyclerView, ev: MotionEvent): Boolean {
                // a tap outside any template's image and title leaves selection mode
                if(rv != null && ev != null && ev.actionMasked == MotionEvent.ACTION_UP){
                    // Null means the tap hit empty grid space below or between rows.
                    val child: View? = rv.findChildViewUnder(ev.x, ev.y)
                    if(child == null){
                        clearSelectedTemplates()
                        return true
                    }
                    val image = child.findViewById<ImageView>(R.id.myTemplate)
                    val title = child.findViewById<TextView>(com.zhihu.matisse.R.id.title)
                    // A row holding neither view counts as outside, so any tap on it clears.
                    if(image == null && title == null){
                        clearSelectedTemplates()
                        return true
                    }else{
                        // A tap on either the image or the title returns false and reaches the
                        // row's own click or long-click handling.
                        if(!TouchUtil.isTouchInside(image, ev) && !TouchUtil.isTouchInside(title, ev)){
                            clearSelectedTemplates()
                            return true
                        }
                    }
                }
                return false
            }

            override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}
        })
    }

    /**
     * Reset the highlighted templates currently selected, before deleting them
     */
    private fun resetItemHighlights() {
        // Only rows with a bound view holder are restyled; off-screen positions are skipped, and
        // bind resets the background when they are rebound.
        presenter?.let {
            it.getAdapter()?.selectedPositions?.forEach {
                // The first apply clears any pulse animation when the view exists; the second, via
                // ?., removes the border only on a non-null view.
                requireView().findViewById<RecyclerView>(R.id.recyclerview).findViewHolderForAdapterPosition(it)?.itemView.apply {
                    this?.clearAnimation()
                }?.apply {
                    this.setBackgroundResource(0)
                }
            }
        }
    }

    /**
     * The result tells the caller whether there was a selection to clear: false when the
     * presenter, adapter or selection is missing or empty.
     */
    fun clearSelectedTemplates(): Boolean {
        // if is in delete mode, reset background
        presenter?.let {
            if(it.getAdapter() != null && it.getAdapter()!!.selectedPositions.isNotEmpty()){
                it.getAdapter()?.let { adapter ->
                    // reset styles
                    adapter.selectedPositions.forEach {
                        requireView().findViewById<RecyclerView>(R.id.recyclerview).findViewHolderForAdapterPosition(it)?.itemView.apply {
                            this?.clearAnimation()
                        }?.apply {
                            this.setBackgroundResource(0)
                        }
                    }
                    // clear selected list
                    adapter.selectedPositions.clear()
                    // switch edit mode
                    setEditMode(false)
                }
                return true
            }
        }
        return false
    }

    override fun showEmptyState(show: Boolean) {
        if (show) {
            requireView().findViewById<TextView>(R.id.template_empty_text_top).text = getString(R.string.have_no_template)
            requireView().findViewById<TextView>(R.id.template_empty_text_bottom).text = getString(R.string.try_make_template)
            requireView().findViewById<RelativeLayout>(R.id.empty_view).visibility = View.VISIBLE
        } else {
            requireView().findViewById<RelativeLayout>(R.id.empty_view).visibility = View.GONE
        }
    }

    /**
     * Requires the host activity to be a LibraryActivity; the cast throws otherwise.
     */
    override fun setEditMode(isEditMode: Boolean) {
        (activity as LibraryActivity).setChooseButtonVisible(!isEditMode)
        // Edit mode shows the delete icon and hides the activity's choose button in its place.
        if(isEditMode){
            requireView().findViewById<View>(R.id.delete_icon).showView()
        }else{
            requireView().findViewById<View>(R.id.delete_icon).hideView()
        }
    }

    override fun startIntent(intent: Intent) {
        startActivity(intent)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Runs on each view teardown; a new view gets a fresh presenter from initViews.
        presenter?.dispose()
    }

}
