/*
 * Holds the settings for one lamp model: its identifier prefix, Bluetooth name, power limits and
 * default channel brightness for the auto and manual modes. Each set method returns the same
 * instance, so a model can be built in one chained call. The Bluetooth name then drives both id
 * and the chosen UI layout, so it should be final before viewType is first read.
 */
package com.ixreno.qunchen.aquariumlamp.util.config

import android.text.TextUtils
import com.ixreno.qunchen.aquariumlamp.util.ToastUtil

/**
 * 灯机型号详情数据
 */
class LampType {

    // 机型标识
    var type_file_prefix = "WRG"

    // 蓝牙名
    var type_ble_name = "WRG-140"

    //最大电量
    var maxPower: Double = 140.0

    // 事件最高使用多少电量，比如可以 100w的灯可以使用80w的电量
    var funMaxPower: Double = 100.0

    // 自定义模式，电量降低到多少
    var customMinPower : Double  = 3.0

    var updateFileName = ""

    //        自动 日出日落 模式
    var init = 9// 默认初始亮度
    var initDel = 9 // 默认初始亮度
    var defGreen = 6 //第二个光的默认亮度
    var defWhite = 17  //第三个光的默认亮度
    var defRed = 23  //第四个光的默认亮度
    var defWarm = 39  //第五个光的默认亮度

    //手动模式
    var defSliderW = 46  //第三个光的默认亮度
    var defSlider0 = 11  //第二个光的默认亮度
    var defSliderR = 23  //第四个光的默认亮度
    var defSliderG = 26  //第五个光的默认亮度
    var defSliderB = 9  //默认亮度
    var defSliderF = 1  //默认亮度

    @Deprecated(message = "...")
    fun setTypeFile(type: String): LampType {
        type_file_prefix = type
        // Copies the prefix into the Bluetooth name only when that name is empty, so a name set
        // earlier is kept.
        if (TextUtils.isEmpty(type_ble_name)) {
            type_ble_name = type_file_prefix
        }
        return this
    }

    fun setPower(p: Double): LampType {
        this.maxPower = p
        return this
    }

    fun setBleName(name: String): LampType {
        this.type_ble_name = name
        return this
    }

    fun setFunMaxPower_2(power: Double): LampType {
        funMaxPower = power
        return this
    }

    fun setCustomMinPower_2(power: Double): LampType {
        this.customMinPower = power
        return this
    }

    val id: String
        get() = this.type_ble_name

    /**
     * 使用的ui 模式
     */
    private var viewTypeCache: ViewTypeEnum? = null

    val viewType: ViewTypeEnum
        get() {
        // Once a match is cached, it is returned even if type_ble_name changes later.
        if (viewTypeCache != null) {
            return viewTypeCache!!
        }
        val lampViewTypeEnum = ViewTypeEnum.values().firstOrNull {
            var result = false
            for (deviceName in it.deviceName) {
                // This is a substring test, so an entry "WRG" would match the name "WRG-140". The
                // first enum value in declaration order with any matching entry wins.
                result = type_ble_name.contains(deviceName)
                if (result) {
                    break
                }
            }
            result
        }
        if (lampViewTypeEnum != null) {
            viewTypeCache = lampViewTypeEnum
            return lampViewTypeEnum
        }
        // With no match nothing is cached, so the toast repeats on every read and WRGB is
        // returned.
        ToastUtil.show("无该型号界面，请先添加！！")
        return viewTypeCache ?: ViewTypeEnum.WRGB
        }
}
