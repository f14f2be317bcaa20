/*
 * A ViewPager whose touch handling differs from the base class only in the consumed flag it
 * returns.
 */
package com.evnenix.android.iemoji.module.library

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.MotionEvent

class CustomViewPager : ViewPager {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        // Calling super first keeps the pager's drag and fling tracking fed with every event,
        // whatever is returned.
        val result = super.onTouchEvent(ev)
        // Down and up events are handled but not reported as consumed
        if (ev.action == MotionEvent.ACTION_DOWN || ev.action == MotionEvent.ACTION_UP) {
            return false
        }
        return result
    }

}
