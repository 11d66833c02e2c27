/*
 * Checks that ArrayCrcUtil frames bytes by putting a checksum first and XORing each data byte with
 * it, and that decoding restores the data or gives null once a byte no longer matches.
 */
package com.ixreno.qunchen.aquariumlamp.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ArrayCrcUtilTest {

    private final ArrayCrcUtil util = ArrayCrcUtil.INSTANCE;

    @Test
    public void encodePrefixesTheChecksumAndXorsEveryByte() {
        // bit 0 of 01 picks 'L' (0x4C); every bit of FF picks all of "Leds&Fun" (XOR 0x45)
        assertArrayEquals(new byte[]{0x4C, 0x4D}, util.encodeArray(new byte[]{1}));
        assertArrayEquals(new byte[]{0x45, (byte) 0xBA}, util.encodeArray(new byte[]{(byte) 0xFF}));
        // Here 1, 2 and 3 XOR to 0, so no bit picks a character; the checksum is 0 and XOR with it
        // leaves each byte unchanged.
        assertArrayEquals(new byte[]{0, 1, 2, 3}, util.encodeArray(new byte[]{1, 2, 3}));
    }

    @Test
    public void decodeReversesEncodeAndRejectsABadChecksum() {
        byte[] data = {10, 0, 8, 30, 20, 0, 50, 60, 70, (byte) 255};
        byte[] framed = util.encodeArray(data);
        assertArrayEquals(data, util.decodeArray(framed));

        // Flips one bit of a data byte while the checksum byte stays the same.
        framed[3] ^= 0x01;
        assertNull(util.decodeArray(framed));
    }
}
