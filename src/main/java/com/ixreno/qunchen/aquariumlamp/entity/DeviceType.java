/*
 * Holds an image resource, a selected-state resource and a filter name for one device type.
 */
package com.ixreno.qunchen.aquariumlamp.entity;

public class DeviceType {
    private int imgRes;

    private int selectRes;

    private String name;
    //筛选类型
    public String getName() {
        // A null name reads as an empty string, so callers can display it without a null check.
        return name==null?"":name;
    }
    //图片资源
    public int getImgRes() {
        return imgRes;
    }
    //选择的资源
    public int getSelectRes() {
        return selectRes;
    }

    public DeviceType(int img, int select, String name) {

        this.imgRes = img;
        this.selectRes = select;
        this.name = name;
    }
}
