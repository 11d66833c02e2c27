/*
 * Sets up the application object: it stores itself in a static reference, registers an activity
 * lifecycle handler and starts crash reporting.
 */
package com.ixreno.qunchen.aquariumlamp

import android.app.Application

import com.ixreno.qunchen.aquariumlamp.util.MyLifecycleHandler
import com.tencent.bugly.crashreport.CrashReport

class MyApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        mInstance = this
        val handler: MyLifecycleHandler = MyLifecycleHandler()
        registerActivityLifecycleCallbacks(handler)
        CrashReport.initCrashReport(applicationContext, "YOUR_BUGLY_APP_ID", false)
    }

    companion object {

        /**
         * Set at the start of onCreate, so reading it before then throws.
         */
        lateinit var mInstance: MyApplication
    }


}
