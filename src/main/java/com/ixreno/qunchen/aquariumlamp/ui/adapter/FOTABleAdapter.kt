/*
 * Shows each BleDevice's name in an item_fota_ble row; a null item or null name passes null to
 * tv_name.
 */
package com.ixreno.qunchen.aquariumlamp.ui.adapter

import com.ixreno.qunchen.aquariumlamp.R
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.clj.fastble.data.BleDevice

class FOTABleAdapter(data: MutableList<BleDevice>) : BaseQuickAdapter<BleDevice, BaseViewHolder>(R.layout.item_fota_ble,data) {
    override fun convert(helper: BaseViewHolder, item: BleDevice?) {
        helper.setText(R.id.tv_name,item?.name)
    }

}
