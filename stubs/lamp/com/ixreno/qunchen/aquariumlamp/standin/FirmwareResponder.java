// Stand-in for the lamp's firmware-update side, which cannot be had here: the OAD boot image of a
// CC2541 ("4.0") lamp (TI OAD service F000FFC0) and the OTA 4.2 service FD00. It answers the
// exchanges the app's update code runs (FOTAUpdateFragment with OadManager; Ota42Activity and
// OTA2Manager) far enough for an update to run to its end, and keeps what it received.
package com.ixreno.qunchen.aquariumlamp.standin;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.UUID;
import java.util.zip.CRC32;

public final class FirmwareResponder {

    /** ATT error a lamp answers to a write it cannot take (application error 0x80). */
    private static final int ATT_APPLICATION_ERROR = 0x80;

    private FirmwareResponder() {
    }

    /**
     * The lamp answers the request to enter OAD mode ([1,2,3,4,5] on FFF0): it restarts into its
     * OAD image, which offers only the OAD service, at the address with the first octet "00".
     */
    public static Oad oad(StandInLamp lamp) {
        Oad oad = new Oad(lamp);
        lamp.oadRequested = oad::enter;
        return oad;
    }

    /** The lamp offers the OTA 4.2 service from its next connection on, reporting this version. */
    public static Ota42 ota42(StandInLamp lamp, int project, int boot, int stack, int app, int appStack, int appBoot) {
        Ota42 ota = new Ota42(lamp, new byte[]{(byte) project, (byte) (project >> 8), (byte) boot, (byte) stack,
                (byte) app, (byte) (app >> 8), (byte) appStack, (byte) appBoot});
        lamp.addService(ota);
        return ota;
    }

    private static UUID oadUuid(int shortUuid) {
        return UUID.fromString(String.format("F000%04X-0451-4000-B000-000000000000", shortUuid));
    }

    private static int littleEndian(byte[] b, int from, int length) {
        int value = 0;
        for (int i = length - 1; i >= 0; i--) {
            value = (value << 8) | (b[from + i] & 0xFF);
        }
        return value;
    }

    /**
     * TI OAD: the image header (version, length in 4-byte words, id, reserved) on the identify
     * characteristic FFC1, then the blocks on FFC2, each its 2-byte little-endian number and 16
     * image bytes, in order. After the last block the lamp checks the image's CRC-16 (over bytes
     * 4 onward, against bytes 0-1) and, when it matches, restarts into its normal mode.
     */
    public static final class Oad implements StandInLamp.Service {
        static final UUID SERVICE = oadUuid(0xFFC0);
        static final UUID IDENTIFY = oadUuid(0xFFC1);
        static final UUID BLOCK = oadUuid(0xFFC2);
        private static final int HEADER = 12;
        private static final int BLOCK_SIZE = 16;

        private final StandInLamp lamp;
        private final Handler main = new Handler(Looper.getMainLooper());
        private byte[] image;
        private int nextBlock;
        private boolean updated;

        private Oad(StandInLamp lamp) {
            this.lamp = lamp;
        }

        /** The whole image once every block arrived, else null. */
        public byte[] image() {
            return image != null && nextBlock * BLOCK_SIZE == image.length ? image.clone() : null;
        }

        /** True once an image arrived whole with a matching CRC-16 and the lamp restarted with it. */
        public boolean updated() {
            return updated;
        }

        private void enter() {
            lamp.removeService(LampService.SERVICE);
            lamp.addService(this);
            lamp.answerAt("00" + lamp.mac.substring(2));
            // the restart ends the connection the request came on, once its answer is out
            main.postDelayed(lamp::dropConnection, 100);
        }

        @Override
        public BluetoothGattService build() {
            BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            int write = BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
            service.addCharacteristic(StandInLamp.characteristic(IDENTIFY, write));
            service.addCharacteristic(StandInLamp.characteristic(BLOCK, write));
            return service;
        }

        @Override
        public int onWrite(UUID characteristic, byte[] value) {
            if (IDENTIFY.equals(characteristic) && value.length == HEADER) {
                int words = littleEndian(value, 2, 2);
                image = new byte[words * 4];
                nextBlock = 0;
                return BluetoothGatt.GATT_SUCCESS;
            }
            if (!BLOCK.equals(characteristic) || image == null || value.length != 2 + BLOCK_SIZE
                    || littleEndian(value, 0, 2) != nextBlock || nextBlock * BLOCK_SIZE >= image.length) {
                return ATT_APPLICATION_ERROR;
            }
            System.arraycopy(value, 2, image, nextBlock * BLOCK_SIZE, BLOCK_SIZE);
            nextBlock++;
            if (nextBlock * BLOCK_SIZE == image.length && crc16(image) == littleEndian(image, 0, 2)) {
                updated = true;
                main.postDelayed(this::restart, 100);
            }
            return BluetoothGatt.GATT_SUCCESS;
        }

        @Override
        public byte[] onRead(UUID characteristic) {
            return null;
        }

        private void restart() {
            lamp.removeService(SERVICE);
            lamp.addService(new LampService(lamp));
            lamp.dropConnection();
        }

        /** TI's OAD CRC-16 (polynomial 0x1021, initial 0, two zero bytes appended) over bytes 4 onward. */
        private static int crc16(byte[] image) {
            int crc = 0;
            for (int i = 4; i < image.length + 2; i++) {
                int b = i < image.length ? image[i] & 0xFF : 0;
                for (int bit = 0; bit < 8; bit++) {
                    boolean msb = (crc & 0x8000) != 0;
                    crc = ((crc << 1) | ((b >> 7) & 1)) & 0xFFFF;
                    b <<= 1;
                    if (msb) {
                        crc ^= 0x1021;
                    }
                }
            }
            return crc;
        }
    }

    /**
     * OTA 4.2 (service FD00): data FD01, control FD02 (notifies). Switching FD02's notification on
     * answers "10 01" and the 8 version bytes. On FD02 the app writes "01" and the version to
     * take, "02" and the code size (4 bytes, little-endian), then the code arrives on FD01; once
     * all of it is there the lamp answers "10 02 55". "03" and the CRC-32 of the code get
     * "10 03 55" when it matches the code received ("10 03 00" when not), and the lamp then
     * reports the new version. A two-byte "01 00" on FD02 (OTA2Manager's version request) is
     * taken and ignored: the version comes once, from the notification switch.
     */
    public static final class Ota42 implements StandInLamp.Service {
        static final UUID SERVICE = LampService.uuid(0xFD00);
        static final UUID DATA = LampService.uuid(0xFD01);
        static final UUID CONTROL = LampService.uuid(0xFD02);
        private static final byte RSP = 0x10;
        private static final byte SUCCEED = 0x55;

        private final StandInLamp lamp;
        private final Handler main = new Handler(Looper.getMainLooper());
        private byte[] version;
        private byte[] offered;
        private int size = -1;
        private final ByteArrayOutputStream code = new ByteArrayOutputStream();

        private Ota42(StandInLamp lamp, byte[] version) {
            this.lamp = lamp;
            this.version = version;
        }

        /** The code received since the last size packet. */
        public byte[] code() {
            return code.toByteArray();
        }

        /** The 8 version bytes the lamp reports. */
        public byte[] version() {
            return version.clone();
        }

        @Override
        public BluetoothGattService build() {
            BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            service.addCharacteristic(StandInLamp.characteristic(DATA,
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE));
            service.addCharacteristic(StandInLamp.characteristic(CONTROL,
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY));
            return service;
        }

        @Override
        public void onDescriptorWrite(UUID characteristic, byte[] value) {
            if (CONTROL.equals(characteristic) && value != null && value.length > 0 && value[0] != 0) {
                byte[] answer = new byte[10];
                answer[0] = RSP;
                answer[1] = 0x01;
                System.arraycopy(version, 0, answer, 2, 8);
                notifyControl(answer);
            }
        }

        @Override
        public int onWrite(UUID characteristic, byte[] value) {
            if (DATA.equals(characteristic)) {
                if (size < 0 || code.size() + value.length > size) {
                    return ATT_APPLICATION_ERROR;
                }
                code.write(value, 0, value.length);
                if (code.size() == size) {
                    notifyControl(new byte[]{RSP, 0x02, SUCCEED});
                }
                return BluetoothGatt.GATT_SUCCESS;
            }
            if (!CONTROL.equals(characteristic) || value.length == 0) {
                return ATT_APPLICATION_ERROR;
            }
            if (value[0] == 0x01 && value.length == 9) {
                offered = Arrays.copyOfRange(value, 1, 9);
            } else if (value[0] == 0x01 && value.length == 2) {
                return BluetoothGatt.GATT_SUCCESS;
            } else if (value[0] == 0x02 && value.length == 5) {
                size = littleEndian(value, 1, 4);
                code.reset();
            } else if (value[0] == 0x03 && value.length == 5 && code.size() == size) {
                CRC32 crc = new CRC32();
                crc.update(code.toByteArray());
                boolean match = (int) crc.getValue() == littleEndian(value, 1, 4);
                if (match && offered != null) {
                    version = offered;
                }
                notifyControl(new byte[]{RSP, 0x03, match ? SUCCEED : 0x00});
            } else {
                return ATT_APPLICATION_ERROR;
            }
            return BluetoothGatt.GATT_SUCCESS;
        }

        @Override
        public byte[] onRead(UUID characteristic) {
            return null;
        }

        /** Sent after the answer to the write that caused it. */
        private void notifyControl(byte[] value) {
            main.post(() -> lamp.sendNotification(CONTROL, value));
        }
    }
}
