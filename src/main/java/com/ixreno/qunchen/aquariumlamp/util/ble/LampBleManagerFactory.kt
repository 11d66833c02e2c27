/*
 * Returns a new LampBleManager every time it is invoked as a function.
 */
package com.ixreno.qunchen.aquariumlamp.util.ble

internal object LampBleManagerFactory :()->LampBleManager  {
    override fun invoke(): LampBleManager {
        return LampBleManager()
    }

}
