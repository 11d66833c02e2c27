/*
 * Connects to the lamps of one stored aquarium and logs the raw values read from a fixed list of
 * characteristics on each lamp. onCreate loads the aquarium by the id extra, takes its first
 * device group and hands that group's devices to connectDev, which calls connectSign once per
 * device. A successful connection waits 200 ms, then starts read or read4_2 according to that
 * device's own version. These two issue timed reads through readUUID or readUUID4_2, whose
 * callbacks append a line to mAdapter via addLog. Every timer and read chain goes into
 * mCompositeDisposable, which onDestroy disposes before the BLE manager is destroyed and devices
 * are disconnected.
 */
package com.ixreno.qunchen.aquariumlamp.ui.activity

import android.bluetooth.BluetoothGatt
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View

import com.ixreno.qunchen.aquariumlamp.R
import com.ixreno.qunchen.aquariumlamp.dao.AquariumDaoUtil
import com.ixreno.qunchen.aquariumlamp.dao.DeviceGroupDaoUtil
import com.ixreno.qunchen.aquariumlamp.entity.AquariumBean
import com.ixreno.qunchen.aquariumlamp.entity.DeviceBean
import com.ixreno.qunchen.aquariumlamp.ui.adapter.LogAdapter
import com.ixreno.qunchen.aquariumlamp.ui.base.BaseActivity
import com.ixreno.qunchen.aquariumlamp.util.ArrayCrcUtil
import com.ixreno.qunchen.aquariumlamp.util.ToastUtil
import com.ixreno.qunchen.aquariumlamp.util.ble.DataTransfer
import com.ixreno.qunchen.aquariumlamp.util.ble.LampBleManager
import com.clj.fastble.BleManager
import com.clj.fastble.callback.BleGattCallback
import com.clj.fastble.callback.BleReadCallback
import com.clj.fastble.data.BleDevice
import com.clj.fastble.exception.BleException

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

import java.util.ArrayList
import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_test.*

class TestActivity : BaseActivity() {
    // Disposing first stops pending delays and read chains, so no queued step starts another read
    // once the BLE manager is torn down.
    override fun onDestroy() {
        //断开连接
        mCompositeDisposable.dispose()
        BleManager.getInstance().destroy()
        BleManager.getInstance().disconnectAllDevice()
        super.onDestroy()
    }

    // Aquarium id from the intent extra; the initial 1 matches the default used when the extra is
    // absent.
    private var mAqId: Long = 1
    // Set only when the DAO finds the aquarium; otherwise it stays null and no connection is
    // started.
    private var mAqBean: AquariumBean? = null
    var mBle4_2 = false

    // Owns every timer and read chain started here and is disposed once in onDestroy; after that,
    // anything added to it is disposed at once.
    var mCompositeDisposable = CompositeDisposable()

    companion object {
        // Passes the aquarium id as the "id" extra that onCreate reads back with getLongExtra.
        fun startActivity(context: Context, id: Long) {
            val intent = Intent(context, TestActivity::class.java)
            intent.putExtra("id", id)
            context.startActivity(intent)
        }
    }

    // Holds the log lines shown in rvLog; each finished or failed read appends one string.
    private val mAdapter = LogAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_test)
        img_back.setOnClickListener {
            finish()
        }
        //添加数据显示
        mAdapter.setNewData(ArrayList())
        // The adapter starts with an empty mutable list so that addLog can append to it.
        rvLog.adapter = mAdapter
        //获取数据
        mAqId = intent.getLongExtra("id", 1)
        // If the id has no aquarium, or the aquarium has no device groups, the screen stays empty,
        // with no connection and no loading panel.
        val aquariumBean = AquariumDaoUtil.getInstance().getAquarium(mAqId)
        if (aquariumBean != null) {
            mAqBean = aquariumBean
            val list = DeviceGroupDaoUtil.getInstance().getList(mAqId)
            if (list.isNotEmpty()) {
                // Only the first group is used, so devices in any other group of the aquarium are
                // never connected.
                val deviceGroupBean = list[0]
                val deviceList = deviceGroupBean.deviceList
                connectDev(deviceList)
            }
        }
    }

    /**
     * 连接光源
     */
    private fun connectDev(deviceList: List<DeviceBean>) {
        // The panel is hidden by whichever comes first: this 15 s timer or the first successful
        // connection of any device. With several lamps, it disappears as soon as one of them
        // connects.
        ll_load.visibility = View.VISIBLE
        mCompositeDisposable.add(
            Observable.just(0)
                .delay(15, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    ll_load.visibility = View.GONE
                }
        )
        // Connections are requested back to back without waiting for each other. With an empty
        // list, the panel stays visible until the 15 s timer hides it.
        for (dev in deviceList) {
            // This single field is overwritten for each device in the loop, so once the loop ends
            // it holds the value of the last device in the list. The connect callbacks below read
            // the version of their own device instead.
            mBle4_2 = dev.versionType == "4.2"
            connectSign(dev)
        }
    }

    // Connects by MAC address; only a successful connection leads to reads.
    fun connectSign(deviceBean: DeviceBean) {
        BleManager.getInstance().connect(deviceBean.mac, object : BleGattCallback() {
            override fun onStartConnect() {

            }

            // A failed connection logs nothing and leaves the panel to the 15 s timer, unless
            // another lamp connects first.
            override fun onConnectFail(bleDevice: BleDevice?, exception: BleException?) {

            }

            override fun onConnectSuccess(bleDevice: BleDevice?, gatt: BluetoothGatt?, status: Int) {
                // Hides the panel before any read starts; the 15 s timer still fires later and
                // sets GONE again, which changes nothing.
                ll_load.visibility = View.GONE
                // The 200 ms delay runs before the first read, and observeOn makes the version
                // check and the first read call run on the main thread.
                mCompositeDisposable.add(
                    Observable.just(0)
                        .delay(200, TimeUnit.MILLISECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe {
                            // Each lamp is read by its own version, so a group that mixes
                            // 4.2 and older lamps reads each one's own characteristics.
                            if (deviceBean.versionType == "4.2") {
                                // A null BleDevice ends this branch without a message, so no reads
                                // start for that connection.
                                read4_2(bleDevice ?: return@subscribe)
                            } else {
                                read(bleDevice ?: return@subscribe)
                            }
                        }
                )
            }


            override fun onDisConnected(
                isActiveDisConnected: Boolean,
                device: BleDevice?,
                gatt: BluetoothGatt?,
                status: Int
            ) {
                // The toast is posted to the UI thread. With a null device the message begins with
                // the text null, because the nullable MAC is concatenated as it is.
                runOnUiThread {
                    ToastUtil.show(device?.mac + "连接中断 $isActiveDisConnected" + " status=" + status)
                }
            }
        })
    }

    // Appends to the end of the list. Lines appear in the order the read callbacks arrive, so
    // output from several lamps can interleave.
    private fun addLog(log: String) {
        mAdapter.addData(log)
    }

    internal fun read(deviceBean: BleDevice) {
        // Each step below reassigns these two vars before its read. readUUID receives their
        // current values as arguments, so a later reassignment never changes an earlier read's
        // label. Example: the third step sets FFF3 with UUID_J_2 and logs name:FFF3=<hex>.
        var uuidNick = "FFF1"
        var uuidData = LampBleManager.INSTANCE.UUID_FFF1.toString()
        // The reads run strictly one after another, because each step returns a 1 s delay that the
        // next flatMap waits on. Ten characteristics give about ten seconds in all. observeOn
        // switches back to the main thread after each delay, so readUUID and the adapter updates
        // are not called from the timer thread. onDestroy disposes the chain.
        mCompositeDisposable.add(Observable.just(0)
            .observeOn(AndroidSchedulers.mainThread())
            .flatMap {
                readUUID(deviceBean, uuidData, uuidNick)
                return@flatMap Observable.just(0).delay(1, TimeUnit.SECONDS)
            }
            .observeOn(AndroidSchedulers.mainThread())
            .flatMap {
                uuidNick = "FFF2"
                uuidData = LampBleManager.INSTANCE.UUID_J_1.toString()
                readUUID(deviceBean, uuidData, uuidNick)
                return@flatMap Observable.just(0).delay(1, TimeUnit.SECONDS)
            }.observeOn(AndroidSchedulers.mainThread())
            .flatMap {
                uuidNick = "FFF3"
                uuidData = LampBleManager.INSTANCE.UUID_J_2.toString()
                readUUID(deviceBean, uuidData, uuidNick)
                return@flatMap Observable.just(0).delay(1, TimeUnit.SECONDS)
            }.observeOn(AndroidSchedulers.mainThread())
            .flatMap {
                uuidNick = "FFF4"
                uuidData = LampBleManager.INSTANCE.UUID_J_3.toString()
                readUUID(deviceBean, uuidData, uuidNick)
                return@flatMap Observable.just(0).delay(1, TimeUnit.SECONDS)
            }.observeOn(AndroidSchedulers.mainThread())
            .flatMap {
                uuidNick = "FFF5"
                uuidData = LampBleManager.INSTANCE.UUID_0_1.toString()
                readUUID(deviceBean, uuidData, uuidNick)
                return@flatMap Observable.just(0).delay(1, TimeUnit.SECONDS)
            }.observeOn(AndroidSchedulers.mainThread())
            .flatMap {
                uuidNick = "FFF6"
                uuidData = LampBleManager.INSTANCE.UUID_0_2.toString()
                readUUID(deviceBean, uuidData, uuidNick)
                return@flatMap Observable.just(0).delay(1, TimeUnit.SECONDS)
            }.observeOn(AndroidSchedulers.mainThread())
            .flatMap {
                uuidNick = "FFF7"
                uuidData = LampBleManager.INSTANCE.UUID_0_3.toString()
                readUUID(deviceBean, uuidData, uuidNick)
                return@flatMap Observable.just(0).delay(1, TimeUnit.SECONDS)
            }.observeOn(AndroidSchedulers.mainThread())
            .flatMap {
                uuidNick = "FFF8"
                uuidData = LampBleManager.INSTANCE.UUID_0_4.toString()
                readUUID(deviceBean, uuidData, uuidNick)
                return@flatMap Observable.just(0).delay(1, TimeUnit.SECONDS)
            }.observeOn(AndroidSchedulers.mainThread())
            .flatMap {
                uuidNick = "FFF9"
                uuidData = LampBleManager.INSTANCE.UUID_FFF9.toString()
                readUUID(deviceBean, uuidData, uuidNick)
                return@flatMap Observable.just(0).delay(1, TimeUnit.SECONDS)
            }.observeOn(AndroidSchedulers.mainThread())
            .flatMap {
                uuidNick = "FFF0"
                uuidData = LampBleManager.INSTANCE.UUID_Verify.toString()
                readUUID(deviceBean, uuidData, uuidNick)
                return@flatMap Observable.just(0).delay(1, TimeUnit.SECONDS)
            }
            .subscribe())
    }

    // Same pacing as read but with five characteristics, so the chain completes about five seconds
    // after it starts, counting the trailing delay after FFEF.
    internal fun read4_2(deviceBean: BleDevice) {
        var uuidNick = "FFE1"
        var uuidData = LampBleManager.INSTANCE.UUID_FFE1.toString()
        mCompositeDisposable.add(Observable.just(0)
            .observeOn(AndroidSchedulers.mainThread())
            .flatMap {
                readUUID4_2(deviceBean, uuidData, uuidNick)
                return@flatMap Observable.just(0).delay(1, TimeUnit.SECONDS)
            }
            .observeOn(AndroidSchedulers.mainThread())
            .flatMap {
                uuidNick = "FFE2"
                uuidData = LampBleManager.INSTANCE.UUID_FFE2.toString()
                readUUID4_2(deviceBean, uuidData, uuidNick)
                return@flatMap Observable.just(0).delay(1, TimeUnit.SECONDS)
            }.observeOn(AndroidSchedulers.mainThread())
            .flatMap {
                uuidNick = "FFE3"
                uuidData = LampBleManager.INSTANCE.UUID_FFE3.toString()
                readUUID4_2(deviceBean, uuidData, uuidNick)
                return@flatMap Observable.just(0).delay(1, TimeUnit.SECONDS)
            }.observeOn(AndroidSchedulers.mainThread())
            .flatMap {
                uuidNick = "FFE4"
                uuidData = LampBleManager.INSTANCE.UUID_FFE4.toString()
                readUUID4_2(deviceBean, uuidData, uuidNick)
                return@flatMap Observable.just(0).delay(1, TimeUnit.SECONDS)
            }.observeOn(AndroidSchedulers.mainThread())
            .flatMap {
                uuidNick = "FFEF"
                uuidData = LampBleManager.INSTANCE.UUID_FFEF.toString()
                readUUID4_2(deviceBean, uuidData, uuidNick)
                return@flatMap Observable.just(0).delay(1, TimeUnit.SECONDS)
            }
            .subscribe())
    }

    // Unlike readUUID, a success with null data adds no log line at all, and the payload passes
    // through ArrayCrcUtil.decodeArray before hex conversion.
    private fun readUUID4_2(deviceBean: BleDevice, uuidData: String, uuidNick: String) {
        BleManager.getInstance().read(
            deviceBean,
            LampBleManager.INSTANCE.UUID_SERVICE.toString(),
            uuidData,
            object : BleReadCallback() {
                override fun onReadSuccess(data: ByteArray?) {
                    var text = "${deviceBean.name}:$uuidNick="
                    data?.let {
                        // When decodeArray returns null, the line is still logged but ends right
                        // after the equals sign, for example name:FFE2=.
                        ArrayCrcUtil.decodeArray(it)?.let {
                            text += DataTransfer.bToHexStr(
                                it
                            )
                        }
                        addLog(text)
                    }
                }

                // A failure logs the device name and label followed by a fixed failure text in
                // place of a value.
                override fun onReadFailure(exception: BleException?) {
                    val text = "${deviceBean.name}:$uuidNick=读取失败"
                    addLog(text)
                }
            })
    }

    // Reads from the same service UUID as readUUID4_2 but converts the raw bytes straight to hex.
    // Null data still logs the line, with nothing after the equals sign.
    private fun readUUID(deviceBean: BleDevice, uuidData: String, uuidNick: String) {
        BleManager.getInstance().read(
            deviceBean,
            LampBleManager.INSTANCE.UUID_SERVICE.toString(),
            uuidData,
            object : BleReadCallback() {
                override fun onReadSuccess(data: ByteArray?) {
                    var text = "${deviceBean.name}:$uuidNick="
                    data?.let { text += DataTransfer.bToHexStr(it) }
                    addLog(text)
                }

                override fun onReadFailure(exception: BleException?) {
                    val text = "${deviceBean.name}:$uuidNick=读取失败"
                    addLog(text)
                }
            })
    }

    // Searches the currently connected devices for an exact MAC match and returns the first one
    // found, or null when no connected device has that address.
    fun getDevice(mac:String):BleDevice?{
        return  BleManager.getInstance().allConnectedDevice.find {
            it.mac == mac
        }

    }
}
