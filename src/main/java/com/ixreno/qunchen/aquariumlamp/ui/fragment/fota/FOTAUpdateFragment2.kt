/*
 * Runs the firmware-update screen for one Bluetooth LE device taken from the hosting FOTAActivity.
 * init loads the chosen firmware from assets off the main thread, then passes the bytes, the
 * device and this fragment as listener to the OTA2Manager singleton. The manager reports back
 * through the OTAListener callbacks, and the ones that do something switch to the UI thread before
 * touching views. Log lines go through addLog, which prepends to a shared list and redraws at most
 * once per 500 ms. A Handler maps numeric message codes to status text, log lines and progress.
 */
package com.ixreno.qunchen.aquariumlamp.ui.fragment.fota

import android.bluetooth.BluetoothGatt
import android.os.Handler
import android.os.Message
import com.ixreno.qunchen.aquariumlamp.R
import com.ixreno.qunchen.aquariumlamp.event.DeviceStateEvent
import com.ixreno.qunchen.aquariumlamp.ui.activity.FOTAActivity
import com.ixreno.qunchen.aquariumlamp.ui.adapter.LogAdapter
import com.ixreno.qunchen.aquariumlamp.ui.base.BaseFragment
import com.ixreno.qunchen.aquariumlamp.util.oad.AssetFileLoad
import com.ixreno.qunchen.aquariumlamp.util.ota2.OTA2Manager
import com.clj.fastble.BleManager
import com.clj.fastble.data.BleDevice
import com.clj.fastble.data.BleScanState
import com.squareup.otto.Subscribe
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.fragment_ota2_update.*
import kotlinx.android.synthetic.main.fragment_ota2_update.view.*
import java.util.concurrent.TimeUnit

class FOTAUpdateFragment2 : BaseFragment(), OTA2Manager.OTAListener {
    companion object {
        /**
         * Other classes can read these, but the private setters mean only this class can reassign
         * them.
         */
        var OAD_UUID_SERVICE = "F000FFC0-0451-4000-B000-000000000000"
            private set
         var OAD_UUID_NOTIFY = "F000FFC1-0451-4000-B000-000000000000"
             private set
         var OAD_BLOCK_REQUEST = "F000FFC2-0451-4000-B000-000000000000"
             private set
    }

    /**
     * Copied from the hosting FOTAActivity in init; device is also used to filter
     * DeviceStateEvents.
     */
    private var device: BleDevice? = null
    private var gatt: BluetoothGatt? = null
    private var repeatConnectCount = 0
    /**
     * Holds the pending delayed list refresh; a value that is non-null and not disposed means a
     * redraw is already scheduled.
     */
    private var mRefreshDisposable: Disposable? = null
    private var mLogAdapter = LogAdapter()
    /**
     * The newest entry sits at index 0, and this same list object is handed to the adapter on each
     * refresh.
     */
    private var mLogs = mutableListOf<String>()
    override fun init() {
        // The cast assumes the fragment lives in FOTAActivity. A missing device or gatt stops init
        // before the log view is set up, while a missing fileName returns after it; in all three
        // cases no firmware is loaded.
        if ((activity as FOTAActivity).device == null
                       ) {
            return
        }
        device=(activity as FOTAActivity).device
        gatt = (activity as FOTAActivity).gatt ?: return

        view!!.apply {
            rvLog.adapter = mLogAdapter

            addLog("加载升级固件中...")
            tv_progress.text = "升级准备中"
        }
        val fileName = (activity as FOTAActivity).fileName ?: return
        // Reads assets path ota/<fileName> on a new thread and delivers the result on the main
        // thread, where views can be touched. An exception from loading ends in onError.
        Observable.just("ota/$fileName")
                .subscribeOn(Schedulers.newThread())
                .flatMap {
                    Observable.just(
                            AssetFileLoad().loadFile(
                                    it,
                                    context
                            )
                    )
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<ByteArray> {
                    override fun onComplete() {
                    }

                    override fun onSubscribe(d: Disposable) {

                    }

                    override fun onNext(t: ByteArray) {
                        val bs = AssetFileLoad().loadFile(
                                "ota/$fileName",
                                context
                        )
                        // Progress, log and step text come back later through the OTAListener
                        // methods below.
                        OTA2Manager.getInstance().initData(
                                device,
                                bs,
                                this@FOTAUpdateFragment2
                        )
                        view!!.tv_progress.text = "升级准备中"
                    }

                    override fun onError(e: Throwable) {
                        view!!.tv_progress.text = "升级失败"
                        addLog("升级固件加载失败...")
                    }

                })
        }
    private fun checkOta() {
        OTA2Manager.getInstance().checkOta()
    }
    //停止扫描设备
    private fun stopScan() {
        // cancelScan is called only while a scan is in progress.
        val bleManager = BleManager.getInstance()
        if (bleManager.scanSate == BleScanState.STATE_SCANNING) {
            BleManager.getInstance().cancelScan()
        }
    }

    @Subscribe
    fun onReceiveDeviceStateEvent(event: DeviceStateEvent) {
        // Only disconnect events for this fragment's own device add a log line; connect events and
        // events for other devices are ignored.
        if (event.mac == device?.mac) {
            if (!event.isConnect) {
                addLog("重连设备中，请等待")
            }
        }
    }

    override fun onFinish() {
    }

    override fun onGetVersion() {
    }

    override fun onCanOtaDown() {
    }

    override fun onCanOtaUp() {
    }

    override fun onCannotOta() {
    }

    override fun onNotNeedOta() {
    }

    override fun isGetOnBus(): Boolean = true

    override fun getLayoutId(): Int = R.layout.fragment_ota2_update

    private fun addLog(log: String?): Unit {
        // A null message is stored as an empty line.
        mLogs.add(0, log ?: "")
        if (mRefreshDisposable != null && !mRefreshDisposable!!.isDisposed) {
            return
        }

        // Throttles redraws: logs added within the 500 ms window only grow mLogs, and the single
        // scheduled refresh shows them all. For example, three calls 100 ms apart give one redraw
        // with the newest entry first. Once that refresh has run, its disposable counts as
        // disposed, so the next call schedules another.
        mRefreshDisposable = Observable.just(0)
                .delay(500, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Consumer<Int> {
                    override fun accept(t: Int) {
                        mLogAdapter.setNewData(mLogs)
                        mLogAdapter.notifyDataSetChanged()
                        rvLog.scrollToPosition(0)
                    }

                })
    }

    override fun onDestroy() {
        super.onDestroy()
        stopScan()
        // Drops queued status messages so handleMessage cannot run for this fragment after it is
        // destroyed.
        mHandler.removeCallbacksAndMessages(null)
        // The pending log refresh would find no list view any more.
        mRefreshDisposable?.dispose()
    }

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment.
     * msg.what codes 1 to 5 become status text, log lines and progress; any other code does
     * nothing.
     */
    private val mHandler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            // Messages that arrive after the fragment is detached, or while the activity is
            // finishing, are dropped.
            if (activity == null) {
                return
            }
            if (activity!!.isFinishing) {
                return
            }
            when (msg.what) {
                1 -> {//Send file first
                    tv_progress.text = "升级中"
                    mLogAdapter.addData("开始发送文件...")
                }
                2 -> {//Send Loop
                    tv_progress.text = "升级中"
                    // arg1 carries the percentage, used both in the log line and as the bar value.
                    addLog("正在写入数据..." + msg.arg1 + "%")
                    progress_bar.progress = msg.arg1
                }
                3 -> {//Write error
                    tv_progress.text = "升级失败"
                    addLog("发送写入错误")
                }
                4 -> {//Write block error
                    tv_progress.text = "升级失败"
                    addLog("发送升级通知写入错误")
                }
                5 -> {//Upgrade complete
                    tv_progress.text = "升级成功"
                    addLog("升级完成")
                    // Sets the bar to full on completion, whatever percentage was last reported.
                    progress_bar.progress = 100
                }
            }
        }
    }

    private fun showMessage() {

    }


    override fun otaProgress(progress: Int) {

        // Wrapping in runOnUiThread keeps view updates on the main thread whichever thread calls
        // back. OTA2Manager keeps this listener after the screen is gone, so a call that comes
        // once the fragment is detached, or runs once its view is gone, does nothing.
        activity?.runOnUiThread {
            view ?: return@runOnUiThread
            progress_bar.progress = progress

        }
    }

    override fun error(message: String?) {
        // Uses the same main-thread switch and missing-view guard as otaProgress; the message goes
        // into the throttled log.
        activity?.runOnUiThread {
            view ?: return@runOnUiThread

            addLog(message)
        }
    }

    override fun otaLog(message: String?) {

        activity?.runOnUiThread {
            view ?: return@runOnUiThread
            addLog(message)
        }
    }

    /**
     * Step text replaces the status line instead of being added to the log.
     */
    override fun otaStep(message: String?) {
        activity?.runOnUiThread {
            view ?: return@runOnUiThread
            tv_progress.text = message
        }
    }

    override fun enableForceUpdate() {
    }
}
