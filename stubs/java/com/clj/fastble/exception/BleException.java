// Stands in for FastBle (com.clj.fastble), which cannot be had here: a small working replacement
// written from the app's calls.
package com.clj.fastble.exception;

/**
 * Why a scan, connection or GATT operation failed. The app only prints it.
 */
public class BleException {

    public static final int ERROR_CODE_TIMEOUT = 100;
    public static final int ERROR_CODE_GATT = 101;
    public static final int ERROR_CODE_OTHER = 102;

    private final int code;
    private final String description;

    public BleException(int code, String description) {
        this.code = code;
        this.description = description;
    }

    @Override
    public String toString() {
        return "BleException { code=" + code + ", description='" + description + "' }";
    }
}
