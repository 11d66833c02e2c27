/*
 * Shows device types as selectable tiles. The tile at selectPosition gets selectRes and a selected
 * layout, and every other tile gets imgRes.
 */
package com.ixreno.qunchen.aquariumlamp.ui.adapter

import android.view.View

import com.ixreno.qunchen.aquariumlamp.R
import com.ixreno.qunchen.aquariumlamp.entity.DeviceType
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class DeviceTypeAdapter : BaseQuickAdapter<DeviceType, BaseViewHolder>(R.layout.item_device_type) {
    /**
     * The caller sets this, and the rows must be refreshed for a change to show, since convert
     * reads it only on bind; it starts on the first item.
     */
    var selectPosition = 0
    override fun convert(helper: BaseViewHolder, item: DeviceType) {
        if (selectPosition == mData.indexOf(item)) {
            helper.setImageResource(R.id.img_icon, item.selectRes)
            helper.getView<View>(R.id.ll_layout).isSelected = true
        } else {
            helper.setImageResource(R.id.img_icon, item.imgRes)
            helper.getView<View>(R.id.ll_layout).isSelected = false
        }
        helper.setText(R.id.tv_name, item.name)
        helper.addOnClickListener(R.id.ll_layout)
    }
}
