/*
 * Frames byte arrays with a one-byte XOR checksum. crcCheckSum derives the checksum, and
 * encodeArray prepends it and masks every data byte with it. decodeArray removes the mask and
 * accepts the result only when its recomputed checksum matches the stored first byte.
 */
package com.ixreno.qunchen.aquariumlamp.util

import kotlin.experimental.xor

/**
 * 按位异或校验与编解码
 */
object ArrayCrcUtil {

    private val charArray = charArrayOf('L', 'e', 'd', 's', '&', 'F', 'u', 'n')

    /**
     * Each set bit i (lowest first) of each byte XORs the code of charArray[i] into the result,
     * e.g. byte 0x05 contributes 'L' xor 'd'. Only the low eight bits are tested, the order of
     * bytes doesn't matter, equal bytes cancel, and an empty array gives 0.
     */
    fun crcCheckSum(byteArray: ByteArray): Byte {
        var crc: Byte = 0
        for (byte in byteArray) {
            var tempByte  = byte.toInt()
            for (char in charArray) {
                //当前字节的最低位是否为1
                if (tempByte and 1 == 1) {
                    crc = (crc xor (char.code).toByte())
                }
                tempByte = tempByte shr 1
            }
        }
        return crc
    }

    /**
     * 使用一个新的字节数组对其进行编码。
     * @param decodeArray ByteArray
     * @return ByteArray
     */
    fun encodeArray(decodeArray: ByteArray) : ByteArray {
        val crcCheckSum = crcCheckSum(decodeArray)
        //大小必须比 = decodeArray.size+ 1
        val encodeArray = ByteArray(decodeArray.size+1)
        encodeArray[0] = crcCheckSum
        for ((index, byte) in decodeArray.withIndex()) {
            encodeArray[index+1] = crcCheckSum xor byte
        }
        return encodeArray
    }
    /**
     * 使用一个新的字节数组对其进行解码。
     * 如果解码数据校验失败 (输出 为 null)
     * @param encodeArray ByteArray
     * @return ByteArray?
     */
    fun decodeArray(encodeArray: ByteArray) : ByteArray? {
        // The input must hold at least the checksum byte; an empty array makes the size -1 and the
        // allocation throws.
        val decodeArray = ByteArray(encodeArray.size - 1)

        for (i in decodeArray.indices) {
            decodeArray[i] = encodeArray[0] xor encodeArray[i + 1]
        }
        val c = crcCheckSum(decodeArray)
        // Example: encoding [0x05] with checksum c gives [c, c xor 0x05]; unmasking gives [0x05],
        // whose checksum is c again, so it is returned.
        if (c == encodeArray[0]) {
            return decodeArray
        }
        return null
    }
}
