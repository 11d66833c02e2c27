/*
 * Wraps a single serial string, returned as "" when unset.
 */
package com.ixreno.qunchen.aquariumlamp.entity.config;

public class Serial {
    private String serial;

    public String getSerial() {
        return serial ==null ? "" : (serial);
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }
}
