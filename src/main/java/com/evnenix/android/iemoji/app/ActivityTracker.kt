/*
 * Tracks the activity in the foreground. onActivityResumed stores a weak reference to it,
 * onActivityPaused clears it, and getCurrentActivity reads it back. The callbacks only fire once
 * the shared instance is registered with the Application.
 */
package com.evnenix.android.iemoji.app

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.lang.ref.WeakReference

class ActivityTracker private constructor() : Application.ActivityLifecycleCallbacks {

    /**
     * Weak so the tracked activity can still be garbage collected; null from a pause until the
     * next resume.
     */
    private var currentActivity: WeakReference<Activity>? = null

    override fun onActivityCreated(activity: Activity?, savedInstanceState: Bundle?) {

    }

    override fun onActivityStarted(activity: Activity?) {
    }

    override fun onActivityResumed(activity: Activity?) {
        currentActivity = WeakReference<Activity>(activity)
    }

    override fun onActivityPaused(activity: Activity?) {
        currentActivity = null
    }

    override fun onActivityStopped(activity: Activity?) {

    }

    override fun onActivitySaveInstanceState(activity: Activity?, outState: Bundle?) {

    }

    override fun onActivityDestroyed(activity: Activity?) {

    }

    fun getCurrentActivity(): Activity? {
        return if (currentActivity != null) currentActivity!!.get()!! else null
    }


    companion object {
        val instance = ActivityTracker()
    }
}
