package com.ixreno.qunchen.aquariumlamp.net.bean

import com.ixreno.qunchen.aquariumlamp.util.AppUtil

class AddBean {
    //手机系统
    var mobilesys = "Android"
    //APP 版本号
    var appver = AppUtil.getAppVersion()
    //手机唯一识别码
    var mobilecode = "手机蓝牙MAC"
    //设备蓝牙mac地址，多个设备用逗号隔开
    var eqpmac = "设备蓝牙mac地址 多个设备用逗号隔开"
    //设备名称
    var eqpname = "设备名称"
    //设备类型 灯/气泵/定时插座/过滤桶/降温风扇/加热棒
    var eqptype = "设备类型 灯/气泵/定时插座/过滤桶/降温风扇/加热棒"
    //设备型号
    var eqpmodel = "设备型号"
    //设备标称功率
    var eqppower = "设备标称功率"
    //鱼缸大小
    var fishbowl = "鱼缸大小"
    //任务计划，没有的话传空{}
    var task = "{}"
}
