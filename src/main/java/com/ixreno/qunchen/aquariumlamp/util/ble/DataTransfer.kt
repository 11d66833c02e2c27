/*
 * Builds the byte payloads sent to the lamp and formats bytes as hex for logging. getCurrentData
 * packs the clock. getTripData and getOpenData pack a ten-byte schedule from a FramContent, with a
 * fan byte looked up in the Link list. All of these narrow Ints through int2Byte.
 */
package com.ixreno.qunchen.aquariumlamp.util.ble

import android.util.Log

import com.ixreno.qunchen.aquariumlamp.entity.DeviceBean
import com.ixreno.qunchen.aquariumlamp.entity.config.FramContent
import com.ixreno.qunchen.aquariumlamp.entity.config.Link

import java.util.Calendar

object DataTransfer {
    /**
     * 通过设备的类型获取数据
     */
    fun getDeviceType(type: String) : Byte {
        return 1.int2Byte()
    }


    /**
     * Six bytes: year minus 2000, month, day, 24-hour hour, minute, second; Calendar.MONTH is
     * 0-based, so March is sent as 3.
     */
    fun getCurrentData(): MutableList<Byte> {
        val cal = Calendar.getInstance()
        val data = mutableListOf<Byte>()
        data.add((cal[Calendar.YEAR] - 2000).int2Byte())
        data.add((cal[Calendar.MONTH] + 1).int2Byte())
        data.add((cal[Calendar.DAY_OF_MONTH]).int2Byte())
        data.add((cal[Calendar.HOUR_OF_DAY]).int2Byte())
        data.add((cal[Calendar.MINUTE]).int2Byte())
        data.add((cal[Calendar.SECOND]).int2Byte())
        return data
    }

     /**
     * 获取旅行模式的数据
     */
    fun getTripData(data: FramContent, fanList: MutableList<Link>): MutableList<Byte> {
        // Layout: 0 enable flag, 1-2 start hour and minute, 3-4 end hour and minute, 5-8 color_O,
        // color_W, color_G, color_R, 9 fan.
        var tripData = ByteArray(10)
        var startCal = data.getStartTimeCalendar()
        var endCal = data.getEndTimeCalendar()
        tripData[0] = (data.getEnable()).int2Byte()
        tripData[1] = (startCal[Calendar.HOUR_OF_DAY]).int2Byte()
        tripData[2] = (startCal[Calendar.MINUTE]).int2Byte()
        tripData[3] = (endCal[Calendar.HOUR_OF_DAY]).int2Byte()
        tripData[4] = (endCal[Calendar.MINUTE]).int2Byte()
        tripData[5] = (data.config.color_O).int2Byte()
        tripData[6] = (data.config.color_W).int2Byte()
        tripData[7] = (data.config.color_G).int2Byte()
        tripData[8] = (data.config.color_R).int2Byte()
        // Fan setting 10 defaults to 255; any other setting is sent unchanged, e.g. 6 gives 6.
        tripData[9] = if (data.config.fan == 10) {
            (255).int2Byte()
        } else {
            (data.config.fan).int2Byte()
        }
        // The first Link whose proportion equals the fan setting replaces that default with its
        // value, including the 255 case.
        for (link in fanList) {
            if (link.proportion == data.config.fan) {
                tripData[9] = link.value.toInt().int2Byte()
                break
            }
        }

        return tripData.toMutableList()
    }

    fun getTripInitData(devices: List<DeviceBean>): MutableList<Byte> {

        val data = ByteArray(20)
        return data.toMutableList()
    }

    fun getOpenInitData(): MutableList<Byte> {
        val data = ByteArray(20)
        return data.toMutableList()
    }
    /**
     * 获取开灯发射数据
     */
    fun getOpenData(countDownDay:Int,data: FramContent, fanList: MutableList<Link>): MutableList<Byte> {
        // Same layout as getTripData, except that byte 0 carries countDownDay instead of the
        // enable flag.
        val tripData = ByteArray(10)
        val startCal = data.getStartTimeCalendar()
        val endCal = data.getEndTimeCalendar()

        tripData[0] = countDownDay.int2Byte()
        tripData[1] = (startCal[Calendar.HOUR_OF_DAY]).int2Byte()
        tripData[2] = (startCal[Calendar.MINUTE]).int2Byte()
        tripData[3] = (endCal[Calendar.HOUR_OF_DAY]).int2Byte()
        tripData[4] = (endCal[Calendar.MINUTE]).int2Byte()
        tripData[5] = (data.config.color_O).int2Byte()
        tripData[6] = (data.config.color_W).int2Byte()
        tripData[7] = (data.config.color_G).int2Byte()
        tripData[8] = (data.config.color_R).int2Byte()
        tripData[9] = if (data.config.fan == 10) {
            (255).int2Byte()
        } else {
            (data.config.fan).int2Byte()
        }
        for (link in fanList) {
            if (link.proportion == data.config.fan) {
                tripData[9] = link.value.toInt().int2Byte()
                break
            }
        }

        return tripData.toMutableList()
    }

    /**
     * Keeps the low eight bits as a signed byte: 200 becomes "c8", then 200, then -56, and 300
     * gives 44. A negative Int yields "ffffffff"-style text beyond Int range, so parseInt throws
     * NumberFormatException.
     */
    fun Int.int2Byte(): Byte {
        val himax: String = Integer.toHexString(this)
        val i = Integer.parseInt(himax,16)
        return i.toByte()
    }

    /**
     * Null or empty input logs an error under the caller's tag and returns an empty string;
     * otherwise the hex is logged and returned.
     */
    fun printHexString(tag: String, b: ByteArray?):String {
        if (b == null || b.size == 0) {
            Log.e(tag, "空字节")
            return ""
        }
        val hex: String = bToHexStr(b)
        Log.e("printHexString", "$tag = $hex")
        return hex
    }
    /**
     * Each byte is masked to 0..255 and padded to two uppercase digits plus a space, so bytes 10
     * and -1 give "0A FF " with a trailing space.
     */
    fun bToHexStr(b: ByteArray): String {
        val sb: StringBuffer = StringBuffer()
        for (bb in b) {
            var hex: String = Integer.toHexString(bb.toInt() and 0xFF)
            if (hex.length == 1) {
                hex = '0' + hex
            }
            hex=hex.uppercase()
            sb.append(hex).append(" ")
        }
        return sb.toString()
    }

    /**
     * Same digits without separators: bytes 10 and -1 give "0AFF".
     */
    fun bToStr(b: ByteArray): String {
        val sb: StringBuffer = StringBuffer()
        for (bb in b) {
            var hex: String = Integer.toHexString(bb.toInt() and 0xFF)
            if (hex.length == 1) {
                hex = '0' + hex
            }
            hex=hex.uppercase()
            sb.append(hex).append("")
        }
        return sb.toString()
    }
    /**
     * The UByte round trip restores the same signed byte, so 0xFF gives -1 and 0x7F gives 127.
     */
    fun Byte.byteToInt():Int {
        return this.toUByte().toByte().toInt()
    }
}
