/*
 * Holds a device MAC and whether it is connected; both fields stay mutable after construction.
 */
package com.ixreno.qunchen.aquariumlamp.event

class DeviceStateEvent{
    var mac: String
    var isConnect: Boolean

    constructor(mac: String, isConnect: Boolean) {
        this.mac = mac
        this.isConnect = isConnect
    }
}
