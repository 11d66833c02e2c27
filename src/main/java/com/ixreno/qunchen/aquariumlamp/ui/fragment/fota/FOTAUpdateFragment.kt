/*
 * Runs a firmware update of a lamp over Bluetooth LE inside FOTAActivity, which supplies the
 * device, its GATT connection and the firmware file name. init picks one of two paths. If the
 * lamp's normal service is missing, the transfer starts at once on the existing GATT. Otherwise
 * startNotify writes a request, and repeatConnect then tears down the BLE stack, waits, reconnects
 * to an altered address and checks for the three OAD characteristics before startUpdate hands the
 * transfer to OadManager. Progress reaches the screen as message codes on mHandler, and each
 * callback returns early once the activity is gone or finishing.
 */
package com.ixreno.qunchen.aquariumlamp.ui.fragment.fota

import android.bluetooth.BluetoothGatt
import android.os.Handler
import android.os.Message
import android.widget.ProgressBar
import android.widget.TextView
import com.ixreno.qunchen.aquariumlamp.R
import com.ixreno.qunchen.aquariumlamp.event.DeviceStateEvent
import com.ixreno.qunchen.aquariumlamp.ui.activity.FOTAActivity
import com.ixreno.qunchen.aquariumlamp.ui.base.BaseFragment
import com.ixreno.qunchen.aquariumlamp.util.ble.LampBleManager
import com.ixreno.qunchen.aquariumlamp.util.oad.AssetFileLoad
import com.ixreno.qunchen.aquariumlamp.util.oad.OadManager
import com.clj.fastble.BleManager
import com.clj.fastble.callback.BleGattCallback
import com.clj.fastble.callback.BleWriteCallback
import com.clj.fastble.data.BleDevice
import com.clj.fastble.data.BleScanState
import com.clj.fastble.exception.BleException
import com.squareup.otto.Subscribe
import java.util.UUID

class FOTAUpdateFragment : BaseFragment() {

    override fun getLayoutId(): Int {
        return R.layout.fragment_fota_update
    }

    /**
     * Registers the fragment on the event bus so that onReceiveDeviceStateEvent gets
     * DeviceStateEvent posts.
     */
    override fun isGetOnBus(): Boolean {
        return true
    }


    /**
     * All three of these must be present after a reconnect, and the same strings are passed to
     * OadManager.initCharacteristic.
     */
    companion object {
        val OAD_UUID_SERVICE = "F000FFC0-0451-4000-B000-000000000000"
        val OAD_UUID_NOTIFY = "F000FFC1-0451-4000-B000-000000000000"
        val OAD_BLOCK_REQUEST = "F000FFC2-0451-4000-B000-000000000000"
    }

    private var device: BleDevice? = null
    private var gatt: BluetoothGatt? = null
    /**
     * Returns without touching the UI if the activity has no device or no GATT, so neither path
     * starts.
     */
    override fun init() {
        device = (activity as FOTAActivity).device ?: return
        gatt =(activity as FOTAActivity).gatt
        gatt?:return


        // Here the absence of the lamp's normal service is read as the device being ready for the
        // transfer, so it skips the notification write and the reconnect loop.
        if (gatt!!.getService(LampBleManager.INSTANCE.UUID_SERVICE) == null)
        {
            view!!.findViewById<TextView>(R.id.tv_message).text = "进入升级模式，开始升级.."
            view!!.findViewById<TextView>(R.id.tv_progress).text = "开始升级"
            startUpdate(gatt!!)

        } else
        {
            startNotify()
        }

    }

    private fun startNotify(){
        view!!.findViewById<ProgressBar>(R.id.progress_bar).progress=0
        view!!.findViewById<TextView>(R.id.tv_progress).text = "升级准备中"
        view!!.findViewById<TextView>(R.id.tv_message).text = "通知设备开始升级"
        // This five-byte payload goes to the UUID_Verify characteristic of the lamp's normal
        // service.
        val bs = byteArrayOf(1, 2, 3, 4, 5)

        // A successful write here is only the request to switch modes. The actual update goes
        // through repeatConnect. An answer that comes once the screen is gone is dropped.
        BleManager.getInstance().write(device, LampBleManager.INSTANCE.UUID_SERVICE.toString(), LampBleManager.INSTANCE.UUID_Verify.toString(),
                bs, object : BleWriteCallback() {
            override fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray?) {
                activity?:return
                if (activity!!.isFinishing)
                    return
                view!!.findViewById<ProgressBar>(R.id.progress_bar).progress=10
                view!!.findViewById<TextView>(R.id.tv_progress).text = "升级通知写入成功，等待连接..."
                repeatConnect()
            }

            override fun onWriteFailure(exception: BleException?) {
                activity?:return
                if (activity!!.isFinishing)
                    return
                view!!.findViewById<TextView>(R.id.tv_progress).text = "升级失败"
                view!!.findViewById<TextView>(R.id.tv_message).text = "升级失败：$exception"
            }
        })

    }

     /**
      * Counts every reconnect attempt for the life of the fragment and is never reset; it drives
      * both the progress bar and the attempt number shown to the user.
      */
     private var repeatConnectCount=0


    internal  fun repeatConnect(){
        activity?:return
        if (activity!!.isFinishing)
            return
        // Each attempt starts from a disconnected and destroyed BleManager. The connect itself is
        // posted on mHandler, so a pending attempt is cancelled by onDestroy's
        // removeCallbacksAndMessages.
        BleManager.getInstance().disconnectAllDevice()
        BleManager.getInstance().destroy()
        repeatConnectCount++
        view!!.findViewById<ProgressBar>(R.id.progress_bar).progress=repeatConnectCount*10+10
        mHandler.postDelayed({
            // The connect targets a changed address: the first two characters of the stored MAC
            // become "00", so "AB:CD:EF:01:02:03" is dialled as "00:CD:EF:01:02:03".
            BleManager.getInstance().connect(device?.mac!!.run {
                val str = substring(0,2)
                replaceFirst(str,"00")}, object : BleGattCallback() {
                override fun onStartConnect() {
                    activity?:return
                    if (activity!!.isFinishing)
                        return
                    view!!.findViewById<TextView>(R.id.tv_message).text = "正在进行第"+repeatConnectCount+"次连接"
                }

                // A failed connect loops straight back into repeatConnect, so attempts go on until
                // one succeeds or the activity finishes.
                override fun onConnectFail(bleDevice: BleDevice?, exception: BleException?) {
                    activity?:return
                    if (activity!!.isFinishing)
                        return
                    view!!.findViewById<TextView>(R.id.tv_message).text =  "连接失败,等待重新连接"
                    repeatConnect()
                }

                override fun onConnectSuccess(bleDevice: BleDevice?, gatt: BluetoothGatt?, status: Int) {
                    activity?:return
                    if (activity!!.isFinishing)
                        return
                    view!!.findViewById<TextView>(R.id.tv_message).text = bleDevice?.name+"设备连接成功,判断当前模式"
                    val oadService=gatt?.getService(UUID.fromString(OAD_UUID_SERVICE))
                    val queryCha = oadService?.getCharacteristic(UUID.fromString(OAD_UUID_NOTIFY))
                    val writeCha = oadService?.getCharacteristic(UUID.fromString(OAD_BLOCK_REQUEST))
                    // A connection that lacks any of the service, notify or block-request
                    // characteristic counts as the wrong mode. The message names which parts are
                    // missing, and then another attempt starts.
                    if (oadService==null||queryCha==null||writeCha==null)
                    {
                        view!!.findViewById<TextView>(R.id.tv_message).text = "当前模式有误,oadService:${if (oadService==null) "不存在" else "存在"}；"+
                                "queryCha:${if (queryCha==null) "不存在" else "存在"}；"+
                                "writeCha:${if (writeCha==null) "不存在" else "存在"}"
                        repeatConnect()
                    }else
                    {
                        view!!.findViewById<TextView>(R.id.tv_message).text = "当前为oad模式."
                        view!!.findViewById<TextView>(R.id.tv_progress).text = "开始升级"
                       // The transfer starts 500 ms after a good connection and uses the GATT from
                       // that connection, not the one taken from the activity.
                       mHandler.postDelayed({
                           startUpdate(gatt)
                       },500)
                    }
                }

                override fun onDisConnected(isActiveDisConnected: Boolean, device: BleDevice?, gatt: BluetoothGatt?, status: Int) {

                }
            })
        },5000)


    }

    /**
     * Receives the status codes from the handler given to OadManager.startUpdate. 1 means sending
     * has begun, 2 carries the percent in arg1, 3 and 4 are write errors, and 5 sets the bar to
     * 100. Any other code is ignored.
     */
    internal val  mHandler = object : Handler(){
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            activity?:return
            if (activity!!.isFinishing)
                return
            when(msg.what){
                1->{
                    view!!.findViewById<TextView>(R.id.tv_progress).text  = "升级中"
                    view!!.findViewById<TextView>(R.id.tv_message).text  = "开始发送文件..."
                }
                2->{
                    view!!.findViewById<TextView>(R.id.tv_progress).text  = "升级中"
                    view!!.findViewById<TextView>(R.id.tv_message).text  = "正在写入数据..."+msg.arg1+"%"
                    view!!.findViewById<ProgressBar>(R.id.progress_bar).progress = msg.arg1
                }
                3->{
                    view!!.findViewById<TextView>(R.id.tv_progress).text  = "升级失败"
                    view!!.findViewById<TextView>(R.id.tv_message).text  = "发送写入错误"
                }
                5->{
                    view!!.findViewById<TextView>(R.id.tv_progress).text  = "升级成功"
                    view!!.findViewById<TextView>(R.id.tv_message).text  = "升级完成"
                    view!!.findViewById<ProgressBar>(R.id.progress_bar).progress = 100
                }
                4->{
                    view!!.findViewById<TextView>(R.id.tv_progress).text  = "升级失败"
                    view!!.findViewById<TextView>(R.id.tv_message).text  = "发送升级通知写入错误"

                }

            }
        }
    }


    private fun stopScan() {
        if (BleManager.getInstance().scanSate == BleScanState.STATE_SCANNING) {
            BleManager.getInstance().cancelScan()
        }
    }


    /**
     * initCharacteristic has to run before OadManager.startUpdate so the transfer knows its
     * characteristics. Without a file name from the activity, nothing starts.
     */
    internal fun startUpdate(gatt: BluetoothGatt?) {
        val file = (activity as FOTAActivity).fileName
        file?:return
        OadManager.getInstance().initCharacteristic(gatt, OAD_UUID_SERVICE, OAD_UUID_NOTIFY, OAD_BLOCK_REQUEST)
        OadManager.getInstance().startUpdate(AssetFileLoad(), file, mHandler, 20)
    }

    @Subscribe
    fun onReceiveDeviceStateEvent(event: DeviceStateEvent) {
        // Reacts only to a disconnect of this fragment's device MAC, and only by changing the
        // message text. It does not start a reconnect itself.
        if (event.mac == device?.mac && !event.isConnect) {
            view!!.findViewById<TextView>(R.id.tv_message).text = "重连设备中，请等待"

        }
    }



    private fun showMessage(){

    }

    /**
     * Cancels a scan only if one is running, then drops any delayed connect or queued status
     * message so none of them runs after the fragment is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        stopScan()
        mHandler.removeCallbacksAndMessages(null)
    }
}
