/*
 * Binds a list of Template items into grid rows, each showing its local image through Glide with a
 * centered placeholder, plus its title. Selection is kept in selectedPositions, which the hosting
 * fragment reads and clears. While it is empty a tap opens the template once its subtitles load; a
 * long press adds the row, and while the list is non-empty taps add rows too. Each addition
 * reports the list through selectionCallback.
 */
package com.evnenix.android.iemoji.module.library.customtemplate

import android.graphics.drawable.BitmapDrawable
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.evnenix.android.iemoji.R
import com.evnenix.android.iemoji.app.IEmojiApp
import com.evnenix.android.iemoji.common.glide.GlideApp
import com.evnenix.android.iemoji.data.Template
import com.evnenix.android.iemoji.util.AnimationHelper
import com.evnenix.android.iemoji.util.BitmapUtil

import io.reactivex.functions.Action

class TemplateAdapter(
    val templates: ArrayList<Template>?,
    val clickListener: OnTemplateClickListener?,
    itemWidth: Float,
    itemHeight: Float
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Receives the live selectedPositions list, not a copy, after each newly added position.
     */
    var selectionCallback: ((List<Int>) -> Any)? = null

    /**
     * Adapter positions in the order they were picked, without duplicates; an empty list means
     * normal tap-to-open mode.
     */
    val selectedPositions: MutableList<Int> = ArrayList()

    private val placeholderDrawable: BitmapDrawable

    /**
     * Built once per adapter: a bitmap of itemWidth by itemHeight with the placeholder icon
     * centered at placeholderSize square, shared by every row.
     */
    init {
        val placeholderSize = IEmojiApp.context.resources.getDimension(R.dimen.home_item_placeholder)
        val placeholderBitmap = BitmapUtil.createCenteredBitmap(
            IEmojiApp.context.resources,
            R.drawable.ic_home_item_placeholder,
            itemWidth,
            itemHeight,
            placeholderSize,
            placeholderSize
        )

        placeholderDrawable = BitmapDrawable(IEmojiApp.context.resources, placeholderBitmap)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindItemHolder(holder as ItemHolder, position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return createItemHolder(parent, viewType)
    }

    fun createItemHolder(parent: ViewGroup, viewType: Int): ItemHolder {
        return ItemHolder(parent)
    }

    fun bindItemHolder(holder: ItemHolder, position: Int) {
        // With null templates nothing is bound; getItemCount reports 0 then, so this is not
        // reached.
        templates?.let {
            holder.bind(it[position], position)
        }
    }

    override fun getItemCount(): Int {
        return if (templates == null) 0 else templates.size
    }

    inner class ItemHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(
            R.layout.custom_template_list, parent, false
        )
    ) {
        fun bind(item: Template, position: Int) {
            // Recycled holders may carry another row's red border; a row rebound while still
            // selected loses its border too.
            itemView.setBackgroundResource(0)

            GlideApp.with(IEmojiApp.context)
                .load(item.localImage)
                .placeholder(placeholderDrawable)
                .thumbnail()
                .into(itemView.findViewById<ImageView>(R.id.myTemplate)!!)
            itemView.findViewById<TextView>(R.id.title)!!.setText(item.title)

            // The listener captures the position from this bind, and that value is what gets
            // stored.
            itemView.setOnClickListener {
                if(selectedPositions.isEmpty()){
                    // The click reaches the listener only after initSubtitlesContent completes; on
                    // error it is just logged and no click is reported.
                    item.initSubtitlesContent().subscribe(Action {
                        clickListener?.onTemplateClick(item)
                    }, ErrorConsumer)
                }else{
                    // Repeated taps on a selected row reapply the border but neither duplicate the
                    // position nor restart the pulse.
                    itemView.setBackgroundResource(R.drawable.red_rect_border)
                    if(!selectedPositions.contains(position)){
                        selectedPositions.add(position)
                        selectionCallback?.invoke(selectedPositions)
                        AnimationHelper.startPulseAnimation(itemView)
                    }
                }

            }

            // A long press always selects, which is how selection mode starts from an empty list;
            // returning true consumes the event.
            itemView.setOnLongClickListener {
                itemView.setBackgroundResource(R.drawable.red_rect_border)
                if(!selectedPositions.contains(position)){
                    selectedPositions.add(position)
                    selectionCallback?.invoke(selectedPositions)
                    AnimationHelper.startPulseAnimation(itemView)
                }
                true
            }
        }
    }

    interface OnTemplateClickListener {
        fun onTemplateClick(template: Template)
    }

    companion object {
    }
}
