package com.evnenix.android.iemoji.widget.colorChoose

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

import com.evnenix.android.iemoji.R

/**
 * A circle of one color whose selection toggles on each touch release. Color.WHITE is drawn as an
 * outline instead of a fill.
 */
class ColorPickerView : View {
    private val paint: Paint = Paint()
    private var color = Color.BLACK
    private var selected = false
    private var stateListener: ((Boolean) -> Unit)? = null
    private var mWidth: Int = DEFAULT_WIDTH
    private var mHeight: Int = DEFAULT_HEIGHT

    /**
     * The constructor of ColorPickerView
     */
    constructor(context: Context) : super(context)

    /**
     * The constructor of ColorPickerView
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        readAttributes(context, attrs)
    }

    /**
     * The constructor of ColorPickerView
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        readAttributes(context, attrs)
    }

    override fun isSelected(): Boolean {
        return selected
    }

    override fun setSelected(b: Boolean) {
        selected = b
        invalidate()
    }

    /**
     * Read the color from the ColorPickerView styleable attributes.
     *
     * @param context
     * The context used to obtain the attributes
     * @param attrs
     * The AttributeSet object
     */
    private fun readAttributes(context: Context, attrs: AttributeSet?) {
        // Reads pickerColor, with BLACK when it is unset. The TypedArray is recycled
        // right after.
        val a = context.obtainStyledAttributes(attrs, R.styleable.ColorPickerView)
        color = a.getColor(R.styleable.ColorPickerView_pickerColor, Color.BLACK)
        a.recycle()
    }

    /**
     * Obtain the suggested height and the suggested width to determine the size
     * of the view.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The size set here is replaced by setMeasuredDimension below.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        mWidth = resolveDimension(mWidth, widthMeasureSpec)
        mHeight = resolveDimension(mHeight, heightMeasureSpec)
        // Forces a square of the smaller side. For example, 120 by 80 gives 80 by 80.
        mWidth = Math.min(mWidth, mHeight)
        mHeight = mWidth
        setMeasuredDimension(mWidth, mHeight)
    }

    /**
     * Determine the size of the view
     *
     * @param defaultSize
     * The width or height to use when the parent sets no limit
     * @param measureSpec
     * The heightMeasureSpec or widthMeasureSpec value
     * @return The size of the view.
     */
    private fun resolveDimension(defaultSize: Int, measureSpec: Int): Int {
        // UNSPECIFIED keeps defaultSize. Because mWidth and mHeight are passed in and reassigned,
        // that is 100 at first and the last measured size afterwards.
        var result = defaultSize
        val specMode = MeasureSpec.getMode(measureSpec)
        val specSize = MeasureSpec.getSize(measureSpec)
        when (specMode) {
            MeasureSpec.AT_MOST -> result = specSize
            MeasureSpec.EXACTLY -> result = specSize
        }
        return result
    }

    /**
     * Draw the color view.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        paint.isAntiAlias = true // Drawing antialiased
        // Only exact opaque white takes the outline path.
        if (color == Color.WHITE) {
            drawEmptyCircle(canvas)
        } else {
            paint.color = color
            paint.style = Paint.Style.FILL
            // Fill radius is half the width minus 18, which is 32 at 100 pixels.
            canvas.drawCircle(
                (mWidth / 2).toFloat(),
                (mHeight / 2).toFloat(),
                (mWidth / 2 - 18).toFloat(),
                paint
            )
            if (selected) {
                paint.style = Paint.Style.STROKE
                // At 100 pixels the ring is (50 - 18) / 5 = 6 wide at radius 40. It covers 37..43,
                // leaving a gap outside the fill's radius of 32.
                paint.strokeWidth = ((mWidth / 2 - 18) / 5).toFloat()
                canvas.drawCircle(
                    (mWidth / 2).toFloat(),
                    (mHeight / 2).toFloat(),
                    (mWidth / 2 - 10).toFloat(),
                    paint
                )
            }
        }
    }

    /**
     * Draw the empty circle
     *
     * @param canvas
     * The shape canvas
     */
    private fun drawEmptyCircle(canvas: Canvas) {
        paint.color = Color.BLACK
        paint.style = Paint.Style.STROKE
        // The outline and its selection ring share this stroke width.
        paint.strokeWidth = ((mWidth / 2 - 18) / 5).toFloat()
        canvas.drawCircle(
            (mWidth / 2).toFloat(),
            (mHeight / 2).toFloat(),
            (mWidth / 2 - 18).toFloat(),
            paint
        )
        if (selected) {
            // If selected, draw an outer ring around the circle.
            canvas.drawCircle(
                (mWidth / 2).toFloat(),
                (mHeight / 2).toFloat(),
                (mWidth / 2 - 10).toFloat(),
                paint
            )
        }
    }

    /**
     * Listen for the click event of views.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Toggles on every ACTION_UP without checking where the release happened. Returning true
        // keeps the later events of the gesture coming here.
        if (event.action == MotionEvent.ACTION_UP) {
            selected = !selected
            stateListener?.invoke(selected)
            invalidate()// Autocall onDraw()
        }
        return true
    }

    fun setColor(color: Int) {
        this.color = color
        invalidate()
    }

    fun getColor(): Int {
        return color
    }

    fun setOnStateChanged(stateListener: (Boolean) -> Unit) {
        this.stateListener = stateListener
    }

    companion object {
        /**
         * Default width of the view
         */
        private val DEFAULT_WIDTH = 100

        /**
         * Default height of the view
         */
        private val DEFAULT_HEIGHT = 100
    }
}
