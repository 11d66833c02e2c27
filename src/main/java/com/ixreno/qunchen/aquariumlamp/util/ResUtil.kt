/*
 * Resolves a string resource through the application instance, so callers need no Context of their
 * own.
 */
package com.ixreno.qunchen.aquariumlamp.util

import com.ixreno.qunchen.aquariumlamp.MyApplication

object ResUtil {
    fun getString(resId:Int) =  MyApplication.mInstance.getString(resId)
}
