/*
 * Holds one light configuration: a power figure, four colour channel levels, a fan level and a
 * string number. Gson reads and writes it as JSON, and Java serialization can also store it. Gson
 * uses the single-letter keys P, W, O, R, G and F for the numeric fields. The colour and fan ints
 * pass through IntConverterAdapter, so decimal text is truncated on read. clone copies every
 * field, including the transient index, from another instance into this one.
 */
package com.ixreno.qunchen.aquariumlamp.entity.config;

import com.ixreno.qunchen.aquariumlamp.entity.converter.IntConverterAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class AllConfig implements Serializable{
    private static final long serialVersionUID = -7720933700126563050L;
    private String number;

    @SerializedName("P")
    private double power = 0;

    @JsonAdapter(IntConverterAdapter.class)
    @SerializedName("W")
    private int color_W = 0;

    @JsonAdapter(IntConverterAdapter.class)
    @SerializedName("O")
    private int color_O = 0;

    @JsonAdapter(IntConverterAdapter.class)
    @SerializedName("R")
    private int color_R = 0;

    @JsonAdapter(IntConverterAdapter.class)
    @SerializedName("G")
    private int color_G = 0;

    @JsonAdapter(IntConverterAdapter.class)
    @SerializedName("F")
    private int fan = 0;
    /**
     * Transient, so Gson and Java serialization both skip it and it reads back as 0; clone is the
     * only shown code that carries it across.
     */
    public transient int index =0;

    public String getNumber() {
        return number == null ? "" : (number);
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public double getPower() {
        return power;
    }

    /**
     * The int argument is widened to double, so a fractional power reaches this field only through
     * Gson or clone.
     */
    public void setPower(int power) {
        this.power = power;
    }

    public int getColor_W() {
        return color_W;
    }

    public void setColor_W(int color_W) {
        this.color_W = color_W;
    }

    public int getColor_O() {
        return color_O;
    }

    public void setColor_O(int color_O) {
        this.color_O = color_O;
    }

    public int getColor_R() {
        return color_R;
    }

    public void setColor_R(int color_R) {
        this.color_R = color_R;
    }

    public int getColor_G() {
        return color_G;
    }

    public void setColor_G(int color_G) {
        this.color_G = color_G;
    }

    public int getFan() {
        return fan;
    }

    public void setFan(int fan) {
        this.fan = fan;
    }

    /**
     * Overloads rather than overrides Object.clone: it copies into this existing instance, and a
     * null argument throws NullPointerException.
     */
    public void clone(AllConfig config) {
        this.color_G = config.color_G;
        this.color_W = config.color_W;
        this.color_O = config.color_O;
        this.color_R = config.color_R;
        this.fan = config.fan;
        this.power = config.power;
        this.number = config.number;
        index = config.index;
    }

    @Override
    public String toString() {
        return "AllConfig{" +
                "number='" + number + '\'' +
                ", power=" + power +
                ", color_W=" + color_W +
                ", color_O=" + color_O +
                ", color_R=" + color_R +
                ", color_G=" + color_G +
                ", fan=" + fan +
                ", index=" + index +
                '}';
    }
}
