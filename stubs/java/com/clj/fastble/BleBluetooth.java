// Stands in for FastBle (com.clj.fastble), which cannot be had here: a small working replacement
// written from the app's calls. One connection to one device, through android.bluetooth.
package com.clj.fastble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleReadCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The Android GATT callback of one connection. Android may call it on any thread; everything is
 * handed to the main thread. Reads, writes and notification set-ups run one at a time, in the
 * order asked for, each ending with its answer, a failure, or a time-out.
 */
final class BleBluetooth extends BluetoothGattCallback {

    private static final long CONNECT_OVER_TIME = 10000;
    /**
     * Both time-outs are fixed here. FastBle uses 10 s and 5 s only as defaults, which
     * BleManager's setConnectOverTime and setOperateTimeout can change.
     */
    private static final long OPERATE_TIME_OUT = 5000;
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static final int CONNECTING = 0;
    private static final int CONNECTED = 1;
    private static final int ENDED = 2;

    private static final int READ = 0;
    private static final int WRITE = 1;
    private static final int NOTIFY = 2;

    private final BleManager manager;
    final BleDevice bleDevice;
    BleGattCallback callback;
    BluetoothGatt gatt;
    private int state = CONNECTING;
    private boolean activeDisconnect;

    /**
     * Reads, writes and notify set-ups wait here and run one at a time. FastBle has no such queue:
     * it starts each one when it is called.
     */
    private final ArrayDeque<Operation> queue = new ArrayDeque<>();
    private Operation current;
    private final Map<UUID, BleNotifyCallback> notifyCallbacks = new HashMap<>();

    private final Runnable connectTimeout = new Runnable() {
        @Override
        public void run() {
            if (state == CONNECTING) {
                connectFailed(new BleException(BleException.ERROR_CODE_TIMEOUT, "Timeout Exception Occurred!"));
            }
        }
    };

    BleBluetooth(BleManager manager, BleDevice bleDevice, BleGattCallback callback) {
        this.manager = manager;
        this.bleDevice = bleDevice;
        this.callback = callback;
    }

    BluetoothGatt connect(Context context) {
        BluetoothDevice device = bleDevice.getDevice();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            gatt = device.connectGatt(context, false, this, BluetoothDevice.TRANSPORT_LE);
        } else {
            gatt = device.connectGatt(context, false, this);
        }
        if (gatt == null) {
            manager.post(new Runnable() {
                @Override
                public void run() {
                    connectFailed(new BleException(BleException.ERROR_CODE_OTHER, "GATT connect exception occurred!"));
                }
            });
        } else {
            manager.mainHandler.postDelayed(connectTimeout, CONNECT_OVER_TIME);
        }
        return gatt;
    }

    void disconnect() {
        activeDisconnect = true;
        gatt.disconnect();
    }

    /** Ends the connection without reporting anything more. */
    void destroy() {
        state = ENDED;
        manager.mainHandler.removeCallbacks(connectTimeout);
        if (current != null) {
            manager.mainHandler.removeCallbacks(current.timeout);
            current = null;
        }
        queue.clear();
        notifyCallbacks.clear();
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
    }

    private void connectFailed(BleException exception) {
        state = ENDED;
        manager.mainHandler.removeCallbacks(connectTimeout);
        manager.ended(this);
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
        callback.onConnectFail(bleDevice, exception);
    }

    private void disconnected(int status) {
        state = ENDED;
        manager.ended(this);
        gatt.close();
        BleException exception = new BleException(BleException.ERROR_CODE_OTHER, "The device disconnected");
        if (current != null) {
            manager.mainHandler.removeCallbacks(current.timeout);
            queue.addFirst(current);
            current = null;
        }
        while (!queue.isEmpty()) {
            queue.poll().fail(exception);
        }
        notifyCallbacks.clear();
        callback.onDisConnected(activeDisconnect, bleDevice, gatt, status);
    }

    // ---------------------------------------------------------------- Android callbacks

    @Override
    public void onConnectionStateChange(final BluetoothGatt g, final int status, final int newState) {
        manager.post(new Runnable() {
            @Override
            public void run() {
                if (g != gatt || state == ENDED) {
                    return;
                }
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    if (state == CONNECTING && !gatt.discoverServices()) {
                        connectFailed(new BleException(BleException.ERROR_CODE_GATT, "Discover services failed"));
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    if (state == CONNECTING) {
                        connectFailed(new BleException(BleException.ERROR_CODE_GATT, "Gatt Exception Occurred! gatt status " + status));
                    } else {
                        disconnected(status);
                    }
                }
            }
        });
    }

    @Override
    public void onServicesDiscovered(final BluetoothGatt g, final int status) {
        manager.post(new Runnable() {
            @Override
            public void run() {
                if (g != gatt || state != CONNECTING) {
                    return;
                }
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    connectFailed(new BleException(BleException.ERROR_CODE_GATT, "Gatt Exception Occurred! gatt status " + status));
                    return;
                }
                state = CONNECTED;
                manager.mainHandler.removeCallbacks(connectTimeout);
                manager.connected(BleBluetooth.this);
                callback.onConnectSuccess(bleDevice, gatt, status);
            }
        });
    }

    /** Android 13 and later. */
    @Override
    public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
        answered(READ, characteristic.getUuid(), value, status);
    }

    /** Before Android 13. */
    @Override
    public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
        answered(READ, characteristic.getUuid(), characteristic.getValue(), status);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
        answered(WRITE, characteristic.getUuid(), null, status);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
        if (CLIENT_CHARACTERISTIC_CONFIG.equals(descriptor.getUuid())) {
            answered(NOTIFY, descriptor.getCharacteristic().getUuid(), null, status);
        }
    }

    /** Android 13 and later. */
    @Override
    public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
        changed(characteristic.getUuid(), value);
    }

    /** Before Android 13. */
    @Override
    public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
        changed(characteristic.getUuid(), characteristic.getValue());
    }

    private void changed(final UUID characteristic, final byte[] value) {
        manager.post(new Runnable() {
            @Override
            public void run() {
                BleNotifyCallback notifyCallback = notifyCallbacks.get(characteristic);
                if (notifyCallback != null) {
                    notifyCallback.onCharacteristicChanged(value);
                }
            }
        });
    }

    /** The answer to the running operation, if it is the one answered (other answers are ignored). */
    private void answered(final int kind, final UUID characteristic, final byte[] value, final int status) {
        manager.post(new Runnable() {
            @Override
            public void run() {
                Operation operation = current;
                if (operation == null || operation.kind != kind || !operation.characteristic.getUuid().equals(characteristic)) {
                    return;
                }
                manager.mainHandler.removeCallbacks(operation.timeout);
                current = null;
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    operation.succeed(value);
                } else {
                    operation.fail(new BleException(BleException.ERROR_CODE_GATT, "Gatt Exception Occurred! gatt status " + status));
                }
                next();
            }
        });
    }

    // ---------------------------------------------------------------- operations

    void read(String uuidService, String uuidRead, BleReadCallback readCallback) {
        Operation operation = new Operation(READ, uuidService, uuidRead, null);
        operation.readCallback = readCallback;
        enqueue(operation);
    }

    void write(String uuidService, String uuidWrite, byte[] data, BleWriteCallback writeCallback) {
        Operation operation = new Operation(WRITE, uuidService, uuidWrite, data);
        operation.writeCallback = writeCallback;
        enqueue(operation);
    }

    void notify(String uuidService, String uuidNotify, BleNotifyCallback notifyCallback) {
        Operation operation = new Operation(NOTIFY, uuidService, uuidNotify, null);
        operation.notifyCallback = notifyCallback;
        enqueue(operation);
    }

    private void enqueue(Operation operation) {
        if (state != CONNECTED) {
            operation.fail(new BleException(BleException.ERROR_CODE_OTHER, "This device not connect!"));
            return;
        }
        queue.add(operation);
        next();
    }

    private void next() {
        while (current == null && !queue.isEmpty() && state == CONNECTED) {
            Operation operation = queue.poll();
            BleException problem = operation.start();
            if (problem == null) {
                current = operation;
                manager.mainHandler.postDelayed(operation.timeout, OPERATE_TIME_OUT);
            } else {
                operation.fail(problem);
            }
        }
    }

    private final class Operation {
        final int kind;
        final String uuidService;
        final String uuidCharacteristic;
        final byte[] data;
        BleReadCallback readCallback;
        BleWriteCallback writeCallback;
        BleNotifyCallback notifyCallback;
        BluetoothGattCharacteristic characteristic;

        final Runnable timeout = new Runnable() {
            @Override
            public void run() {
                if (current == Operation.this) {
                    current = null;
                    fail(new BleException(BleException.ERROR_CODE_TIMEOUT, "Timeout Exception Occurred!"));
                    next();
                }
            }
        };

        Operation(int kind, String uuidService, String uuidCharacteristic, byte[] data) {
            this.kind = kind;
            this.uuidService = uuidService;
            this.uuidCharacteristic = uuidCharacteristic;
            this.data = data;
        }

        /** Starts the operation; returns why it could not start, or null. */
        BleException start() {
            BluetoothGattService service = gatt.getService(UUID.fromString(uuidService));
            characteristic = service == null ? null : service.getCharacteristic(UUID.fromString(uuidCharacteristic));
            if (characteristic == null) {
                return new BleException(BleException.ERROR_CODE_OTHER, "Characteristic " + uuidCharacteristic + " not found in service " + uuidService);
            }
            switch (kind) {
                case READ:
                    return gatt.readCharacteristic(characteristic) ? null
                            : new BleException(BleException.ERROR_CODE_OTHER, "gatt readCharacteristic fail");
                case WRITE:
                    characteristic.setValue(data);
                    return gatt.writeCharacteristic(characteristic) ? null
                            : new BleException(BleException.ERROR_CODE_OTHER, "gatt writeCharacteristic fail");
                default:
                    BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
                    if (descriptor == null || !gatt.setCharacteristicNotification(characteristic, true)) {
                        return new BleException(BleException.ERROR_CODE_OTHER, "gatt setCharacteristicNotification fail");
                    }
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    return gatt.writeDescriptor(descriptor) ? null
                            : new BleException(BleException.ERROR_CODE_OTHER, "gatt writeDescriptor fail");
            }
        }

        void succeed(byte[] value) {
            switch (kind) {
                case READ:
                    readCallback.onReadSuccess(value);
                    break;
                case WRITE:
                    // The whole array goes out in one write and is reported as packet 1 of 1.
                    // FastBle can split long data into packets and reports each packet as it is
                    // sent.
                    writeCallback.onWriteSuccess(1, 1, data);
                    break;
                default:
                    notifyCallbacks.put(characteristic.getUuid(), notifyCallback);
                    notifyCallback.onNotifySuccess();
                    break;
            }
        }

        void fail(BleException exception) {
            switch (kind) {
                case READ:
                    readCallback.onReadFailure(exception);
                    break;
                case WRITE:
                    writeCallback.onWriteFailure(exception);
                    break;
                default:
                    notifyCallback.onNotifyFailure(exception);
                    break;
            }
        }
    }
}
