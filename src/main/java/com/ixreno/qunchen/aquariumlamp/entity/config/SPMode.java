/*
 * Pairs a name and a number with a list of Serial entries; each getter replaces null with "" or a
 * new empty list.
 */
package com.ixreno.qunchen.aquariumlamp.entity.config;

import java.util.ArrayList;
import java.util.List;

public class SPMode {
    private String name;
    private String number;
    private List<Serial> list;

    public String getName() {
        return name ==null ? "" : (name);
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number ==null ? "" : (number);
    }

    public void setNumber(String number) {
        this.number = number;
    }

    /**
     * Items added to the returned list while list is null are not stored; use setList.
     */
    public List<Serial> getList() {
        return list ==null ? new ArrayList<>() : (list);
    }

    public void setList(List<Serial> list) {
        this.list = list;
    }
}
