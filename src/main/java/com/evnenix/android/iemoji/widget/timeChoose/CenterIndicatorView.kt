/*
 * Draws a vertical time-range marker, all centered horizontally: a start time at the top, a filled
 * circle, a vertical line, a second circle, and an end time at the bottom. drawState picks which
 * leading characters of each time string are drawn in indicatorColor and which are white, and the
 * split always falls on the horizontal center. Setting the color, either text, or the state
 * triggers a redraw. The size comes from onSizeChanged, while text size, circle radius and color
 * can come from XML attributes.
 */
package com.evnenix.android.iemoji.widget.timeChoose

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.evnenix.android.iemoji.R

class CenterIndicatorView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : View(context, attrs, defStyleAttr) {

    private var viewWidth = 0
    private var viewHeight = 0

    private var paint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)

    private var textSize = 40f
    var indicatorColor = Color.GREEN
        set(value) {
            field = value
            invalidate()
        }
    private var circleRadius = 25f
    private var strokeWidth = 10f
    var startText = "00:00:00"
        set(value) {
            field = value
            invalidate()
        }
    var endText = "00:00:00"
        set(value) {
            field = value
            invalidate()
        }
    var drawState = DrawState.DRAW_MILLIS
        set(value) {
            field = value
            invalidate()
        }

    init {
        attrs?.let {
            // Attributes are read only when the view is inflated from XML. Each current value is
            // passed as the fallback, so a missing attribute keeps its field default.
            readAttributes(attrs)
        }
    }

    private fun readAttributes(attrs: AttributeSet) {
        val a = context.obtainStyledAttributes(attrs, R.styleable.CenterIndicatorView)
        textSize = a.getDimension(R.styleable.CenterIndicatorView_text_size, textSize)
        circleRadius = a.getDimension(R.styleable.CenterIndicatorView_center_circle_radius, circleRadius)
        indicatorColor = a.getColor(R.styleable.CenterIndicatorView_indicator_color, indicatorColor)
        a.recycle()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        viewWidth = w
        viewHeight = h
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        paint.textSize = textSize

        val fontMetrics = paint.fontMetrics
        // This line height places both text rows and the circles that sit next to them.
        val height = fontMetrics.descent - fontMetrics.ascent

        drawTimeText(canvas, true, height)
        paint.color = indicatorColor
        paint.textAlign = Paint.Align.CENTER
        paint.style = Paint.Style.FILL
        // The top circle's center is one radius plus 20 px below the text height. With a radius of
        // 25 and text height h, the center is at h + 45.
        canvas.drawCircle(viewWidth / 2f, circleRadius + height + 20, circleRadius, paint)

        paint.strokeWidth = strokeWidth
        paint.style = Paint.Style.STROKE
        // The line runs from the bottom edge of the top circle (2r + h + 20) to the top edge of
        // the bottom circle (viewHeight − h − 2r − 10).
        canvas.drawLine(viewWidth / 2f, circleRadius * 2 + height + 20, viewWidth / 2f, viewHeight - height - circleRadius * 2 - 10, paint)

        paint.style = Paint.Style.FILL
        canvas.drawCircle(viewWidth / 2f, viewHeight - circleRadius - 10f - height, circleRadius, paint)

        // The bottom text is drawn last and uses the color that drawTimeText chooses, not the FILL
        // color left over from the circle.
        drawTimeText(canvas, false, height)
    }

    private fun drawTimeText(canvas: Canvas, isStartText: Boolean, textHeight: Float) {
        val text = if (isStartText) startText else endText
        when (drawState) {
            DrawState.DRAW_MILLIS -> {
                paint.color = Color.WHITE
                paint.textAlign = Paint.Align.LEFT
                // The first three characters are measured and drawn so that they end at the
                // center, which puts the split on the center line. For "00:00:00", "00:" is white
                // and "00:00" is in the indicator color. A string shorter than three characters
                // makes substring throw.
                val width = paint.measureText(text.substring(0, 3))
                // The top baseline is 10 px below the text height, and the bottom baseline is 10
                // px above the view's bottom edge.
                val y = if (isStartText) textHeight + 10 else viewHeight - 10f
                canvas.drawText(text, 0, 3, viewWidth / 2f - width, y, paint)
                paint.color = indicatorColor
                canvas.drawText(text, 3, text.length, viewWidth / 2f, y, paint)
            }
            DrawState.DRAW_MINUTE -> {
                paint.color = indicatorColor
                paint.textAlign = Paint.Align.LEFT
                // The split is at five characters, so "00:00" is in the indicator color and ":00"
                // is white.
                val width = paint.measureText(text.substring(0, 5))
                val y = if (isStartText) textHeight + 10 else viewHeight - 10f
                canvas.drawText(text, 0, 5, viewWidth / 2f - width, y, paint)
                paint.color = Color.WHITE
                canvas.drawText(text, 5, text.length, viewWidth / 2f, y, paint)
            }
            DrawState.DRAW_HOUR -> {
                paint.color = indicatorColor
                paint.textAlign = Paint.Align.LEFT
                // This uses the same split as DRAW_MILLIS but with the colors swapped: "00:" is in
                // the indicator color and "00:00" is white.
                val width = paint.measureText(text.substring(0, 3))
                val y = if (isStartText) textHeight + 10 else viewHeight - 10f
                canvas.drawText(text, 0, 3, viewWidth / 2f - width, y, paint)
                paint.color = Color.WHITE
                canvas.drawText(text, 3, text.length, viewWidth / 2f, y, paint)
            }
            DrawState.DRAW_ALL -> {
                paint.color = indicatorColor
                paint.textAlign = Paint.Align.CENTER
                val y = if (isStartText) textHeight + 10 else viewHeight - 10f
                // The whole string is centered in the indicator color with no split.
                canvas.drawText(text, viewWidth / 2f, y, paint)
            }
            else -> {
            }
        }
    }

    enum class DrawState {
        DRAW_HOUR, DRAW_MINUTE, DRAW_MILLIS, DRAW_ALL
    }
}
