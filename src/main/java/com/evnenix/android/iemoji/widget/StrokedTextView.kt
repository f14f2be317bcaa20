/*
 * Draws the text layout twice per frame: once in stroke style with strokeColor, then through
 * TextView's normal fill pass.
 */
package com.evnenix.android.iemoji.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.support.v7.widget.AppCompatTextView
import android.util.AttributeSet
import android.util.TypedValue

/**
 * A TextView that draws an outline of strokeColor around its text, like the outline of a burnt
 * subtitle. The stroke width is set in a TypedValue unit, as with setTextSize(unit, size).
 */
class StrokedTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : AppCompatTextView(context, attrs, defStyleAttr) {

    var strokeColor: Int = Color.BLACK
        set(value) {
            field = value
            invalidate()
        }

    /**
     * In pixels; 0, the default, means onDraw skips the outline.
     */
    private var strokeWidth = 0f

    fun setStrokeSize(unit: Int, size: Float) {
        // For example, COMPLEX_UNIT_DIP with 2 on a density-3 screen gives 6 px.
        strokeWidth = TypedValue.applyDimension(unit, size, resources.displayMetrics)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val textLayout = layout
        if (strokeWidth > 0 && textLayout != null) {
            // The outline is drawn first from the text layout, then TextView fills the text on top.
            val color = paint.color
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = strokeWidth
            paint.color = strokeColor
            canvas.save()
            // Shifts by the padding offsets TextView applies to its layout, so the outline lines
            // up under the fill.
            canvas.translate(compoundPaddingLeft.toFloat(), extendedPaddingTop.toFloat())
            textLayout.draw(canvas)
            canvas.restore()
            paint.style = Paint.Style.FILL
            paint.color = color
        }
        super.onDraw(canvas)
    }
}
