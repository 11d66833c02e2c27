/*
 * Serializable holder of one lamp state: switch, modes, change speed and PWM levels for the O, W,
 * G and R channels and the fan. toString prints everything but MAX_TIME. The no-arg constructor
 * keeps the defaults; the five-argument one sets only the PWM levels.
 */
package com.ixreno.qunchen.aquariumlamp.util.ble

import java.io.Serializable

class FFF1Data : Serializable {
    val MAX_TIME:Int = 65535 // 最大65535


    var type = "WRG"// 类型
    /** 开关状态 1开 0关
     */
    var switch: Int = 1
    var temporaryMode = 0  // 临时模式
    var jumpType = 0    // 跳转模式
    var changeSpeed:Int = 1000 // 变化速度
    var pwm_O:Int = 0
    var pwm_w:Int = 0
    var pwm_g:Int = 0
    var pwm_r :Int= 0
    var pwm_f:Int = 0          // 风扇
    var backSenceTime:Int = 60 * 15

    constructor()
    constructor(o: Int, w: Int, g: Int, r: Int, f: Int) {
        pwm_O = o
        pwm_w = w
        pwm_g = g
        pwm_r = r
        pwm_f = f
    }


    override fun toString(): String {
        return "FFF1Data(type='$type', switch=$switch, temporaryMode=$temporaryMode, jumpType=$jumpType, changeSpeed=$changeSpeed, pwm_O=$pwm_O, pwm_w=$pwm_w, pwm_g=$pwm_g, pwm_r=$pwm_r, pwm_f=$pwm_f, backSenceTime=$backSenceTime)"
    }


}
