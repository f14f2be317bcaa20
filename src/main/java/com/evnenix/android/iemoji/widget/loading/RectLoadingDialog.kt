/*
 * Shows a RectLoadingView of the given width and height at screen position x, y inside a
 * transparent dialog, and passes progress values on to that view's animation.
 */
package com.evnenix.android.iemoji.widget.loading

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import com.evnenix.android.iemoji.R

class RectLoadingDialog(context: Context, private var x: Int, private var y: Int, private var width: Int, private var height: Int) : Dialog(context) {

    private val rectLoadingView = RectLoadingView(context)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val resId = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        val statusBarHeight = context.resources.getDimensionPixelSize(resId)
        window.setBackgroundDrawableResource(R.color.photo_pick_transparent)
        window.setLayout(MATCH_PARENT, MATCH_PARENT)
        window.setGravity(Gravity.LEFT or Gravity.TOP)
        window.attributes.x = x
        // The status bar height, looked up from the platform dimen resource, is subtracted from y.
        // For example, y = 300 with a 72 px bar puts the window at 228.
        window.attributes.y = y - statusBarHeight
        val params = ViewGroup.LayoutParams(width, height)
        setContentView(rectLoadingView, params)

    }

    /**
     * 更新进度
     */
    fun updateProgress(progress: Float) {
        rectLoadingView.animateProgress(progress)
    }
}
