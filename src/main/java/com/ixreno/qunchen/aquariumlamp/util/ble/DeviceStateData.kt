package com.ixreno.qunchen.aquariumlamp.util.ble

import java.io.Serializable

/**
 * One lamp's state as read back from its status characteristic (FFEF). Stored with its group as
 * JSON and posted on the bus as an event.
 */
data class DeviceStateData(
    var mac: String = "",
    /** 0 idle, 1 program running, 2 open-tank running */
    var workMode: Int = 0,
    /** 1 on, 0 off */
    var powerOnOff: Int = 0,
    /** 1 while the lamp is in temporary mode */
    var temporaryMode: Int = 0
) : Serializable
