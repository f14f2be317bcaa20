/*
 * Draws a rectangular progress outline. A stroked rectangle path inset by 10 px is traced from its
 * start up to the fraction mProgress of its length. Setting mProgress triggers a redraw, and
 * animateProgress animates it through the mProgress property.
 */
package com.evnenix.android.iemoji.widget.loading

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathMeasure
import android.util.AttributeSet
import android.view.View
import com.evnenix.android.iemoji.R

/**
 * 方形的加载动画
 */
class RectLoadingView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : View(context, attrs, defStyleAttr) {
    private val paint: Paint = Paint()
    private val rectPath: Path = Path()// 整个矩形的路径
    private val progressPath: Path = Path() // 有进度的路径
    private val pathMeasure: PathMeasure = PathMeasure()

    var mProgress = 0f
        set(value) {
            field = value
            invalidate()
        }

    init {
        paint.flags = Paint.ANTI_ALIAS_FLAG
        paint.style = Paint.Style.STROKE
        paint.color = context.resources.getColor(R.color.normal_green)
        paint.strokeWidth = 20f
    }

    override fun onDraw(canvas: Canvas?) {
        // The rectangle path is built only on the first draw, from the size at that moment, and a
        // later size change does not rebuild it.
        if (rectPath.isEmpty) {
            rectPath.addRect(10f, 10f, width - 10f, height - 10f, Path.Direction.CW)
            pathMeasure.setPath(rectPath, false)
        }
        progressPath.reset()
        val stop = mProgress * pathMeasure.length
        // Near the end the whole rectangle is drawn instead of a segment. For example, a 100×100
        // view has a path length of 4 × 80 = 320, so progress 0.5 draws 160 px.
        if (mProgress < 0.98) {
            pathMeasure.getSegment(0f, stop, progressPath, true)
            canvas?.drawPath(progressPath, paint)
        } else {
            canvas?.drawPath(rectPath, paint)
        }
    }

    /**
     * 以动画到达目的 progress
     */
    fun animateProgress(p: Float) {
        // The property name must match the setter generated for mProgress, and the animation
        // starts from the current value.
        ObjectAnimator.ofFloat(this, "mProgress", mProgress, p).start()
    }

}
