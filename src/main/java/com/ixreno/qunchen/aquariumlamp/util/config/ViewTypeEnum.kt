package com.ixreno.qunchen.aquariumlamp.util.config

/**
 * The screen layout a lamp gets. LampType.viewType takes the first constant, in this order, with a
 * device name contained in the lamp's type_ble_name, so AT3 stands before AT; a name that matches
 * none gets WRGB.
 */
enum class ViewTypeEnum(val deviceName: Array<String>) {
    RGB(arrayOf("RGB-")),
    N1(arrayOf("N1-")),
    N3(arrayOf("N3-")),
    N5(arrayOf("N5-")),
    S2(arrayOf("S2-")),
    S4(arrayOf("S4-")),
    AT3(arrayOf("AT3")),
    AT(arrayOf("AT1", "AT2", "LB-116Z-NT1-Z0")),
    WRGB(arrayOf("WRG"))
}
