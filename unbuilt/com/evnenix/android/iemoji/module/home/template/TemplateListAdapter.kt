/*
 * Shows TemplateProtocol items as rows with an image and a title in a RecyclerView, and reports
 * the tapped item's templateId to the listener given at construction. addTemplates appends to the
 * same list the adapter reads from and refreshes the rows. All rows share one placeholder
 * drawable, built once per adapter.
 */
package com.evnenix.android.iemoji.module.home.template

import android.graphics.drawable.BitmapDrawable
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import com.evnenix.android.iemoji.R
import com.evnenix.android.iemoji.app.IEmojiApp
import com.evnenix.android.iemoji.data.TemplateProtocol
import com.evnenix.android.iemoji.util.BitmapUtils
import com.evnenix.android.iemoji.util.DisplayUtils
import com.evnenix.android.iemoji.util.ImageLoader
import kotlinx.android.synthetic.main.template_list.view.*

class TemplateListAdapter(private val templates: ArrayList<TemplateProtocol>,
                          val clickListener: OnTemplateClickListener)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    // Built from the screen width minus the item margin, the item image height, and the
    // placeholder dimension passed twice, all read through the app context, so the adapter needs
    // no Context of its own.
    private val placeholder = BitmapUtils.decodeResource(IEmojiApp.context.resources,
            R.drawable.ic_home_item_placeholder,
            DisplayUtils.getScreenWidth(IEmojiApp.context) -
                    IEmojiApp.context.resources.getDimension(R.dimen.home_item_margin),
            IEmojiApp.context.resources.getDimension(R.dimen.home_item_image_height),
            IEmojiApp.context.resources.getDimension(R.dimen.home_item_placeholder),
            IEmojiApp.context.resources.getDimension(R.dimen.home_item_placeholder)).let { BitmapDrawable(IEmojiApp.context.resources, it) }

    fun addTemplates(templates: Array<TemplateProtocol>) {
        this.templates.addAll(templates)
        // Redraws every row, not only the appended range.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = templates.count()

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // onCreateViewHolder only creates TemplateListViewHolder, so this branch binds every row.
        when (holder) {
            is TemplateListViewHolder -> holder.bind(templates[position], position)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return TemplateListViewHolder(parent)
    }

    // Declared inner so that bind can use the adapter's placeholder and clickListener.
    inner class TemplateListViewHolder(parent: ViewGroup)
        : RecyclerView.ViewHolder(LayoutInflater.from(parent.context)
            .inflate(R.layout.template_list, parent, false)) {
        fun bind(item: TemplateProtocol, position: Int) {
            ImageLoader.with(itemView.context)
                    .load(item.imageUrl)
                    .placeholder(placeholder)
                    .into(itemView.myTemplate)
            itemView.title.text = item.title
            // The item's templateId must be non-null by the time it is tapped, or the !! throws.
            itemView.setOnClickListener { clickListener.onTemplateClick(item.templateId!!) }
        }
    }

    interface OnTemplateClickListener {
        fun onTemplateClick(templateId: String)
    }
}
