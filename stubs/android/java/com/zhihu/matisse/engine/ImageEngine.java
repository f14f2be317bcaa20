/*
 * Stand-in for the library Matisse (com.zhihu.matisse, Zhihu's media picker), which can't be had
 * here. Written from the app's callers only (widget/MediaTypeBottomSheet.kt,
 * module/library/LibraryActivity.kt, common/glide/GlideImageEngine.kt): instead of its own picker
 * screens it hands the choice to the system's content picker.
 */
package com.zhihu.matisse.engine;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

/**
 * How the picker's screens load images (the app's implementation is GlideImageEngine). The
 * stand-in's system picker draws its own thumbnails, so nothing in the stand-in calls it.
 */
public interface ImageEngine {

    /** A still thumbnail of {@code uri}, {@code resize} pixels wide, into {@code imageView}. */
    void loadThumbnail(Context context, int resize, Drawable placeholder, ImageView imageView, Uri uri);

    /** A still thumbnail of the GIF at {@code uri}, {@code resize} pixels wide. */
    void loadGifThumbnail(Context context, int resize, Drawable placeholder, ImageView imageView, Uri uri);

    /** The full image at {@code uri}, fitted to resizeX x resizeY. */
    void loadImage(Context context, int resizeX, int resizeY, ImageView imageView, Uri uri);

    /** The animated GIF at {@code uri}, at resizeX x resizeY. */
    void loadGifImage(Context context, int resizeX, int resizeY, ImageView imageView, Uri uri);
}
