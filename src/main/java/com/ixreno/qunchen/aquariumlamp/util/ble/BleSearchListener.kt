/*
 * Scan callback with start/stop hooks and per-device details, including MAC and signal strength.
 */
package com.ixreno.qunchen.aquariumlamp.util.ble

interface BleSearchListener {
    fun onDiscover(
        mac: String,
        name: String?,
        isCompanyFilter: Boolean,
        type: String,
        rssi: Int, // 信号强度
    )
    fun start()
    fun stop()
}
