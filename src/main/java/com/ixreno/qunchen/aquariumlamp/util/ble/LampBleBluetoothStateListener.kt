/*
 * Watches the Bluetooth adapter state. When Bluetooth turns off, it asks the user, through a
 * dialog, to turn it back on. When Bluetooth turns on, it asks the manager for the adapter
 * address.
 */
package com.ixreno.qunchen.aquariumlamp.util.ble

import com.ixreno.qunchen.aquariumlamp.R
import com.ixreno.qunchen.aquariumlamp.ui.dialog.HintDialog
import com.ixreno.qunchen.aquariumlamp.util.MyLifecycleHandler
import com.ixreno.qunchen.aquariumlamp.util.ResUtil

internal class LampBleBluetoothStateListener(private val manager:LampBleManager):BluetoothUtils.BluetoothStateListener{
    override fun onBluetoothStateChange(enable: Boolean) {
        if (!enable) {
            // The dialog is shown on the current activity. Only confirming calls openBle.
            // Dismissing does nothing.
            HintDialog.showDialog(MyLifecycleHandler.getCurrentActivity(), ResUtil.getString(R.string.open_ble), object : HintDialog.HintDialogListener {
                override fun onSure() {
                    manager.openBle()
                }

                override fun ondismiss() {
                }
            })
        } else {
            manager.getBluetoothAddress()
        }
    }
}
