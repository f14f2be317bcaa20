/*
 * A view that fills a white quadratic arc across its full width and can draw a green circle with a
 * tick on the arc to act as a finish button. onMeasure stores the size in arcWidth and arcHeight.
 * onDraw draws from those fields and, when showTick is set, records the circle's bounding-square
 * corner in hitX and hitY. On ACTION_UP the touch handler tests that square and calls the callback
 * given to setOnFinishClicked. A tap before the first draw is tested against hitX and hitY of 0.
 */
package com.evnenix.android.iemoji.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathMeasure
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.evnenix.android.iemoji.R

class ArcView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : View(context, attrs, defStyleAttr) {
    private val arcPaint = Paint()
    private var arcWidth: Int = 0
    private var arcHeight: Int = 0
    private var hitX = 0f
    private var hitY = 0f
    private val showTick: Boolean
    private var onFinishClicked: (() -> Unit)? = null
    /**
     * The 140 default is always replaced in init by the ok_image_size dimension in pixels.
     */
    private var circleSize = 140

    init {
        val ta = context.obtainStyledAttributes(attrs, R.styleable.ArcView)
        showTick = ta.getBoolean(R.styleable.ArcView_showTick, false)
        circleSize = context.resources.getDimensionPixelSize(R.dimen.ok_image_size)
        ta.recycle()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        arcPaint.isAntiAlias = true
        arcPaint.style = Paint.Style.FILL
        arcPaint.color = Color.WHITE
        val path = Path()
        path.moveTo(0f, arcHeight.toFloat())
        // With the control point at (w/2, -h), the curve peaks exactly at y = 0 halfway along,
        // since 0.25h + 0.5(-h) + 0.25h = 0.
        path.quadTo((arcWidth / 2).toFloat(), (-arcHeight).toFloat(), arcWidth.toFloat(), arcHeight.toFloat())
        canvas.drawPath(path, arcPaint)
        if (showTick) {
            // forceClosed adds the straight bottom edge to the length, so the 42% point lies on
            // the curve but not at 42% of the curve itself.
            val pathMeasure = PathMeasure(path, true)
            val pos = floatArrayOf(0f, 0f)
            pathMeasure.getPosTan((pathMeasure.length * 0.42).toFloat(), pos, null)
            val tickBitmap = BitmapFactory.decodeResource(context.resources, R.drawable.ic_edit_tick)
            // The tick image is drawn 30 px smaller than the circle so a green ring shows around
            // it.
            val size = circleSize - 30
            val scaledTick = Bitmap.createScaledBitmap(tickBitmap, size, size, true)
            // These give the top-left of the square around the circle, which is used later for hit
            // testing.
            hitX = pos[0] - circleSize / 2
            hitY = pos[1] - circleSize / 2
            arcPaint.color = context.resources.getColor(R.color.green_rect)
            canvas.drawCircle(pos[0], pos[1], (circleSize / 2).toFloat(), arcPaint)
            canvas.drawBitmap(scaledTick, pos[0] - size / 2, pos[1] - size / 2, arcPaint)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        arcWidth = measureDimension(arcWidth, widthMeasureSpec)
        arcHeight = measureDimension(arcHeight, heightMeasureSpec)
        setMeasuredDimension(arcWidth, arcHeight)
    }

    private fun measureDimension(measureSize: Int, measureSpec: Int): Int {
        var newSize = measureSize
        val specMode = MeasureSpec.getMode(measureSpec)
        val specSize = MeasureSpec.getSize(measureSpec)
        // This reduces to AT_MOST or EXACTLY taking the spec size. UNSPECIFIED keeps the previous
        // value, which is 0 on the first pass.
        if (specMode == MeasureSpec.AT_MOST || specMode != MeasureSpec.UNSPECIFIED && specMode == MeasureSpec.EXACTLY) {
            newSize = specSize
        }
        return newSize
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) {
            handleTouchUp(event)
        }
        // Consuming every event is what lets ACTION_UP reach this view after ACTION_DOWN.
        return true
    }

    private fun handleTouchUp(event: MotionEvent) {
        val x = event.x.toInt()
        val y = event.y.toInt()
        // The test uses the bounding square, so taps near its corners outside the circle also
        // count. When showTick is false, hitX and hitY stay 0 and the square at the top-left
        // corner is tested.
        if (x >= hitX && x <= hitX + circleSize
                && y >= hitY && y <= hitY + circleSize
        ) {
            onFinishClicked?.invoke()
        }
    }

    fun setOnFinishClicked(onFinishClicked: () -> Unit) {
        this.onFinishClicked = onFinishClicked
    }
}
