/*
 * Adapts Matisse's ImageEngine to the generated GlideApp API so the picker's thumbnails and
 * previews load through Glide. Thumbnails always decode as still bitmaps with the given
 * placeholder and a center crop. Full-size images are loaded at high priority within the requested
 * bounds, and only loadGifImage keeps GIF animation.
 */
package com.evnenix.android.iemoji.common.glide

import android.content.Context
import android.graphics.drawable.Drawable
import android.net.Uri
import android.widget.ImageView
import com.bumptech.glide.Priority
import com.zhihu.matisse.engine.ImageEngine

class GlideImageEngine : ImageEngine {
    /**
     * The resize argument is ignored here, so the thumbnail size comes from the ImageView's own
     * bounds.
     */
    override fun loadThumbnail(context: Context, resize: Int, placeholder: Drawable, imageView: ImageView, uri: Uri) {
        GlideApp.with(context)
            .asBitmap()
            .load(uri)
            .placeholder(placeholder)
            .centerCrop()
            .into(imageView)
    }

    /**
     * Because of asBitmap, a GIF thumbnail shows one still frame, cropped to a resize-by-resize
     * square.
     */
    override fun loadGifThumbnail(context: Context, resize: Int, placeholder: Drawable, imageView: ImageView, uri: Uri) {
        GlideApp.with(context)
            .asBitmap()
            .load(uri)
            .placeholder(placeholder)
            .override(resize, resize)
            .centerCrop()
            .into(imageView)
    }

    override fun loadImage(context: Context,  resizeX: Int, resizeY: Int, imageView: ImageView, uri: Uri) {
        GlideApp.with(context)
            .load(uri)
            .override(resizeX, resizeY)
            .priority(Priority.HIGH)
            .fitCenter()
            .into(imageView)
    }

    /**
     * No transform is set, so Glide picks one from the ImageView's scale type when loading into
     * it.
     */
    override fun loadGifImage(context: Context, resizeX: Int, resizeY: Int, imageView: ImageView, uri: Uri) {
        GlideApp.with(context)
            .asGif()
            .load(uri)
            .override(resizeX, resizeY)
            .priority(Priority.HIGH)
            .into(imageView)
    }
}
