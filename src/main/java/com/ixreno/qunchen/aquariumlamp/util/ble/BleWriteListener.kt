/*
 * Single callback reporting whether a write finished successfully.
 */
package com.ixreno.qunchen.aquariumlamp.util.ble

interface BleWriteListener {
    fun onComplete(isSuccess: Boolean)
}
