/*
 * Base for activities: when isGetOnBus() is true it registers each instance on the shared bus in
 * onCreate and unregisters it in onDestroy, and it hides the navigation bar.
 */
package com.ixreno.qunchen.aquariumlamp.ui.base

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity

import com.ixreno.qunchen.aquariumlamp.util.BusProvider
import com.gyf.immersionbar.BarHide
import com.gyf.immersionbar.ImmersionBar

open class BaseActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if(isGetOnBus()) {
            BusProvider.getBus().register(this)
        }

        // A launcher MAIN intent reaching an activity that is not the task root means the task
        // already runs, so this copy finishes before the bar setup; onDestroy still unregisters
        // it.
        if (!isTaskRoot) {
            val intent = intent
            val action = intent.action
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && action == Intent.ACTION_MAIN) {
                finish()
                return
            }
        }
        //隐藏虚拟按键
        ImmersionBar.with(this).hideBar(BarHide.FLAG_HIDE_NAVIGATION_BAR)
    }

    override fun onResume() {
        super.onResume()

    }

    override fun onPause() {
        super.onPause()

    }

    override fun onDestroy() {
        super.onDestroy()
        if(isGetOnBus()) {
            BusProvider.getBus().unregister(this)
        }
    }


    /**
     * It must return the same value in onCreate and onDestroy so that bus registration stays
     * balanced.
     */
    protected open fun isGetOnBus(): Boolean {
        return true
    }

}
