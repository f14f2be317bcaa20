/*
 * Tests whether a touch's raw screen coordinates fall inside a view's on-screen bounds, edges
 * included; a null view counts as outside.
 */
package com.evnenix.android.iemoji.util

import android.view.MotionEvent
import android.view.View

object TouchUtil {
    fun isTouchInside(view: View?, ev: MotionEvent): Boolean {
        if (view == null) return false
        val location = IntArray(2)
        view.getLocationOnScreen(location)
        val x = location[0]
        val y = location[1]
        return x.toFloat() <= ev.rawX && ev.rawX <= (x + view.width).toFloat() && y.toFloat() <= ev.rawY && ev.rawY <= (y + view.height).toFloat()
    }
}
