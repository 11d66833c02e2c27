/*
 * Connection callback: success or error per MAC address, plus completion.
 */
package com.ixreno.qunchen.aquariumlamp.util.ble

interface BleConnectListener{
    fun onError(mac:String)
    fun onSuccess(mac:String)
    fun onComplete()
}
