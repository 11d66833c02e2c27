/*
 * Receives a read result: DeviceStateData on success, nothing on failure.
 */
package com.ixreno.qunchen.aquariumlamp.util.ble

interface BleReadListener {
    fun onSuccess(data: DeviceStateData) // 读取成功
    fun onFailure() // 读取失败
}
