/*
 * Draws a row of maxCount rounded bars that rise from left to right and lets the user pick one by
 * touch. onLayout derives bar width, spacing, step height and a white wedge path from the view
 * size. onDraw paints bars up to current in the selected color and the rest in the inactive color,
 * then covers the bar tops with the wedge. Touches set current, which redraws the view, and report
 * the new index to the change listener.
 */
package com.evnenix.android.iemoji.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.evnenix.android.iemoji.R
import com.evnenix.android.iemoji.util.dpToPx
import com.evnenix.android.iemoji.util.dpToPxRounded

class SizePickerView : View {
    private var spacing: Int = 0

    private var cellWidth: Int = 0

    private var stepHeight: Int = 0

    private var viewHeight: Int = 0

    private var bottomMargin: Int = 0

    private var cornerRadius = 0f

    private var paint = Paint()

    private val path = Path()

    private var selectedColor = Color.BLUE
    private var inactiveColor = Color.GRAY

    /**
     * Index of the highest selected bar; setting it from code redraws the view but does not notify
     * the listener.
     */
    var current: Int = 0
        set(value) {
            field = value
            invalidate()
        }
    var maxCount: Int = 14
        private set

    private var onChangeListener: ((Int) -> Unit)? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        readAttributes(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        readAttributes(context, attrs)
    }

    private fun readAttributes(context: Context, attrs: AttributeSet) {
        val array = context.obtainStyledAttributes(attrs, R.styleable.SizePickerView)
        selectedColor = array.getColor(R.styleable.SizePickerView_selectedColor, Color.BLUE)
        inactiveColor = array.getColor(R.styleable.SizePickerView_inactiveColor, Color.GRAY)
        array.recycle()
        paint.isAntiAlias = true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        var left = 0
        var top = height - bottomMargin
        var right = left + cellWidth
        var bottom = height

        paint.color = selectedColor

        for (i in 0 until maxCount) {
            // Once i passes current, the paint stays inactive for all later bars because it is not
            // reset inside the loop.
            if (i > current) {
                paint.color = inactiveColor
            }

            canvas.drawRoundRect(left.toFloat(), top.toFloat(), right.toFloat(), bottom.toFloat(),
                    cornerRadius, cornerRadius, paint)

            left = right + spacing
            right = left + cellWidth
            // Each bar's top moves up by stepHeight, so bar i spans from height - bottomMargin -
            // i*stepHeight down to the bottom.
            top -= stepHeight
        }

        paint.color = Color.WHITE
        canvas.drawPath(path, paint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> handleTouch(event)
            MotionEvent.ACTION_UP -> handleTouch(event)
            MotionEvent.ACTION_MOVE -> handleTouch(event)
        }
        invalidate()
        return true
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)

        spacing = context.dpToPxRounded(6)
        // With width 1000 px and spacing 18 px: cellWidth = (1000 - 18*13) / 14 = 54 px, and
        // integer division drops the remainder.
        cellWidth = (width - (spacing * (maxCount - 1))) / maxCount
        viewHeight = height
        bottomMargin = context.dpToPxRounded(16)
        // Spreads the remaining height over maxCount - 1 steps so the last bar nearly reaches the
        // top; height 300 and margin 48 give (300 - 48) / 13 = 19.
        stepHeight = (viewHeight - bottomMargin) / (maxCount - 1)
        cornerRadius = context.dpToPx(5)

        // White wedge drawn over the bars to cut their tops along a diagonal
        path.reset()
        path.moveTo(0F, 0F)
        path.lineTo(0F, (height - 0.7 * bottomMargin).toFloat())
        path.lineTo(width.toFloat(), 1F * bottomMargin)
        path.lineTo(width.toFloat(), 0F)
        path.close()
    }

    private fun handleTouch(event: MotionEvent) {
        // Touches outside the view bounds are ignored, so dragging off an edge keeps the last
        // value.
        if (event.x > 0 && event.x < width && event.y > 0 && event.y < height) {
            // Counts whole cell pitches: with 54 px cells and 18 px spacing, x = 500 gives 500 /
            // 72 = 6.9, truncated to 6.
            current = (event.x / (spacing + cellWidth)).toInt()
            onChangeListener?.invoke(current)
        }
    }

    fun setOnChangeListener(onChangeListener: (Int) -> Unit) {
        this.onChangeListener = onChangeListener
    }
}
