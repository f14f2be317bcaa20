/*
 * Shows TemplateProtocol items as rows of an image and a title, loading each image with Glide over
 * one placeholder. The placeholder is built once in init from the given width and height. Pages
 * are appended through setTemplates, and a row tap passes the item's templateId to the listener.
 */
package com.evnenix.android.iemoji.module.home.gif

import android.graphics.drawable.BitmapDrawable
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import com.evnenix.android.iemoji.R
import com.evnenix.android.iemoji.app.IEmojiApp
import com.evnenix.android.iemoji.common.glide.GlideApp
import com.evnenix.android.iemoji.data.TemplateProtocol
import com.evnenix.android.iemoji.util.BitmapUtil
import com.evnenix.android.iemoji.widget.RationImageView

class TemplateAdapter(
  private var templates: ArrayList<TemplateProtocol>?,
  val listener: OnTemplateClickListener?,
  width: Float,
  height: Float
) :
  RecyclerView.Adapter<TemplateAdapter.TemplateViewHolder>() {

  interface OnTemplateClickListener{
    fun onTemplateClick(templateId:String)
  }
  private val placeholder: BitmapDrawable
  /**
   * The placeholder icon is sized by home_item_placeholder and centered in a width by height
   * bitmap that every row shares.
   */
  init {
    val placeholderSize = IEmojiApp.context.resources.getDimension(R.dimen.home_item_placeholder)
    val placeholderBitmap = BitmapUtil.createCenteredBitmap(
      IEmojiApp.context.resources,
      R.drawable.ic_home_item_placeholder,
      width,
      height,
      placeholderSize,
      placeholderSize
    )
    placeholder = BitmapDrawable(IEmojiApp.context.resources, placeholderBitmap)
  }
  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TemplateViewHolder {
    return TemplateViewHolder(parent)
  }

  override fun getItemCount(): Int {
    // A null list counts as empty, so onBindViewHolder is never asked to bind from it.
    return if (templates == null) 0 else templates!!.size
  }

  override fun onBindViewHolder(holder: TemplateViewHolder, position: Int) {
    templates?.apply { holder.bind(this[position]) }
  }

  fun setTemplates(templates:Array<TemplateProtocol>){
    // Appends instead of replacing; a null list gains nothing, and every visible row is rebound
    // either way.
    this.templates?.addAll(templates)
    notifyDataSetChanged()
  }

  inner class TemplateViewHolder(parent: ViewGroup) :
    RecyclerView.ViewHolder(
      LayoutInflater.from(parent.context).inflate(R.layout.template_list, parent, false)
    ) {
    fun bind(item: TemplateProtocol) {
      GlideApp.with(IEmojiApp.context)
        .load(item.imageUrl)
        .placeholder(placeholder)
        .into(itemView.findViewById<RationImageView>(R.id.myTemplate)!!)
      itemView.findViewById<TextView>(R.id.title)!!.text = item.title
      // With a null listener a tap does nothing; a null templateId throws on tap.
      itemView.setOnClickListener { listener?.onTemplateClick(item.templateId!!) }
    }
  }
}
