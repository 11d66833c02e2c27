/*
 * Holds one Otto Bus instance that every caller shares for posting and subscribing.
 */
package com.ixreno.qunchen.aquariumlamp.util

import com.squareup.otto.Bus

object BusProvider {
    private val bus = Bus()

    fun getBus() = bus
}
