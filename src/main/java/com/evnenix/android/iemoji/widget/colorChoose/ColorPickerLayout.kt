package com.evnenix.android.iemoji.widget.colorChoose

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup

/**
 * Holds one ColorPickerView per color and keeps at most one of them selected. mAllViews lists the
 * views added in setAllViews.
 */
class ColorPickerLayout : ViewGroup {
    protected var mAllViews: MutableList<ColorPickerView> = ArrayList()
    private var selectedColorChangeListener: ((Int) -> Unit)? = null

    /**
     * The constructor of ColorPickerLayout
     */
    constructor(context: Context) : super(context)

    /**
     * The constructor of ColorPickerLayout
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    /**
     * The constructor of ColorPickerLayout
     */
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    /**
     * Calculate the size of the ColorPickerLayout.
     *
     * @param widthMeasureSpec
     * The horizontal space requirements.
     * @param heightMeasureSpec
     * The vertical space requirements.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var sizeWidth = MeasureSpec.getSize(widthMeasureSpec)
        val modeWidth = MeasureSpec.getMode(widthMeasureSpec)
        var sizeHeight = MeasureSpec.getSize(heightMeasureSpec)
        val modeHeight = MeasureSpec.getMode(heightMeasureSpec)
        val count = childCount
        var lineWidth = 0
        var width = 0
        var height = 0
        var lineHeight = 0
        for (i in 0 until count) {
            val child = getChildAt(i)
            if (child.visibility == GONE) {

                // mark the last child view
                if (i == count - 1) {
                    // A GONE last child skips the end-of-loop check through continue, so the final
                    // line is closed here instead.
                    width = Math.max(lineWidth, width)
                    height += lineHeight
                }
                continue
            }
            measureChild(child, widthMeasureSpec, heightMeasureSpec)

            // get the measured size of the child
            val childWidth = child.measuredWidth
            val childHeight = child.measuredHeight

            // if the child doesn't fit into the current line, start a new line
            if (lineWidth + childWidth > sizeWidth - paddingLeft - paddingRight) {
                width = Math.max(width, lineWidth)
                height += lineHeight
                lineHeight = childHeight
                lineWidth = childWidth
            } else {
                lineWidth += childWidth
                lineHeight = Math.max(lineHeight, childHeight)
            }
            // The last line is never closed by a wrap, so its width and height are added here.
            if (i == count - 1) {
                width = Math.max(lineWidth, width)
                height += lineHeight
            }
        }
        // Under EXACTLY the parent's size is kept. Otherwise the size is the widest line, or the
        // summed line heights, plus padding.
        if (modeWidth != MeasureSpec.EXACTLY) {
            sizeWidth = width + paddingLeft + paddingRight
        }
        if (modeHeight != MeasureSpec.EXACTLY) {
            sizeHeight = height + paddingTop + paddingBottom
        }
        setMeasuredDimension(sizeWidth, sizeHeight)
    }

    /**
     * Set the position of the color views, placed in a single row.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        var left = paddingLeft
        var childWidth = 0
        var childHeight = 0
        // Positions come from mAllViews rather than the child list. Every view sits on one row at
        // paddingTop.
        val childCount = mAllViews.size
        for (i in 0 until childCount) {
            val child = mAllViews[i]
            if (child.visibility == GONE) {
                continue
            }
            childWidth = child.measuredWidth
            childHeight = child.measuredHeight
            child.layout(
                left + spacing, paddingTop, left + spacing + childWidth,
                paddingTop + childHeight
            )
            // Each view gets spacing on both sides. For example, two 80-pixel views starting at
            // paddingLeft 0 sit at 10..90 and 110..190.
            left += spacing * 2 + childWidth
        }
    }

    /**
     * Set the views for current layout.
     *
     * @param colors
     * Colors for all views
     */
    fun setAllViews(colors: Array<Int>) {
        // Appends to any views already present, so calling this again adds more.
        for (i in colors.indices) {
            val currView = ColorPickerView(context)
            currView.setColor(colors[i])
            currView.setOnStateChanged { state ->
                if (state) {
                    deselectOthersExcept(i)
                    selectedColorChangeListener?.invoke(i)
                }
            }
            mAllViews.add(currView)
            addView(currView)
        }
    }

    /**
     * Set the currently selected position
     */
    fun setSelected(position: Int) {
        // Positions at or above the size are ignored and negative ones throw. The listener is not
        // notified.
        if (position < mAllViews.size) {
            mAllViews[position].setSelected(true)
            deselectOthersExcept(position)
        }
    }

    /**
     * Set the listener for color change.
     *
     * @param onSelectedColorChange
     * The listener
     */
    fun setOnSelectedColorChange(onSelectedColorChange: (Int) -> Unit) {
        this.selectedColorChangeListener = onSelectedColorChange
    }

    /**
     * Make all the views unselected except the one at currShown.
     */
    private fun deselectOthersExcept(currShown: Int) {
        val choiceNum = mAllViews.size
        for (i in 0 until choiceNum) {
            if (i != currShown) {
                val curr = mAllViews[i]
                if (curr.isSelected) {
                    curr.setSelected(false)
                }
            }
        }
    }

    /**
     * Children inflated from XML get MarginLayoutParams.
     */
    override fun generateLayoutParams(attrs: AttributeSet): LayoutParams {
        return MarginLayoutParams(context, attrs)
    }

    companion object {
        /**
         * The pixels of space on each side of a color view.
         */
        private val spacing = 10
    }
}
