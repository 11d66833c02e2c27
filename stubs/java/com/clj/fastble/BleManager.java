// Stands in for FastBle (com.clj.fastble), which cannot be had here: a small working replacement
// written from the app's calls. It does the work through android.bluetooth.
package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleReadCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.data.BleScanState;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Scans, connects and talks GATT to BLE devices. Every callback is delivered on the main thread,
 * and the connection state is kept on the main thread too.
 */
public class BleManager {

    private static final BleManager INSTANCE = new BleManager();

    public static BleManager getInstance() {
        return INSTANCE;
    }

    final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Application context;
    private BleScanRuleConfig scanRuleConfig = new BleScanRuleConfig.Builder().build();
    private Scan scan;
    /** connected devices by address, in the order they connected */
    private final Map<String, BleBluetooth> connected = new LinkedHashMap<>();
    /** every connection not yet ended, connecting or connected */
    private final Set<BleBluetooth> live = new HashSet<>();

    public void init(Application app) {
        context = app;
    }

    private BluetoothAdapter adapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    public boolean isBlueEnable() {
        BluetoothAdapter adapter = adapter();
        return adapter != null && adapter.isEnabled();
    }

    public void enableBluetooth() {
        BluetoothAdapter adapter = adapter();
        if (adapter != null) {
            adapter.enable();
        }
    }

    void post(Runnable runnable) {
        mainHandler.post(runnable);
    }

    // ---------------------------------------------------------------- scan

    public void initScanRule(BleScanRuleConfig config) {
        scanRuleConfig = config;
    }

    public BleScanState getScanSate() {
        return scan == null ? BleScanState.STATE_IDLE : BleScanState.STATE_SCANNING;
    }

    /**
     * Scans until the scan rule's time-out, reporting each device once, then the whole list.
     */
    public void scan(final BleScanCallback callback) {
        final BluetoothLeScanner scanner = isBlueEnable() ? adapter().getBluetoothLeScanner() : null;
        if (scan != null || scanner == null) {
            post(new Runnable() {
                @Override
                public void run() {
                    callback.onScanStarted(false);
                }
            });
            return;
        }
        final Scan started = new Scan(scanner, callback);
        scan = started;
        post(new Runnable() {
            @Override
            public void run() {
                callback.onScanStarted(true);
            }
        });
        // The scan starts with no filters, so every advertising device in range is reported;
        // FastBle's scan also applies the rule's service UUID, name and address filters, which
        // this stub's rule does not carry.
        scanner.startScan(started);
        mainHandler.postDelayed(started.timeout, scanRuleConfig.getScanTimeOut());
    }

    public void cancelScan() {
        stopScan(true);
    }

    private void stopScan(boolean report) {
        final Scan stopped = scan;
        if (stopped == null) {
            return;
        }
        scan = null;
        mainHandler.removeCallbacks(stopped.timeout);
        if (isBlueEnable()) {
            stopped.scanner.stopScan(stopped);
        }
        if (report) {
            post(new Runnable() {
                @Override
                public void run() {
                    stopped.callback.onScanFinished(new ArrayList<>(stopped.found.values()));
                }
            });
        }
    }

    /** One running scan: the Android scan callback, and the devices seen so far by address. */
    private final class Scan extends ScanCallback {
        final BluetoothLeScanner scanner;
        final BleScanCallback callback;
        final Map<String, BleDevice> found = new LinkedHashMap<>();
        final Runnable timeout = new Runnable() {
            @Override
            public void run() {
                if (scan == Scan.this) {
                    stopScan(true);
                }
            }
        };

        Scan(BluetoothLeScanner scanner, BleScanCallback callback) {
            this.scanner = scanner;
            this.callback = callback;
        }

        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            post(new Runnable() {
                @Override
                public void run() {
                    seen(result);
                }
            });
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) {
                onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (scan == Scan.this) {
                        stopScan(true);
                    }
                }
            });
        }

        private void seen(ScanResult result) {
            String mac = result.getDevice().getAddress();
            if (scan != this || found.containsKey(mac)) {
                return;
            }
            ScanRecord record = result.getScanRecord();
            BleDevice device = new BleDevice(result.getDevice(), result.getRssi(), record == null ? null : record.getBytes());
            found.put(mac, device);
            callback.onScanning(device);
        }
    }

    // ---------------------------------------------------------------- connections

    public BluetoothGatt connect(String mac, BleGattCallback callback) {
        BluetoothAdapter adapter = adapter();
        BleDevice device = adapter == null ? null : new BleDevice(adapter.getRemoteDevice(mac), 0, null);
        return connect(device, callback);
    }

    /**
     * Connects and discovers the services; success is reported only then. A device that is
     * connected already is not connected twice: the callback takes over its connection.
     */
    public BluetoothGatt connect(final BleDevice bleDevice, final BleGattCallback callback) {
        if (!isBlueEnable() || bleDevice == null || bleDevice.getDevice() == null) {
            final BleException exception = new BleException(BleException.ERROR_CODE_OTHER,
                    isBlueEnable() ? "Not Found Device Exception Occurred!" : "Bluetooth not enable!");
            post(new Runnable() {
                @Override
                public void run() {
                    callback.onConnectFail(bleDevice, exception);
                }
            });
            return null;
        }
        final BleBluetooth existing = connected.get(bleDevice.getMac());
        if (existing != null) {
            existing.callback = callback;
            post(new Runnable() {
                @Override
                public void run() {
                    callback.onStartConnect();
                    callback.onConnectSuccess(existing.bleDevice, existing.gatt, BluetoothGatt.GATT_SUCCESS);
                }
            });
            return existing.gatt;
        }
        // There is no cap on how many devices stay connected here, while FastBle by default keeps
        // at most 7 and drops the oldest connection beyond that.
        BleBluetooth bleBluetooth = new BleBluetooth(this, bleDevice, callback);
        live.add(bleBluetooth);
        post(new Runnable() {
            @Override
            public void run() {
                callback.onStartConnect();
            }
        });
        return bleBluetooth.connect(context);
    }

    void connected(BleBluetooth bleBluetooth) {
        connected.put(bleBluetooth.bleDevice.getMac(), bleBluetooth);
    }

    void ended(BleBluetooth bleBluetooth) {
        live.remove(bleBluetooth);
        String mac = bleBluetooth.bleDevice.getMac();
        if (connected.get(mac) == bleBluetooth) {
            connected.remove(mac);
        }
    }

    private BleBluetooth find(BleDevice bleDevice) {
        return bleDevice == null ? null : connected.get(bleDevice.getMac());
    }

    public boolean isConnected(String mac) {
        return connected.containsKey(mac);
    }

    public boolean isConnected(BleDevice bleDevice) {
        return find(bleDevice) != null;
    }

    public List<BleDevice> getAllConnectedDevice() {
        List<BleDevice> list = new ArrayList<>();
        for (BleBluetooth bleBluetooth : connected.values()) {
            list.add(bleBluetooth.bleDevice);
        }
        return list;
    }

    public BluetoothGatt getBluetoothGatt(BleDevice bleDevice) {
        BleBluetooth bleBluetooth = find(bleDevice);
        return bleBluetooth == null ? null : bleBluetooth.gatt;
    }

    /** Ends the connection; onDisConnected follows with isActiveDisConnected true. */
    public void disconnect(BleDevice bleDevice) {
        BleBluetooth bleBluetooth = find(bleDevice);
        if (bleBluetooth != null) {
            connected.remove(bleDevice.getMac());
            bleBluetooth.disconnect();
        }
    }

    public void disconnectAllDevice() {
        for (BleBluetooth bleBluetooth : new ArrayList<>(connected.values())) {
            disconnect(bleBluetooth.bleDevice);
        }
    }

    /** Drops the scan and every connection without reporting anything more. */
    public void destroy() {
        stopScan(false);
        for (BleBluetooth bleBluetooth : new ArrayList<>(live)) {
            bleBluetooth.destroy();
        }
        live.clear();
        connected.clear();
    }

    // ---------------------------------------------------------------- GATT operations

    private static BleException notConnected() {
        return new BleException(BleException.ERROR_CODE_OTHER, "This device not connect!");
    }

    public void read(final BleDevice bleDevice, final String uuidService, final String uuidRead, final BleReadCallback callback) {
        post(new Runnable() {
            @Override
            public void run() {
                BleBluetooth bleBluetooth = find(bleDevice);
                if (bleBluetooth == null) {
                    callback.onReadFailure(notConnected());
                } else {
                    bleBluetooth.read(uuidService, uuidRead, callback);
                }
            }
        });
    }

    /**
     * The whole array goes to one write call, and success comes once; FastBle's default write
     * splits data longer than 20 bytes into packets and calls onWriteSuccess for each packet.
     */
    public void write(final BleDevice bleDevice, final String uuidService, final String uuidWrite, final byte[] data, final BleWriteCallback callback) {
        post(new Runnable() {
            @Override
            public void run() {
                BleBluetooth bleBluetooth = find(bleDevice);
                if (bleBluetooth == null) {
                    callback.onWriteFailure(notConnected());
                } else {
                    bleBluetooth.write(uuidService, uuidWrite, data, callback);
                }
            }
        });
    }

    public void notify(final BleDevice bleDevice, final String uuidService, final String uuidNotify, final BleNotifyCallback callback) {
        post(new Runnable() {
            @Override
            public void run() {
                BleBluetooth bleBluetooth = find(bleDevice);
                if (bleBluetooth == null) {
                    callback.onNotifyFailure(notConnected());
                } else {
                    bleBluetooth.notify(uuidService, uuidNotify, callback);
                }
            }
        });
    }
}
