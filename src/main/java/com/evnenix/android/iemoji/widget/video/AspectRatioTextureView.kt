package com.evnenix.android.iemoji.widget.video

import android.content.Context
import android.util.AttributeSet
import android.view.TextureView

/**
 * A TextureView that sizes itself to the video's aspect ratio. resizeMode 0 fits the video inside
 * the measured box, 1 keeps the width and derives the height, 2 keeps the height and derives the
 * width; any other value keeps the measured size.
 */
open class AspectRatioTextureView @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null, defStyle: Int = 0) : TextureView(context, attributeSet, defStyle) {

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
        if (aspectRatio != ratio) {
            aspectRatio = ratio
            requestLayout()
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        if (aspectRatio <= 0f || measuredWidth == 0 || measuredHeight == 0) return
        var width = measuredWidth
        var height = measuredHeight
        when (resizeMode) {
            0 -> if (width.toFloat() / height > aspectRatio) width = (height * aspectRatio).toInt() else height = (width / aspectRatio).toInt()
            1 -> height = (width / aspectRatio).toInt()
            2 -> width = (height * aspectRatio).toInt()
            else -> return
        }
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
    }
}
