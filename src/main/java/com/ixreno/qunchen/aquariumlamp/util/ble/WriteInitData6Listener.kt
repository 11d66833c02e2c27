package com.ixreno.qunchen.aquariumlamp.util.ble

import com.ixreno.qunchen.aquariumlamp.entity.DeviceBean
import kotlin.jvm.internal.Ref

/**
 * Runs whatever isSuccess says. It writes the same payload to four characteristics, then calls
 * writeInitDelData after the fourth completes.
 */
internal class WriteInitData6Listener(private val manager: LampBleManager, private val deviceList: MutableList<DeviceBean>,private val fff3Data: Ref.ObjectRef<MutableList<Byte>>,private val listener: BleWriteListener?):BleWriteListener{

    override fun onComplete(isSuccess: Boolean) {
        manager.writeData(deviceList,manager.UUID_0_1 ,fff3Data.element.toByteArray(),null)
        manager.writeData(deviceList,manager.UUID_0_2 ,fff3Data.element.toByteArray(),null)
        manager.writeData(deviceList,manager.UUID_0_3 , fff3Data.element.toByteArray(),null)
        manager.writeData(deviceList,manager.UUID_0_4 , fff3Data.element.toByteArray(),object :BleWriteListener{
            override fun onComplete(isSuccess: Boolean) {
                manager.writeInitDelData(deviceList,listener)
            }

        })
    }

}
