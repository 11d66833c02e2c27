package com.ixreno.qunchen.aquariumlamp.util.ble

import com.ixreno.qunchen.aquariumlamp.entity.DeviceBean

/**
 * Runs whatever isSuccess says. It writes the same payload to four characteristics, then calls
 * writeInitDelData after the fourth completes.
 */
internal class ClearWeeksThenInitDelListener(private val manager: LampBleManager, private val deviceList: MutableList<DeviceBean>,private val openInitData: MutableList<Byte>,private val listener: BleWriteListener?):BleWriteListener{

    override fun onComplete(isSuccess: Boolean) {
        manager.writeData(deviceList,manager.UUID_0_1 ,openInitData.toByteArray(),null)
        manager.writeData(deviceList,manager.UUID_0_2 ,openInitData.toByteArray(),null)
        manager.writeData(deviceList,manager.UUID_0_3 , openInitData.toByteArray(),null)
        manager.writeData(deviceList,manager.UUID_0_4 , openInitData.toByteArray(),object :BleWriteListener{
            override fun onComplete(isSuccess: Boolean) {
                manager.writeInitDelData(deviceList,listener)
            }

        })
    }

}
