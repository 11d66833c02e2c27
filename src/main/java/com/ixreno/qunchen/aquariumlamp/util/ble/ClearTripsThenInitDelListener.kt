/*
 * Reacts to the end of a clearing write by resetting trip settings and then starting the
 * init-delete write. It ignores the reported success flag. After 50 ms it writes tripInitData to
 * the three UUID_J characteristics of every device in deviceList. When the UUID_J_3 write
 * completes, it calls writeInitDelData, which passes the original listener on.
 */
package com.ixreno.qunchen.aquariumlamp.util.ble

import android.os.Handler
import com.ixreno.qunchen.aquariumlamp.entity.DeviceBean

internal class ClearTripsThenInitDelListener(private val manager: LampBleManager, private val deviceList: MutableList<DeviceBean>,private val tripInitData: MutableList<Byte>,private val listener: BleWriteListener?):BleWriteListener{

    override fun onComplete(isSuccess: Boolean) {
        // Handler() binds to the looper of the thread running onComplete, so the delayed block
        // runs on that thread.
        Handler().postDelayed({
            manager.writeData(deviceList,manager.UUID_J_1 ,tripInitData.toByteArray(),null)
            manager.writeData(deviceList,manager.UUID_J_2 ,tripInitData.toByteArray(),null)
            // Only this third write carries a callback, so the init-delete step waits on UUID_J_3
            // alone and not on J_1 or J_2.
            manager.writeData(deviceList,manager.UUID_J_3 , tripInitData.toByteArray(),object : BleWriteListener{
                override fun onComplete(isSuccess: Boolean) {
                    manager.writeInitDelData(deviceList,listener)
                }
            })
        },50)
    }

}
