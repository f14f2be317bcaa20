/*
 * Draws the image with rounded corners in three passes. First the drawable is rendered through the
 * ImageView's imageMatrix into a view-sized bitmap. Then that bitmap is masked by a rounded
 * rectangle inside the padding. Finally the result is drawn onto the view. One paint serves both
 * the mask and the final draw, so its xfermode must be reset between them.
 */
package com.evnenix.android.iemoji.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.support.v7.widget.AppCompatImageView
import android.util.AttributeSet
import com.evnenix.android.iemoji.R
import com.evnenix.android.iemoji.util.DrawUtil

/**
 * 圆角矩形图片
 */
open class RoundRectImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {
    private val paint: Paint = Paint().apply {
        isAntiAlias = true
        isFilterBitmap = true
    }
    private val xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)

    //圆角半径，默认为0，即矩形
    private val cornerRadius:Float

    init {
        //获取自定义的圆角大小
        val array = context.obtainStyledAttributes(attrs, R.styleable.RoundRectImageView)
        cornerRadius = array.getDimension(R.styleable.RoundRectImageView_cornerRadius, DrawUtil.dpToPx(context,0))
        array.recycle()
    }

    override fun onDraw(canvas: Canvas) {
        val drawable = drawable
        val bitmap = if (drawable != null) {
            drawableToBitmap(drawable)
        } else {
            super.onDraw(canvas)
            return
        }
        val round = roundBitmap(bitmap, cornerRadius)
        // Both rectangles are the view's size, so the bitmap is copied 1:1.
        val rect1 = Rect(0, 0, round.width, round.height)
        val rect2 = Rect(0, 0, width, height)
        // roundBitmap left SRC_IN on the shared paint. Clearing it draws the result normally,
        // instead of keeping only the pixels where the view already has content.
        paint.xfermode = null
        canvas.drawBitmap(round, rect1, rect2, paint)
    }

    private fun roundBitmap(bitmap: Bitmap, radius: Float): Bitmap {
        val output = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        val rect = Rect(paddingLeft, paddingTop, bitmap.width - paddingRight, bitmap.height - paddingBottom)
        val rectF = RectF(rect)

        // Starts fully transparent, so the corners and padding outside the rounded rectangle stay
        // transparent after masking.
        canvas.drawARGB(0, 0, 0, 0)
        paint.color = Color.WHITE
        canvas.drawRoundRect(rectF, radius, radius, paint)
        paint.xfermode = xfermode
        // SRC_IN keeps source pixels only where the white rounded rectangle was drawn, so the
        // padding area and the cut corners drop out.
        canvas.drawBitmap(bitmap, rect, rect, paint)
        return output
    }

    private fun drawableToBitmap(drawable: Drawable): Bitmap {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // Rendering through imageMatrix inside the padding keeps the ImageView's scaleType
        // placement at the view's size.
        canvas.translate(paddingLeft.toFloat(), paddingTop.toFloat())
        canvas.concat(imageMatrix)
        drawable.draw(canvas)
        return bitmap
    }
}
