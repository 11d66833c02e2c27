/*
 * Handles connection events for one device from the fastble library's connect call. On success it
 * clears the device's pending reconnect entry and, after a delay, posts a connected
 * DeviceStateEvent and tells the listener. On failure or an abnormal disconnect it shows a toast
 * and hands the device back to manager.repeatConnect. The manager.mIsCancelConnect flag stops both
 * the success and the failure paths.
 */
package com.ixreno.qunchen.aquariumlamp.util.ble

import android.bluetooth.BluetoothGatt
import android.util.Log
import android.widget.Toast
import com.ixreno.qunchen.aquariumlamp.MyApplication
import com.ixreno.qunchen.aquariumlamp.R
import com.ixreno.qunchen.aquariumlamp.entity.DeviceBean
import com.ixreno.qunchen.aquariumlamp.event.DeviceStateEvent
import com.ixreno.qunchen.aquariumlamp.util.BusProvider
import com.ixreno.qunchen.aquariumlamp.util.ResUtil
import com.ixreno.qunchen.aquariumlamp.util.ToastUtil
import com.clj.fastble.callback.BleGattCallback
import com.clj.fastble.data.BleDevice
import com.clj.fastble.exception.BleException

internal class ConnectSignCallback(private val manager:LampBleManager,private val deviceBean: DeviceBean,private val mac:String,private val listener: BleConnectListener?):BleGattCallback(){
    override fun onDisConnected(isActiveDisConnected: Boolean, device: BleDevice?, gatt: BluetoothGatt?, status: Int) {
        Log.e(manager.TAG,"连接中断 $isActiveDisConnected status=$status")
        // A disconnect with status 0 is treated as normal. It returns before the toast, the
        // disconnected event and the reconnect.
        if (status == 0) {
            return
        }
        Toast.makeText(MyApplication.mInstance,ResUtil.getString(R.string.connect_failure)+"："+status,Toast.LENGTH_SHORT).show()
        device?.let {
            BusProvider.getBus().post(DeviceStateEvent(it.mac,false))
        }

        manager.repeatConnect(deviceBean)
    }

    override fun onStartConnect() {
    }

    override fun onConnectSuccess(bleDevice: BleDevice?, gatt: BluetoothGatt?, status: Int) {
        if (manager.mIsCancelConnect){
            Log.e(manager.TAG,"已经取消连接，则中断")
            return
        }
        if (bleDevice == null){
            return
        }

        // The mac is removed from manager.repeatConnetMap as soon as the connection succeeds,
        // before the delayed notifications below.
        manager.repeatConnetMap.remove(mac)

        // The connected event and the listener calls run 200 ms later on manager.mReHandler.
        // onSuccess always comes before onComplete.
        manager.mReHandler.postDelayed({
            BusProvider.getBus().post(DeviceStateEvent(mac,true))
            if (listener != null){
                listener.onSuccess(mac)
                listener.onComplete()
            }
        },200)

    }

    override fun onConnectFail(bleDevice: BleDevice?, exception: BleException?) {
        Log.e(manager.TAG,"onConnectFail："+exception)
        ToastUtil.show(ResUtil.getString(R.string.connect_failure)+":"+bleDevice?.name)
        // The failure toast is shown even when the connection was cancelled. Only the listener
        // calls and the reconnect are skipped.
        if (manager.mIsCancelConnect){
            Log.e(manager.TAG,"已经取消连接，则中断")
            return
        }
        if (listener != null){
            listener.onError(mac)
            listener.onComplete()
        }
        manager.repeatConnect(deviceBean)
    }
}
