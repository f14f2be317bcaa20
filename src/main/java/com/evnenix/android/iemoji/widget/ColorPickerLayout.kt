/*
 * Lays out ColorPickerView swatches in rows that wrap at the available width, and keeps selection
 * to one swatch. setAllViews builds one swatch per color, stores it in mAllViews and adds it as a
 * child. onMeasure and onLayout walk the children with the same gaps, so rows break at the same
 * places in both passes. Selecting a swatch, by tap or through setSelected, clears the others, but
 * only a tap reaches the callback.
 */
package com.evnenix.android.iemoji.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup

class ColorPickerLayout : ViewGroup {
    companion object {
        /**
         * Gap before and after every child. Both passes add it, so a child takes its width plus 20
         * of row space.
         */
        private val spacing = 10
    }

    protected var mAllViews: MutableList<ColorPickerView> = ArrayList()
    /**
     * Receives the index of a swatch the user has just selected. While null, taps still update the
     * selection.
     */
    private var onSelectedColorChange: ((Int)->Unit)? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun generateLayoutParams(attrs: AttributeSet): ViewGroup.LayoutParams {
        return ViewGroup.MarginLayoutParams(context, attrs)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        //自定义的流式布局 无非就是重写onMeasure()和onLayout()函数
        //获取宽、高测量规则的模式和大小
        val widthMode = View.MeasureSpec.getMode(widthMeasureSpec)
        val widthSize = View.MeasureSpec.getSize(widthMeasureSpec)
        val heightMode = View.MeasureSpec.getMode(heightMeasureSpec)
        val heightSize = View.MeasureSpec.getSize(heightMeasureSpec)

        val count = childCount
        var childWidth = 0
        var childHeight = 0
        var currentLineWidth = 0
        var viewTotalHeight = 0
        var viewMaxWidth = 0
        var currentLineMaxHeight = 0

        // Wraps to a new line when the next child, with the spacing onLayout puts on each side of
        // it, would overflow the width inside horizontal padding. Height is the sum of each line's
        // tallest child. Example: inner width 250 and three 100x100 children give lines of 240 and
        // 120, so width 240 and height 200.
        for (i in 0..count - 1) {
            val childView = getChildAt(i)
            // A GONE child takes no space. If it is last, the line still open has to be added
            // here, because no visible child will close it.
            if (childView.visibility == View.GONE)
                if (i == count - 1) {
                    viewMaxWidth = Math.max(currentLineWidth, viewMaxWidth)
                    viewTotalHeight += currentLineMaxHeight
                    continue
                } else {
                    continue
                }
            // measureChild subtracts this layout's padding. Swatches from setAllViews have
            // wrap-content params, so an EXACTLY or AT_MOST parent spec reaches them as AT_MOST.
            measureChild(childView, widthMeasureSpec, heightMeasureSpec)

            childWidth = childView.measuredWidth + spacing * 2
            childHeight = childView.measuredHeight
            // On a wrap, the finished line is committed, and this child's own width and height
            // open the next line.
            if (currentLineWidth + childWidth > widthSize - this.paddingLeft - this.paddingRight) {
                viewMaxWidth = Math.max(viewMaxWidth, currentLineWidth)
                viewTotalHeight += currentLineMaxHeight
            } else {
                childWidth = currentLineWidth + childWidth
                childHeight = Math.max(currentLineMaxHeight, childHeight)
            }
            if (i == count - 1) {
                viewMaxWidth = Math.max(childWidth, viewMaxWidth)
                viewTotalHeight += childHeight
            }
            currentLineWidth = childWidth
            currentLineMaxHeight = childHeight
        }

        //最终确定自定义的流式布局的宽、高  宽是最宽的那行  高是所有行相加
        val viewWidth = if (widthMode != View.MeasureSpec.EXACTLY) viewMaxWidth + this.paddingLeft + this.paddingRight else widthSize
        // With no visible children both totals stay 0, so a dimension that is not EXACTLY is just
        // the padding. AT_MOST is not clamped to its size.
        val viewHeight = if (heightMode != View.MeasureSpec.EXACTLY) viewTotalHeight + this.paddingTop + this.paddingBottom else heightSize
        setMeasuredDimension(viewWidth, viewHeight)

    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        var left: Int
        var right: Int
        var top: Int
        var bottom: Int
        var viewTotalHeight = this.paddingTop
        var viewWidth = 0
        var viewHeight = 0

        //左布局位置
        left = this.paddingLeft
        var lineHeight = 0
        // Only views added through setAllViews are placed, in rows that wrap as onMeasure counted
        // them. Each gets 10 before and 10 after, so neighbours sit 20 apart. Example with width
        // 80: lefts are paddingLeft+10, then paddingLeft+110.
        for (v in mAllViews) {
            if (v.visibility == View.GONE)
                continue
            viewWidth = v.measuredWidth //子控件测量宽
            viewHeight = v.measuredHeight //子控件测量高
            // A child that would pass the right padding, counting both gaps, starts a new row. A
            // child wider than a whole row is still placed at the row start.
            if (left + viewWidth + spacing * 2 > width - this.paddingRight) {
                left = this.paddingLeft
                viewTotalHeight += lineHeight
                lineHeight = 0
            }
            lineHeight = Math.max(lineHeight, viewHeight)
            left += spacing    //+左间距
            top = viewTotalHeight
            right = left + viewWidth
            bottom = viewTotalHeight + viewHeight
            v.layout(left, top, right, bottom)
            left += viewWidth + spacing
        }
    }

    /**
     * Each call appends after any swatches already held, with indexes counted from 0 for this
     * call's array.
     */
    fun setAllViews(colors: Array<Int>) {
        for (index in colors.indices) {
            val colorPickerView = ColorPickerView(context)
            colorPickerView.color = colors[index]
            colorPickerView.setOnStateChanged {
                // Deselection is ignored, so tapping the selected swatch clears it without a
                // callback.
                if (it) {
                    deselectOthers(index)
                    onSelectedColorChange?.invoke(index)
                }
            }
            mAllViews.add(colorPickerView)
            this.addView(colorPickerView)
        }
    }

    /**
     * Setting isSelected bypasses the touch listener, so onSelectedColorChange is not called.
     * Indexes at or past the swatch count are ignored.
     */
    fun setSelected(index: Int) {
        if (index < mAllViews.size) {
            mAllViews[index].isSelected = true
            deselectOthers(index)
        }
    }

    fun setOnSelectedColorChange(onSelectedColorChange : (Int) -> Unit) {
        this.onSelectedColorChange = onSelectedColorChange
    }

    /**
     * Each change redraws that swatch through ColorPickerView.setSelected.
     */
    private fun deselectOthers(index: Int) {
        for (i in mAllViews.indices) {
            if (i != index && mAllViews[i].isSelected) {
                mAllViews[i].isSelected = false
            }
        }
    }
}
