/*
 * Draws a color swatch as a circle inside a square view, toggles a selected state on each tap and
 * reports the new state to one listener. onMeasure makes viewWidth and viewHeight equal, and
 * onDraw sizes its circles from them rather than from the view's bounds. White is drawn as a black
 * outline instead of a fill, and selection adds an outer ring.
 */
package com.evnenix.android.iemoji.widget

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

import com.evnenix.android.iemoji.R

class ColorPickerView : View {
    companion object {
        private val DEFAULT_WIDTH = 100
        private val DEFAULT_HEIGHT = 100
    }

    /**
     * Color.WHITE, compared exactly, switches onDraw to the outline.
     */
    var color = Color.BLACK
        set(value) {
            field = value
            invalidate()
        }

    /**
     * Backs isSelected and setSelected in place of View's own selected state. onTouchEvent flips
     * it directly.
     */
    private var selected = false

    /**
     * onDraw reads these rather than getWidth, so the circles follow the measured side even if
     * layout assigns another size.
     */
    private var viewWidth = DEFAULT_WIDTH
    private var viewHeight = DEFAULT_HEIGHT

    private val paint = Paint()

    private var stateListener: ((Boolean) -> Unit)? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        loadAttributes(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        loadAttributes(context, attrs)
    }

    override fun isSelected() = selected

    override fun setSelected(selected: Boolean) {
        this.selected = selected
        invalidate()
    }

    private fun loadAttributes(context: Context, attrs: AttributeSet?) {
        val array: TypedArray = context.obtainStyledAttributes(attrs, R.styleable.ColorPickerView)
        // Only pickerColor is read. Opaque black is the default.
        color = array.getColor(R.styleable.ColorPickerView_pickerColor, Color.BLACK)
        array.recycle()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        // viewWidth and viewHeight start at 100 but keep the last measured value, so later
        // UNSPECIFIED passes fall back to that. AT_MOST takes the whole offered size.
        this.viewWidth = resolveSize(this.viewWidth, widthMeasureSpec)
        this.viewHeight = resolveSize(this.viewHeight, heightMeasureSpec)
        // The side is the smaller offer, so EXACTLY 120 wide and AT_MOST 200 high give 120 by 120.
        this.viewWidth = Math.min(this.viewWidth, this.viewHeight)
        this.viewHeight = this.viewWidth

        setMeasuredDimension(this.viewWidth, this.viewHeight)
    }

    /**
     * Carries its own JVM name apart from View's static resolveSize(int, int), which has the same
     * parameter types.
     */
    @JvmName("resolveMeasuredSize")
    private fun resolveSize(defaultSize: Int, measureSpec: Int): Int {

        val mode = View.MeasureSpec.getMode(measureSpec)
        val size = View.MeasureSpec.getSize(measureSpec)

        // AT_MOST and EXACTLY both yield the offered size. Only UNSPECIFIED falls back to
        // defaultSize.
        if (mode == View.MeasureSpec.AT_MOST) {
            return size
        } else if (mode != View.MeasureSpec.UNSPECIFIED) {
            if (mode == View.MeasureSpec.EXACTLY) {
                return size
            }
        }

        return defaultSize
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        paint.isAntiAlias = true

        if (color == Color.WHITE) {
            drawEmpty(canvas)
        }
        else {
            paint.color = color
            paint.style = Paint.Style.FILL
            canvas.drawCircle((this.viewWidth / 2).toFloat(), (this.viewHeight / 2).toFloat(), (this.viewWidth / 2 - 18).toFloat(), paint)
            if (this.selected) {
                // The ring keeps the fill color and is one fifth of the fill radius wide, rounded
                // down. With side 100 the fill radius is 32, the stroke is 6 and the ring radius
                // is 40.
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = ((this.viewWidth / 2 - 18) / 5).toFloat()
                canvas.drawCircle((this.viewWidth / 2).toFloat(), (this.viewHeight / 2).toFloat(), (this.viewWidth / 2 - 10).toFloat(), paint)
            }
        }
    }

    /**
     * Uses the same geometry as the fill, stroked in black. When the swatch is selected, a second
     * ring at the outer radius uses the same stroke.
     */
    private fun drawEmpty(canvas: Canvas) {
        paint.color = Color.BLACK
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = ((this.viewWidth / 2 - 18) / 5).toFloat()
        canvas.drawCircle((this.viewWidth / 2).toFloat(), (this.viewHeight / 2).toFloat(), (this.viewWidth / 2 - 18).toFloat(), paint)
        if (this.selected) {
            canvas.drawCircle((this.viewWidth / 2).toFloat(), (this.viewHeight / 2).toFloat(), (this.viewWidth / 2 - 10).toFloat(), paint)
        }
    }

    /**
     * Returns true for every event so the gesture keeps arriving until ACTION_UP. Each release
     * toggles, and the listener sees the new state before the redraw is queued.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) {
            selected = !selected
            stateListener?.invoke(selected)
            invalidate()
        }
        return true
    }

    fun setOnStateChanged(onStateChanged: (Boolean) -> Unit) {
        stateListener = onStateChanged
    }
}
