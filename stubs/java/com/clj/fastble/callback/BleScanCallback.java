// Stands in for FastBle (com.clj.fastble), which cannot be had here: a small working replacement
// written from the app's calls. Java, because the app's Kotlin overrides disagree on nullability.
package com.clj.fastble.callback;

import com.clj.fastble.data.BleDevice;

import java.util.List;

/**
 * What a scan reports, on the main thread: whether it started, each device the first time it is
 * seen, and at its end every device seen.
 */
public abstract class BleScanCallback {

    public abstract void onScanStarted(boolean success);

    public abstract void onScanning(BleDevice bleDevice);

    public abstract void onScanFinished(List<BleDevice> scanResultList);
}
