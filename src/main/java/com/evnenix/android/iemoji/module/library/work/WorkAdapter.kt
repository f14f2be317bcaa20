/*
 * Shows WorkInfo entries as GIF tiles in a RecyclerView and tracks which positions are selected
 * for deletion. A long press starts a selection. While any position is selected, a tap selects its
 * tile instead of calling the click listener, and no tap removes a selection. Each new selection
 * gets a red border and a pulse, and the whole selection is passed to selectionListener. A null
 * list shows no items.
 */
package com.evnenix.android.iemoji.module.library.work

import android.graphics.drawable.BitmapDrawable
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.evnenix.android.iemoji.R
import com.evnenix.android.iemoji.app.IEmojiApp
import com.evnenix.android.iemoji.common.glide.GlideApp
import com.evnenix.android.iemoji.data.WorkInfo
import com.evnenix.android.iemoji.util.AnimationHelper
import com.evnenix.android.iemoji.util.BitmapUtil
import com.evnenix.android.iemoji.widget.RationImageView

class WorkAdapter(val works: ArrayList<WorkInfo>?, val listener: OnGifClickListener?, width: Float,
                  height: Float) : RecyclerView.Adapter<WorkAdapter.WorkViewHolder>(){
    interface OnGifClickListener {
        fun onGifClick(gifUrl: String, gifView: View)
    }

    /**
     * Built once in init from the given width and height and shared by every binding.
     */
    private val placeholderDrawable: BitmapDrawable

    init {
        val placeholderSize = IEmojiApp.context.resources.getDimension(R.dimen.home_item_placeholder)

        val bitmap = BitmapUtil.createCenteredBitmap(
                IEmojiApp.context.resources,
                R.drawable.ic_home_item_placeholder,
                width, height, placeholderSize, placeholderSize)
        placeholderDrawable = BitmapDrawable(IEmojiApp.context.resources, bitmap)
    }

    var selectionListener: ((List<Int>) -> Unit)? = null
    /**
     * Holds positions rather than items, so each entry refers to the list order at the time it was
     * chosen.
     */
    val selectedPositions: MutableList<Int> = ArrayList()

    override fun getItemCount(): Int {
        return works?.size ?: 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WorkViewHolder {
        return WorkViewHolder(parent)
    }

    override fun onBindViewHolder(holder: WorkViewHolder, position: Int) {
        // getItemCount reports zero for a null list, so binding happens only when the list exists.
        works?.let {
            holder.bind(it[position], position)
        }
    }

    inner class WorkViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context)
            .inflate(R.layout.item_work, parent, false)) {

        fun bind(item: WorkInfo, position: Int) {
            val itemView = itemView
            // Holders are reused across positions, so the border follows this item's selection,
            // not the last binding's.
            if (selectedPositions.contains(position)) {
                itemView.setBackgroundResource(R.drawable.red_rect_border)
            } else {
                // Clears any view animation left from an earlier binding of this reused view.
                itemView.clearAnimation()
                itemView.setBackgroundResource(0)
            }
            GlideApp.with(IEmojiApp.context).asGif()
                    .load(item.gifUrl)
                    .placeholder(placeholderDrawable)
                    .into(itemView.findViewById<RationImageView>(R.id.gifview)!!)

            // Listeners are set again on each bind and capture that bind's item and position.
            itemView.setOnClickListener {
                if (selectedPositions.isEmpty()) {
                    // gifUrl is non-null for items loaded by MyWorkPresenter, which filters out
                    // entries without a path.
                    listener?.onGifClick(item.gifUrl!!, itemView.findViewById<RationImageView>(R.id.gifview)!!)
                } else {
                    // The border is set even for a position already selected; the listener and the
                    // pulse run only on a new addition.
                    itemView.setBackgroundResource(R.drawable.red_rect_border)
                    if (!selectedPositions.contains(position)) {
                        selectedPositions.add(position)
                        selectionListener?.invoke(selectedPositions)
                        AnimationHelper.startPulseAnimation(itemView)
                    }
                }
            }

            itemView.setOnLongClickListener {
                itemView.setBackgroundResource(R.drawable.red_rect_border)
                if (!selectedPositions.contains(position)) {
                    selectedPositions.add(position)
                    selectionListener?.invoke(selectedPositions)
                    AnimationHelper.startPulseAnimation(itemView)
                }
                // Returning true consumes the long press, so no click follows it.
                true
            }

        }
    }
}
