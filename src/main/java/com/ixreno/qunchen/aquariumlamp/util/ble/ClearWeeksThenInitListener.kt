package com.ixreno.qunchen.aquariumlamp.util.ble

import com.ixreno.qunchen.aquariumlamp.entity.DeviceBean

/**
 * Runs whatever isSuccess says. It writes the same payload to four characteristics, then calls
 * writeInitData once the fourth completes.
 */
internal class ClearWeeksThenInitListener(private val manager: LampBleManager, private val deviceList: MutableList<DeviceBean>,private val openInitData: MutableList<Byte>,private val listener: BleWriteListener?):BleWriteListener{
    override fun onComplete(isSuccess: Boolean) {
        // The list is turned into bytes at each call. Only the fourth write's completion
        // drives the next step.
        manager.writeData(deviceList,manager.UUID_0_1 ,openInitData.toByteArray(),null)
        manager.writeData(deviceList,manager.UUID_0_2 ,openInitData.toByteArray(),null)
        manager.writeData(deviceList,manager.UUID_0_3 ,openInitData.toByteArray(),null)
        manager.writeData(deviceList,manager.UUID_0_4 ,openInitData.toByteArray(),object :BleWriteListener{
            override fun onComplete(isSuccess: Boolean) {
                manager.writeInitData(deviceList,listener)
            }
        })
    }

}
