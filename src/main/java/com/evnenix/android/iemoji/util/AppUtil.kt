/*
 * Kotlin extension helpers for screen width, dp/px conversion, MD5 hex digests, view visibility
 * toggles and toasts.
 */
package com.evnenix.android.iemoji.util

import android.content.Context
import android.support.v4.app.Fragment
import android.view.View
import android.widget.Toast
import java.math.BigInteger
import java.security.MessageDigest

fun Context.getScreenWidth(): Int {
    return resources.displayMetrics.widthPixels
}

fun Context.dpToPx(dp: Int): Float {
    return dp * resources.displayMetrics.density
}

fun Context.dpToPxRounded(dp: Int): Int {
    // Adding 0.5 before truncation rounds to nearest, e.g. 3 dp at density 1.5 gives 4.5 + 0.5 = 5
    // px.
    return (dpToPx(dp) + 0.5f).toInt()
}

fun Context.pxToDp(px: Float): Float {
    return px / resources.displayMetrics.density
}

fun String.md5(): String {
    val md = MessageDigest.getInstance("MD5")
    var md5 = BigInteger(1, md.digest(toByteArray())).toString(16)
    // BigInteger.toString(16) drops leading zeros, so the digest is left-padded back to the full
    // 32 hex characters.
    while (md5.length < 32) {
        md5 = "0" + md5
    }
    return md5
}

fun View.hideView() {
    if (visibility != View.GONE) {
        visibility = View.GONE
    }
}

fun View.showView() {
    if (visibility != View.VISIBLE) {
        visibility = View.VISIBLE
    }
}

fun View.isViewVisible(): Boolean {
    return visibility == View.VISIBLE
}

fun Context.showToast(msg: String, duration: Int = Toast.LENGTH_SHORT) {
    // Any other duration value falls back to LENGTH_SHORT; the toast is always made with the
    // application context.
    if (duration == Toast.LENGTH_SHORT || duration == Toast.LENGTH_LONG) {
        Toast.makeText(applicationContext, msg, duration).show()
    } else {
        Toast.makeText(applicationContext, msg, Toast.LENGTH_SHORT).show()
    }
}

fun Fragment.showToast(msg: String, duration: Int = Toast.LENGTH_SHORT) {
    val hostActivity = activity
    // Nothing is shown when the fragment is not attached to an activity.
    if (hostActivity != null) {
        hostActivity.showToast(msg, duration)
    }
}
