/*
 * Supplies identifiers for the running app and device, all through the application instance in
 * MyApplication. getAppVersion reads the installed version name. getMobileKeys returns a random
 * key that is generated once and then kept through SPUtils under APP_mobile_keys. getBtAddress
 * tries to read the Bluetooth adapter address by reflection and falls back to that stored key.
 * getUUID makes the key text.
 */
package com.ixreno.qunchen.aquariumlamp.util

import android.bluetooth.BluetoothAdapter
import android.content.pm.PackageManager
import android.text.TextUtils

import com.ixreno.qunchen.aquariumlamp.MyApplication

import java.util.UUID

import net.vidageek.mirror.dsl.Mirror

object AppUtil {
    val mobilesys = "Android"
    var blueToothAddress = ""

    fun getAppVersion(): String {
        val manager = MyApplication.mInstance.packageManager
        try {
            // A missing version name yields an empty string, the same result as when the package
            // lookup fails.
            return manager.getPackageInfo(MyApplication.mInstance.packageName, 0).versionName ?: ""
        } catch (e: PackageManager.NameNotFoundException) {
            return ""
        }
    }

    fun getMobileKeys(): String {
        // The first call finds nothing stored, so it creates a key with getUUID and saves it;
        // later calls, including the getBtAddress fallback, return that same key.
        var key = SPUtils.get(MyApplication.mInstance, "APP_mobile_keys", "") as String
        if (TextUtils.isEmpty(key)) {
            key = getUUID()
            SPUtils.put(MyApplication.mInstance, "APP_mobile_keys",key)
        }
        return key
    }

    fun getBtAddress(): String {
        try {
            val btAdapter = BluetoothAdapter.getDefaultAdapter()
            // Read the adapter's hidden service by reflection and ask it for the address
            val mService = Mirror().on(btAdapter).get().field("mService")
            if (mService != null) {
                val address = Mirror().on(mService).invoke().method("getAddress").withoutArgs()
                // Only a String result is used; colons and dashes are stripped, so only the
                // address digits remain.
                if (address != null && address is String) {
                    val strAddress = address
                            .replace(":", "")
                            .replace("-", "")
                    return strAddress
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Reached when the field is null, the result is not a String, or any reflective call
        // throws; the stored key then stands in for the address.
        return getMobileKeys()
    }


    /**
     * Walks the first half of a random UUID string (18 of its 36 characters) backwards, drops
     * dashes and collects the rest from buff[1]. With the usual 8-4-4-4-12 layout that leaves 16
     * hex digits, e.g. 12345678-abcd-ef01-... gives 10fedcba87654321.
     */
    fun getUUID() = UUID.randomUUID().toString().run {
        val buff = CharArray(32)
        var n = 1
        var v = length shr 1
        while (v > 0) {
            v--
            if (0.toChar() == get(v)) continue
            if ('-' == get(v)) continue
            buff[n++] = get(v)
        }
        String(buff, 1, n - 1)
    }
}
