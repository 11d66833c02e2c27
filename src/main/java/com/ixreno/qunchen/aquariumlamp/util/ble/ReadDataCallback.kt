/*
 * Reads device data in two chained steps. The first read's bytes are decoded with ArrayCrcUtil and
 * given to parseFFFData. Only then is UUID_FFE1 read from UUID_SERVICE, and its decoded bytes go
 * to parseFF1Data. Both parse calls receive the same device mac and listener.
 */
package com.ixreno.qunchen.aquariumlamp.util.ble

import android.util.Log
import com.ixreno.qunchen.aquariumlamp.entity.DeviceBean
import com.ixreno.qunchen.aquariumlamp.util.ArrayCrcUtil
import com.clj.fastble.BleManager
import com.clj.fastble.callback.BleReadCallback
import com.clj.fastble.exception.BleException

internal class ReadDataCallback(private val manager: LampBleManager,private val device: DeviceBean,private val listener:BleReadListener?):BleReadCallback(){
    override fun onReadSuccess(data: ByteArray?) {
        if (data != null){
            val readData = ArrayCrcUtil.decodeArray(data)
            // If decodeArray returns null, neither parse runs and the FFE1 read is never started.
            readData?.let {
                manager.parseFFFData(it,device.mac,listener)

                val ffe1Callback = object :BleReadCallback(){
                    override fun onReadSuccess(data: ByteArray?) {
                        if (data != null){
                            val ffe1Data = ArrayCrcUtil.decodeArray(data)
                            ffe1Data?.let {listData->
                                manager.parseFF1Data(listData,device.mac,listener)
                            }
                        }
                    }

                    override fun onReadFailure(exception: BleException?) {
                        Log.e("readData:UUID_FFE1 ",exception.toString())
                    }

                }
                // The BLE device is looked up again by mac from the manager, because the FFE1 read
                // is issued separately from the read that triggered this callback.
                val bleDevice = manager.getDevice(device.mac)
                BleManager.getInstance().read(bleDevice,manager.UUID_SERVICE.toString(),manager.UUID_FFE1.toString(),ffe1Callback)
            }
        }
    }

    /**
     * A failed first read is only logged. The listener is not told, and FFE1 is not read.
     */
    override fun onReadFailure(exception: BleException?) {
        Log.e("readData:UUID_FFEF ",exception.toString())
    }

}
