/*
 * Groups the lamp's stored configuration: lists of AllConfig, Link lists and FramMode entries
 * keyed by string, a lamp type, a keyed AllConfig map and a list of FramContent entries.
 */
package com.ixreno.qunchen.aquariumlamp.entity.config;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConfigBean {

    /**
     * data, customColorMap and modeData start as empty maps, so their getters return a map until
     * setData is given null. The last two have no setters, so callers fill them through the
     * returned maps.
     */
    private Map<String, List<AllConfig>> data = new HashMap<>();

    private Map<String,List<Link>> customColorMap =new HashMap<>();

    private Map<String,FramMode> modeData =new HashMap<>();

    private String lampType;

    /**
     * Stays null until setAllData is called, and openDatas likewise until setOpenDatas.
     */
    private Map<String, AllConfig> allData;

    private List<FramContent> openDatas;

    public Map<String, List<Link>> getCustomColorMap() {
        return customColorMap;
    }

    public String getLampType() {
        return lampType;
    }

    public Map<String, FramMode> getModeData() {
        return modeData;
    }

    public Map<String, List<AllConfig>> getData() {
        return data;
    }

    public void setData(Map<String, List<AllConfig>> data) {
        this.data = data;
    }

    public void setLampType(String lampType) {
        this.lampType = lampType;
    }

    public Map<String, AllConfig> getAllData() {
        return allData;
    }

    public List<FramContent> getOpenDatas() {
        return openDatas;
    }

    public void setOpenDatas(List<FramContent> openDatas) {
        this.openDatas = openDatas;
    }

    public void setAllData(Map<String, AllConfig> allData) {
        this.allData = allData;
    }
}
