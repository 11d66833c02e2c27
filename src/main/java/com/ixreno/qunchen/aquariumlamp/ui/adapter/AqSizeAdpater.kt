/*
 * Binds each ConfigAquariumBean to an item_aquarinum_size row by writing its text into tv_size; a
 * null holder leaves the row untouched.
 */
package com.ixreno.qunchen.aquariumlamp.ui.adapter

import com.ixreno.qunchen.aquariumlamp.R
import com.ixreno.qunchen.aquariumlamp.entity.ConfigAquariumBean
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

open class AqSizeAdpater : BaseQuickAdapter<ConfigAquariumBean, BaseViewHolder> {

    constructor() : super(R.layout.item_aquarinum_size)

    override fun convert(helper: BaseViewHolder?, item: ConfigAquariumBean) {
        helper?.setText(R.id.tv_size,item.text)
    }

}
