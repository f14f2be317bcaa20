/*
 * Models a time range on a circular editor: its start and end points become angles relative to
 * totalDuration, and status changes swap its display colour. Setting totalDuration refreshes the
 * angles, but changing startPoint or endPoint does not, so call updateAngle afterwards.
 */
package com.evnenix.android.iemoji.data.editor

import android.content.Context
import android.graphics.Color
import android.os.Build
import com.evnenix.android.iemoji.R

class DurationPair(var startPoint: Long, var endPoint: Long, var subtitleText: String? = null) : Comparable<DurationPair> {
    var startAngle: Float = 0f
    var endAngle: Float = 0f

    var totalDuration: Long = 0
        set(totalDuration) {
            field = totalDuration
            updateAngle()
        }

    var oldColor = Color.BLUE
    var color = Color.BLUE

    var status = Status.INACTIVE
        set(status) {
            // The colour is saved only on the first entry into DELETING, so repeated DELETING
            // assignments keep it, and leaving DELETING restores it. Without a context, blue is
            // used.
            if (status == Status.DELETING) {
                if (field != Status.DELETING) oldColor = color
                color = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    context?.getColor(R.color.deleting_color) ?: Color.BLUE
                } else {
                    context?.resources?.getColor(R.color.deleting_color) ?: Color.BLUE
                }
            }
            else if (field == Status.DELETING) {
                color = oldColor
            }
            field = status
        }

    var chasedPoint = ChasedPoint.START

    var context: Context? = null
        set(context) {
            oldColor = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                context?.getColor(R.color.deleting_color) ?: Color.BLUE
            } else {
                context?.resources?.getColor(R.color.deleting_color) ?: Color.BLUE
            }
            field = context
        }

    enum class Status {
        ACTIVE, INACTIVE, DELETING
    }

    enum class ChasedPoint {
        START, END, MIDDLE
    }

    // Angles are offset by 270 degrees so that position 0 lies at the top of the circle.
    fun updateAngle() {
        // Example: with totalDuration 1000, startPoint 250 gives 90 + 270 = 360, and 360 mod 360 =
        // 0; endPoint 500 gives 90.
        startAngle = ((startPoint.toFloat()/ totalDuration.toFloat() )*360 + 270)%360
        endAngle = ((endPoint.toFloat()/ totalDuration.toFloat() )*360 + 270)%360
    }

    /**
     * Pairs sort ascending by startPoint, and equal starts compare as 0.
     */
    override fun compareTo(other: DurationPair): Int = (startPoint - other.startPoint).toInt()

}
