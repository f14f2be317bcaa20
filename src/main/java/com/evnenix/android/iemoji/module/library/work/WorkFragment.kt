/*
 * Shows a vertical list from MyWorkPresenter's adapter with selection and deletion. initViews
 * creates the presenter, loads data and wires the list and the delete icon. The delete icon's
 * confirmation dialog resets row highlights before asking the presenter to delete. Taps that miss
 * a row's image drop the selection, which hides the delete icon and shows the activity's choose
 * button again. The presenter refreshes on each resume and is disposed with the views.
 */
package com.evnenix.android.iemoji.module.library.work

import android.app.Activity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View

import com.evnenix.android.iemoji.R
import com.evnenix.android.iemoji.module.base.BaseFragment
import com.evnenix.android.iemoji.module.library.LibraryActivity
import com.evnenix.android.iemoji.util.TouchUtil
import com.evnenix.android.iemoji.util.hideView
import com.evnenix.android.iemoji.util.showView
import com.evnenix.android.iemoji.widget.DeleteConfirmDialog
import com.evnenix.android.iemoji.widget.RationImageView

import kotlinx.android.synthetic.main.fragment_my_work.*

class WorkFragment : BaseFragment(), WorkContract.View {

    private var presenter: MyWorkPresenter? = null

    override fun getLayoutId(): Int {
        return R.layout.fragment_my_work
    }

    override fun initViews() {
        presenter = MyWorkPresenter(this)
        presenter?.refresh()
        setupRecyclerView()
        delete_icon.setOnClickListener {
            // On confirm, highlights are reset while the selected positions are still intact, and
            // only then is the presenter asked to delete; on cancel the whole selection is
            // dropped.
            val dialog = DeleteConfirmDialog(context!!)
            dialog.confirmListener = {
                clearSelectedHighlights()
                presenter?.deleteSelected()
                dialog.dismiss()
            }
            dialog.cancelListener = {
                clearSelection()
            }
            dialog.show()
            dialog.setConfirmText(getString(R.string.confirm_delete_work))
        }
    }

    private fun setupRecyclerView() {
        recyclerview.adapter = presenter?.getAdapter()
        recyclerview.layoutManager = LinearLayoutManager(context)
        recyclerview.addItemDecoration(presenter!!.createItemDecoration())
        // A tap that does not land on a template image clears the selection
        recyclerview.addOnItemTouchListener(object : RecyclerView.OnItemTouchListener {
            override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
                // Only the finger-up event is checked. Returning true intercepts the gesture, and
                // since onTouchEvent is empty, a tap on empty space, on a row without a gifview,
                // or beside the image clears the selection and never reaches the row.
                if (rv != null && e != null && e.actionMasked == MotionEvent.ACTION_UP) {
                    val view = rv.findChildViewUnder(e.x, e.y) ?: run {
                        clearSelection()
                        return true
                    }
                    val imageView = view.findViewById<RationImageView>(R.id.gifview) ?: run {
                        clearSelection()
                        return true
                    }
                    if (!TouchUtil.isTouchInside(imageView, e)) {
                        clearSelection()
                        return true
                    }
                }
                // Taps on the image itself pass through to the row.
                return false
            }

            override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}
            override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {}
        })
    }

    override fun showEmptyState(isEmpty: Boolean) {
        if (isEmpty) {
            template_empty_text_top.text = getString(R.string.have_no_work)
            template_empty_text_bottom.text = getString(R.string.try_make_work)
            empty_view.visibility = View.VISIBLE
        } else {
            empty_view.visibility = View.GONE
        }
    }

    override fun getHostActivity(): Activity {
        return activity as Activity
    }

    override fun setDeleteIconVisible(visible: Boolean) {
        (activity as LibraryActivity).setChooseButtonVisible(!visible)
        if (visible) {
            delete_icon.showView()
        } else {
            delete_icon.hideView()
        }
    }

    // Unlike clearSelection, this leaves selectedPositions untouched so the delete that follows
    // can still use them; findViewHolderForAdapterPosition gives null for rows not laid out, so
    // only those on screen are reset.
    private fun clearSelectedHighlights() {
        presenter?.let {
            it.getAdapter()?.let {
                for (index in it.selectedPositions) {
                    val viewHolder = recyclerview.findViewHolderForAdapterPosition(index)
                    val view = viewHolder?.itemView
                    view?.clearAnimation()
                    view?.setBackgroundResource(0)
                }
            }
        }
    }

    // Returns true only when there was a selection to clear, after resetting visible rows,
    // emptying selectedPositions and hiding the delete icon.
    fun clearSelection(): Boolean {
        if (presenter != null && !presenter!!.getAdapter().selectedPositions.isEmpty()) {
            val adapter = presenter!!.getAdapter()
            for (index in adapter.selectedPositions) {
                val viewHolder = recyclerview.findViewHolderForAdapterPosition(index)
                val view = viewHolder?.itemView
                view?.clearAnimation()
                view?.setBackgroundResource(0)
            }
            adapter.selectedPositions.clear()
            setDeleteIconVisible(false)
            return true
        }
        return false
    }

    override fun onResume() {
        super.onResume()
        // Reloads on every resume, in addition to the refresh in initViews.
        presenter?.refresh()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        presenter?.dispose()
    }
}
