/*
 * Binds AquariumBean items to item_aquarium rows in a draggable list, setting only whether each
 * row's delete icon is visible from the item's state.
 */
package com.ixreno.qunchen.aquariumlamp.ui.adapter;

import com.ixreno.qunchen.aquariumlamp.R;
import com.ixreno.qunchen.aquariumlamp.entity.AquariumBean;
import com.chad.library.adapter.base.BaseItemDraggableAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

public class TestAdapter extends BaseItemDraggableAdapter<AquariumBean, BaseViewHolder> {

    public TestAdapter(List<AquariumBean> data) {
        super(R.layout.item_aquarium, data);
    }

    @Override
    protected void convert(BaseViewHolder viewHolder, AquariumBean aquariumBean) {
        // normal hides the delete icon, while edit and every other state show it. A null state
        // throws NullPointerException from the enum switch.
        switch (aquariumBean.getState()) {
            case edit:
                viewHolder.setVisible(R.id.img_delete, true);
                viewHolder.setVisible(R.id.img_delete, true);
                viewHolder.setVisible(R.id.img_delete, true);
                break;
            case normal:
                viewHolder.setVisible(R.id.img_delete, false);
                break;
            default:
                viewHolder.setVisible(R.id.img_delete, true);
        }
    }
}
