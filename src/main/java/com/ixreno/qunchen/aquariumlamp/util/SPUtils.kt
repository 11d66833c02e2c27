package com.ixreno.qunchen.aquariumlamp.util

import android.content.Context

/**
 * Small values kept in one SharedPreferences file. The type of the default picks the getter:
 * String, Boolean, Int, Long or Float.
 */
object SPUtils {
    private const val FILE_NAME = "share_data"

    fun put(context: Context?, key: String, value: Any) {
        val editor = context!!.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit()
        when (value) {
            is String -> editor.putString(key, value)
            is Boolean -> editor.putBoolean(key, value)
            is Int -> editor.putInt(key, value)
            is Long -> editor.putLong(key, value)
            is Float -> editor.putFloat(key, value)
            else -> editor.putString(key, value.toString())
        }
        editor.commit()
    }

    fun get(context: Context?, key: String, defaultObject: Any): Any? {
        val sp = context!!.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
        return when (defaultObject) {
            is String -> sp.getString(key, defaultObject)
            is Boolean -> sp.getBoolean(key, defaultObject)
            is Int -> sp.getInt(key, defaultObject)
            is Long -> sp.getLong(key, defaultObject)
            is Float -> sp.getFloat(key, defaultObject)
            else -> defaultObject
        }
    }
}
