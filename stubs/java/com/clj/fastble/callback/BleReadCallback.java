// Stands in for FastBle (com.clj.fastble), which cannot be had here: a small working replacement
// written from the app's calls. Java, because the app's Kotlin overrides disagree on nullability.
package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

public abstract class BleReadCallback {

    public abstract void onReadSuccess(byte[] data);

    public abstract void onReadFailure(BleException exception);
}
