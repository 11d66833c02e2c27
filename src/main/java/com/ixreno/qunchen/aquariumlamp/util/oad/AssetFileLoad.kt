package com.ixreno.qunchen.aquariumlamp.util.oad

import android.content.Context

/**
 * Reads firmware images shipped in the assets.
 */
class AssetFileLoad {

    /**
     * The whole asset at path, e.g. "ota/CC2541ImageB_AT1PRO100T0.bin".
     */
    fun loadFile(path: String, context: Context?): ByteArray {
        return context!!.assets.open(path).use { it.readBytes() }
    }
}
