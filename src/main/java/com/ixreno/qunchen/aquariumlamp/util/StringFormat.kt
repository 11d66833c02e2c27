/*
 * Zero-pads to two digits, so formatTime(9, 5) gives 09:05; values of 100 or more keep all their
 * digits.
 */
package com.ixreno.qunchen.aquariumlamp.util

object StringFormat {
    fun format2(data:Int):String  = "%02d".format(data)

    fun formatTime(hour:Int,minute:Int) = format2(hour) +":"+format2(minute)
}
