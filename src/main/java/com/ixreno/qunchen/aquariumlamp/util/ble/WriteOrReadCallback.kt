/*
 * A write callback that takes no action on either success or failure.
 */
package com.ixreno.qunchen.aquariumlamp.util.ble

import com.clj.fastble.callback.BleWriteCallback
import com.clj.fastble.exception.BleException

internal class WriteOrReadCallback:BleWriteCallback() {
    override fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray?) {
    }

    override fun onWriteFailure(exception: BleException?) {
    }


}
