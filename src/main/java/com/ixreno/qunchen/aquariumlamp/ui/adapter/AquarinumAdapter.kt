/*
 * Binds AquariumBean items into draggable item_aquarium rows: an item flagged isAdd becomes a lone
 * add button, and the rest show their name. Taps reach the adapter's child-click listeners through
 * the registered view ids, and the edit state decides between the delete overlay and the open
 * gestures.
 */
package com.ixreno.qunchen.aquariumlamp.ui.adapter

import com.ixreno.qunchen.aquariumlamp.R
import com.ixreno.qunchen.aquariumlamp.entity.AquariumBean
import com.chad.library.adapter.base.BaseItemDraggableAdapter
import com.chad.library.adapter.base.BaseViewHolder

open class AquarinumAdapter(data: List<AquariumBean>) : BaseItemDraggableAdapter<AquariumBean, BaseViewHolder>(R.layout.item_aquarium,data){
    override fun convert(helper: BaseViewHolder, item: AquariumBean) {
        if (item.isAdd){
            // The name and delete views are hidden explicitly because a recycled holder may still
            // show them from a normal row.
            helper.setVisible(R.id.ll_aquarium,false).setVisible(R.id.rl_delete,false).setVisible(R.id.img_add,true)
                    .addOnClickListener(R.id.img_add)
        }else{
            helper.setVisible(R.id.img_add,false).setVisible(R.id.ll_aquarium,true)
                    .setText(R.id.tv_name, item.name)
            when(item.state){
                AquariumBean.State.edit->{
                    helper.setVisible(R.id.rl_delete,true)
                            .setImageResource(R.id.img_delete,R.mipmap.ic_delete )
                }
                else->{
                    helper.addOnLongClickListener(R.id.ll_aquarium).addOnClickListener(R.id.ll_aquarium).setVisible(R.id.rl_delete,false)
                }
            }
            // This is registered on every non-add row, even though rl_delete is only visible in
            // the edit state.
            helper.addOnClickListener(R.id.rl_delete)
        }


    }
}
