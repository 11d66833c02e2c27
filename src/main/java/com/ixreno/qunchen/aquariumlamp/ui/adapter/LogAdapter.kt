package com.ixreno.qunchen.aquariumlamp.ui.adapter

import com.ixreno.qunchen.aquariumlamp.R
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

/**
 * The log list adapter of TestActivity and FOTAUpdateFragment2: one line of log text per row.
 */
class LogAdapter : BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_log) {

    override fun convert(helper: BaseViewHolder, item: String) {
        helper.setText(R.id.tv_log, item)
    }
}
