/*
 * Lists scanned DeviceBean entries with their name, check icon, connection text and signal
 * strength, and lets the user tick at most five of them. The tap handler toggles isCheck on the
 * bean itself and redraws only this row's icon, so the checked set lives in the list's data.
 */
package com.ixreno.qunchen.aquariumlamp.ui.adapter

import android.annotation.SuppressLint
import android.graphics.Color
import android.view.View
import android.widget.Toast

import com.ixreno.qunchen.aquariumlamp.R
import com.ixreno.qunchen.aquariumlamp.entity.DeviceBean
import com.ixreno.qunchen.aquariumlamp.util.ResUtil
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class DeviceSearchAdapter : BaseQuickAdapter<DeviceBean, BaseViewHolder> {

    constructor() : super(R.layout.item_device_search)

    @SuppressLint("CheckResult")
    override fun convert(helper: BaseViewHolder?, item: DeviceBean) {
        helper!!.setText(R.id.tv_name, item.getShowName())
        helper.setImageResource(R.id.img_state, if (item.isCheck) R.mipmap.ic_device_state_1 else R.mipmap.ic_device_state_2)
        helper.setText(R.id.tv_state, if (item.isConnect) ResUtil.getString(R.string.connected_ble) else ResUtil.getString(R.string.no_connect))
        // A name whose versionType equals "4.2" is drawn green; all other names are drawn black.
        helper.setTextColor(R.id.tv_name, if (item.versionType=="4.2") Color.GREEN else Color.BLACK )
        helper.setText(R.id.tv_rssi,"${item.rsi}")

        helper.itemView.setOnClickListener(object :View.OnClickListener{
            override fun onClick(view: View?) {
                // Only ticking is limited, and unticking is always allowed. For example, with five
                // beans already checked, tapping a sixth shows the limit toast and leaves that
                // bean unchecked.
                if (!item.isCheck){
                    var sum =0
                    mData.forEach {
                        if (it.isCheck){
                            sum++
                        }
                    }
                    if (sum>=5){
                        Toast.makeText(mContext,ResUtil.getString(R.string.ble_device_limit_count),Toast.LENGTH_SHORT).show()
                        return
                    }
                }
                item.isCheck=!item.isCheck
                helper.setImageResource(R.id.img_state, if (item.isCheck) R.mipmap.ic_device_state_1 else R.mipmap.ic_device_state_2)
            }
        })
    }
}
