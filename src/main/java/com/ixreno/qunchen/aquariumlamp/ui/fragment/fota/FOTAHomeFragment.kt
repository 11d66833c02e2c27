/*
 * Shows the connected device's name and the firmware file that will be installed, and passes taps
 * on the search and update buttons to the host FOTAActivity. The file name is chosen once in init.
 * If the device name ends with "OAD", the name saved in SPUtils under "update_name" is reused. For
 * any other device, ConfigManager looks the name up from the Bluetooth name and saves it for a
 * later OAD-mode connection. The update button sends whatever FILE_NAME holds at the moment of the
 * tap.
 */
package com.ixreno.qunchen.aquariumlamp.ui.fragment.fota

import com.ixreno.qunchen.aquariumlamp.R
import com.ixreno.qunchen.aquariumlamp.ui.activity.FOTAActivity
import com.ixreno.qunchen.aquariumlamp.ui.base.BaseFragment
import com.ixreno.qunchen.aquariumlamp.util.SPUtils
import com.ixreno.qunchen.aquariumlamp.util.config.ConfigManager

import kotlinx.android.synthetic.main.fragment_fota_home.*

class FOTAHomeFragment : BaseFragment() {

    // Fallback file name, used when no device is connected and as the default when no name was
    // saved.
    private var FILE_NAME = "CC2541ImageB_AT1PRO100T0.bin"

    override fun init() {
        if ((activity as FOTAActivity).device != null) {
            val name = (activity as FOTAActivity).device?.name ?: ""
            btn_search.text = name

            // Reads only the first config entry; both branches below then set FILE_NAME again.
            ConfigManager.getInstance().list?.let {
                FILE_NAME = it[0].updateFileName
                tv_message.text = "即将更新的固件：$FILE_NAME"
            }
            if (name.endsWith("OAD")) {
                //已经处于OAD模式，此时需要从本地获取之前的那个固件升级
                FILE_NAME = SPUtils.get(context, "update_name", FILE_NAME) as String

            } else {
                //非OAD模式，此时需要根据蓝牙名从配置中获取固件
                FILE_NAME = ConfigManager.getInstance().getLampTypeFromBleName(name).updateFileName
                //保存要更新的文件名
                SPUtils.put(context, "update_name", FILE_NAME)
            }
            tv_message.text = "即将更新的固件：$FILE_NAME"
        }
        btn_search.setOnClickListener {
            (activity as FOTAActivity).searchBle()
        }
        btn_update.setOnClickListener {
            (activity as FOTAActivity).update(FILE_NAME)
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_fota_home
    }

}
