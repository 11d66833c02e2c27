package com.ixreno.qunchen.aquariumlamp.util.ble

import com.ixreno.qunchen.aquariumlamp.entity.DeviceBean
import kotlin.jvm.internal.Ref

/**
 * Runs whatever isSuccess says. It writes the same payload to four characteristics, then calls
 * writeInitData once the fourth completes.
 */
internal class WriteInitData5Listener(private val manager: LampBleManager, private val deviceList: MutableList<DeviceBean>,private val fff3Data: Ref.ObjectRef<MutableList<Byte>>,private val listener: BleWriteListener?):BleWriteListener{
    override fun onComplete(isSuccess: Boolean) {
        // The list inside the ObjectRef is read at each call. Only the fourth write's completion
        // drives the next step.
        manager.writeData(deviceList,manager.UUID_0_1 ,fff3Data.element.toByteArray(),null)
        manager.writeData(deviceList,manager.UUID_0_2 ,fff3Data.element.toByteArray(),null)
        manager.writeData(deviceList,manager.UUID_0_3 ,fff3Data.element.toByteArray(),null)
        manager.writeData(deviceList,manager.UUID_0_4 ,fff3Data.element.toByteArray(),object :BleWriteListener{
            override fun onComplete(isSuccess: Boolean) {
                manager.writeInitData(deviceList,listener)
            }
        })
    }

}
