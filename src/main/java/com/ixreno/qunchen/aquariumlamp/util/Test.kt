/*
 * Holds a test function whose body is empty, so calling it has no effect.
 */
package com.ixreno.qunchen.aquariumlamp.util

object Test {

    fun test() {
    }
}
