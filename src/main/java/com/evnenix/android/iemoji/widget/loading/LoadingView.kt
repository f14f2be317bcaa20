/*
 * Draws two concentric stroked circles whose radii move in opposite directions, which makes a
 * pulsing ring. One ValueAnimator swings a value from 30 to 120 and back without end. Each update
 * sets the inner radius to that value and the outer radius to 120 minus it, then requests a
 * redraw. The pulse runs from startPulse until stopPulse is called or the view is detached.
 */
package com.evnenix.android.iemoji.widget.loading

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.evnenix.android.iemoji.R

/**
 * 坨坨形的加载动画
 */
class LoadingView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0)
    : View(context, attrs, defStyle) {

    private var viewWidth = 0
    private var viewHeight = 0

    private var innerRadius = 30f
    private var outerRadius = 120f

    /**
     * Both values start at 0 because the size fields are 0 here, and onSizeChanged recomputes
     * them.
     */
    private var centerX = viewWidth / 2f
    private var centerY = viewHeight / 2f

    private var duration = 1500L

    private var paint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var animator: ValueAnimator

    init {
        animator = ValueAnimator.ofFloat(30f, 120f)
        animator.duration = duration
        animator.addUpdateListener { animation ->
            val a = animation.animatedValue as Float
            innerRadius = a
            // Example: at a = 30 the radii are 30 and 90, and at a = 120 they are 120 and 0, so
            // the two circles cross at 60.
            outerRadius = 120f - a
            postInvalidate()

        }
        animator.repeatMode = ValueAnimator.REVERSE
        animator.repeatCount = ValueAnimator.INFINITE
        paint.style = Paint.Style.STROKE
        paint.color = context.resources.getColor(R.color.grass_green)
        paint.strokeWidth = 10f
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        viewHeight = h
        viewWidth = w

        centerX = viewWidth / 2f
        centerY = viewHeight / 2f
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        canvas?.drawCircle(centerX, centerY, innerRadius, paint)
        canvas?.drawCircle(centerX, centerY, outerRadius, paint)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        if (animator.isRunning) {
            animator.cancel()
        }
    }

    fun startPulse() {
        animator.start()
    }

    fun stopPulse() {
        animator.cancel()
    }
}
