/*
 * Takes the superclass measurement and rescales only its height.
 */
package com.evnenix.android.iemoji.widget

import android.content.Context
import android.support.v7.widget.AppCompatImageView
import android.util.AttributeSet

/**
 * An image view that keeps the ratio of its drawable: the width comes from the layout and the
 * height follows from the drawable's width-to-height ratio.
 */
class RationImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : AppCompatImageView(context, attrs, defStyleAttr) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val image = drawable ?: return
        // With no drawable, or no positive intrinsic size, super's measurement stands, which also
        // avoids dividing by zero.
        if (image.intrinsicWidth <= 0 || image.intrinsicHeight <= 0) return
        // For example, 1080 wide with a 400×300 drawable gives 1080 × 300 / 400 = 810, truncated
        // by integer division.
        val height = measuredWidth * image.intrinsicHeight / image.intrinsicWidth
        setMeasuredDimension(measuredWidth, height)
    }
}
