/*
 * Converts dp and sp to pixels using the context's display metrics, reads the screen width,
 * measures the distance and angle between two points, and produces rotated or tinted bitmaps.
 * Every function is stateless except tintBitmap, which reuses the shared paint and overwrites its
 * color filter on each call.
 */
package com.evnenix.android.iemoji.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import kotlin.math.atan2
import kotlin.math.pow
import kotlin.math.sqrt

object DrawUtil {
    fun dpToPx(context: Context, dp: Int): Float {
        val density = context.resources.displayMetrics.density
        return dp * density
    }

    fun spToPx(context: Context, sp: Int): Float {
        val scaledDensity = context.resources.displayMetrics.scaledDensity
        return sp * scaledDensity
    }

    fun getScreenWidth(context: Context): Int {
        val metrics = context.resources.displayMetrics
        return metrics.widthPixels
    }

    fun distance(x1: Float, y1: Float, x2: Float, y2: Float): Float {
        return sqrt((x2 - x1).toDouble().pow(2.0) + (y2 - y1).toDouble().pow(2.0)).toFloat()
    }

    fun angle(x1: Float, y1: Float, x2: Float, y2: Float): Float {
        val degrees = Math.toDegrees(atan2((y2 - y1).toDouble(), (x2 - x1).toDouble())).toFloat()
        // atan2 returns -180..180, so negative results get 360 added. Because y grows downward on
        // screen, (0,0) to (0,-1) gives -90, which becomes 270.
        return (if (degrees < 0) degrees + 360 else degrees) % 360
    }

    fun rotateBitmap(src: Bitmap, degree: Float): Bitmap {
        // The output keeps the source's width and height, so corners rotated outside that box are
        // cut off.
        val bitmap = Bitmap.createBitmap(src.width, src.height, src.config)
        val canvas = Canvas(bitmap)
        val matrix = Matrix().apply { setRotate(degree, src.width / 2f, src.height / 2f) }
        canvas.drawBitmap(src, matrix, null)
        return bitmap
    }

    private val paint = Paint()

    /**
     * The bitmap is changed in place, so it must be mutable for Canvas to accept it. SRC_IN keeps
     * each pixel's alpha and replaces its color with the given one.
     */
    fun tintBitmap(src: Bitmap, color: Int) {
        val filter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
        paint.colorFilter = filter
        Canvas(src).drawBitmap(src, 0f, 0f, paint)
    }
}
