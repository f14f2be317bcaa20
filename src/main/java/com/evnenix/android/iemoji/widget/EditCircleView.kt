/*
 * Draws and edits a circular timeline: a dashed full ring, an arc per duration pair, numbered
 * start and end point circles, plus and minus adjust buttons at the selected pair's chased point,
 * and a center icon that cycles between add, choose-video and pause. onTouchEvent feeds every
 * event to a GestureDetector, picks the pair near the finger on ACTION_DOWN through
 * timeline.findChasedPair, and drags its point on ACTION_MOVE; onLongPress marks a pair deleting,
 * and onSingleTapUp removes, adjusts, adds, previews or commits deletions depending on where the
 * tap lands. selectedPair, touchState, adjustButtonShown, currentIcon and previewing are shared by
 * the drawing and touch code. setup must run before any draw or touch, and onMeasure supplies the
 * center and ringBounds used for both drawing and hit testing.
 */
package com.evnenix.android.iemoji.widget

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.Toast

import com.evnenix.android.iemoji.R
import com.evnenix.android.iemoji.app.IEmojiApp
import com.evnenix.android.iemoji.core.timeline.CircleTimeline
import com.evnenix.android.iemoji.core.timeline.TimelineListener
import com.evnenix.android.iemoji.data.editor.DurationPair
import com.evnenix.android.iemoji.module.newtemplate.TextEditorCallback
import com.evnenix.android.iemoji.util.BitmapUtil
import com.evnenix.android.iemoji.util.DrawUtil
import com.evnenix.android.iemoji.util.LogUtil
import com.evnenix.android.iemoji.widget.video.TextureVideoView

/**
 * 自定义IEmoji编辑View
 *
 * Draw绘制部分主要绘制所有元素，包括图片、线、圆形指针、分段文本
 * Touch事件处理部分添加DurationPair的事件分发
 */
@Suppress("MemberVisibilityCanPreferPrivate", "MemberVisibilityCanBePrivate")
class EditCircleView : View, GestureDetector.OnGestureListener {
    /**
     * Gives no press feedback; the selection and colour change already happen on ACTION_DOWN in
     * onTouchEvent.
     */
    override fun onShowPress(e: MotionEvent?) {
    }

    /**
     * The false result does not stop tap or long-press detection, because onTouchEvent passes
     * every event to the detector and ignores what it returns.
     */
    override fun onDown(e: MotionEvent?) = false

    /**
     * Flings are not used.
     */
    override fun onFling(e1: MotionEvent?, e2: MotionEvent?, velocityX: Float, velocityY: Float) = false

    /**
     * Scrolls are not used; a point is dragged in the ACTION_MOVE branch of onTouchEvent.
     */
    override fun onScroll(e1: MotionEvent?, e2: MotionEvent?, distanceX: Float, distanceY: Float) = false

    companion object {
        private const val TAG = "EditCircleView"

        /**
         * Neither the tap state nor the moving state; set after a long press marks a pair deleting
         * or a tap removes one, so the ACTION_UP branch does not treat the gesture as the end of a
         * drag.
         */
        private const val STATE_ANY = -1
        /**
         * Set on every ACTION_DOWN; while it holds, the first ACTION_MOVE only switches to
         * STATE_MOVING, so the point starts following the finger from the second move event.
         */
        private const val STATE_SINGLE_TAP = 0
        /**
         * ACTION_UP checks this to show the adjust buttons again; the settled state after a drag,
         * a tap or an adjustment is the literal 1, which hideButtonTask checks.
         */
        private const val STATE_MOVING = 2
        /**
         * Degrees between a chased point and each of its plus and minus buttons, and also the
         * width of each button's tap sector in getAdjustDirection.
         */
        private const val ADJUST_ANGLE = 12f
        /**
         * Six degrees: the angular tolerance passed to findChasedPair, and the offset that centres
         * each 12° button sector on its icon in getAdjustDirection.
         */
        private const val TOUCH_THRESHOLD = ADJUST_ANGLE / 2

    }


    /**
     * Basic Size
     */
    private val strokeWidth = DrawUtil.dpToPx(context, 4)
    private val textSize = DrawUtil.spToPx(context, 16)
    /**
     * Radius of the center circle; a tap within it, outside the point and button bands, acts on
     * the center icon.
     */
    private val outerRadius = DrawUtil.dpToPx(context, 64)
    /**
     * Radius of each point circle, and the half-width of the band that ACTION_DOWN, long presses
     * and taps must hit to reach a point.
     */
    private val pointRadius = DrawUtil.dpToPx(context, 18)
    /**
     * Wider band used only during ACTION_MOVE, so a drag is not lost when the finger drifts a
     * little off the ring.
     */
    private val touchRadius = DrawUtil.dpToPx(context, 28)
    /**
     * Inset of the ring from the view edge; point circles are drawn at y = innerMargin after
     * rotating the canvas, so they sit on the ring of radius center - innerMargin.
     */
    private val innerMargin = DrawUtil.dpToPx(context, 24)
    private val iconSize = DrawUtil.dpToPx(context, 48)
    private val trashIconSize = DrawUtil.dpToPx(context, 24)
    /**
     * Extra height added below the square area in onMeasure.
     */
    private val bottomPadding = DrawUtil.dpToPx(context, 60)
    /**
     * Integer pixel size, because the icon bitmaps are loaded at whole-pixel sizes.
     */
    private val adjustIconSize = DrawUtil.dpToPx(IEmojiApp.context, 36).toInt()

    /**
     * Icons
     */
    private val addIcon = BitmapUtil.loadDrawableBitmap(resId = R.drawable.ic_add, width = adjustIconSize, height = adjustIconSize)
    private val minusIcon = BitmapUtil.loadDrawableBitmap(resId = R.drawable.ic_minus, width = adjustIconSize, height = adjustIconSize)
    private val chooseVideoIcon = BitmapUtil.loadDrawableBitmap(resId = R.drawable.ic_choose_video, width = iconSize.toInt(), height = iconSize.toInt())
    private val addPartIcon = BitmapUtil.loadDrawableBitmap(resId = R.drawable.ic_add_part, width = iconSize.toInt(), height = iconSize.toInt())
    private val trashPartIcon = BitmapUtil.loadDrawableBitmap(resId = R.drawable.ic_trash_part, width = trashIconSize.toInt(), height = trashIconSize.toInt())
    private val pauseIcon = BitmapUtil.loadDrawableBitmap(resId = R.drawable.ic_pause, width = iconSize.toInt(), height = iconSize.toInt())
    /**
     * Compared by reference against the icon bitmaps in drawCenterIcon and onSingleTapUp, so it
     * must hold one of those instances for anything to be drawn or for a center tap to do
     * anything.
     */
    private var currentIcon = addPartIcon

    /**
     * Duration pair data
     */
    private lateinit var timeline: CircleTimeline
    private var initialIndex = 0
    private var totalDuration: Long = 0L
    /**
     * Replaced in setTotalDuration by duration / 250 using integer division; a duration of 10000
     * gives 40 per tap, and any duration under 250 gives 0.
     */
    private var adjustStep = 40L

    /**
     * Hide button task
     */
    private val hideButtonTask = Runnable {
        // Hides the buttons only in the settled state 1, so a touch that has started since the
        // timer was posted keeps them visible.
        if (touchState == 1) {
            adjustButtonShown = false
        }
        // Redraws only while visible; the flag change is still kept for the next draw.
        if (visibility == View.VISIBLE) invalidate()
    }
    private var adjustButtonShown = false

    /**
     * Handlers
     */
    var videoPreview: TimelineListener? = null
    /**
     * Set by setCenterIcon, true for every icon except addPartIcon; while true, pairs are drawn
     * with a white fill and the pair colour for text and outline instead of the reverse.
     */
    var previewing = false
    var uiCallback: TextEditorCallback? = null

    /**
     * View states
     */
    private var currentColor: Int = 0
    /**
     * Holds one of the STATE_ constants or the literal 1.
     */
    private var touchState = 0
    /**
     * Set on ACTION_DOWN and when a new pair is added; the drag, adjust buttons and adjust taps
     * all act on it.
     */
    private var selectedPair: DurationPair? = null

    /**
     * Half the measured width, used as both x and y of the ring's center, since the drawing area
     * is square.
     */
    private var center = 0f
    private var downX = 0f
    private var downY = 0f

    /**
     * Paths and paints
     */
    private val activePath = Path()
    private val fullRingPath = Path()
    private val deletingPath = Path()
    /**
     * Filled in onMeasure; every arc path is built on these bounds.
     */
    private val ringBounds = RectF()

    private val strokePaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.STROKE
        strokeWidth = this@EditCircleView.strokeWidth
        color = Color.WHITE
    }

    /**
     * Outline of each point circle; its colour is set per pair before drawing.
     */
    private val accentPaint = Paint(strokePaint).apply {
    }

    /**
     * Outline of the center circle; setCenterIcon gives it the current pair colour.
     */
    private val ringPaint = Paint(strokePaint).apply {
    }
    /**
     * A plain Paint fills by default, so it draws the solid body of each point circle; the colour
     * is set per pair.
     */
    private val fillPaint = Paint().apply {
    }

    /**
     * Dashed full ring drawn beneath every arc, 40 px dashes with 20 px gaps.
     */
    private val dashedPaint = Paint(strokePaint).apply {
        pathEffect = DashPathEffect(floatArrayOf(40f, 20f), 0f)
    }

    /**
     * Drawn over primaryPaint on the same path, so the dashes alternate with the primary colour
     * showing beneath.
     */
    private val deletingPaint = Paint(strokePaint).apply {
        color = IEmojiApp.context.resources.getColor(R.color.deleting_color)
        pathEffect = DashPathEffect(floatArrayOf(10f, 10f), 0f)
    }

    /**
     * Thin dashed outline marking the chased point of a deleting pair, the one that carries the
     * trash icon.
     */
    private val chasedDashPaint = Paint(strokePaint).apply {
        pathEffect = DashPathEffect(floatArrayOf(5f, 5f), 0f)
        strokeWidth = 5f
    }

    private val textPaint = Paint(strokePaint).apply {
        strokeWidth = 2f
        style = Paint.Style.FILL_AND_STROKE
        textSize = this@EditCircleView.textSize
        textAlign = Paint.Align.CENTER
    }

    /**
     * Solid layer drawn under deletingPaint so the gaps between its dashes show this colour.
     */
    private val primaryPaint = Paint(strokePaint).apply {
        color = context.resources.getColor(R.color.colorPrimaryDark)
    }


    /**
     * The one pair whose arc and end point are growing; null when nothing animates.
     */
    private var animatingPair: DurationPair? = null
    /**
     * Animates from 0 to 1 over 500 ms; ending it at creation leaves it in its finished state
     * until startAnimation runs it.
     */
    private val animator = ValueAnimator.ofFloat(0f, 1f).apply {
        duration = 500
        end()
        addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator?) {}

            // Clearing the pair lets its arc and end point draw at full sweep again.
            override fun onAnimationEnd(animation: Animator?) {
                animatingPair = null
            }

            override fun onAnimationCancel(animation: Animator?) {}

            override fun onAnimationStart(animation: Animator?) {

            }

        })
        addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
            // Each frame redraws; drawDurationRings and drawNormalPair scale the animating pair's
            // sweep by the current value.
            override fun onAnimationUpdate(animation: ValueAnimator) {
                LogUtil.debug(TAG, "animation: ${animation.animatedValue}")
                invalidate()
            }
        })
    }

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initAttributes(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initAttributes(context, attrs)
    }

    /**
     * Lazy so the detector is built on first touch, once the view and its context exist.
     */
    private val gestureDetector by lazy { GestureDetector(context, this) }

    fun setup(timeline: CircleTimeline, duration: Long, initialIndex: Int) {
        // timeline is lateinit and is assigned before setTotalDuration, which uses it.
        // setup must run before any draw or touch.
        this.timeline = timeline.apply {
            attachContext(context)
        }
        setTotalDuration(duration)
        this.initialIndex = initialIndex
        // Registers the play-end listener only if videoPreview was assigned before setup.
        bindVideoPreview()

    }

    /**
     * Keeps the timeline's total, the local copy and the step for the plus and minus buttons
     * consistent.
     */
    private fun setTotalDuration(duration: Long) {
        timeline.totalDuration = duration
        adjustStep = duration / 250
        totalDuration = duration
    }

    private fun bindVideoPreview() {
        videoPreview?.addOnPlayEndListener(object : TextureVideoView.OnPlayEndListener {
            override fun onPlayEnded() {
                // When playback ends while the pause icon is shown, the choose-video icon returns,
                // so the next center tap plays again.
                if (currentIcon == pauseIcon) {
                    setCenterIcon(chooseVideoIcon)
                }
            }
        })
    }


    /**
     * Order matters: the center circle first, then the arcs, then the point circles on top of the
     * arcs.
     */
    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        canvas ?: return
        drawCenterIcon(canvas)
        drawDurationRings(canvas)
        drawDurationPairs(canvas)
    }

    private fun drawCenterIcon(canvas: Canvas) {
        // Outline of the center circle in ringPaint, which carries the current pair colour.
        canvas.drawOval(center - outerRadius, center - outerRadius, center + outerRadius, center + outerRadius, ringPaint)
        // Each icon has its own offset; any other bitmap draws nothing.
        when (currentIcon) {
            chooseVideoIcon -> canvas.drawBitmap(currentIcon, (center - iconSize / 2.5).toFloat(), center - iconSize / 2, null)
            addPartIcon -> canvas.drawBitmap(currentIcon, center - iconSize / 2, (center - iconSize / 1.9).toFloat(), null)
            pauseIcon -> canvas.drawBitmap(currentIcon, center - iconSize / 2, center - iconSize / 2, null)
        }
    }

    private fun drawDurationRings(canvas: Canvas) {
        activePath.reset()
        fullRingPath.reset()
        deletingPath.reset()
        timeline.getPairs().forEach {
            // Modulo 360 keeps the sweep positive for a pair that wraps past 0°: start 350 and end
            // 20 give (20 + 360 - 350) % 360 = 30.
            var sweepAngle = (it.endAngle + 360 - it.startAngle) % 360
            if (it == animatingPair) {
                // The animating pair's arc grows from its start angle as the animated value rises
                // to 1.
                sweepAngle *= animator.animatedValue as Float
            }
            // Deleting arcs are kept in a separate path and always drawn at full sweep, without
            // animation.
            if (it.status != DurationPair.Status.DELETING) {
                activePath.addArc(ringBounds, it.startAngle, sweepAngle)
            } else {
                deletingPath.addArc(ringBounds, it.startAngle, ((it.endAngle + 360 - it.startAngle) % 360))
            }
        }
        fullRingPath.addArc(ringBounds, 0f, 360f)
        // Layering: dashed full ring, then deleting arcs as solid primary under the dashed
        // deleting colour, then active arcs in the current colour on top.
        canvas.drawPath(fullRingPath, dashedPaint)
        canvas.drawPath(deletingPath, primaryPaint)
        canvas.drawPath(deletingPath, deletingPaint)
        canvas.drawPath(activePath, strokePaint)
    }

    private fun drawDurationPairs(canvas: Canvas) {

        timeline.getPairs().forEach {
            if (it.status == DurationPair.Status.DELETING) {
                drawDeletingPair(canvas, it)
            } else {
                drawNormalPair(canvas, it)
            }
        }
    }

    private fun drawDeletingPair(canvas: Canvas, pair: DurationPair) {
        // The chased point fills with pair.color and the other point with pair.oldColor, or white
        // while previewing.
        val oldColor = if (!previewing) pair.oldColor else Color.WHITE
        textPaint.color = if (!previewing) Color.WHITE else pair.oldColor
        accentPaint.color = if (previewing) pair.oldColor else Color.WHITE
        // The label is the pair's 1-based position in timeline order.
        val itemIdentity = "${timeline.getPairs().indexOf(pair) + 1}"
        val staysAtStartPoint = pair.chasedPoint == DurationPair.ChasedPoint.START
        // The point is drawn at (center, innerMargin), the top of the ring; rotating by startAngle
        // + 90 carries it to startAngle, e.g. startAngle 0 moves it to the right side.
        canvas.save()


        // draw Start Point
        canvas.rotate(pair.startAngle + 90, center, center)
        fillPaint.color = if (staysAtStartPoint) pair.color else oldColor
        canvas.drawCircle(center, innerMargin, pointRadius, fillPaint)
        canvas.drawCircle(center, innerMargin, pointRadius, if (staysAtStartPoint) chasedDashPaint else accentPaint)
        if (!staysAtStartPoint) {
            // The chased point is the end, so the start point shows the number
            canvas.drawText(itemIdentity, center, innerMargin - (textPaint.descent() + textPaint.ascent()) / 2, textPaint)
        } else {
            canvas.drawBitmap(trashPartIcon, center - trashIconSize / 2, innerMargin - trashIconSize / 2, null)
        }
        drawAdjustButtons(true, canvas, pair, pair.startAngle + 90)

        // draw End Point
        canvas.rotate(pair.endAngle - pair.startAngle, center, center)
        fillPaint.color = if (!staysAtStartPoint) pair.color else oldColor
        canvas.drawCircle(center, innerMargin, pointRadius, fillPaint)
        canvas.drawCircle(center, innerMargin, pointRadius, if (!staysAtStartPoint) chasedDashPaint else accentPaint)

        if (staysAtStartPoint) {
            // The chased point is the start, so the end point shows the number
            canvas.drawText(itemIdentity, center, innerMargin - (textPaint.descent() + textPaint.ascent()) / 2, textPaint)
        } else {
            canvas.drawBitmap(trashPartIcon, center - trashIconSize / 2, innerMargin - trashIconSize / 2, null)
        }
        drawAdjustButtons(false, canvas, pair, pair.endAngle + 90)

        // Undoes both rotations so the next pair starts from an unrotated canvas.
        canvas.restore()
    }

    private fun drawNormalPair(canvas: Canvas, pair: DurationPair) {
        // Fill and text colours swap while previewing: a white body with a coloured label instead
        // of a coloured body with a white label.
        fillPaint.color = if (!previewing) pair.color else Color.WHITE
        textPaint.color = if (!previewing) Color.WHITE else pair.color
        accentPaint.color = if (previewing) pair.color else Color.WHITE
        val itemIdentity = "${timeline.getPairs().indexOf(pair) + 1}"
        canvas.save()

        // draw Start Point
        canvas.rotate(pair.startAngle + 90, center, center)
        canvas.drawCircle(center, innerMargin, pointRadius, fillPaint)
        canvas.drawCircle(center, innerMargin, pointRadius, accentPaint)
        canvas.drawText(itemIdentity, center, innerMargin - (textPaint.descent() + textPaint.ascent()) / 2, textPaint)
        drawAdjustButtons(true, canvas, pair, pair.startAngle + 90)


        // draw End Point
        val degree = (pair.endAngle - pair.startAngle + 360) % 360
        var animationDegree = degree.toFloat()
        if (pair == animatingPair) {
            LogUtil.debug(TAG, "animation raw : $degree")
            animationDegree *= animator.animatedValue as Float
            LogUtil.debug(TAG, "animation degree: $animationDegree")
        }
        canvas.rotate(animationDegree, center, center)
        canvas.drawCircle(center, innerMargin, pointRadius, fillPaint)
        canvas.drawCircle(center, innerMargin, pointRadius, accentPaint)
        canvas.drawText(itemIdentity, center, innerMargin - (textPaint.descent() + textPaint.ascent()) / 2, textPaint)
        // The unscaled end angle is passed so the button icons are counter-rotated for the point's
        // resting position.
        drawAdjustButtons(false, canvas, pair, pair.endAngle + 90)
        canvas.restore()
    }

    /**
     * Draws only for the selected, non-deleting pair while the buttons are shown, and only at its
     * chased point.
     */
    private fun drawAdjustButtons(isStart: Boolean, canvas: Canvas, pair: DurationPair, rotation: Float) {
        if (!adjustButtonShown || pair != selectedPair || pair.status == DurationPair.Status.DELETING) {
            return
        }
        if (isStart && selectedPair?.chasedPoint != DurationPair.ChasedPoint.START) return
        if (!isStart && selectedPair?.chasedPoint != DurationPair.ChasedPoint.END) return
        canvas.save()
        // Plus sits ADJUST_ANGLE past the point and minus ADJUST_ANGLE before it, which the
        // sectors in getAdjustDirection match.
        canvas.rotate(ADJUST_ANGLE, center, center)
        // Rotating the bitmap by minus the canvas's total rotation keeps the icon upright on
        // screen.
        val rotatedAddIcon = DrawUtil.rotateBitmap(addIcon, -(rotation + ADJUST_ANGLE))
        canvas.drawBitmap(rotatedAddIcon, center - adjustIconSize / 2, 2 * innerMargin, null)
        // From +12° to -12° relative to the point.
        canvas.rotate(-2 * ADJUST_ANGLE, center, center)
        val rotatedMinusIcon = DrawUtil.rotateBitmap(minusIcon, -(rotation - ADJUST_ANGLE))
        canvas.drawBitmap(rotatedMinusIcon, center - adjustIconSize / 2, 2 * innerMargin, null)
        canvas.restore()
    }

    /**
     * Touch 逻辑：
     *
     * 触摸任意两个圆点附近就确定进入某一个圆点的滑动模式，在这个代码中把“点”标明为：起始点（Start）和结束点（End）
     *
     * 触摸在这个界面时，我们分为
     * （1）点击某个点
     * （2）滑动某个点
     * （3）点击了功能按钮
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // A null event is passed to the default handling.
        event ?: return super.onTouchEvent(event)

        // onSingleTapUp runs inside this call on ACTION_UP, before the ACTION_UP branch below;
        // onLongPress arrives later from the detector's own timer.
        gestureDetector.onTouchEvent(event)

        val x = event.x
        val y = event.y
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // 初始化参数
                touchState = STATE_SINGLE_TAP
                downX = x
                downY = y

                // touch事件不在surrounding circle里面
                if (!isTouchInRing(x, y, center, innerMargin, pointRadius)) {
                    // Returning true keeps the rest of the gesture coming to this view, so taps on
                    // the center or buttons still reach the detector.
                    return true
                }

                // 计算角度
                val angle = DrawUtil.angle(center, center, x, y)
                // 找到touch的 Duration 区间
                selectedPair = timeline.findChasedPair(angle, TOUCH_THRESHOLD)
                // The buttons show only when a point was hit; a miss returns the view to add mode
                // through reset.
                setAdjustButton(selectedPair != null)
                if (selectedPair == null) {
                    reset()
                } else {
                    // The ring and icon take the selected pair's colour.
                    setCenterIcon(chooseVideoIcon, selectedPair!!.color)
                }
            }
            MotionEvent.ACTION_MOVE -> {
                LogUtil.debug(TAG, "MotionEvent move")
                // 这里touch event一定在稍微大一点的地方, 否则不滑动
                if (!isTouchInRing(x, y, center, innerMargin, touchRadius)) {
                    LogUtil.debug(TAG, "detached from circle")
                    // Only this move event is ignored; the drag resumes if the finger comes back
                    // within touchRadius.
                    return false
                }
                val angle = DrawUtil.angle(center, center, x, y)
                if (selectedPair != null) {
                    // 更新 angle 驱动 update 更新 video preview
                    if (selectedPair!!.status != DurationPair.Status.DELETING && touchState != STATE_SINGLE_TAP) {
                        // Moving the point, then telling the video preview, keeps the preview on
                        // the new position.
                        timeline.moveToAngle(selectedPair!!, angle)
                        notifyPairChanged(selectedPair!!)
                        invalidate()
                    }
                    // Deleting pairs never move, but the state still advances.
                    touchState = STATE_MOVING
                }
            }
            MotionEvent.ACTION_UP -> {
                // Only a drag re-shows the buttons; a tap was already handled by onSingleTapUp.
                if (touchState == STATE_MOVING) {
                    selectedPair?.let { setAdjustButton(it.status != DurationPair.Status.DELETING) }
                    touchState = 1
                    invalidate()
                }
            }
        }
        return super.onTouchEvent(event)
    }

    /**
     * True when the distance from the center lies in [R - outer, R + outer] with R = center -
     * inner; center 540, inner 72 and outer 54 give a band of 414 to 522.
     */
    private fun isTouchInRing(x: Float, y: Float, center: Float, inner: Float, outer: Float) =
            (center - inner).let { DrawUtil.distance(center, center, x, y) in it - outer..it + outer }

    /**
     * Only the width is used: the view is as tall as it is wide plus bottomPadding, so the ring
     * fits the square top part.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthSpecSize = MeasureSpec.getSize(widthMeasureSpec)
        center = widthSpecSize / 2f
        // The inset ring's radius, center - innerMargin, matches the radius where point circles
        // are drawn.
        ringBounds.set(innerMargin, innerMargin, 2 * center - innerMargin, 2 * center - innerMargin)
        setMeasuredDimension(widthSpecSize, (widthSpecSize + bottomPadding).toInt())
    }

    /**
     * A long press on a point marks its whole pair deleting; the next tap on one of its end points
     * removes it.
     */
    override fun onLongPress(event: MotionEvent?) {
        event ?: return
        val x = event.x
        val y = event.y
        if (isTouchInRing(x, y, center, innerMargin, pointRadius)) {
            val angle = DrawUtil.angle(center, center, x, y)
            val pair = timeline.findChasedPair(angle, TOUCH_THRESHOLD)
            pair?.let {
                LogUtil.verbose(TAG, "long press on POINT: ${pair.chasedPoint}")
                timeline.markDeleting(pair)
                touchState = STATE_ANY
                invalidate()
            }
        }
    }

    /**
     * Decides by where the tap lands: the point band first, then the adjust-button band, then the
     * center circle, and anything else commits pending deletions.
     */
    override fun onSingleTapUp(event: MotionEvent?): Boolean {
        event ?: return false
        val x = event.x
        val y = event.y
        val angle = DrawUtil.angle(center, center, x, y)
        if (isTouchInRing(x, y, center, innerMargin, pointRadius)) {
            val pair = timeline.findChasedPair(angle, TOUCH_THRESHOLD)
            when {
                pair == null -> {
                    LogUtil.verbose(TAG, "single tap up on NONE")
                    touchState = 1
                }
                pair.status == DurationPair.Status.DELETING -> {
                    LogUtil.verbose(TAG, "single tap up on DELETING")
                    // An end point of a deleting pair removes it, a middle hit keeps it; reset
                    // runs either way and also calls commitDeletions.
                    if (pair.chasedPoint != DurationPair.ChasedPoint.MIDDLE) {
                        timeline.removePair(pair)
                        touchState = STATE_ANY
                    }
                    reset()
                }
                else -> {
                    LogUtil.verbose(TAG, "single tap up on POINT")
                    touchState = 1
                    // Starts the preview for the tapped pair and shows the pause icon.
                    selectPair(pair)
                }
            }
            invalidate()
        } else {
            // When selectedPair is null this test passes, but getAdjustDirection then returns
            // null, so no adjustment happens.
            if (selectedPair?.status != DurationPair.Status.DELETING &&
                isTouchInRing(x, y, center, 3 * innerMargin, adjustIconSize.toFloat())) {
                val adjustPlus = getAdjustDirection(angle)
                var adjustMargin: Long? = null
                // Plus moves the chased point by adjustStep and minus by the negative step; the
                // sector test is in getAdjustDirection.
                if (adjustPlus == true) {
                    LogUtil.verbose(TAG, "single tap up on ADJUST PLUS")
                    adjustMargin = adjustStep
                } else if (adjustPlus == false) {
                    LogUtil.verbose(TAG, "single tap up on ADJUST MINUS")
                    adjustMargin = -adjustStep
                } else {
                    LogUtil.verbose(TAG, "single tap up on NO ADJUST OUT")
                }
                if (adjustMargin != null) {
                    // adjustMargin is non-null only when getAdjustDirection found a START or END
                    // chased point on selectedPair, so the pair is present here.
                    timeline.moveChasedPoint(selectedPair!!, adjustMargin)
                    touchState = 1
                    // Showing again restarts the two-second hide timer.
                    setAdjustButton(true)
                    setCenterIcon(chooseVideoIcon, selectedPair!!.color)
                    notifyPairChanged(selectedPair!!)
                }
            } else {
                // Reached when the tap is off the point band and either outside the button band or
                // the selected pair is deleting.
                if (DrawUtil.distance(center, center, x, y) <= outerRadius) {
                    LogUtil.verbose(TAG, "single tap up on CENTER")
                    when (currentIcon) {
                        addPartIcon -> {
                            // When addNextPair returns null, a toast is shown and nothing is
                            // selected.
                            timeline.addNextPair()?.also {
                                selectedPair = it
                                uiCallback?.onDurationPairChanged(it)
                                videoPreview?.onPairSelected(it)
                            } ?: Toast.makeText(context, R.string.add_full, Toast.LENGTH_SHORT).show()
                            invalidate()
                        }
                        // With a selection, plays it and switches to the pause icon; without one,
                        // the tap does nothing.
                        chooseVideoIcon -> {
                            selectedPair?.let {
                                selectPair(it)
                                setCenterIcon(pauseIcon)
                            }
                        }
                        pauseIcon -> {
                            // Stops the preview through the timeline reset and goes back to the
                            // choose-video icon.
                            videoPreview?.onTimelineReset()
                            setCenterIcon(chooseVideoIcon)
                        }
                    }
                    touchState = 1
                } else {
                    LogUtil.verbose(TAG, "single tap up on OUT")
                    // A tap outside the ring and center commits the pending deletions.
                    timeline.commitDeletions()
                    invalidate()
                }
            }
        }

        return true
    }

    /**
     * Int.MAX_VALUE means keep the current colour; setCenterIcon(pauseIcon) with no colour keeps
     * the ring colour and tints the pause icon with it.
     */
    private fun setCenterIcon(icon: Bitmap, color: Int = Int.MAX_VALUE) {
        // Updated before the visibility check, so pairs draw in the right mode even if the view
        // was hidden at this point.
        previewing = icon != addPartIcon
        if (visibility != VISIBLE) return
        // Skips work only when a colour is given and both colour and icon are unchanged.
        if (color != Int.MAX_VALUE && currentColor == color && currentIcon == icon) return

        // Only add mode lets the callback show its next control.
        uiCallback?.setNextVisible(icon == addPartIcon)

        currentIcon = icon
        if (color != Int.MAX_VALUE) {
            currentColor = color
            ringPaint.color = currentColor
            strokePaint.color = color
            dashedPaint.color = color
            uiCallback?.onColorChanged(color)
        }
        // The icon is tinted with currentColor even when no new colour was given, so it matches
        // the ring.
        DrawUtil.tintBitmap(currentIcon, currentColor)
        invalidate()
    }

    /**
     * Returns to add mode: hides the buttons, seeks the preview to 0, commits deletions and turns
     * everything white.
     */
    fun reset() {
        setAdjustButton(false)
        videoPreview?.onSeek(0)
        timeline.commitDeletions()
        setCenterIcon(addPartIcon, Color.WHITE)
        if (timeline.getPairs().size == 0) uiCallback?.hideActionButtons()
    }

    /**
     * playOnly goes to the preview unchanged; the icon always becomes pause in the pair's colour.
     */
    fun selectPair(durationPair: DurationPair, playOnly: Boolean = false) {
        videoPreview?.onPairChanged(durationPair, playOnly)
        setCenterIcon(pauseIcon, durationPair.color)
    }

    /**
     * Called after drags and adjustments so the preview follows the moved point.
     */
    private fun notifyPairChanged(pair: DurationPair) {
        videoPreview?.onPairSelected(pair)
    }

    /**
     * Get Minus or Plus Icon Position
     * @param angle Angle of touch point
     * @return null indicate out of focus, true indicate plus, false indicate minus
     */
    private fun getAdjustDirection(angle: Float): Boolean? {
        // Only a START or END chased point has buttons; any other case is out of focus.
        val angleStart = when (selectedPair?.chasedPoint) {
            DurationPair.ChasedPoint.START -> selectedPair?.startAngle
            DurationPair.ChasedPoint.END -> selectedPair?.endAngle
            else -> null
        }
        // 落在减号图标的角度范围内判定为minus，落在加号图标的角度范围内判定为plus，其余都是out of focus
        angleStart?.let {
            // With the chased point at 100°, plus covers [106, 118) and minus [82, 94); a touch at
            // 110 gives (470 - 82) % 360 = 28 for minus and (470 - 106) % 360 = 4 for plus, so it
            // is plus.
            val addIconAngle = (it + 360 + ADJUST_ANGLE - TOUCH_THRESHOLD) % 360
            val minusIconAngle = (it - ADJUST_ANGLE - TOUCH_THRESHOLD + 360) % 360
            // Adding 360 keeps the differences below non-negative, so the modulo stays in [0,
            // 360).
            val truthfulAngle = (angle + 360)
            return when {
                (truthfulAngle - minusIconAngle) % 360 < ADJUST_ANGLE -> false
                (truthfulAngle - addIconAngle) % 360 < ADJUST_ANGLE -> true
                else -> null // out of focus
            }
        }
        return null
    }

    /**
     * Showing always posts a fresh two-second hide, replacing any pending one; hiding cancels it.
     * Both paths redraw.
     */
    private fun setAdjustButton(show: Boolean) {
        if (show) {
            if (!adjustButtonShown) {
                adjustButtonShown = true
            } else {
                removeCallbacks(hideButtonTask)
            }
            postDelayed(hideButtonTask, 2000)
        } else if (!show && adjustButtonShown) {
            removeCallbacks(hideButtonTask)
            adjustButtonShown = false
        }
        invalidate()
    }


    private fun initAttributes(context: Context, attrs: AttributeSet?) {
    }

    /**
     * Only one pair animates at a time; a new call replaces the pair and restarts from 0, so its
     * arc and end point grow over 500 ms.
     */
    fun startAnimation(durationPair: DurationPair) {
        animatingPair = durationPair
        animator.start()
    }
}
