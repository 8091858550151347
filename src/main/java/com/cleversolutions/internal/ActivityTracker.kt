/*
 * Keeps the most recently created or resumed activity behind a weak reference, so a finished
 * activity can still be collected, along with a flag that pause sets and resume clears. AdManager
 * registers the one shared instance with the application, and AdPresenter falls back to its
 * activity when a request holds none.
 */
package com.cleversolutions.internal

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.lang.ref.WeakReference

/** Follows the app's activities: the current one, and whether the app is paused. */
internal class ActivityTracker : Application.ActivityLifecycleCallbacks {
    private var activity = WeakReference<Activity>(null)
    private var paused = false

    fun getActivityOrNull(): Activity? = activity.get()

    fun isAppPaused() = paused

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        this.activity = WeakReference(activity)
    }

    override fun onActivityResumed(activity: Activity) {
        this.activity = WeakReference(activity)
        paused = false
    }

    override fun onActivityPaused(activity: Activity) {
        paused = true
    }

    override fun onActivityDestroyed(activity: Activity) {
        // When an older activity is destroyed, the reference to the newer one stays in place.
        if (this.activity.get() == activity) this.activity.clear()
    }

    override fun onActivityStarted(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    companion object {
        val instance = ActivityTracker()
    }
}
