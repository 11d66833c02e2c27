// Stand-in for the lamp device (the aquarium lamp, a BLE peripheral), which cannot be had here. It
// plays the lamp under Robolectric through its Bluetooth shadows: it advertises in scans
// (ShadowBluetoothLeScanner), accepts connections (ShadowBluetoothDevice) and answers the GATT
// requests of each connection (ShadowBluetoothGatt) through the handlers of its services.
package com.ixreno.qunchen.aquariumlamp.standin;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * One lamp. {@link #add(String, String)} puts it on the air with its light service (see
 * {@link LampService}); further services can be added with {@link #addService(Service)}.
 */
public class StandInLamp {

    /** One GATT service of the lamp: its attribute table and its answers. */
    public interface Service {
        /** A fresh copy of the service with its characteristics, for one connection. */
        BluetoothGattService build();

        /** A write to one of its characteristics; returns the GATT status answered (0 = success). */
        int onWrite(UUID characteristic, byte[] value);

        /** A read of one of its characteristics; returns the value answered (null = refused). */
        byte[] onRead(UUID characteristic);

        /** A write of the notification switch of one of its characteristics (taken as written). */
        default void onDescriptorWrite(UUID characteristic, byte[] value) {
        }
    }

    static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** Status of a connection the lamp ended itself (0x13, remote user terminated connection). */
    static final int GATT_CONN_TERMINATE_PEER_USER = 0x13;
    /** Company id of the manufacturer data carrying the protocol version. */
    private static final int COMPANY_ID = 0x4C45;
    private static final int RSSI = -55;

    private static final Map<String, StandInLamp> lamps = new LinkedHashMap<>();
    private static Application lampsApplication;
    private static int macCount;

    public final String mac;
    public final String name;
    public final String version;
    private final Map<UUID, Service> services = new LinkedHashMap<>();
    /** what the lamp took from the last write of each characteristic (decoded on 4.2 lamps) */
    final Map<UUID, byte[]> written = new HashMap<>();
    /** run when the app asks the lamp to enter firmware-update (OAD) mode */
    Runnable oadRequested;
    private final List<Link> links = new ArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());

    private StandInLamp(String mac, String name, String version) {
        this.mac = mac;
        this.name = name;
        this.version = version;
    }

    /** A lamp with a new address, e.g. add("WRG-140-P0", "4.2"). */
    public static StandInLamp add(String name, String version) {
        macCount++;
        return add(String.format(Locale.US, "C4:7F:51:%02X:%02X:%02X",
                (macCount >> 16) & 0xFF, (macCount >> 8) & 0xFF, macCount & 0xFF), name, version);
    }

    public static StandInLamp add(String mac, String name, String version) {
        StandInLamp lamp = new StandInLamp(mac, name, version);
        lamp.addService(new LampService(lamp));
        lamp.answerAt(mac);
        lamp.advertise();
        lamps().put(mac, lamp);
        return lamp;
    }

    public static StandInLamp find(String mac) {
        return lamps().get(mac);
    }

    /** The lamps of this test (each test has its own application and Bluetooth shadows). */
    private static Map<String, StandInLamp> lamps() {
        Application application = RuntimeEnvironment.getApplication();
        if (application != lampsApplication) {
            lamps.clear();
            lampsApplication = application;
        }
        return lamps;
    }

    /** The service is offered from the next connection on. */
    public void addService(Service service) {
        services.put(service.build().getUuid(), service);
    }

    public void removeService(UUID service) {
        services.remove(service);
    }

    /** The bytes the lamp took from the last write of the characteristic (decoded on 4.2 lamps), or null. */
    public byte[] written(UUID characteristic) {
        return written.get(characteristic);
    }

    /** A characteristic with the given properties, and the notification switch if it notifies. */
    public static BluetoothGattCharacteristic characteristic(UUID uuid, int properties) {
        int permissions = 0;
        if ((properties & BluetoothGattCharacteristic.PROPERTY_READ) != 0) {
            permissions |= BluetoothGattCharacteristic.PERMISSION_READ;
        }
        if ((properties & (BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) {
            permissions |= BluetoothGattCharacteristic.PERMISSION_WRITE;
        }
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties, permissions);
        if ((properties & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CHARACTERISTIC_CONFIG,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        return characteristic;
    }

    /** Accepts connections made to this address too (each answers with the services offered then). */
    void answerAt(String address) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
        shadowDevice.setName(name);
        shadowDevice.setGattConnectionInterceptor(this::connected);
    }

    /** Puts the lamp's advertisement into every scan from now on, and into those running. */
    private void advertise() {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // flags: LE general discoverable, no BR/EDR
        data.write(2);
        data.write(0x01);
        data.write(0x06);
        byte[] localName = name.getBytes(StandardCharsets.UTF_8);
        data.write(localName.length + 1);
        data.write(0x09);
        data.write(localName, 0, localName.length);
        if (!"4.0".equals(version)) {
            String[] parts = version.split("\\.");
            data.write(5);
            data.write(0xFF);
            data.write(COMPANY_ID & 0xFF);
            data.write(COMPANY_ID >> 8);
            data.write(Integer.parseInt(parts[0]));
            data.write(Integer.parseInt(parts[1]));
        }
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        final ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(data.toByteArray()), RSSI,
                SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner scanner = Shadow.extract(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        scanner.addScanResult(result);
        for (final ScanCallback callback : scanner.getScanCallbacks()) {
            main.post(() -> callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result));
        }
    }

    /** A new connection from the app: the lamp offers its services and accepts it. */
    private void connected(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadowGatt = Shadow.extract(gatt);
        Link link = new Link(gatt, shadowGatt.getGattCallback());
        shadowGatt.setGattCallback(link);
        for (Service service : services.values()) {
            BluetoothGattService offered = service.build();
            for (BluetoothGattCharacteristic characteristic : offered.getCharacteristics()) {
                // the shadow passes a read on only when the characteristic holds a value
                characteristic.setValue(new byte[0]);
                if (characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG) != null) {
                    shadowGatt.allowCharacteristicNotification(characteristic);
                }
            }
            shadowGatt.addDiscoverableService(offered);
        }
        links.add(link);
        main.post(() -> shadowGatt.notifyConnection(gatt.getDevice().getAddress()));
    }

    /** Ends every connection as a lamp does that goes away; the app sees a non-zero status. */
    public void dropConnection() {
        for (Link link : openLinks()) {
            link.dropping = true;
            ShadowBluetoothGatt shadowGatt = Shadow.extract(link.gatt);
            shadowGatt.notifyDisconnection(link.gatt.getDevice().getAddress());
        }
    }

    /** Notifies the value to every connection that switched notification on for the characteristic. */
    public void sendNotification(UUID characteristic, final byte[] value) {
        for (final Link link : openLinks()) {
            for (BluetoothGattService service : link.gatt.getServices()) {
                final BluetoothGattCharacteristic offered = service.getCharacteristic(characteristic);
                BluetoothGattDescriptor config = offered == null ? null : offered.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
                byte[] switched = config == null ? null : config.getValue();
                if (switched != null && switched.length > 0 && switched[0] != 0) {
                    main.post(() -> {
                        offered.setValue(value);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            link.app.onCharacteristicChanged(link.gatt, offered, value);
                        } else {
                            link.app.onCharacteristicChanged(link.gatt, offered);
                        }
                    });
                }
            }
        }
    }

    private List<Link> openLinks() {
        List<Link> open = new ArrayList<>();
        for (Link link : new ArrayList<>(links)) {
            ShadowBluetoothGatt shadowGatt = Shadow.extract(link.gatt);
            if (shadowGatt.isClosed()) {
                links.remove(link);
            } else if (link.connected) {
                open.add(link);
            }
        }
        return open;
    }

    private int write(BluetoothGattCharacteristic characteristic, byte[] value) {
        Service service = services.get(characteristic.getService().getUuid());
        return service == null ? BluetoothGatt.GATT_FAILURE : service.onWrite(characteristic.getUuid(), value);
    }

    private byte[] read(BluetoothGattCharacteristic characteristic) {
        Service service = services.get(characteristic.getService().getUuid());
        return service == null ? null : service.onRead(characteristic.getUuid());
    }

    /**
     * One connection, seen from the lamp: it stands between the shadow and the app's callback,
     * answers writes and reads through the services, and hands every event to the app later on the
     * main thread, as Android does (never inside the app's own call).
     */
    private final class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final BluetoothGattCallback app;
        boolean connected;
        boolean dropping;

        Link(BluetoothGatt gatt, BluetoothGattCallback app) {
            this.gatt = gatt;
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            connected = newState == BluetoothProfile.STATE_CONNECTED;
            int answered = dropping ? GATT_CONN_TERMINATE_PEER_USER : status;
            dropping = false;
            if (!connected) {
                links.remove(this);
            }
            main.post(() -> app.onConnectionStateChange(g, answered, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            main.post(() -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            int answered = status == BluetoothGatt.GATT_SUCCESS ? write(characteristic, characteristic.getValue()) : status;
            main.post(() -> app.onCharacteristicWrite(g, characteristic, answered));
        }

        /** Android 13 and later. */
        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            byte[] answer = read(characteristic);
            int answered = answer == null ? BluetoothGatt.GATT_READ_NOT_PERMITTED : status;
            main.post(() -> {
                characteristic.setValue(answer);
                app.onCharacteristicRead(g, characteristic, answer == null ? new byte[0] : answer, answered);
            });
        }

        /** Before Android 13. */
        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            byte[] answer = read(characteristic);
            int answered = answer == null ? BluetoothGatt.GATT_READ_NOT_PERMITTED : status;
            main.post(() -> {
                characteristic.setValue(answer);
                app.onCharacteristicRead(g, characteristic, answered);
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            main.post(() -> app.onDescriptorWrite(g, descriptor, status));
            Service service = services.get(descriptor.getCharacteristic().getService().getUuid());
            if (service != null && status == BluetoothGatt.GATT_SUCCESS) {
                service.onDescriptorWrite(descriptor.getCharacteristic().getUuid(), descriptor.getValue());
            }
        }

        /** Android 13 and later. */
        @Override
        public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status, byte[] value) {
            main.post(() -> app.onDescriptorRead(g, descriptor, status, value));
        }

        /** Before Android 13. */
        @Override
        public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            main.post(() -> app.onDescriptorRead(g, descriptor, status));
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            main.post(() -> app.onMtuChanged(g, mtu, status));
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            main.post(() -> app.onReadRemoteRssi(g, rssi, status));
        }

        @Override
        public void onPhyUpdate(BluetoothGatt g, int txPhy, int rxPhy, int status) {
            main.post(() -> app.onPhyUpdate(g, txPhy, rxPhy, status));
        }

        @Override
        public void onPhyRead(BluetoothGatt g, int txPhy, int rxPhy, int status) {
            main.post(() -> app.onPhyRead(g, txPhy, rxPhy, status));
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt g, int status) {
            main.post(() -> app.onReliableWriteCompleted(g, status));
        }
    }
}
