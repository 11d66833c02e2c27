/*
 * Abstract base for settings screens bound to one device group, sharing setup for its subclasses.
 * On creation it registers with the event bus and reads the "groupId" argument. It loads that
 * group's devices and uses the first device's lamp type to choose the BLE name and the spectrum
 * color name. It then loads the "F" custom config links for that name. Subclasses supply the
 * click, enable and model-type hooks.
 */
package com.ixreno.qunchen.aquariumlamp.ui.fragment

import android.os.Bundle

import com.ixreno.qunchen.aquariumlamp.R
import com.ixreno.qunchen.aquariumlamp.dao.DeviceGroupDaoUtil
import com.ixreno.qunchen.aquariumlamp.entity.DeviceBean
import com.ixreno.qunchen.aquariumlamp.entity.config.Link
import com.ixreno.qunchen.aquariumlamp.ui.base.BaseFragment
import com.ixreno.qunchen.aquariumlamp.util.BusProvider
import com.ixreno.qunchen.aquariumlamp.util.Constants
import com.ixreno.qunchen.aquariumlamp.util.ResUtil
import com.ixreno.qunchen.aquariumlamp.util.config.ConfigManager
import com.ixreno.qunchen.aquariumlamp.util.config.LampType

abstract class BaseSettingFragment : BaseFragment() {
    /**
     * These defaults stay in effect when no arguments are passed, so fanLink and bleName then use
     * the default name.
     */
    protected var mGroupId: Long = 1
    protected var mBleName = "AT2PRO-30-Z0"
    protected var mDeviceList: List<DeviceBean> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        BusProvider.getBus().register(this)
        if (arguments != null) {
            mGroupId = arguments!!.getLong("groupId")
            // The !! throws if no group is stored under mGroupId.
            val deviceGroupBean = DeviceGroupDaoUtil.getInstance()!!.getDevice(mGroupId)
            mDeviceList = deviceGroupBean!!.deviceList
            // For an empty group the default mBleName stays and the shared color name is not
            // changed.
            if (deviceGroupBean.deviceList.size > 0) {
                mBleName = deviceGroupBean.deviceList[0].lampType.id
                //根据灯具类型设置对应的光谱名称
                if (deviceGroupBean.deviceList[0].lampType.type_ble_name.contains("AT1")) {
                    Constants.ColorModel.setGreenColorName("AT1" + ResUtil.getString(R.string.spectrum))
                } else if (deviceGroupBean.deviceList[0].lampType.type_ble_name.contains("AT2")) {
                    Constants.ColorModel.setGreenColorName("AT2" + ResUtil.getString(R.string.spectrum))
                } else {
                    Constants.ColorModel.setGreenColorName(ResUtil.getString(R.string.green) + ResUtil.getString(R.string.spectrum))
                }
            }
        }

        // This runs even without arguments, after mBleName has its final value.
        fanLink = ConfigManager.getInstance().getCustomCustomData(mBleName, "F")
    }

    protected var fanLink: List<Link>? = null

    /**
     * The lamp type is looked up again on every access, so it follows the current mBleName.
     */
    val bleName: LampType
        get() = ConfigManager.getInstance().getLampType(mBleName)

    override fun onDestroy() {
        super.onDestroy()
        // Undoes the register call in onCreate.
        BusProvider.getBus().unregister(this)
    }

    abstract fun onAddTripClick()

    abstract fun canButtonEnable(): Boolean

    abstract fun getModelType(): String
}
