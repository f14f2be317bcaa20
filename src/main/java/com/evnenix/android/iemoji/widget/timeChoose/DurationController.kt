/*
 * Keeps a start ruler and an end ruler in step so that together they pick a time range inside
 * totalDuration, and shows the chosen ends on the indicator. setTimeUnit runs recalculate, which
 * converts the 1 s and 15 s span limits and the total into the current unit, bounds both rulers,
 * moves them to the stored positions and installs their listeners. Every ruler report then goes
 * through updateIndicators, which checks whether the span hits a limit, may push the other ruler
 * when the gesture has settled, and reports the range in milliseconds. Positions given through
 * setStartPosition and setEndPosition only take effect on the next setTimeUnit call.
 */
package com.evnenix.android.iemoji.widget.timeChoose

import com.evnenix.android.iemoji.R
import com.evnenix.android.iemoji.app.IEmojiApp

/**
 * totalDuration is read as milliseconds, and convert turns it into the current unit for the ruler
 * bounds.
 */
class DurationController(private val startChooseView: RulerView, private val endChooseView: RulerView,
                         private val indicatorView: CenterIndicatorView, private val totalDuration: Long) {
    /**
     * Positions, span limits and ruler indices are all in this unit, while both listeners always
     * receive milliseconds.
     */
    enum class TimeUnit {
        MILLIS, SECOND, MINUTE
    }

    /**
     * Starts as MILLIS, so the initializers below are in milliseconds until setTimeUnit changes
     * the unit.
     */
    private var timeUnit: DurationController.TimeUnit = DurationController.TimeUnit.MILLIS

    private var startPosition = 0.0 // 单位为timeUnit指定的单位
    private var endPosition = 0.0 // 单位为timeUnit指定的单位
    /**
     * Equals totalDuration here because timeUnit is still MILLIS, and recalculate converts it
     * again for the new unit.
     */
    private var maxIndex = convert(totalDuration.toDouble(), DurationController.TimeUnit.MILLIS, timeUnit) // 单位为timeUnit指定的单位
    /**
     * These start values are 15 and 1 of the current unit, so 15 ms and 1 ms at first; recalculate
     * replaces them with 15 s and 1 s converted, e.g. 15000 and 1000 in MILLIS.
     */
    private var maxDuration = 15.0 // 单位为timeUnit指定的单位
    private var minDuration = 1.0 // 单位为timeUnit指定的单位

    private var linkedScroll = false
    /**
     * Called with start and end in milliseconds truncated to Long, plus whether the change has
     * settled (false while a ruler is being dragged); the return value is ignored.
     */
    private var durationListener: ((Long, Long, Boolean) -> Any)? = null
    /**
     * Gets true whenever the span is at or beyond either limit, and false otherwise.
     */
    private var rangeListener: ((outOfRange: Boolean) -> Any)? = null

    companion object {
        /**
         * 按给定的时间单位把数值格式化为"分:秒:毫秒"形式的字符串，各部分不足两位时补0
         */
        fun format(value: Double, timeUnit: DurationController.TimeUnit): String {
            val sb = StringBuilder()
            return when (timeUnit) {
                // padTwoDigits only pads values below 10, so the millisecond part keeps up to
                // three digits, e.g. 250 gives "00:00:250" and 75500 gives minutes 1, seconds 75 %
                // 60 = 15 and millis 500, "01:15:500".
                DurationController.TimeUnit.MILLIS -> {
                    if (value < 1000)
                        sb.append("00:00:${padTwoDigits(value.toLong())}").toString()
                    else {
                        if (value < 60000)
                            sb.append("00:${padTwoDigits((value / 1000).toLong())}"). // 秒
                                    append(":${padTwoDigits((value % 1000).toLong())}").toString() // 毫秒
                        else {
                            sb.append(padTwoDigits((value / 60000).toLong())). // 分
                                    append(":${padTwoDigits((value / 1000 % 60).toLong())}"). // 秒
                                    append(":${padTwoDigits((value % 1000).toLong())}").toString() // 毫秒
                        }
                    }
                }
                // The fraction of the seconds value becomes milliseconds, e.g. 12.5 gives
                // "00:12:500".
                DurationController.TimeUnit.SECOND -> {
                    if (value <= 59) {
                        val seconds = value % 60 // 剩余秒
                        val millis = (seconds.extractFraction() * 1000).toLong()
                        sb.append("00:${padTwoDigits(seconds.toLong())}"). // 秒
                                append(":${padTwoDigits(millis)}").toString() // 毫秒
                    } else {
                        // Whole minutes come from value / 60 truncated by toLong, e.g. 75.25 gives
                        // minute 1, second 15.25 truncated to 15 and millis 250, "01:15:250".
                        val minute = value / 60 // 分钟
                        val second = value % 60 // 剩余秒
                        val millis = (second.extractFraction() * 1000).toLong() // 毫秒
                        sb.append(padTwoDigits(minute.toLong())). // 分
                                append(":${padTwoDigits(second.toLong())}"). // 秒
                                append(":${padTwoDigits(millis)}").toString() // 毫秒
                    }
                }
                // The fraction of a minute becomes seconds, and the fraction of that becomes
                // milliseconds, e.g. 1.5 gives 30 seconds and 0 millis, "01:30:00"; minutes are
                // taken modulo 60.
                DurationController.TimeUnit.MINUTE -> {
                    val minuteValue = value // 整体为分钟
                    val seconds = minuteValue.extractFraction() * 60 // 剩余秒
                    val millis = seconds.extractFraction() * 1000 // 剩余毫秒
                    sb.append(padTwoDigits((minuteValue % 60).toLong())). // 分
                            append(":${padTwoDigits(seconds.toLong())}"). // 秒
                            append(":${padTwoDigits(millis.toLong())}").toString()
                }
            }
        }

        /**
         * 取数值的小数部分
         */
        private fun Double.extractFraction(): Double {
            // Takes the digits after the decimal point in the string form and parses them behind
            // "0.", so 15.25 gives 0.25 and 30.0 gives 0.0.
            val temp = this.toString()
            return if (temp.contains(".")) {
                "0.${temp.substring(temp.indexOf(".") + 1)}".toDouble()
            } else {
                0.0
            }
        }

        /**
         * 补0时间格式化
         */
        private fun padTwoDigits(time: Long): String {
            return if (time < 10)
                "0$time"
            else "$time"
        }

        /**
         * 时间转换
         */
        fun convert(value: Double, originTimeUnit: DurationController.TimeUnit, targetTimeUnit: DurationController.TimeUnit): Double {
            // Each pair of units uses a fixed factor of 1000 ms per second and 60 s per minute,
            // e.g. 90 seconds gives 90000 in MILLIS and 1.5 in MINUTE.
            if (targetTimeUnit == originTimeUnit)
                return value

            return when (originTimeUnit) {
                DurationController.TimeUnit.MILLIS -> {
                    value / if (targetTimeUnit == DurationController.TimeUnit.SECOND) 1000.0 else 60000.0
                }
                DurationController.TimeUnit.SECOND -> {
                    if (targetTimeUnit == DurationController.TimeUnit.MILLIS) value * 1000 else value / 60.0
                }
                DurationController.TimeUnit.MINUTE -> {
                    value * if (targetTimeUnit == DurationController.TimeUnit.MILLIS) 60000.0 else 60.0
                }
            }
        }
    }

    /**
     * 设置时间度量单位
     */
    fun setTimeUnit(timeUnit: DurationController.TimeUnit) {
        this.timeUnit = timeUnit
        // Must follow the assignment because the limits, the ruler precision and the ruler bounds
        // all depend on the unit.
        recalculate()
    }

    /**
     * Only stores the value, in the current unit; the rulers and the indicator do not move until
     * recalculate runs.
     */
    fun setStartPosition(position: Double) {
        startPosition = position
    }

    fun setEndPosition(position: Double) {
        endPosition = position
    }

    fun setDurationListener(listener: ((Long, Long, Boolean) -> Any)?) {
        durationListener = listener
    }

    fun setRangeListener(listener: ((Boolean) -> Any)?) {
        rangeListener = listener
    }

    private fun recalculate() {
        // 最大最小间隔，初始值是标准秒单位的
        maxDuration = convert(15.0, DurationController.TimeUnit.SECOND, timeUnit)
        minDuration = convert(1.0, DurationController.TimeUnit.SECOND, timeUnit)
        maxIndex = convert(totalDuration.toDouble(), DurationController.TimeUnit.MILLIS, timeUnit) // 刻度范围
        // 设置刻度精度
        if (timeUnit == DurationController.TimeUnit.MILLIS) {
            // With precision 5 a ruler divides its bounds and index by 20, so in MILLIS each tick
            // is 20 ms and every fifth tick marks 100 ms; other units use one tick per unit with a
            // long tick every 10.
            startChooseView.precision = 5
            endChooseView.precision = 5
        } else {
            startChooseView.precision = 10
            endChooseView.precision = 10
        }
        // Precision is set first because the rulers' maxIndex and minIndex setters divide by 20
        // only when precision is already 5. The start ruler stops minDuration before the end and
        // the end ruler starts at minDuration, so in SECOND with 60000 ms the start runs 0..59 and
        // the end runs 1..60.
        startChooseView.maxIndex = (maxIndex - minDuration).toFloat()
        startChooseView.minIndex = 0F
        endChooseView.maxIndex = maxIndex.toFloat()
        endChooseView.minIndex = minDuration.toFloat()

        // setCurrentIndex does not call the ruler listeners, so the updateIndicators call below is
        // what refreshes the texts and notifies the listeners.
        startChooseView.setCurrentIndex(startPosition.toFloat())
        endChooseView.setCurrentIndex(endPosition.toFloat())
        updateIndicators(true, true)
        // Ruler reports are only handled once these are attached, which happens inside
        // setTimeUnit; a dragging report checks the span but does not push the other ruler yet.
        startChooseView.indexChangeListener = { index: Long, isDragging: Boolean ->
            setStartPosition(index.toDouble())
            updateIndicators(true, !isDragging)
        }
        endChooseView.indexChangeListener = { index: Long, isDragging: Boolean ->
            setEndPosition(index.toDouble())
            updateIndicators(false, !isDragging)
        }
    }

    /**
     * Sorts the span endPosition - startPosition against the limits, where an exact match counts
     * as hitting the limit. isStart names the ruler that moved: at a limit its text shows the
     * limit label, and once settled the other ruler is moved so the span equals the limit, clamped
     * to 0..maxIndex.
     */
    private fun updateIndicators(isStart: Boolean, settled: Boolean) {
        if (endPosition - startPosition >= maxDuration) { // 大于等于最大长度限制
            if (isStart) {
                indicatorView.startText = IEmojiApp.context.getString(R.string.max_duration_indicator) + "15s"
                if (settled) {
                    // Example in SECOND with maxIndex 60: start settles at 10 while end is 30, the
                    // span 20 is at least 15, so end becomes min(10 + 15, 60) = 25.
                    endPosition = Math.min(startPosition + maxDuration, maxIndex)
                    endChooseView.setCurrentIndex(endPosition.toFloat())
                    indicatorView.endText = format(endPosition, timeUnit)
                }
            } else {
                indicatorView.endText = IEmojiApp.context.getString(R.string.max_duration_indicator) + "15s"
                if (settled) {
                    startPosition = Math.max(endPosition - maxDuration, 0.0)
                    startChooseView.setCurrentIndex(startPosition.toFloat())
                    indicatorView.startText = format(startPosition, timeUnit)
                }
            }
            if (linkedScroll) {
                startChooseView.canScrollLeft = false
                startChooseView.canScrollRight = true
                endChooseView.canScrollLeft = true
                endChooseView.canScrollRight = false
            }

            indicatorView.indicatorColor = IEmojiApp.context.resources.getColor(R.color.red_text)
            indicatorView.drawState = CenterIndicatorView.DrawState.DRAW_ALL
            rangeListener?.invoke(true)
            // Sent while dragging as well, with settled passed through; positions are converted
            // back to milliseconds and truncated, e.g. 2.5 s gives 2500.
            durationListener?.invoke(
                    convert(startPosition, timeUnit, DurationController.TimeUnit.MILLIS).toLong(),
                    convert(endPosition, timeUnit, DurationController.TimeUnit.MILLIS).toLong(), settled)
        } else if (endPosition - startPosition <= minDuration) { // 小于等于最小长度限制
            if (isStart) {
                indicatorView.startText = IEmojiApp.context.getString(R.string.min_duration_indicator) + "1s"
                if (settled) {
                    endPosition = Math.min(startPosition + minDuration, maxIndex)
                    endChooseView.setCurrentIndex(endPosition.toFloat())
                    indicatorView.endText = format(endPosition, timeUnit)
                }
            } else {
                indicatorView.endText = IEmojiApp.context.getString(R.string.min_duration_indicator) + "1s"
                if (settled) {
                    startPosition = Math.max(endPosition - minDuration, 0.0)
                    startChooseView.setCurrentIndex(startPosition.toFloat())
                    indicatorView.startText = format(startPosition, timeUnit)
                }
            }

            if (linkedScroll) {
                startChooseView.canScrollLeft = true
                startChooseView.canScrollRight = false
                endChooseView.canScrollLeft = false
                endChooseView.canScrollRight = true
            }

            indicatorView.indicatorColor = IEmojiApp.context.resources.getColor(R.color.red_text)
            indicatorView.drawState = CenterIndicatorView.DrawState.DRAW_ALL
            rangeListener?.invoke(true)
            durationListener?.invoke(
                    convert(startPosition, timeUnit, DurationController.TimeUnit.MILLIS).toLong(),
                    convert(endPosition, timeUnit, DurationController.TimeUnit.MILLIS).toLong(), settled)
        } else { // 正常
            if (linkedScroll) {
                startChooseView.canScrollLeft = true
                startChooseView.canScrollRight = true
                endChooseView.canScrollLeft = true
                endChooseView.canScrollRight = true
            }
            indicatorView.startText = format(startPosition, timeUnit)
            indicatorView.endText = format(endPosition, timeUnit)
            indicatorView.indicatorColor = IEmojiApp.context.resources.getColor(R.color.normal_green)
            // Only the in-range case uses the draw state for the unit, while both limit branches
            // force DRAW_ALL and the red colour.
            indicatorView.drawState = resolveDrawState()
            rangeListener?.invoke(false)
            durationListener?.invoke(
                    convert(startPosition, timeUnit, DurationController.TimeUnit.MILLIS).toLong(),
                    convert(endPosition, timeUnit, DurationController.TimeUnit.MILLIS).toLong(), settled)
        }
    }

    private fun resolveDrawState(): CenterIndicatorView.DrawState {
        return when (timeUnit) {
            DurationController.TimeUnit.MILLIS -> CenterIndicatorView.DrawState.DRAW_MILLIS
            DurationController.TimeUnit.SECOND -> CenterIndicatorView.DrawState.DRAW_MINUTE
            DurationController.TimeUnit.MINUTE -> CenterIndicatorView.DrawState.DRAW_HOUR
        }
    }
}
