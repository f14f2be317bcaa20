/*
 * Shows or hides the soft keyboard for an activity. Both target the focused view, or else the
 * decor view, and look up the input method service on each call.
 */
package com.evnenix.android.iemoji.util

import android.app.Activity
import android.content.Context
import android.view.inputmethod.InputMethodManager

object KeyboardUtils {

    /**
     * Hides the soft keyboard from the window of the focused view, or of the decor view when no
     * view has focus.
     */
    fun hideSoftKeyboard(activity: Activity) {
        val view = activity.currentFocus ?: activity.window.decorView
        inputMethodManager(activity).hideSoftInputFromWindow(view.windowToken, 0)
    }

    fun showSoftKeyboard(activity: Activity) {
        val view = activity.currentFocus ?: activity.window.decorView
        // SHOW_IMPLICIT marks the request as not directly asked for by the user.
        inputMethodManager(activity).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }

    private fun inputMethodManager(activity: Activity) =
            activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
}
