// Stands in for FastBle (com.clj.fastble), which cannot be had here: a small working replacement
// written from the app's calls.
package com.clj.fastble.data;

import android.bluetooth.BluetoothDevice;

/**
 * A device as a scan found it (or as it was named by its address): the Android device, its signal
 * strength and the raw advertising bytes.
 */
public class BleDevice {

    private final BluetoothDevice device;
    private final int rssi;
    private final byte[] scanRecord;

    public BleDevice(BluetoothDevice device, int rssi, byte[] scanRecord) {
        this.device = device;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
    }

    public String getName() {
        return device == null ? null : device.getName();
    }

    public String getMac() {
        return device == null ? null : device.getAddress();
    }

    public int getRssi() {
        return rssi;
    }

    public byte[] getScanRecord() {
        return scanRecord;
    }

    public BluetoothDevice getDevice() {
        return device;
    }
}
