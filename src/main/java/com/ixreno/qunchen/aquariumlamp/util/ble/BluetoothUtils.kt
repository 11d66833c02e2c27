/*
 * Watches the Bluetooth adapter's on/off state through one reusable broadcast receiver, and can
 * ask the adapter to turn on. Callers use the lazily created INSTANCE and call
 * registerBluetoothState to get true/false callbacks, then later call unregisterBluetoothReceiver.
 * openBluetooth needs no instance.
 */
package com.ixreno.qunchen.aquariumlamp.util.ble

import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import com.ixreno.qunchen.aquariumlamp.MyApplication

import kotlin.LazyThreadSafetyMode

class BluetoothUtils private constructor() {
    /**
     * Null once unregistered, so the next registration builds a fresh receiver.
     */
    private var mReceive: BluetoothStateBroadcastReceive? = null

    /**
     * 注册蓝牙打开状态广播
     */
    fun registerBluetoothState(listener: BluetoothStateListener?) {
        mReceive =
            if (mReceive == null) BluetoothStateBroadcastReceive(listener) else mReceive
        // A reused receiver would otherwise keep calling the previous listener.
        mReceive!!.setListener(listener)
        val filter = IntentFilter()
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
        filter.addAction("android.bluetooth.BluetoothAdapter.STATE_OFF")
        filter.addAction("android.bluetooth.BluetoothAdapter.STATE_ON")
        MyApplication.mInstance.registerReceiver(mReceive!!, filter)
    }

    /**
     * 解绑蓝牙广播
     */
    fun unregisterBluetoothReceiver() {
        // Android throws IllegalArgumentException when unregistering a receiver it does not hold,
        // so this null check makes repeat calls harmless.
        if (mReceive != null) {
            MyApplication.mInstance.unregisterReceiver(mReceive)
            mReceive = null
        }
    }

    interface BluetoothStateListener {
        fun onBluetoothStateChange(enable: Boolean)
    }

    class BluetoothStateBroadcastReceive(private var listener: BluetoothStateListener?) :
        BroadcastReceiver() {
        fun setListener(listener: BluetoothStateListener?) {
            this.listener = listener
        }

        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                BluetoothAdapter.ACTION_STATE_CHANGED -> {
                    // The default 0 matches neither STATE_ON nor STATE_OFF, so a missing extra,
                    // TURNING_ON and TURNING_OFF all produce no callback.
                    val blueState =
                        intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0)
                    when (blueState) {
                        BluetoothAdapter.STATE_ON -> listener?.onBluetoothStateChange(true)
                        BluetoothAdapter.STATE_OFF -> listener?.onBluetoothStateChange(false)
                    }
                }


            }
        }
    }

    companion object {
        val INSTANCE: BluetoothUtils by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            BluetoothUtils()
        }
        fun openBluetooth():Boolean{
            var isOk = false
            val mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
            if (mBluetoothAdapter != null) {
                // enable() only reports whether the switch-on request started; with no adapter the
                // result stays false.
                isOk = mBluetoothAdapter.enable()
            }
            return isOk
        }

    }
}
