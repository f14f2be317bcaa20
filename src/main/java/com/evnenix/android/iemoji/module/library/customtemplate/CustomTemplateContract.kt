/*
 * Declares the two sides of the custom template screen: the presenter refreshes, supplies the grid
 * adapter and deletes selections, while the view launches intents, toggles edit mode and shows an
 * empty state.
 */
package com.evnenix.android.iemoji.module.library.customtemplate

import android.content.Intent
import com.evnenix.android.iemoji.module.base.Refreshable

interface CustomTemplateContract {

    interface View {
        fun startIntent(intent: Intent)
        fun setEditMode(isEditMode: Boolean)
        fun showEmptyState(show: Boolean)
    }

    interface Presenter : Refreshable {
        fun getAdapter(): TemplateAdapter?
        fun deleteSelected()
        /**
         * Drops a load still running when the view goes.
         */
        fun dispose()
    }
}
