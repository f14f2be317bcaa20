/*
 * Measures as a TextureView, then in resizeMode 1 measures again with an exact height derived from
 * the width and the ratio.
 */
package com.evnenix.android.iemoji.widget.video

import android.content.Context
import android.util.AttributeSet
import android.view.TextureView

/**
 * A TextureView that sizes itself to the video's aspect ratio. resizeMode 1 keeps the measured
 * width and derives the height; any other value keeps the measured size.
 */
open class AspectRatioTextureView @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null, defStyle: Int = 0) : TextureView(context, attributeSet, defStyle) {

    /**
     * 0 until setAspectRatio gives a ratio.
     */
    private var aspectRatio = 0f

    var resizeMode = 0
        set(value) {
            field = value
            requestLayout()
        }

    /**
     * width / height of the video; 0 or less leaves the view at its measured size.
     */
    fun setAspectRatio(ratio: Float) {
        // An unchanged ratio skips a relayout.
        if (aspectRatio != ratio) {
            aspectRatio = ratio
            requestLayout()
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        if (resizeMode != 1 || aspectRatio <= 0f || measuredWidth == 0 || measuredHeight == 0) return
        val width = measuredWidth
        // Width 1080 with ratio 16/9 gives 1080 / 1.777… = 607.5, truncated to 607.
        val height = (width / aspectRatio).toInt()
        // super.onMeasure with EXACTLY specs records exactly these sizes, so the height can exceed
        // what the parent offered.
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
    }
}
