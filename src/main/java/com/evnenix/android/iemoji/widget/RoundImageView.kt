/*
 * Shows the image as a circle. onMeasure shrinks the view to a square and keeps half its side as
 * the radius. onDraw turns the drawable into a bitmap, scales it through a BitmapShader so its
 * shorter side spans the diameter, and fills a circle with that shader.
 */
package com.evnenix.android.iemoji.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.support.v7.widget.AppCompatImageView
import android.util.AttributeSet

class RoundImageView : AppCompatImageView {
    private val paint = Paint()
    private var radius : Int = 0
    private var scale : Float = 0f;
    
    constructor(context: Context) : super(context)  {
        paint.isAntiAlias = true
        paint.isFilterBitmap = true
    }
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)  {
        paint.isAntiAlias = true
        paint.isFilterBitmap = true
    }
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)  {
        paint.isAntiAlias = true
        paint.isFilterBitmap = true
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val width=getMeasuredWidth()
        val height=getMeasuredHeight()
        val min = Math.min(width, height)
        // For a 150 by 100 px measure, the view becomes 100 by 100 and the radius 50.
        radius = min / 2
        setMeasuredDimension(min, min)
    }

    override fun onDraw(canvas: Canvas) {
        if (drawable==null) return
        val bitmap = drawable.toBitmap()
        val shader = BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        // With radius 50 and a 400 by 200 bitmap, scale is 100 / 200 = 0.5, so the bitmap maps to
        // 200 by 100 and the circle shows its left 100 px square.
        scale = (2 * radius).toFloat() / Math.min(bitmap.height, bitmap.width)
        val matrix = Matrix()
        matrix.setScale(scale, scale)
        shader.setLocalMatrix(matrix)
        paint.shader = shader
        canvas.drawCircle(radius.toFloat(), radius.toFloat(), radius.toFloat(), paint)
    }
    
    private fun Drawable.toBitmap() :Bitmap{
        // A BitmapDrawable hands back its existing bitmap; any other drawable is rendered into a
        // new bitmap on every draw.
        if(this is BitmapDrawable) return bitmap
        val bitmap:Bitmap
        if(this is BitmapDrawable) bitmap = this.bitmap
        else{
            // A colour or shape drawable has no intrinsic size (-1); it fills the view instead.
            val w = if (intrinsicWidth > 0) intrinsicWidth else this@RoundImageView.width
            val h = if (intrinsicHeight > 0) intrinsicHeight else this@RoundImageView.height
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            setBounds(0, 0, w, h)
            this.draw(canvas)
        }
        return bitmap
    }
}
