/*
 * Holds one entry with a public index, an int proportion and a double value. index and proportion
 * are read through IntConverterAdapter, so "40.8" becomes 40.
 */
package com.ixreno.qunchen.aquariumlamp.entity.config;

import com.ixreno.qunchen.aquariumlamp.entity.converter.IntConverterAdapter;
import com.google.gson.annotations.JsonAdapter;

import java.util.List;

public class Link {
    @JsonAdapter(IntConverterAdapter.class)
    public int index;
    @JsonAdapter(IntConverterAdapter.class)
    private int proportion =0;
    private double value = 0;
    public int getProportion() {
        return proportion;
    }

    public void setProportion(int proportion) {
        this.proportion = proportion;
    }

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }


    /**
     * Non-static inner class wrapping a list of Link, so creating one with new needs an enclosing
     * Link instance.
     */
    public  class Links{
        private List<Link> links;

        public List<Link> getLinks() {
            return links;
        }
    }
}
