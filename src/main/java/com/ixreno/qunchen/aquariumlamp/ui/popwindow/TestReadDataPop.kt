/*
 * Finds the first device in the given list that LampBleManager reports as connected, then reads
 * five characteristics (FFE1, FFE2, FFE3, FFE4, FFEF) under one service through BleManager. Each
 * successful read goes to parseData, which decodes the bytes with ArrayCrcUtil, renders them as
 * hex behind a label and appends that line to tvMsg on the main thread. If no listed device is
 * connected, tvMsg shows a fixed prompt and nothing is read. Lines are appended in the order the
 * read callbacks fire.
 */
package com.ixreno.qunchen.aquariumlamp.ui.popwindow

import android.content.Context
import android.widget.TextView
import com.ixreno.qunchen.aquariumlamp.R
import com.ixreno.qunchen.aquariumlamp.entity.DeviceBean
import com.ixreno.qunchen.aquariumlamp.ui.base.BasePopwindow
import com.ixreno.qunchen.aquariumlamp.util.ArrayCrcUtil
import com.ixreno.qunchen.aquariumlamp.util.ble.DataTransfer
import com.ixreno.qunchen.aquariumlamp.util.ble.LampBleManager
import com.clj.fastble.BleManager
import com.clj.fastble.callback.BleReadCallback
import com.clj.fastble.exception.BleException
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer

class TestReadDataPop(context: Context, deviceList: List<DeviceBean>) : BasePopwindow(context) {
    init {
        // The loop stops at the first connected entry in list order, so when several devices are
        // connected only the earliest one is read.
        var device: DeviceBean?=null
        for (deviceBean in deviceList) {
            if (LampBleManager.INSTANCE.isConnect(deviceBean.mac)){
                device=deviceBean
                break
            }
        }
        if (device==null){
            // Only the prompt is shown; no read is started in this branch.
            contentView.findViewById<TextView>(R.id.tvMsg).text="请先连接设备！！"
        }else{
            val connectDevice = LampBleManager.INSTANCE.getDevice(device.mac)
            // A null device skips all five reads and leaves tvMsg as the layout set it.
            if (connectDevice!=null){
                val lampBleManager = LampBleManager.INSTANCE
                var bleManger = BleManager.getInstance()
                // All five reads target the same service UUID and differ only in the
                // characteristic and in the label that parseData puts at the start of the line.
                bleManger.read(connectDevice, lampBleManager.UUID_SERVICE.toString(), lampBleManager.UUID_FFE1.toString(), object : BleReadCallback(){
                    override fun onReadSuccess(p0: ByteArray?) {
                        // A null payload adds no line, even though the read succeeded.
                        if (p0 != null) {
                            parseData(p0,"FFE1:")
                        }
                    }

                    // A failed read leaves tvMsg unchanged. The other reads were issued
                    // independently and still report on their own.
                    override fun onReadFailure(p0: BleException?) {
                    }

                })

                bleManger.read(connectDevice, lampBleManager.UUID_SERVICE.toString(), lampBleManager.UUID_FFE2.toString(), object : BleReadCallback(){
                    override fun onReadSuccess(p0: ByteArray?) {
                        if (p0 != null) {
                            parseData(  p0,"FFE2:")
                        }
                    }

                    override fun onReadFailure(p0: BleException?) {
                    }

                })
                bleManger.read(connectDevice, lampBleManager.UUID_SERVICE.toString(), lampBleManager.UUID_FFE3.toString(), object : BleReadCallback(){
                    override fun onReadSuccess(p0: ByteArray?) {
                        if (p0 != null) {
                            parseData(p0,"FFE3:")

                        }
                    }

                    override fun onReadFailure(p0: BleException?) {
                    }

                })
                bleManger.read(connectDevice, lampBleManager.UUID_SERVICE.toString(), lampBleManager.UUID_FFE4.toString(), object : BleReadCallback(){
                    override fun onReadSuccess(p0: ByteArray?) {
                        if (p0 != null) {
                            parseData(p0,"FFE4:")

                        }
                    }

                    override fun onReadFailure(p0: BleException?) {
                    }

                })
                bleManger.read(connectDevice, lampBleManager.UUID_SERVICE.toString(), lampBleManager.UUID_FFEF.toString(), object : BleReadCallback(){
                    override fun onReadSuccess(p0: ByteArray?) {
                        if (p0 != null) {
                            parseData(p0,"FFEF:")
                        }
                    }

                    override fun onReadFailure(p0: BleException?) {
                    }

                })
            }
        }
    }

    /**
     * Decodes one characteristic value and appends "label + hex + newline" to tvMsg. If
     * decodeArray returns null, the value is dropped and nothing is shown for that characteristic.
     */
    private fun parseData(data: ByteArray, s: String) {
        val parseData = ArrayCrcUtil.decodeArray(data)
        if (parseData != null) {
            val showTime = s + DataTransfer.bToHexStr(parseData) + "\n"
            // observeOn moves the TextView update to the main thread, whatever thread the read
            // callback ran on.
            Observable.just(showTime).observeOn(AndroidSchedulers.mainThread()).subscribe(object :
                Consumer<String> {
                override fun accept(t: String) {
                    // The current text is read back and extended, so lines accumulate for the
                    // popup's lifetime and nothing clears them.
                    contentView.findViewById<TextView>(R.id.tvMsg).text = contentView.findViewById<TextView>(R.id.tvMsg).text.toString() + showTime
                }
            })
        }
    }

    override fun getViewId(): Int =R.layout.ppw_test_read_data

    override fun getAnimdId(): Int = R.style.dialog_center_enter_anim_style

}
