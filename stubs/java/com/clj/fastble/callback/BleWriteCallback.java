// Stands in for FastBle (com.clj.fastble), which cannot be had here: a small working replacement
// written from the app's calls. Java, because the app's Kotlin overrides disagree on nullability.
package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

/**
 * A write goes out as one GATT write (Android sends a long value as a long write), so a success
 * is reported once, as packet 1 of 1, with the bytes written.
 */
public abstract class BleWriteCallback {

    public abstract void onWriteSuccess(int current, int total, byte[] justWrite);

    public abstract void onWriteFailure(BleException exception);
}
