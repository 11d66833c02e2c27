/*
 * Shows short or long toasts through the application context while suppressing repeats. Both
 * methods share lastMessage and lastTime, so the same text within 2000 ms of the last accepted
 * call is dropped, whichever method took it.
 */
package com.ixreno.qunchen.aquariumlamp.util

import android.widget.Toast

import com.ixreno.qunchen.aquariumlamp.MyApplication

object ToastUtil {
    private var lastTime = 0L
    private var lastMessage = ""
    fun show(message: String) {
        // Example: show(A) at 0 ms shows; a second show(A) at 1500 ms is dropped, and one at 2100
        // ms shows. A different text shows at once.
        if (message == lastMessage) {
            if (System.currentTimeMillis() - lastTime < 2000) {
                return
            }
        }
        // The record is updated even when the app is in the background and nothing appears, so
        // that call still blocks repeats for two seconds.
        lastMessage = message
        lastTime = System.currentTimeMillis()
        if (MyLifecycleHandler.isApplicationInForeground)
            Toast.makeText(MyApplication.mInstance, message, Toast.LENGTH_SHORT).show()

    }

    fun showLong(message: String) {
        if (message == lastMessage) {
            if (System.currentTimeMillis() - lastTime < 2000) {
                return
            }
        }
        lastMessage = message
        lastTime = System.currentTimeMillis()
        if (MyLifecycleHandler.isApplicationInForeground)
            Toast.makeText(MyApplication.mInstance, message, Toast.LENGTH_LONG).show()

    }
}
