/*
 * Popup for choosing scanned BLE devices. A left list holds device types, and a right list holds
 * scan results that the user can check and uncheck. Each show override starts a scan once the
 * window is displayed. Discoveries are appended to mAllList, and those reported with
 * isCompanyFilter false are also appended to mMatchList. The adapter shows one of these lists by
 * reference, so scans clear and refill whichever list is on screen. Confirm only passes a
 * non-empty selection whose devices share versionType and lampType id and are not already stored
 * by DeviceDaoUtil. The scan is stopped on confirm and on dismiss.
 */
package com.ixreno.qunchen.aquariumlamp.ui.popwindow

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Toast

import com.ixreno.qunchen.aquariumlamp.R
import com.ixreno.qunchen.aquariumlamp.dao.DeviceDaoUtil
import com.ixreno.qunchen.aquariumlamp.entity.DeviceBean
import com.ixreno.qunchen.aquariumlamp.entity.DeviceType
import com.ixreno.qunchen.aquariumlamp.ui.adapter.DeviceSearchAdapter
import com.ixreno.qunchen.aquariumlamp.ui.adapter.DeviceTypeAdapter
import com.ixreno.qunchen.aquariumlamp.ui.base.BasePopwindow
import com.ixreno.qunchen.aquariumlamp.util.ResUtil
import com.ixreno.qunchen.aquariumlamp.util.ble.BleSearchListener
import com.ixreno.qunchen.aquariumlamp.util.ble.LampBleManager
import com.ixreno.qunchen.aquariumlamp.util.config.LampType

import io.reactivex.disposables.Disposable

import kotlinx.android.synthetic.main.ppw_device_state.view.*

class DeviceListPop(context: Context, private var mAqId:Long):BasePopwindow(context) {

    // Called through ?. on confirm, so if no listener is set the selection is dropped and the
    // popup still closes.
    private var listener:DeviceListPopListener? = null

    private val leftAdapter = DeviceTypeAdapter()
    private val leftList = mutableListOf<DeviceType>()
    private val rightAdapter =  DeviceSearchAdapter()
    // false shows mAllList and true shows mMatchList; the filter icon click toggles it.
    private var isFilter = false//是否过滤

    // These lists are handed to rightAdapter by reference. searchDevice clears them in place and
    // onDiscover appends to them, so notifyDataSetChanged is enough and no setNewData is needed.
    private var mMatchList = ArrayList<DeviceBean>()
    private var mAllList = ArrayList<DeviceBean>()

    private var searchDisposable: Disposable? = null
    private var rvLeft: RecyclerView? = null

    init {
        // Seven types are added in a fixed order, and index 0 is the light type.
        leftList.add(DeviceType(R.mipmap.ic_device_type_1_1,R.mipmap.ic_device_type_1_2, context.resources.getString(R.string.device_light)))
        leftList.add(DeviceType(R.mipmap.ic_device_type_jiare_1,R.mipmap.ic_device_type_jiare_2, context.resources.getString(R.string.device_warm)))
        leftList.add(DeviceType(R.mipmap.ic_device_type_guolv_1,R.mipmap.ic_device_type_guolv_2, context.resources.getString(R.string.device_filter)))
        leftList.add(DeviceType(R.mipmap.ic_device_type_chazuo_1,R.mipmap.ic_device_type_chazuo_2, context.resources.getString(R.string.device_socket)))
        leftList.add(DeviceType(R.mipmap.ic_device_type_yangzhi_1,R.mipmap.ic_device_type_yangzhi_2, context.resources.getString(R.string.device_manager)))
        leftList.add(DeviceType(R.mipmap.ic_device_type_fan,R.mipmap.ic_device_type_fan, context.resources.getString(R.string.device_fan)))
        leftList.add(DeviceType(R.mipmap.ic_device_type_yangqilei,R.mipmap.ic_device_type_yangqilei, context.resources.getString(R.string.device_oxygen)))
        leftAdapter.setNewData(leftList)
        rvLeft = contentView.findViewById(R.id.rv_left)
        rvLeft!!.layoutManager = LinearLayoutManager(mContext)
        rvLeft!!.adapter = leftAdapter
        leftAdapter.setOnItemChildClickListener { _, view, position ->
            when(view.id) {
                R.id.ll_layout -> {
                    if (leftList.size >= position) {
                        // Only position 0 changes the highlighted type; taps on the other types
                        // leave the selection as it is.
                        when(position) {
                            0 -> {
                                leftAdapter.selectPosition = position
                                leftAdapter.notifyDataSetChanged()
                            }
                        }
                    }
                }
            }
        }

        contentView!!.rv_right.layoutManager = LinearLayoutManager(mContext)
        contentView!!.rv_right.adapter = rightAdapter
        rightAdapter.setOnItemChildClickListener { adapter, view, position ->
            when(view.id) {
                R.id.ll_layout -> {
                    // Flips the isCheck flag that the confirm handler reads, then redraws just
                    // that row.
                    rightAdapter.data[position].isCheck = !rightAdapter.data[position].isCheck
                    rightAdapter.notifyItemChanged(position)
                }
            }
        }
        contentView!!.btn_confirm.setOnClickListener {
            //点击确定按钮，校验是否支持
            //校验类型必须是一样的
            var list = ArrayList<DeviceBean>()
            for (device in rightAdapter.data) {
                if (device.isCheck)list.add(device)
            }

            // With nothing checked, a toast is shown and the popup stays open.
            if (list.size < 1) {
                Toast.makeText(mContext, ResUtil.getString(R.string.no_device), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            var lampType:LampType? = null
            var hasDeviceGroup = ""
            // Records the first checked device whose mac DeviceDaoUtil already has, as "name mac".
            // It is reported only after the type checks below pass.
            for (device in list) {
                if (DeviceDaoUtil.getInstance().isExist(device.mac)) {
                    hasDeviceGroup = device.name+" "+device.mac
                    break
                }
            }

            // The first device overwrites this value, so the literal is never compared.
            var versionType = "4.0"
            // The first device sets the reference values. Each later device must match versionType
            // first and then lampType.id. If a second device differs in both, only the version
            // toast is shown, because that check returns first.
            for (device in list) {

                if (lampType == null) {
                    lampType = device.lampType
                    versionType = device.versionType
                } else {
                    val tempType = device.lampType
                    if (versionType != device.versionType) {
                        Toast.makeText(mContext, ResUtil.getString(R.string.select_with_same_version_type), Toast.LENGTH_SHORT).show()
                        return@setOnClickListener
                    }
                    if (lampType.id != tempType.id) {//这里就表示类型不同
                        Toast.makeText(mContext,ResUtil.getString(R.string.select_with_same_type), Toast.LENGTH_SHORT).show()
                        return@setOnClickListener
                    }
                }
            }

            // An empty string means none of the checked devices was found in DeviceDaoUtil.
            if (hasDeviceGroup != "") {
                Toast.makeText(mContext, ResUtil.getString(R.string.device_in_order_group)+"："+hasDeviceGroup, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // The scan is stopped before the list is handed off, so no further discoveries change
            // the adapter's data.
            LampBleManager.INSTANCE.stopSearch()
            listener?.onDeviceSelect(list)
            dismiss()
        }
        contentView!!.img_refresh.setOnClickListener {
            // A refresh during a scan only shows a toast; otherwise any scan is stopped and a
            // fresh one is started.
            if (LampBleManager.INSTANCE.isScanning) {
                Toast.makeText(mContext, ResUtil.getString(R.string.scanning), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            LampBleManager.INSTANCE.stopSearch()
            searchDevice()
        }
        contentView!!.img_filter_state.setOnClickListener {
            isFilter = !isFilter
            contentView!!.img_filter_state.setImageResource(if (isFilter) R.mipmap.ic_device_state_1 else R.mipmap.ic_device_state_2)
            // This swaps the list the adapter shows, then tries a rescan. If a scan is still
            // running, searchDevice returns early and the lists keep filling from the current
            // scan.
            rightAdapter.setNewData(if (isFilter) mMatchList else  mAllList)
            searchDevice()
        }
        rightAdapter.setNewData(mAllList)
    }

    fun setListener(listener:DeviceListPopListener) {
        this.listener = listener
    }

    interface DeviceListPopListener {
        fun onDeviceSelect(list:List<DeviceBean>)
    }

    // Each show override calls this after super, so scanning begins once the window is on screen.
    private fun show() {
        searchDevice()
    }

    private fun searchDevice() {
        // While a scan is running this returns early, leaving the current lists and the running
        // scan untouched.
        if (LampBleManager.INSTANCE.isScanning) {
            return
        }
        mMatchList.clear()
        mAllList.clear()
        // Clearing both lists in place empties whichever one the adapter is showing, and this call
        // redraws it as empty.
        rightAdapter.notifyDataSetChanged()
        LampBleManager.INSTANCE.search(object : BleSearchListener {
            override fun start() {

            }

            // Every discovered device goes into mAllList. It is also added to mMatchList only when
            // isCompanyFilter is false, and the visible list is redrawn after each one.
            override fun onDiscover(mac: String, name: String?, isCompanyFilter: Boolean, type: String, rssi: Int) {
                val device = DeviceBean(mac, name)
                device.versionType = type
                device.rsi = rssi
                mAllList.add(device)
                if (!isCompanyFilter) mMatchList.add(device)
                rightAdapter.notifyDataSetChanged()
            }

            override fun stop() {
            }

        })
    }

    // Confirm also goes through here, so stopSearch runs both there and here on that path.
    override fun dismiss() {
        LampBleManager.INSTANCE.stopSearch()
        if (searchDisposable != null && !searchDisposable!!.isDisposed) {
            searchDisposable!!.dispose()
        }
        super.dismiss()
    }

    override fun showAsDropDown(anchor: View) {
        super.showAsDropDown(anchor)
        show()
    }

    override fun showAsDropDown(anchor: View, xoff: Int, yoff: Int) {
        super.showAsDropDown(anchor, xoff, yoff)
        show()
    }

    override fun showAsDropDown(anchor: View, xoff: Int, yoff: Int, gravity: Int) {
        super.showAsDropDown(anchor, xoff, yoff, gravity)
        show()
    }

    override fun showAtLocation(parent: View, gravity: Int, x: Int, y: Int) {
        super.showAtLocation(parent, gravity, x, y)
        show()
    }

    override fun getAnimdId(): Int {
        return R.style.dialog_bottom_enter_anim_style
    }

    override fun getViewId(): Int {
        return R.layout.ppw_device_state
    }


}
