/*
 * Supplies JourneyBean rows inflated from item_journey_operate; convert sets no views, so every
 * row shows the layout as inflated.
 */
package com.ixreno.qunchen.aquariumlamp.ui.adapter

import com.ixreno.qunchen.aquariumlamp.R
import com.ixreno.qunchen.aquariumlamp.entity.JourneyBean
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class JourneyOperateAdapter:BaseQuickAdapter<JourneyBean,BaseViewHolder>(R.layout.item_journey_operate) {
    override fun convert(helper: BaseViewHolder, item: JourneyBean) {

    }
}
