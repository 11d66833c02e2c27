package com.ixreno.qunchen.aquariumlamp.util

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Registered by MyApplication. Counts the started activities to know whether the app is in the
 * foreground, and keeps the activity that was last created or resumed.
 */
class MyLifecycleHandler : Application.ActivityLifecycleCallbacks {

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        mCurrentActivity = activity
    }

    override fun onActivityStarted(activity: Activity) {
        started++
        isApplicationInForeground = started > 0
    }

    override fun onActivityResumed(activity: Activity) {
        mCurrentActivity = activity
    }

    override fun onActivityPaused(activity: Activity) {
    }

    override fun onActivityStopped(activity: Activity) {
        started--
        isApplicationInForeground = started > 0
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityDestroyed(activity: Activity) {
    }

    companion object {
        private var started = 0

        private var mCurrentActivity: Activity? = null

        var isApplicationInForeground: Boolean = false

        /**
         * The activity last created or resumed; throws before any activity exists.
         */
        fun getCurrentActivity(): Activity {
            return mCurrentActivity!!
        }
    }
}
