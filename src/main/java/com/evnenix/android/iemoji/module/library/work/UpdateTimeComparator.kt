/*
 * Sorts works from largest to smallest updateTime by passing the second work to compareValues
 * first.
 */
package com.evnenix.android.iemoji.module.library.work

import com.evnenix.android.iemoji.data.WorkInfo

class UpdateTimeComparator: Comparator<WorkInfo> {
    override fun compare(first: WorkInfo, second: WorkInfo): Int {
        return compareValues(second.updateTime, first.updateTime)
    }

}
