/*
 * Gives the layout an outline provider and turns on outline clipping, so children draw inside the
 * rounded shape.
 */
package com.evnenix.android.iemoji.widget

import android.content.Context
import android.graphics.Outline
import android.util.AttributeSet
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.RelativeLayout
import com.evnenix.android.iemoji.util.DrawUtil

/**
 * A RelativeLayout whose content is clipped to a rectangle with rounded corners.
 */
open class RoundRelativeLayout(context: Context, attrs: AttributeSet?) : RelativeLayout(context, attrs) {

    init {
        // The 8 dp radius is converted once, at construction.
        val radius = DrawUtil.dpToPx(context, 8)
        outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                // Reads the view's current size on each call, so the rounding follows resizes.
                outline.setRoundRect(0, 0, view.width, view.height, radius)
            }
        }
        clipToOutline = true
    }
}
