/*
 * An edit text that, after every change, shrinks its text size one pixel at a time until the text
 * fits the view's width. It grows the size back toward the size it had when created. That starting
 * size caps the result, so the text never grows larger.
 */
package com.evnenix.android.iemoji.widget

import android.content.Context
import android.support.v7.widget.AppCompatEditText
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.util.TypedValue
import kotlin.math.min

/**
 * Auto Resize Text Size Edit Text
 */
class AutoSizeEditText(context: Context?, attrs: AttributeSet?) : AppCompatEditText(context, attrs) {

    /**
     * Captured in pixels at construction, so it reflects the XML or theme size.
     */
    private var originalTextSize = textSize

    init {
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Before layout (text restored or set at creation) there is no width to fit to.
                if (width == 0) return
                var newSize = textSize
                var textLength = paint.measureText(s.toString())
                // Shrinks paint.textSize directly so each step remeasures at the smaller size; the
                // view size is set once at the end.
                if (textLength >= width) {
                    while (textLength >= width) {
                        newSize -= 1.0f
                        paint.textSize = newSize
                        textLength = paint.measureText(s.toString())
                    }
                } else {
                    // Checks whether the text would overflow at the starting size; if not, the
                    // starting size is restored.
                    paint.textSize = originalTextSize
                    if (paint.measureText(s.toString()) > width) {
                        paint.textSize = newSize
                        // Grows from the current size until the text reaches the width, then backs
                        // off one step if it overshot. For example, with width 300 and the text
                        // measuring 310 px at 25 px, the size drops back to 24.
                        while (textLength < width) {
                            newSize += 1.0f
                            paint.textSize = newSize
                            textLength = paint.measureText(s.toString())
                        }
                        if (textLength > width) {
                            newSize -= 1.0f
                        }
                    } else {
                        newSize = originalTextSize
                    }
                }
                // min keeps the size from ever exceeding the starting size.
                setTextSize(TypedValue.COMPLEX_UNIT_PX, min(newSize, originalTextSize))
            }
        })
    }
}
