/*
 * Scans for nearby BLE devices with the fastble BleManager, lists each named result in a
 * RecyclerView, and connects to the one the user taps. The adapter wraps the same ArrayList that
 * the scan callback fills, so each change to the list is followed by notifyDataSetChanged. A scan
 * starts when the fragment initialises and again on each tap of the title, but a new scan is
 * refused while one is running. Connecting, or destroying the fragment, cancels any running scan.
 * On a successful connection the device and its GATT handle go to the host activity, which is cast
 * to FOTAActivity.
 */
package com.ixreno.qunchen.aquariumlamp.ui.fragment.fota

import android.bluetooth.BluetoothGatt
import android.support.v7.widget.LinearLayoutManager

import com.ixreno.qunchen.aquariumlamp.R
import com.ixreno.qunchen.aquariumlamp.ui.activity.FOTAActivity
import com.ixreno.qunchen.aquariumlamp.ui.adapter.FOTABleAdapter
import com.ixreno.qunchen.aquariumlamp.ui.base.BaseFragment
import com.ixreno.qunchen.aquariumlamp.util.ProgressUtil
import com.ixreno.qunchen.aquariumlamp.util.ToastUtil
import com.clj.fastble.BleManager
import com.clj.fastble.callback.BleGattCallback
import com.clj.fastble.callback.BleScanCallback
import com.clj.fastble.data.BleDevice
import com.clj.fastble.data.BleScanState
import com.clj.fastble.exception.BleException
import com.clj.fastble.scan.BleScanRuleConfig

import kotlinx.android.synthetic.main.fragment_fota_ble_list.*

class FOTABleListFragment : BaseFragment() {

    // Scan results, in the order they arrive; it is changed in place because the adapter holds
    // this instance.
    private val list = ArrayList<BleDevice>()
    private val adapter = FOTABleAdapter(list)

    override fun init() {
        rv_device.layoutManager = LinearLayoutManager(context)
        rv_device.adapter = adapter
        // The click position indexes straight into list, which works because the adapter shows
        // that list in the same order.
        adapter.setOnItemClickListener { _, _, position ->
            connect(list[position])
        }
        list.clear()
        tv_title.setOnClickListener {
            scan()
        }
        scan()
    }

    private fun scan() {
        // Refuses to start a second scan while one is running, so results from two scans never mix
        // in the list.
        if (BleManager.getInstance().scanSate == BleScanState.STATE_SCANNING) {
            ToastUtil.show("搜索蓝牙设备")
            return
        }
        // Drops the previous scan's results before the new scan begins.
        list.clear()
        adapter.notifyDataSetChanged()
        // The scan stops by itself after 10000 ms, or ten seconds, and onScanFinished then runs.
        val scanRuleConfig = BleScanRuleConfig.Builder()
                .setScanTimeOut(10000)
                .build()
        BleManager.getInstance().initScanRule(scanRuleConfig)
        BleManager.getInstance().scan(object : BleScanCallback() {
            override fun onScanFinished(scanResultList: List<BleDevice>) {
                // The toast is posted to the UI thread rather than shown from the callback's
                // thread. A scan that ends after the screen is gone shows nothing.
                activity?.runOnUiThread {
                    ToastUtil.show("搜索完成")
                }
            }

            override fun onScanning(bleDevice: BleDevice?) {
                // Devices that report no name are skipped, so only named devices appear.
                if (bleDevice != null && bleDevice.name != null) {
                    list.add(bleDevice)
                    adapter.notifyDataSetChanged()
                }
            }

            override fun onScanStarted(success: Boolean) {

            }

        })
    }

    private fun connect(device: BleDevice) {
        // The scan may still be running if a device is tapped within the ten seconds, so it is
        // stopped before connecting.
        if (BleManager.getInstance().scanSate == BleScanState.STATE_SCANNING) {
            BleManager.getInstance().cancelScan()
        }
        BleManager.getInstance().connect(device, object : BleGattCallback() {
            override fun onStartConnect() {
                // Both onConnectFail and onConnectSuccess dismiss this progress dialog.
                ProgressUtil.showProgress(activity!!, "正在连接蓝牙")
            }

            override fun onConnectFail(bleDevice: BleDevice?, exception: BleException?) {
                ProgressUtil.dismiss()
                ToastUtil.show("连接失败")
            }

            // Dismisses the dialog, then passes the device and gatt to
            // FOTAActivity.connectSuccess; bleDevice is asserted to be non-null.
            override fun onConnectSuccess(bleDevice: BleDevice?, gatt: BluetoothGatt, status: Int) {
                ToastUtil.show("连接成功")
                ProgressUtil.dismiss()
                (activity as FOTAActivity).connectSuccess(bleDevice!!, gatt)
            }

            override fun onDisConnected(isActiveDisConnected: Boolean, device: BleDevice?, gatt: BluetoothGatt?, status: Int) {

            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // A scan still running is cancelled, as connect() does.
        if (BleManager.getInstance().scanSate == BleScanState.STATE_SCANNING) {
            BleManager.getInstance().cancelScan()
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_fota_ble_list
    }

}
