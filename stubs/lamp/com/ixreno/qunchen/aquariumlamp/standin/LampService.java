// Stand-in for the lamp device (the aquarium lamp, a BLE peripheral), which cannot be had here: its
// light service FFE0, following the lamp protocol that LampBleManager follows.
package com.ixreno.qunchen.aquariumlamp.standin;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.ixreno.qunchen.aquariumlamp.util.ArrayCrcUtil;

import java.util.Arrays;
import java.util.UUID;

/**
 * Keeps what each characteristic was written and answers reads with the state that follows:
 * FFF0..FFF9 give back what was written; FFEF, FFE1..FFE4 report the state, framed with
 * ArrayCrcUtil. A "4.2" lamp takes every write framed and refuses one whose checksum is wrong.
 */
final class LampService implements StandInLamp.Service {

    static final UUID SERVICE = uuid(0xFFE0);
    static final UUID VERIFY = uuid(0xFFF0);
    static final UUID CONTROL = uuid(0xFFF1);
    static final UUID[] TRIPS = {uuid(0xFFF2), uuid(0xFFF3), uuid(0xFFF4)};
    static final UUID[] WEEKS = {uuid(0xFFF5), uuid(0xFFF6), uuid(0xFFF7), uuid(0xFFF8)};
    static final UUID CLOCK = uuid(0xFFF9);
    static final UUID FFE1 = uuid(0xFFE1);
    static final UUID FFE2 = uuid(0xFFE2);
    static final UUID FFE3 = uuid(0xFFE3);
    static final UUID FFE4 = uuid(0xFFE4);
    static final UUID STATUS = uuid(0xFFEF);

    /** ATT error a lamp answers to a write it cannot take (application error 0x80). */
    private static final int ATT_APPLICATION_ERROR = 0x80;
    private static final byte[] OAD_REQUEST = {1, 2, 3, 4, 5};
    private static final int BLOCK = 20;
    private static final int CONTROL_LENGTH = 12;
    private static final int CLOCK_LENGTH = 7;

    private final StandInLamp lamp;

    LampService(StandInLamp lamp) {
        this.lamp = lamp;
    }

    static UUID uuid(int shortUuid) {
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", shortUuid));
    }

    @Override
    public BluetoothGattService build() {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (int shortUuid = 0xFFF0; shortUuid <= 0xFFF9; shortUuid++) {
            service.addCharacteristic(StandInLamp.characteristic(uuid(shortUuid),
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE));
        }
        for (UUID state : new UUID[]{FFE1, FFE2, FFE3, FFE4, STATUS}) {
            service.addCharacteristic(StandInLamp.characteristic(state, BluetoothGattCharacteristic.PROPERTY_READ));
        }
        return service;
    }

    @Override
    public int onWrite(UUID characteristic, byte[] value) {
        byte[] data = value;
        if ("4.2".equals(lamp.version)) {
            data = value.length == 0 ? null : ArrayCrcUtil.INSTANCE.decodeArray(value);
            if (data == null) {
                return ATT_APPLICATION_ERROR;
            }
        }
        lamp.written.put(characteristic, data);
        if (VERIFY.equals(characteristic) && Arrays.equals(data, OAD_REQUEST) && lamp.oadRequested != null) {
            lamp.oadRequested.run();
        }
        return BluetoothGatt.GATT_SUCCESS;
    }

    @Override
    public byte[] onRead(UUID characteristic) {
        if (STATUS.equals(characteristic)) {
            return frame(new byte[]{workMode(), control(0, (byte) 1), control(1, (byte) 0)});
        }
        if (FFE1.equals(characteristic)) {
            return frame(kept(CONTROL, CONTROL_LENGTH));
        }
        if (FFE2.equals(characteristic)) {
            return frame(concat(TRIPS));
        }
        if (FFE3.equals(characteristic)) {
            return frame(concat(WEEKS));
        }
        if (FFE4.equals(characteristic)) {
            return frame(kept(CLOCK, CLOCK_LENGTH));
        }
        byte[] data = lamp.written.get(characteristic);
        if (data != null) {
            return data;
        }
        if (VERIFY.equals(characteristic)) {
            return new byte[OAD_REQUEST.length];
        }
        if (CONTROL.equals(characteristic)) {
            return new byte[CONTROL_LENGTH];
        }
        if (CLOCK.equals(characteristic)) {
            return new byte[CLOCK_LENGTH];
        }
        return new byte[BLOCK];
    }

    /** 2 = open-tank weeks written, 1 = a trip period enabled, 0 = idle. */
    private byte workMode() {
        for (UUID week : WEEKS) {
            for (byte b : kept(week, BLOCK)) {
                if (b != 0) {
                    return 2;
                }
            }
        }
        for (UUID trip : TRIPS) {
            byte[] records = kept(trip, BLOCK);
            if (records[0] != 0 || records[BLOCK / 2] != 0) {
                return 1;
            }
        }
        return 0;
    }

    /** A byte of the last control write, or the given value when none was written. */
    private byte control(int index, byte none) {
        byte[] data = lamp.written.get(CONTROL);
        if (data == null) {
            return none;
        }
        return index < data.length ? data[index] : 0;
    }

    /** What was written to the characteristic, cut or padded with zeros to the length. */
    private byte[] kept(UUID characteristic, int length) {
        byte[] data = lamp.written.get(characteristic);
        return Arrays.copyOf(data == null ? new byte[0] : data, length);
    }

    private byte[] concat(UUID[] characteristics) {
        byte[] all = new byte[characteristics.length * BLOCK];
        for (int i = 0; i < characteristics.length; i++) {
            System.arraycopy(kept(characteristics[i], BLOCK), 0, all, i * BLOCK, BLOCK);
        }
        return all;
    }

    private static byte[] frame(byte[] data) {
        return ArrayCrcUtil.INSTANCE.encodeArray(data);
    }
}
