package com.evnenix.android.iemoji.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.evnenix.android.iemoji.util.IntHolder

/**
 * Infers soft-keyboard visibility from how much the proposed height differs from the current
 * height.
 */
class KeyboardDetectorFrameLayout
/**
 * Create a new KeyboardDetectorFrameLayout with specified context and attributes
 */
@JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {

    private var listener: SoftKeyboardListener? = null
    var isKeyboardShowing: Boolean = false
        private set

    /**
     * A height change of more than 400 px is taken as the soft keyboard opening or closing.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val proposedheight = View.MeasureSpec.getSize(heightMeasureSpec)
        // Read before super.onMeasure, so this is still the height from the previous layout.
        val actualHeight = height
        val diff = actualHeight - proposedheight
        // The view is being shrunk by more than 400 px, so the keyboard is taken as shown. The
        // difference is stored before the listener is called.
        if (diff > 400) {
            IntHolder.setValue(diff)
            isKeyboardShowing = true
            listener?.onKeyboardShown(diff)
        } else if (diff < -400) {
            isKeyboardShowing = false
            listener?.onKeyboardHidden()
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    //Exposed methods
    fun setOnSoftKeyboardListener(l: SoftKeyboardListener) {
        listener = l
    }

    /**
     * Simple Listener used for the callbacks
     */
    interface SoftKeyboardListener {
        fun onKeyboardHidden()
        fun onKeyboardShown(height:Int)
    }

}
