/*
 * Draws a ring in the largest square centred in the view, an optional red dot on the ring, and
 * lines of text centred on the ring's centre. Attributes are read once at construction. After
 * that, the setters copy changes into the two paints and call invalidate, so onDraw only reads
 * paint state. onMeasure has to run before onDraw, because it sets the square's side; until then
 * size is 0.
 */
package com.evnenix.android.iemoji.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathMeasure
import android.graphics.RectF
import android.graphics.Typeface
import android.text.TextPaint
import android.util.AttributeSet
import android.view.View
import com.evnenix.android.iemoji.R

class CircleTextView : View {
    companion object {
        private val defaultTextColor = Color.CYAN
        private val defaultText = "Text"
        private val defaultTextSize = 25f
        private val defaultStrokeColor = Color.CYAN
        private val defaultStrokeWidth = 5f
        private val defaultSize = 96
    }

    private val titlePaint = TextPaint()
    private val strokePaint = Paint()
    private val innerRect = RectF()
    /**
     * Has no backing field: reading it returns fillColor, and writing it stores into fillColor and
     * pushes the value to strokePaint, so this is the public way to recolour the ring.
     */
    var strokeColor: Int
        get() = fillColor
        set(strokeColor) {
            fillColor = strokeColor
            updateStrokePaint()
        }
    var textColor: Int = defaultTextColor
        set(textColor) {
            field = textColor
            updateTitlePaint()
        }
    /**
     * Colour of the ring's outline. Its setter is private, so outside code changes it only through
     * strokeColor.
     */
    var fillColor: Int = defaultStrokeColor
        private set
    var strokeWidth: Float = defaultStrokeWidth
        private set
    var text: String = defaultText
        set(title) {
            field = title
            invalidate()
        }
    var drawRedDot: Boolean = false
        set(drawRedDot) {
            field = drawRedDot
            invalidate()
        }

    var textSize: Float = defaultTextSize
        set(textSize) {
            field = textSize
            updateTitlePaint()
        }
    private var size: Int = 0

    constructor(context: Context) : super(context) {
        loadAttributes(null, 0)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        loadAttributes(attrs, 0)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        loadAttributes(attrs, defStyle)
    }

    private fun loadAttributes(attrs: AttributeSet?, defStyle: Int) {
        val a = getContext().obtainStyledAttributes(attrs, R.styleable.CircleTextView, defStyle, 0)
        if (a.hasValue(R.styleable.CircleTextView_cv_text)) {
            text = a.getString(R.styleable.CircleTextView_cv_text)
        }
        // These assignments go through the property setters, so textColor and textSize already
        // refresh titlePaint. fillColor and strokeWidth have plain setters and reach strokePaint
        // only in the paint set-up below.
        textColor = a.getColor(R.styleable.CircleTextView_textColor, defaultTextColor)
        fillColor = a.getColor(R.styleable.CircleTextView_circleColor, defaultStrokeColor)
        textSize = a.getDimension(R.styleable.CircleTextView_textSize, defaultTextSize)
        drawRedDot = a.getBoolean(R.styleable.CircleTextView_drawRedDot, false)
        strokeWidth = a.getDimension(R.styleable.CircleTextView_strokeWidth, defaultStrokeWidth)
        a.recycle()
        titlePaint.flags = Paint.ANTI_ALIAS_FLAG
        titlePaint.typeface = Typeface.defaultFromStyle(Typeface.NORMAL)
        titlePaint.textAlign = Paint.Align.CENTER
        titlePaint.isLinearText = true
        titlePaint.color = textColor
        titlePaint.textSize = textSize
        strokePaint.flags = Paint.ANTI_ALIAS_FLAG
        strokePaint.style = Paint.Style.STROKE
        strokePaint.color = fillColor
        strokePaint.strokeWidth = strokeWidth
        strokePaint.isAntiAlias = true
    }

    private fun updateTitlePaint() {
        titlePaint.color = textColor
        titlePaint.textSize = textSize
        invalidate()
    }

    private fun updateStrokePaint() {
        strokePaint.color = fillColor
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // resolveSize gives the exact size for EXACTLY, the smaller of 96 and the limit for
        // AT_MOST, and 96 when unspecified. The smaller of the two sides becomes the square.
        val width = View.resolveSize(defaultSize, widthMeasureSpec)
        val height = View.resolveSize(defaultSize, heightMeasureSpec)
        size = Math.min(width, height)
        setMeasuredDimension(width, height)
    }

    override fun onDraw(canvas: Canvas) {
        innerRect.set(0f, 0f, size.toFloat(), size.toFloat())
        // Centres the square in the view: for a 200 by 100 px view, size is 100 and the offset is
        // (50, 0).
        innerRect.offset(((width - size) / 2).toFloat(), ((height - size) / 2).toFloat())
        // A stroke straddles the oval's edge, so the ring is inset by half the stroke width,
        // rounded to whole pixels. A 5 px stroke gives 2.5 + 0.5 = 3, so the ring is inset 3 px
        // and its outer half stays inside the square.
        val pixels = (strokePaint.strokeWidth / 2f + 0.5f).toInt()
        innerRect.inset(pixels.toFloat(), pixels.toFloat())
        val cx = innerRect.centerX()
        val cy = innerRect.centerY()
        canvas.drawOval(innerRect, strokePaint)
        if (drawRedDot) {
            val path = Path()
            path.addOval(innerRect, Path.Direction.CW)
            val pathMeasure = PathMeasure()
            pathMeasure.setPath(path, true)
            val pos = floatArrayOf(0f, 0f)
            // Takes the point 85% of the way along the oval's path. getPosTan writes that position
            // into pos.
            pathMeasure.getPosTan((pathMeasure.length * 0.85).toFloat(), pos, null)
            val paint = Paint()
            paint.style = Paint.Style.FILL
            paint.color = Color.RED
            paint.isAntiAlias = true
            val pX = pos[0]
            val pY = pos[1]
            // The dot has a fixed 20 px radius and is centred on the ring line itself.
            canvas.drawCircle(pX, pY, 20f, paint)
        }

        // Splits on newline characters and drops trailing empty pieces, so a trailing newline adds
        // no blank line.
        val texts = text.split("\\n".toRegex()).dropLastWhile { it.isEmpty() }
        // The block's first baseline sits half of the (lines - 1) line gaps above the one-line
        // baseline cy - (descent + ascent) / 2, which centres the glyphs vertically on cy.
        var y = (cy - (titlePaint.descent() + titlePaint.ascent() + (texts.size - 1)*textSize*1.5) / 2).toInt()
        val x = cx.toInt()
        for (t in texts) {
            canvas.drawText(t, x.toFloat(), y.toFloat(), titlePaint)
            // Each line sits 1.5 times textSize below the previous one. With textSize 25 the step
            // is 37.5, truncated to 37 px after adding.
            y = (y + textSize*1.5).toInt()
        }
    }

    /**
     * Sets the paint as well as the field, because onDraw takes the inset from
     * strokePaint.strokeWidth.
     */
    fun setStrokeWidth(width: Float) {
        strokeWidth = width
        strokePaint.strokeWidth = width
        invalidate()
    }
}
