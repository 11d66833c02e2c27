/*
 * Popup that lists six fixed aquarium configurations plus one custom entry and hands the tapped
 * entry to a listener before closing itself. The init block sets up the RecyclerView, fills the
 * adapter from getList, appends the custom bean and wires the item click. setListener has to be
 * called before the user can tap, because the click handler dereferences the listener with !!.
 */
package com.ixreno.qunchen.aquariumlamp.ui.popwindow

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.view.ViewGroup

import com.ixreno.qunchen.aquariumlamp.R
import com.ixreno.qunchen.aquariumlamp.entity.ConfigAquariumBean
import com.ixreno.qunchen.aquariumlamp.ui.adapter.AqSizeAdpater
import com.ixreno.qunchen.aquariumlamp.ui.base.BasePopwindow
import com.chad.library.adapter.base.BaseQuickAdapter

import kotlinx.android.synthetic.main.ppw_add_aquarinum.view.*

/**
 * 增加鱼缸的弹出框
 */
class AddAquariumPop(context: Context) : BasePopwindow(context) {
    // Receives the chosen configuration; it is set only through setListener.
    private var listener:AddAquariumPopListenter? = null
    private var adapter = AqSizeAdpater()
    init {
        this.width = ViewGroup.LayoutParams.WRAP_CONTENT
        contentView.rv_content.layoutManager = LinearLayoutManager(context)
        // getList returns a new mutable list each call, so the custom entry can be appended
        // without touching any shared data.
        var list = getList()
        // The custom bean goes last, so it sits at index 6 after the six presets.
        list.add(ConfigAquariumBean().apply {
            isCustom = true
        })
        adapter.setNewData(list)
        contentView.rv_content.isNestedScrollingEnabled = false
        contentView.rv_content.adapter = adapter
        // The position indexes adapter.data, which is the list given to setNewData above, so index
        // 6 delivers the custom bean.
        adapter.onItemClickListener = BaseQuickAdapter.OnItemClickListener { _, _, position ->
            listener!!.onSizeSelect(adapter.data[position])
            // The popup closes right after the selection has been reported.
            dismiss()
        }
    }

    interface AddAquariumPopListenter {
        fun onSizeSelect(config:ConfigAquariumBean)
    }

    fun setListener(listenter:AddAquariumPopListenter) {
        this.listener = listenter
    }

    // Holds the preset beans in ascending order of their first argument, and this is the order
    // they appear in the list.
    private fun getList():MutableList<ConfigAquariumBean> {
        val templist = mutableListOf<ConfigAquariumBean>()
        templist.add(ConfigAquariumBean(45,30,30,25.0))
        templist.add(ConfigAquariumBean(40,40,40,32.0))
        templist.add(ConfigAquariumBean(60,40,40,48.0))
        templist.add(ConfigAquariumBean(80,40,40,65.0))
        templist.add(ConfigAquariumBean(90,45,45,90.0))
        templist.add(ConfigAquariumBean(120,50,50,132.0))

        return templist
    }

    // Animation style and layout resource are the hooks BasePopwindow reads to build this popup.
    override fun getAnimdId(): Int {
        return R.style.dialog_center_enter_anim_style
    }

    override fun getViewId(): Int {
        return R.layout.ppw_add_aquarinum
    }
}
