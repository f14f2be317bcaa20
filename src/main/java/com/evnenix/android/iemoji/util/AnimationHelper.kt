/*
 * Holds shared animation helpers: an integer linear interpolation and a looping pulse that gently
 * rocks and scales a view. The pulse builds two endless reversing animations and runs them
 * together as one set.
 */
package com.evnenix.android.iemoji.util

import android.support.v4.view.animation.FastOutSlowInInterpolator
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.Interpolator
import android.view.animation.RotateAnimation
import android.view.animation.ScaleAnimation

object AnimationHelper {

    val interpolator: Interpolator = FastOutSlowInInterpolator()

    /**
     * Linearly interpolate between two ints.
     */
    fun lerp(startValue: Int, endValue: Int, fraction: Float): Int {
        // The fraction scales the span and is rounded before adding, e.g. lerp(10, 20, 0.25f)
        // gives 10 + round(2.5) = 13; fractions outside 0..1 extrapolate.
        return startValue + java.lang.Math.round(fraction * (endValue - startValue))
    }

    fun startPulseAnimation(view: View) {
        // Create rotate animation
        val rotateAnimation = RotateAnimation(-1f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)

        // Swings between -1 and 1 degrees around the view's centre, reversing after each 800 ms
        // pass without end.
        rotateAnimation.repeatMode = Animation.REVERSE
        rotateAnimation.repeatCount = Animation.INFINITE
        rotateAnimation.duration = 800
        rotateAnimation.interpolator = AccelerateDecelerateInterpolator()

        // Create scale animation
        val scaleAnimation = ScaleAnimation(.95f, 1f, .95f, 1f)

        // No pivot is given, so the 95%-to-100% scale is anchored at the view's top-left corner.
        scaleAnimation.repeatMode = Animation.REVERSE
        scaleAnimation.repeatCount = Animation.INFINITE
        scaleAnimation.duration = 800
        scaleAnimation.interpolator = AccelerateDecelerateInterpolator()

        // Create animation set
        val set = AnimationSet(true)
        set.addAnimation(rotateAnimation)
        set.addAnimation(scaleAnimation)

        // Start pulse animation
        view.startAnimation(set)
    }

}
