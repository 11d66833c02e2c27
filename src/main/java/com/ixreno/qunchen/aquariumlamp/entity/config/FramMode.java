/*
 * Names a lighting mode with a type, a total time and an ordered list of FramContent entries; name
 * and type read as "" when unset.
 */
package com.ixreno.qunchen.aquariumlamp.entity.config;

import java.util.ArrayList;
import java.util.List;

public class FramMode {
    private String name;
    private String type;
    private double all_time;
    private List<FramContent> datas;
    public String getName() {
        return name ==null ? "" : (name);
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type ==null ? "" : (type);
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Returns a new empty list when datas is null, so items added to that list are dropped until
     * setDatas stores one.
     */
    public List<FramContent> getDatas() {
        return datas ==null ? new ArrayList<>() : (datas);
    }

    public double getAll_time() {
        return all_time;
    }

    public void setAll_time(double all_time) {
        this.all_time = all_time;
    }

    public void setDatas(List<FramContent> datas) {
        this.datas = datas;
    }
}
