/*
 * Holds a tank's length, width, height and power, and builds its display label. When isCustom is
 * set, the label is just the localized custom-size string and the dimensions are ignored.
 */
package com.ixreno.qunchen.aquariumlamp.entity;

import com.ixreno.qunchen.aquariumlamp.R;
import com.ixreno.qunchen.aquariumlamp.util.ResUtil;

public class ConfigAquariumBean {

    public boolean isCustom = false;

    public int length;

    public int width;

    public int height;

    public double power;

    public ConfigAquariumBean() {

    }

    public ConfigAquariumBean(int length, int width, int height, double power) {
        this.length = length;
        this.width = width;
        this.height = height;
        this.power = power;
    }

    public String getText(){
        if (isCustom){
            return ResUtil.INSTANCE.getString(R.string.custom_size);
        }
        // For example, 60, 30 and 40 give "60×30×40" followed by the localized tank string.
        return length +"×"+width+"×"+height+ResUtil.INSTANCE.getString(R.string.tank);
    }

}
