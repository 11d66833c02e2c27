package com.ixreno.qunchen.aquariumlamp.util.oad

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.os.Handler
import com.ixreno.qunchen.aquariumlamp.MyApplication
import java.util.UUID

/**
 * TI OAD (CC2541) over the raw BluetoothGatt. The image header goes to the identify
 * characteristic, then the whole image follows in 16-byte blocks, each led by its 2-byte
 * little-endian block number, one block every `interval` ms. FastBle owns the gatt's callback,
 * so the blocks are streamed on that timer instead of waiting for acknowledgements.
 * Progress goes to the caller's Handler: 1 started, 2 progress (arg1 = percent), 3 block write
 * failed, 4 identify write failed, 5 done.
 */
class OadManager private constructor() {

    companion object {
        private val manager = OadManager()

        fun getInstance(): OadManager = manager

        // The image header: crc(2), crc shadow(2), ver(2), len(2, in 4-byte words), uid(4), res(4).
        private const val HEADER_SIZE = 16
        private const val BLOCK_SIZE = 16
    }

    private var gatt: BluetoothGatt? = null
    private var identifyChar: BluetoothGattCharacteristic? = null
    private var blockChar: BluetoothGattCharacteristic? = null

    fun initCharacteristic(gatt: BluetoothGatt?, service: String, notify: String, block: String) {
        this.gatt = gatt
        val oadService = gatt?.getService(UUID.fromString(service))
        identifyChar = oadService?.getCharacteristic(UUID.fromString(notify))
        blockChar = oadService?.getCharacteristic(UUID.fromString(block))
        blockChar?.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
    }

    /**
     * The image is the asset "ota/<fileName>". The blocks run on the given handler, so removing
     * its callbacks stops the transfer.
     */
    fun startUpdate(loader: AssetFileLoad, fileName: String, handler: Handler, interval: Int) {
        val image = loader.loadFile("ota/$fileName", MyApplication.mInstance)
        val words = (image[6].toInt() and 0xFF) or ((image[7].toInt() and 0xFF) shl 8)
        val blocks = words * 4 / BLOCK_SIZE
        // ver, len, uid and res tell the lamp which image follows.
        if (!write(identifyChar, image.copyOfRange(4, HEADER_SIZE))) {
            handler.sendEmptyMessage(4)
            return
        }
        handler.sendEmptyMessage(1)
        handler.postDelayed(object : Runnable {
            var index = 0

            override fun run() {
                val block = byteArrayOf(index.toByte(), (index shr 8).toByte()) +
                        image.copyOfRange(index * BLOCK_SIZE, (index + 1) * BLOCK_SIZE)
                if (!write(blockChar, block)) {
                    handler.sendEmptyMessage(3)
                    return
                }
                index++
                handler.obtainMessage(2, index * 100 / blocks, 0).sendToTarget()
                if (index < blocks) {
                    handler.postDelayed(this, interval.toLong())
                } else {
                    handler.sendEmptyMessage(5)
                }
            }
        }, interval.toLong())
    }

    private fun write(characteristic: BluetoothGattCharacteristic?, value: ByteArray): Boolean {
        characteristic ?: return false
        characteristic.setValue(value)
        return gatt?.writeCharacteristic(characteristic) ?: false
    }
}
