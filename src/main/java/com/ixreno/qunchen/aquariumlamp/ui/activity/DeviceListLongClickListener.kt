/*
 * Long-pressing the aquarium name opens a TestReadDataPop for the first device group's devices,
 * centred on the pressed view. With no groups it does nothing, and it always consumes the press.
 */
package com.ixreno.qunchen.aquariumlamp.ui.activity

import android.view.Gravity
import android.view.View

import com.ixreno.qunchen.aquariumlamp.entity.DeviceGroupBean
import com.ixreno.qunchen.aquariumlamp.ui.popwindow.TestReadDataPop

internal class DeviceListLongClickListener(private val activity:DeviceListActivity):View.OnLongClickListener{
    override fun onLongClick(p0: View): Boolean {
        if (activity.adapter.data.isEmpty()){
            return true
        }
        val deviceGroupBean = activity.adapter.data[0]
        TestReadDataPop(activity,deviceGroupBean.deviceList).showAtLocation(p0,Gravity.CENTER,0,0)
        return true
    }
}
