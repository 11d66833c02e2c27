/*
 * Hosts a firmware-update flow that swaps screens in one container: a home screen, a device list
 * and an update screen. connectSuccess stores the chosen device and its GATT link and returns to
 * the home screen. update then needs that device, records the file name and picks the update
 * screen by whether the GATT link offers a given service. Bluetooth is switched on at start, and
 * all devices are disconnected when the activity ends.
 */
package com.ixreno.qunchen.aquariumlamp.ui.activity

import android.bluetooth.BluetoothGatt
import android.os.Bundle
import android.support.v4.app.FragmentTransaction
import android.widget.ImageView
import com.ixreno.qunchen.aquariumlamp.R
import com.ixreno.qunchen.aquariumlamp.ui.base.BaseActivity
import com.ixreno.qunchen.aquariumlamp.ui.fragment.fota.FOTABleListFragment
import com.ixreno.qunchen.aquariumlamp.ui.fragment.fota.FOTAHomeFragment
import com.ixreno.qunchen.aquariumlamp.ui.fragment.fota.FOTAUpdateFragment
import com.ixreno.qunchen.aquariumlamp.ui.fragment.fota.FOTAUpdateFragment2
import com.ixreno.qunchen.aquariumlamp.util.ToastUtil
import com.ixreno.qunchen.aquariumlamp.util.ble.LampBleManager
import com.clj.fastble.BleManager
import com.clj.fastble.data.BleDevice
import java.util.UUID

class FOTAActivity : BaseActivity() {

    /**
     * A transaction can be committed only once, so each screen change starts a fresh one and
     * stores it here.
     */
    private lateinit var ft: FragmentTransaction
    var gatt: BluetoothGatt? = null
        private set
    var device: BleDevice? = null
        private set
    var fileName : String = ""
        private set


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fota)
        LampBleManager.INSTANCE.openBle()

        ft = supportFragmentManager.beginTransaction()
        // Replace, not add, keeps a single fragment in the container, and the tag names the
        // screen.
        ft.replace(R.id.fl_content, FOTAHomeFragment(), "home")
        ft.commit()

        findViewById<ImageView>(R.id.img_back).setOnClickListener {
            finish()
        }
    }

    //显示列表
    fun searchBle() {
        ft = supportFragmentManager.beginTransaction()
        ft.replace(R.id.fl_content, FOTABleListFragment(), "list")
        ft.commit()
    }

    //连接成功后返回首页
    fun connectSuccess(bleDevice: BleDevice, gatt: BluetoothGatt?) {
        // Both values stay set for the life of the activity: update reads device as its go-ahead
        // and gatt to choose the update screen.
        device = bleDevice
        this.gatt = gatt
        ft = supportFragmentManager.beginTransaction()
        ft.replace(R.id.fl_content, FOTAHomeFragment(), "home")
        ft.commit()
    }

    //发起升级
    fun update(fileName: String) {
        // device stays null until connectSuccess runs, so asking for an update before a connection
        // only shows a toast.
        if (device == null) {
            ToastUtil.show("请先选择蓝牙")
            return
        }
        this.fileName = fileName
        ft = supportFragmentManager.beginTransaction()
        // When Bluetooth is off, the empty transaction is still committed, so the current screen
        // stays, but fileName is already updated. A lamp offering OTA2Manager's service (FD00)
        // is updated by FOTAUpdateFragment2, any other one by OAD.
        if (LampBleManager.INSTANCE.isBleOpen())
            ft.replace(R.id.fl_content, if (gatt?.getService(UUID.fromString("0000fd00-0000-1000-8000-00805f9b34fb")) != null)
                FOTAUpdateFragment2() else FOTAUpdateFragment(), "update")
        ft.commit()
    }

    override fun onDestroy() {
        // Disconnecting before destroy means no link outlives the screen.
        BleManager.getInstance().disconnectAllDevice()
        BleManager.getInstance().destroy()
        super.onDestroy()
    }

}
