/*
 * Lays subtitle time spans on a circle, where each DurationPair holds start and end times within
 * totalDuration. An angle maps to time as ((angle + 90) % 360) / 360 × totalDuration, so 270° is
 * time zero. Pairs stay sorted in one list at least gapDuration apart, and the add and move
 * methods clamp end points against neighbouring pairs. attachContext and the totalDuration setter
 * must run before pairs are added, because addPair reads colors and totalDuration.
 */
package com.evnenix.android.iemoji.core.timeline

import android.content.Context
import com.evnenix.android.iemoji.R
import com.evnenix.android.iemoji.app.IEmojiApp
import com.evnenix.android.iemoji.data.editor.DurationPair
import com.evnenix.android.iemoji.data.editor.DurationPair.ChasedPoint
import com.evnenix.android.iemoji.data.editor.DurationPair.Status
import com.evnenix.android.iemoji.data.subtitle.SubtitleEvents
import com.evnenix.android.iemoji.data.subtitle.SubtitleStyles
import com.evnenix.android.iemoji.util.dpToPx
import com.evnenix.android.iemoji.util.getScreenWidth
import java.util.Locale
import kotlin.math.asin

class CircleTimeline {
    companion object {
        /**
         * This is half of the screen width less an 88 dp margin, computed once when the companion
         * loads, so IEmojiApp.context must already be set.
         */
        private val radius = IEmojiApp.context.dpToPx(
                (IEmojiApp.context.getScreenWidth() - IEmojiApp.context.dpToPx(88)).toInt()) / 2.0

        // Angle covered by a 20 unit gap between two pairs on the circle
        private val gapAngle = (Math.toDegrees(asin(20.0 / radius)) * 2).toFloat()
    }

    lateinit var colors: Array<Int>
    private val colorInUse = BooleanArray(10)
    // ASS times are h:mm:ss.cc, in centiseconds.
    private fun timeFormat(ms: Long) = String.format(Locale.US, "0:%02d:%02d.%02d", ms / 60000 % 60, ms / 1000 % 60, ms % 1000 / 10)

    /**
     * The setter keeps gapDuration in step: with gapAngle 4.58° and 60,000 ms the gap is 763 ms.
     * Pairs already added keep the duration they were given.
     */
    var totalDuration: Long = 0L
        set(value) {
            field = value
            gapDuration = (gapAngle / 360f * value).toLong()
        }

    private val pairs: ArrayList<DurationPair> = ArrayList()
    fun getPairs() = pairs

    private var context: Context? = null

    private var gapDuration: Long = 0L
    private var hasPendingDeletion = false

    fun attachContext(context: Context?) {
        colors = context?.resources?.getIntArray(R.array.circle_colors)?.toTypedArray() ?: arrayOf()
        this.context = context?.applicationContext
    }

    /**
     * Sorting after the append keeps the time order that nextPair, previousPair and findPairAtTime
     * rely on.
     */
    fun addPair(pair: DurationPair): DurationPair {
        pair.context = context
        pair.totalDuration = totalDuration
        pair.color = nextFreeColor()
        pairs += pair
        pairs.sort()
        return pair
    }

    fun addPairAtAngle(angle: Float, endAngle: Float? = null): DurationPair? {
        // With 60,000 ms, angle 0 gives 15,000 ms. Starts within two gaps of the end are refused.
        val startPoint = ((angle + 90) % 360 / 360f * totalDuration).toLong()
        if (startPoint >= totalDuration - gapDuration * 2) return null

        if (endAngle != null) {
            val endPoint = ((endAngle + 90) % 360 / 360f * totalDuration).toLong()
            return addPair(DurationPair(startPoint, endPoint))
        }

        // The pair is sorted in first so its neighbour is known. The empty pair then runs to a gap
        // before the next start, or else a quarter of the duration further, capped a gap before
        // the end. At 60,000 ms, start 10,000 ends at 25,000 and start 50,000 ends at 59,237.
        val pair = addPair(DurationPair(startPoint, startPoint))

        val nextPair = nextPair(pair)
        if (nextPair != null) {
            pair.endPoint = nextPair.startPoint - gapDuration
        } else {
            pair.endPoint = if (pair.endPoint > (totalDuration * 0.75).toLong() - gapDuration) {
                totalDuration - gapDuration
            } else {
                (pair.endPoint + totalDuration * 0.25).toLong()
            }
        }

        pair.updateAngle()
        return pair
    }

    /**
     * The first pair starts at 270°, time zero. Later ones start a gap angle after the last pair's
     * end, unless that end is within two gaps of the total.
     */
    fun addNextPair(): DurationPair? {
        if (pairs.size == 0) {
            return addPairAtAngle(270.0f, null)
        }

        val lastPair = pairs.last()
        return if (lastPair.endPoint >= totalDuration - gapDuration * 2) {
            null
        } else {
            addPairAtAngle(lastPair.endAngle + gapAngle, null)
        }
    }

    /**
     * Checks a window of chaseRadius either side of angle, testing start before end before
     * interior; the first pair in time order wins. With angle 5 and radius 10, chasePoint is 355,
     * and a start at 0° gives (0 + 360 − 355) % 360 = 5 < 20, a hit.
     */
    fun findChasedPair(angle: Float, chaseRadius: Float): DurationPair? {
        val chasePoint = (angle + 360 - chaseRadius) % 360

        for (pair in pairs) {
            if (((pair.startAngle + 360 - chasePoint) % 360) < 2 * chaseRadius) {
                pair.chasedPoint = DurationPair.ChasedPoint.START
                return pair
            }

            if (((pair.endAngle + 360 - chasePoint) % 360) < 2 * chaseRadius) {
                pair.chasedPoint = DurationPair.ChasedPoint.END
                return pair
            }

            if (((angle + 360 - pair.startAngle) % 360) < ((pair.endAngle + 360 - pair.startAngle) % 360)) {
                pair.chasedPoint = DurationPair.ChasedPoint.MIDDLE
                return pair
            }
        }

        return null
    }

    /**
     * Both ends are inclusive. Because pairs are sorted, the scan stops at the first pair that
     * starts after playTime.
     */
    fun findPairAtTime(playTime: Long): DurationPair? {
        for (pair in pairs) {
            if (playTime < pair.startPoint) {
                return null
            }

            val startPoint = pair.startPoint
            val endPoint = pair.endPoint

            if (startPoint <= playTime && endPoint >= playTime) {
                return pair
            }
        }

        return null
    }

    fun markDeleting(pair: DurationPair) {
        if (pair.status == Status.DELETING) {
            return
        }

        hasPendingDeletion = true
        pair.status = Status.DELETING
    }

    fun removePair(pair: DurationPair) {
        if (pair.status == Status.DELETING) {
            releaseColor(pair.oldColor)
            pairs.remove(pair)
        }
    }

    /**
     * Both neighbour lookups use indexOf, so the pair must be in the list.
     */
    fun nextPair(pair: DurationPair): DurationPair? {
        val index = pairs.indexOf(pair)

        return if (index == pairs.size - 1) {
            null
        } else {
            pairs[index + 1]
        }
    }

    fun previousPair(pair: DurationPair): DurationPair? {
        val index = pairs.indexOf(pair)

        return if (index == 0) {
            null
        } else {
            pairs[index - 1]
        }
    }

    fun moveChasedPoint(pair: DurationPair, timeOffset: Long) {
        when (pair.chasedPoint) {
            ChasedPoint.START -> moveEndpoint(pair, pair.startPoint + timeOffset)
            ChasedPoint.END -> moveEndpoint(pair, pair.endPoint + timeOffset)
            else -> {}
        }
    }

    /**
     * Start moves that leave less than a gap before the end are ignored. A start dragged below
     * zero, or from the first tenth into the last tenth, snaps to 0. Otherwise it is held a gap
     * after the previous pair's end.
     */
    fun moveEndpoint(pair: DurationPair, endpoint: Long) {
        when (pair.chasedPoint) {
            ChasedPoint.START -> {
                if (endpoint > pair.endPoint - gapDuration) {
                    return
                }

                // Snap to the beginning when moved below zero or wrapped around the circle
                if (endpoint < 0 || (pair.startPoint < pair.totalDuration * 0.1 &&
                                endpoint > pair.totalDuration * 0.9)) {
                    pair.startPoint = 0
                } else {
                    pair.startPoint = endpoint
                    val previousPair = previousPair(pair)
                    previousPair?.let { prev ->
                        if (endpoint < prev.endPoint + gapDuration) {
                            pair.startPoint = prev.endPoint + gapDuration
                        }
                    }
                }
            }
            ChasedPoint.END -> {
                // Ends closer than a gap to the start, or beyond totalDuration − gapDuration, are
                // ignored. Others are held a gap before the next start: with the next pair at
                // 30,000 and a gap of 763, 29,800 becomes 29,237.
                if (endpoint < pair.startPoint + gapDuration) {
                    return
                }

                if (endpoint > pair.totalDuration - gapDuration) {
                    return
                }

                pair.endPoint = endpoint

                // Snap to the end when moved past the duration or wrapped around the circle
                if (endpoint >= totalDuration || (pair.endPoint > pair.totalDuration * 0.9 &&
                                endpoint < pair.totalDuration * 0.1)) {
                    pair.endPoint = pair.totalDuration - 1
                } else {
                    val nextPair = nextPair(pair)
                    nextPair?.let { next ->
                        if (endpoint > next.startPoint - gapDuration) {
                            pair.endPoint = next.startPoint - gapDuration
                        }
                    }
                }
            }
            else -> {}
        }

        pair.updateAngle()
    }

    /**
     * Flagged pairs that were never removed become INACTIVE and stay in the list with their
     * colors.
     */
    fun commitDeletions() {
        if (!hasPendingDeletion) {
            return
        }

        for (pair in pairs) {
            if (pair.status == DurationPair.Status.DELETING) {
                pair.status = DurationPair.Status.INACTIVE
            }
        }

        hasPendingDeletion = false
    }

    /**
     * Uses the same angle mapping as addPairAtAngle but with the pair's own totalDuration;
     * chasedPoint picks which end is moved.
     */
    fun moveToAngle(pair: DurationPair, angle: Float) {
        val endpoint = ((angle + 90) % 360 / 360f * pair.totalDuration).toLong()
        moveEndpoint(pair, endpoint)
    }

    fun toSubtitleEvents(styles: SubtitleStyles): SubtitleEvents {
        val events = SubtitleEvents()

        for (pair in pairs) {
            events.events.add(toSubtitleEvent(pair, styles))
        }

        return events
    }

    /**
     * Each event uses layer 0 and the first style, so styles must not be empty.
     */
    private fun toSubtitleEvent(pair: DurationPair, styles: SubtitleStyles): SubtitleEvents.Event {
        return SubtitleEvents.Event(
                0,
                timeFormat(pair.startPoint),
                timeFormat(pair.endPoint),
                styles.styles[0],
                pair.subtitleText ?: ""
        )
    }

    /**
     * Once all ten slots are taken, colors[0] is handed out without claiming a slot.
     */
    private fun nextFreeColor(): Int {
        for (i in colorInUse.indices) {
            if (!colorInUse[i]) {
                colorInUse[i] = true
                return colors[i]
            }
        }

        return colors[0]
    }

    private fun releaseColor(colorCode: Int) {
        for (i in colorInUse.indices) {
            if (colors[i] == colorCode) {
                colorInUse[i] = false
                return
            }
        }
    }

    /**
     * Null texts still take a segment, so "a", null, "b" join as a%%b. An empty list gives an
     * empty string.
     */
    fun joinSubtitleTexts(): String {
        val builder = StringBuilder()

        for (pair in pairs) {
            builder.append(pair.subtitleText ?: "")
            if (pair != pairs.last()) {
                builder.append("%")
            }
        }

        return builder.toString()
    }
}
