/*
 * Draws a horizontal row of tick marks that scrolls under a fixed centre, and reports the index
 * that sits at that centre. scrollOffset, the pixel offset of the centre, is the shared state:
 * drags change it directly, flings and snaps change it through the OverScroller in computeScroll,
 * and onDraw derives the visible ticks from it. During a drag the view reports with dragging true.
 * After release it snaps to the nearest whole tick inside minIndex..maxIndex, and only then
 * reports with dragging false. With precision 5, index values crossing the public API are scaled
 * by 20.
 */
package com.evnenix.android.iemoji.widget.timeChoose

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.widget.OverScroller

import com.evnenix.android.iemoji.R

/**
 * 自定义刻度尺控件
 */
class RulerView : View {
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        paint.style = Paint.Style.FILL
        scroller = OverScroller(context) // 初始化滚动器
        // currentIndex is still 0 here, so the offset stays 0 and the attributes read below need
        // no resync.
        syncOffset()
        velocityTracker = VelocityTracker.obtain()
        val configuration = ViewConfiguration.get(context)
        maxFlingVelocity = configuration.scaledMaximumFlingVelocity
        minFlingVelocity = configuration.scaledMinimumFlingVelocity
        attrs?.let {
            readAttributes(it)
        }
    }

    private lateinit var scroller: OverScroller
    private var velocityTracker: VelocityTracker? = null // 速度追踪器
    private var maxFlingVelocity: Int = 0
    private var minFlingVelocity: Int = 0

    private var paint = Paint(Paint.ANTI_ALIAS_FLAG)

    private var tickSpacing = 20F // 刻度间距
    private var longTickLength = 100F // 长刻度线长度
    private var shortTickLength = 50F // 短刻度线长度
    private var strokeWidth = 4F // 刻度线宽度
    private var color = Color.WHITE // 刻度颜色

    private var viewWidth = 0
    private var viewHeight = 0
    /**
     * Pixel offset of the centre from tick 0, set to currentIndex * tickSpacing whenever an index
     * is set from code.
     */
    private var scrollOffset = 0.0F // 偏移量
    private var lastTouchX = 0F // 上次触控的x坐标

    /**
     * Stored in internal tick units, and the setter divides by 20 only if precision is already 5,
     * so precision must be set before the bounds, e.g. 15000 becomes 750.
     */
    var maxIndex = 0F // 滑动区域的最大刻度
        set(value) {
            field = if (precision == 5) value / 20 else value
        }
    var minIndex = 0F // 滑动区域的最小刻度
        set(value) {
            field = if (precision == 5) value / 20 else value
        }
    /**
     * In internal tick units and fractional after a drag step; listeners get it truncated to Long.
     */
    private var currentIndex = 0F // 中央指针位置所落的刻度
    var precision = 10 // 长刻度线的间隔；为5时对外的刻度值按20倍换算

    private var visibleCount = 0 // 可视刻度的个数

    var canScrollRight = true // 是否可向右移动
    var canScrollLeft = true // 是否可向左移动

    var indexChangeListener: ((Long, Boolean) -> Any)? = null // 刻度改变监听，参数1：新刻度，参数2：是否正在拖动

    private fun readAttributes(attrs: AttributeSet) {
        val ta = context.obtainStyledAttributes(attrs, R.styleable.RulerView)
        tickSpacing = ta.getDimension(R.styleable.RulerView_graduationSpacing, tickSpacing)
        longTickLength = ta.getDimension(R.styleable.RulerView_longTickLength, longTickLength)
        shortTickLength = ta.getDimension(R.styleable.RulerView_shortTickLength, shortTickLength)
        ta.recycle()
    }

    private fun syncOffset() {
        scrollOffset = currentIndex * tickSpacing
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        viewWidth = w
        viewHeight = h
        // Example: 400 px of content with 20 px spacing gives 21 ticks.
        visibleCount = ((w - paddingLeft - paddingRight) / tickSpacing).toInt() + 1 // 可视刻度个数
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        // 绘制刻度尺
        val restScrollOffset = scrollOffset - (viewWidth - paddingLeft - paddingRight) / 2F // 可视区域左端对应的偏移量
        // First whole tick at or right of the left content edge, e.g. scrollOffset 500 with 400 px
        // of content gives restScrollOffset 300, indexStart 15 and startX equal to paddingLeft.
        var indexStart = Math.ceil((restScrollOffset / tickSpacing).toDouble()).toInt() // 起始刻度索引
        var startX = indexStart * tickSpacing - restScrollOffset + paddingLeft // 第一个刻度的x坐标

        // The 13 ticks around the middle are opaque, and outer ticks fade linearly at the same rate
        // on both sides, reaching 0.3 at the left edge; the right side has fewer outer ticks and
        // stays lighter. Example with 21 ticks: maxX is 11, tick 0 gets alpha 0.3 and tick 20
        // gets 0.58.
        val maxX = Math.round(visibleCount / 2.0)
        for (i in 0 until visibleCount) {
            val x = startX + i * tickSpacing
            // 中间区域不透明，两侧逐渐变淡
            val theAlpha = when {
                i in (maxX - 6)..(maxX + 6) -> 1.0
                i < maxX - 6 -> 1 - (maxX - 6.0 - i) / (maxX - 6.0) * 0.7
                i > maxX + 4 -> 1 - (i - maxX - 6.0) / (maxX - 6.0) * 0.7
                else -> 0.0
            }
            color = whiteWithAlpha(theAlpha)
            // Ticks outside minIndex..maxIndex are not drawn, but indexStart still advances, so
            // the ruler shows blank space past its ends.
            if (minIndex.toLong() <= indexStart && maxIndex.toLong() >= indexStart) {
                if (indexStart % precision == 0) {
                    // 绘制长刻度线
                    paint.color = color
                    paint.strokeWidth = strokeWidth
                    canvas?.drawLine(x, viewHeight.toFloat(), x, viewHeight - longTickLength, paint)
                } else {
                    // 绘制短刻度线
                    paint.color = color
                    paint.strokeWidth = strokeWidth
                    canvas?.drawLine(x, viewHeight.toFloat(), x, viewHeight - shortTickLength, paint)
                }
            }
            indexStart++
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Every event feeds the tracker so that ACTION_UP can compute the release velocity.
        velocityTracker!!.addMovement(event)
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                lastTouchX = event.x
                // Touching stops a running fling or snap, and scrollOffset keeps the value from
                // its last frame.
                if (!scroller.isFinished) {
                    scroller.abortAnimation()
                }
                velocityTracker!!.clear()
                velocityTracker!!.addMovement(event)
            }
            MotionEvent.ACTION_MOVE -> {
                val currentX = event.x
                // Positive when the finger moves left, which raises the offset and the index. A
                // move is applied only once it reaches one tick spacing, and lastTouchX is kept
                // until then, so smaller moves add up; canScroll treats a negative delta as
                // leftward.
                val deltaX = lastTouchX - currentX
                if (Math.abs(deltaX) >= tickSpacing && (canScroll(deltaX, true) || canScroll(deltaX, false))) { // 滑动距离控制最小精度
                    scrollOffset += deltaX
                    // There is no clamping while dragging; with precision 5, a currentIndex of
                    // 12.7 is reported as 12 * 20 = 240.
                    currentIndex = scrollOffset / tickSpacing
                    lastTouchX = currentX
                    invalidate()
                    indexChangeListener?.invoke(if (precision == 5) currentIndex.toLong() * 20 else currentIndex.toLong(), true)
                }
            }
            MotionEvent.ACTION_UP -> {
                velocityTracker!!.computeCurrentVelocity(1000, maxFlingVelocity.toFloat())
                val xVelocity = velocityTracker!!.xVelocity.toInt()
                if (Math.abs(xVelocity) > minFlingVelocity) {
                    // The velocity is negated because a rightward finger lowers the offset. The
                    // fling has no bounds, computeScroll brings it back inside minIndex..maxIndex
                    // when it ends, and the report comes from there.
                    if (canScroll(-xVelocity / 2F, true) || canScroll(-xVelocity / 2F, false)) {
                        // 惯性滑动速度取抬起时速度的1/2
                        scroller.fling(scrollOffset.toInt(), 0, -xVelocity / 2, 0, Integer.MIN_VALUE, Integer.MAX_VALUE, 0, 0)
                        invalidate()
                        return true
                    }
                }
                // Example with spacing 20 and maxIndex 50: a release at offset 1013 rounds to 51
                // ticks, which is clamped to 50, so endX is 1000 and a scroll of -13 starts.
                val startX = scrollOffset
                // 计算最近的刻度
                // Kept between minIndex and maxIndex, so a drag let go past either end goes back.
                val endX = Math.max(Math.min((maxIndex * tickSpacing).toInt(), (Math.round(startX / tickSpacing) * tickSpacing).toInt()), (minIndex * tickSpacing).toInt())
                // 计算滑动距离
                val distance = endX - startX
                // Already on a tick, nothing animates and the index is reported here; otherwise
                // the report waits for computeScroll.
                if (endX != startX.toInt()) {
                    // 平滑滚动到最近刻度
                    scroller.startScroll(startX.toInt(), 0, distance.toInt(), 0)
                    invalidate()
                    return true
                } else {
                    // 抬起时更新currentIndex
                    currentIndex = scrollOffset / tickSpacing
                    indexChangeListener?.invoke(if (precision == 5) currentIndex.toLong() * 20 else currentIndex.toLong(), false)
                }
            }
        }
        return true
    }

    /**
     * 根据滑动距离的方向和是否允许向该方向滑动，判断能否滑动
     */
    private fun canScroll(distance: Float, isLeft: Boolean): Boolean {
        // A negative distance, toward lower offsets, is checked against canScrollLeft, and a
        // positive one against canScrollRight; zero is never allowed.
        return if (isLeft) distance < 0 && canScrollLeft
        else distance > 0 && canScrollRight
    }

    override fun computeScroll() {
        if (scroller.computeScrollOffset()) {
            // The first call advances the animation, and the second returns false only when that
            // first call finished it, so this block runs once per finished scroll.
            if (!scroller.computeScrollOffset()) {
                // The checks below read the final frame's offset.
                scrollOffset = scroller.currX.toFloat()
                // A finished fling past either bound starts a scroll back to the bound; when that
                // scroll finishes, this block runs again and takes the snap branch.
                if (scrollOffset.toInt() < (minIndex * tickSpacing).toInt()) {
                    scroller.startScroll(scrollOffset.toInt(), 0, (minIndex * tickSpacing).toInt() - scrollOffset.toInt(), 0)
                    invalidate()
                } else if (scrollOffset.toInt() > (maxIndex * tickSpacing).toInt()) {
                    scroller.startScroll(scrollOffset.toInt(), 0, (maxIndex * tickSpacing).toInt() - scrollOffset.toInt(), 0)
                    invalidate()
                } else {
                    val startX = scrollOffset
                    // 计算最近的刻度
                    val endX = Math.max(Math.min((maxIndex * tickSpacing).toInt(), (Math.round(startX / tickSpacing) * tickSpacing).toInt()), (minIndex * tickSpacing).toInt())
                    // 计算滑动距离
                    val distance = endX - startX.toInt()
                    // Already on a tick: the chain of fling, return and snap ends here with a
                    // single report with dragging false.
                    if (endX != startX.toInt()) {
                        // 平滑滚动到最近刻度
                        scroller.startScroll(startX.toInt(), 0, distance, 0)
                        invalidate()
                    } else {
                        currentIndex = scrollOffset / tickSpacing
                        indexChangeListener?.invoke(if (precision == 5) currentIndex.toLong() * 20 else currentIndex.toLong(), false)
                    }
                }
            }
            // Right after a startScroll above, currX is still the start position, so the offset
            // does not jump; invalidate requests the next frame.
            scrollOffset = scroller.currX.toFloat()
            invalidate()
        }
    }

    /**
     * 设置当前刻度，精度为5时传入值按20倍换算
     */
    fun setCurrentIndex(index: Float) {
        // Neither calls indexChangeListener nor clamps, so an index set from code causes no report
        // back.
        currentIndex = if (precision == 5) index / 20 else index
        syncOffset()
        invalidate()
    }

    private fun whiteWithAlpha(value: Double): Int {
        // Packs 255 * value as the alpha byte over three 0xff colour bytes, giving white with that
        // alpha, e.g. 0.3 gives alpha 76, 0x4CFFFFFF.
        return (255 * value).toInt().shl(8).or(0xff).shl(8).or(0xff).shl(8).or(0xff)
    }
}
