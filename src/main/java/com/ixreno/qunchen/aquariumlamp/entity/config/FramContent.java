/*
 * Describes one timed lighting entry: begin and end times, week and time strings, a proportion, a
 * total power, a colour model and a nested AllConfig. Gson maps the JSON keys time_begin and
 * time_end onto startTime and endTime, while the other fields keep their own names. Each call to a
 * Calendar getter parses its time string again through TimeUtil, so nothing parsed is kept.
 */
package com.ixreno.qunchen.aquariumlamp.entity.config;

import com.ixreno.qunchen.aquariumlamp.util.TimeUtil;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Calendar;

public class FramContent implements Serializable {
    private static final long serialVersionUID = -8980215970738100849L;
    /**
     * Starts at 1 for a newly constructed entry.
     */
    private int enable = 1;
    private String time_number;
    private double time_proportion;
    @SerializedName("time_begin")
    private String startTime;
    @SerializedName("time_end")
    private String endTime;
    private String week;
    private String time;
    private double all_pow;
    private String color_model;
    private AllConfig config;

    public void setEnable(int enable) {
        this.enable = enable;
    }

    /**
     * When no config is set, each call returns a new default AllConfig, so edits made to it are
     * not kept; attach one with setConfig first.
     */
    public AllConfig getConfig() {
        return config == null ? new AllConfig() : config;
    }

    public void setConfig(AllConfig config) {
        this.config = config;
    }

    public int getEnable() {
        return enable;
    }

    public void setTime_number(String time_number) {
        this.time_number = time_number;
    }

    public String getTime_number() {
        return time_number;
    }


    /**
     * Multiplies the proportion by 60 and truncates toward zero: 1.5 gives 90, and 0.26 gives 15.
     */
    public int getDuration() {
        return (int) (time_proportion * 60);
    }

    public double getAll_pow() {
        return all_pow;
    }

    public String getColor_model() {
        return color_model == null ? "" : (color_model);
    }

    public void setColor_model(String color_model) {
        this.color_model = color_model;
    }

    public String getWeek() {
        return week == null ? "" : (week);
    }

    public void setWeek(String week) {
        this.week = week;
    }

    public String getTime() {
        return time == null ? "" : (time);
    }

    public void setTime(String time) {
        this.time = time;
    }

    /**
     * Unlike the week, time and colour model getters, this and getEndTime return null rather than
     * "" when unset.
     */
    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public Calendar getStartTimeCalendar() {
        return TimeUtil.str2Calendar(startTime);
    }

    public Calendar getEndTimeCalendar() {
        return TimeUtil.str2Calendar(endTime);
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public void setAll_pow(double all_pow) {
        this.all_pow = all_pow;
    }

    public void setTime_proportion(double time_proportion) {
        this.time_proportion = time_proportion;
    }

    @Override
    public String toString() {
        return "FramContent{" +
                "enable=" + enable +
                ", time_number='" + time_number + '\'' +
                ", time_proportion=" + time_proportion +
                ", startTime='" + startTime + '\'' +
                ", endTime='" + endTime + '\'' +
                ", week='" + week + '\'' +
                ", time='" + time + '\'' +
                ", all_pow=" + all_pow +
                ", color_model='" + color_model + '\'' +
                ", config=" + config +
                '}';
    }
}
