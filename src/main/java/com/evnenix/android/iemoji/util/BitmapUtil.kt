/*
 * Bitmap helpers: scaling a resource image onto a centred canvas, writing a bitmap to a PNG file,
 * and drawing a drawable resource at a given size through the app-wide context.
 */
package com.evnenix.android.iemoji.util

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.support.v4.content.ContextCompat
import com.evnenix.android.iemoji.app.IEmojiApp
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream

object BitmapUtil {

    fun createCenteredBitmap(resources: Resources, resId: Int,
                             canvasWidth: Float, canvasHeight: Float,
                             customWidth: Float, customHeight: Float)
            : Bitmap {

        var originBitmap = BitmapFactory.decodeResource(resources, resId)
        val scaleBitmap = Bitmap.createScaledBitmap(originBitmap, customWidth.toInt(), customHeight.toInt(), false)
        val newBitmap = Bitmap.createBitmap(canvasWidth.toInt(), canvasHeight.toInt(), scaleBitmap.config)
        val canvas = Canvas(newBitmap)
        // Offsets centre the image, e.g. a 60×40 image on a 100×100 canvas is drawn at (20, 30);
        // an image larger than the canvas gets negative offsets and is cropped.
        canvas.drawBitmap(scaleBitmap, (canvasWidth - customWidth) / 2, (canvasHeight - customHeight) / 2, null)
        originBitmap.recycle()
        return newBitmap
    }

    /**
     * Save [bitmap] to [path] file in PNG format.
     */
    @Throws(FileNotFoundException::class)
    fun saveBitmapAsPng(bitmap: Bitmap, path: String): File {
        val file = File(path)
        val os = FileOutputStream(file)
        // PNG is lossless, so the quality argument 85 has no effect; a file that cannot be opened
        // throws FileNotFoundException before anything is written.
        bitmap.compress(Bitmap.CompressFormat.PNG, 85, os)
        os.flush()
        os.close()

        return file
    }

    fun loadDrawableBitmap(resId: Int, width: Int, height: Int): Bitmap {
        val drawable = ContextCompat.getDrawable(IEmojiApp.context, resId)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // The drawable is stretched to fill the whole width × height ARGB_8888 bitmap.
        drawable!!.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)
        return bitmap
    }

}
