/*
 * Runs as a scheduled reconnect for one device. After a successful connectSign it picks a numeric
 * id for the mac and sends test data with the manager's group id.
 */
package com.ixreno.qunchen.aquariumlamp.util.ble

import com.ixreno.qunchen.aquariumlamp.entity.DeviceBean

internal class RepeatConnectRunnable(private val manager:LampBleManager,private val device: DeviceBean):Runnable {
    override fun run() {
        manager.connectSign(device,object : BleConnectListener {
            override fun onSuccess(mac: String) {
                // A known mac reuses its stored id, or 1 if that stored id is null. A new mac gets
                // the map size plus one. For example, with two macs stored, a new one gets 3.
                val id = if (manager.mDeviceIdMap.containsKey(mac)) {
                    manager.mDeviceIdMap[mac]?: 1
                } else {
                    val value = manager.mDeviceIdMap.size+1
                    manager.mDeviceIdMap[mac] = value
                   value
                }

                manager.writeTestData(manager.mGroupId,device, id)
            }

            override fun onComplete() {
            }

            override fun onError(mac: String) {
            }

        })
    }

}
