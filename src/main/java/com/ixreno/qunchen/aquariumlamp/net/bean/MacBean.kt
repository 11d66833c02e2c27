/*
 * Request body carrying device Bluetooth MAC addresses, joined by commas.
 */
package com.ixreno.qunchen.aquariumlamp.net.bean

class MacBean(
        //设备蓝牙mac地址，多个设备用逗号隔开
        var eqpmacs: String

)
