/*
 * A refreshable presenter, and a view that shows empty state, exposes its host activity and
 * toggles a delete icon.
 */
package com.evnenix.android.iemoji.module.library.work

import android.app.Activity

import com.evnenix.android.iemoji.module.base.Refreshable

interface WorkContract {
    interface Presenter : Refreshable

    interface View {
        fun showEmptyState(isEmpty: Boolean)
        fun getHostActivity(): Activity
        fun setDeleteIconVisible(visible: Boolean)
    }
}
