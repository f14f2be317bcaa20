package com.evnenix.android.iemoji.widget.customTab

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import com.evnenix.android.iemoji.R

/**
 * Tab item that only carries the text, icon and layout read from XML attributes.
 */
class CustomTabItem @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    internal val mText: CharSequence?
    internal val mIcon: Drawable?
    internal val mCustomLayout: Int

    init {
        // The TypedArray is recycled once read. A missing text or icon gives null and a missing
        // layout gives 0.
        context.obtainStyledAttributes(attrs, R.styleable.CustomTabItem, 0, 0).apply {
            mText = getText(R.styleable.CustomTabItem_android_text)
            mIcon = getDrawable(R.styleable.CustomTabItem_android_icon)
            mCustomLayout = getResourceId(R.styleable.CustomTabItem_android_layout, 0)
            recycle()
        }

    }
}
