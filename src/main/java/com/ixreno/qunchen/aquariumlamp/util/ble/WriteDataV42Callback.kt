/*
 * Turns the fastble write outcome into BleWriteListener.onComplete: false on failure and true on
 * success. Both cases are logged.
 */
package com.ixreno.qunchen.aquariumlamp.util.ble

import android.util.Log
import com.clj.fastble.callback.BleWriteCallback
import com.clj.fastble.exception.BleException

internal class WriteDataV42Callback(private val listener : BleWriteListener?) : BleWriteCallback(){


    override fun onWriteFailure(exception: BleException?) {
        Log.e("writeDataV4_2 ", ":onWriteFailure $exception")
        listener?.onComplete(false)
    }

    /**
     * The success callback fires once for each reported packet, so the listener may be called more
     * than once.
     */
    override fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray?) {
        Log.e("writeDataV4_2","onWriteSuccess")
        listener?.onComplete(true)
    }

}
