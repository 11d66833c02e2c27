/*
 * Loads JSON config files from the app's assets and picks entries out of the loaded configs.
 * getJsonFile reads an asset into one string, and getJsonObject parses that string with Gson. On
 * failure, either one shows a toast and gives null or an empty string. The near-data helpers then
 * pick the entry whose key, power or fan value is closest to a target.
 */
package com.ixreno.qunchen.aquariumlamp

import android.content.Context
import android.util.Log

import com.ixreno.qunchen.aquariumlamp.entity.config.AllConfig
import com.ixreno.qunchen.aquariumlamp.entity.config.Link
import com.ixreno.qunchen.aquariumlamp.util.ToastUtil
import com.google.gson.Gson

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader

object ConfigTool {

    /**
     * A missing asset reaches Gson as an empty string, which Gson parses to null, so callers get
     * null for both missing and malformed files.
     */
    fun <T> getJsonObject(context: Context, fileName: String, c: Class<T>): T? {
        Log.e("getJsonObject", fileName)
        var config: T?
        try {
            config = Gson().fromJson<T>(getJsonFile(context, fileName), c)

        } catch (e: Exception) {
            e.printStackTrace()
            ToastUtil.show("配置文件数据格式错误：$e")
            config = null
        }

        return config
    }

    /**
     * 读取json数据
     */
    fun getJsonFile(context: Context, fileName: String): String {
        try {
            //读取文件流
            val stringBuilder = StringBuffer()
            val assetManager = context.assets
            val bf = BufferedReader(InputStreamReader(assetManager.open(fileName)))
            while (true) {
                // readLine drops line breaks, so lines are joined with nothing between them.
                val line = bf.readLine() ?: break
                stringBuilder.append(line)
            }
            bf.close()
            return stringBuilder.toString()

        } catch (e: IOException) {
            e.printStackTrace()
            ToastUtil.show("配置文件不存在：$e")
            Log.e("文件未找到：", e.toString())
        } catch (e: Exception) {
            e.printStackTrace()
            ToastUtil.show("配置文件不存在：$e")
            Log.e("文件未找到：", e.toString())
        }
        return ""

    }

    fun getNumberNearData(maps: Map<Int, Link>, target: Int): Link? {
        if (maps.isEmpty()) {
            return null
        }
        // Only keys within 1000 of target can win, otherwise null is returned. With <=, ties go to
        // the later entry: keys 10 and 20 with target 15 both differ by 5, so the one iterated
        // last wins.
        var near = 1000
        var linkNear: Link? = null
        for ((key, value) in maps) {
            var t = Math.abs(key - target)
            if (t <= near) {
                near = t
                linkNear = value
            }
        }
        return linkNear
    }

    fun getPowerNearData(list: List<AllConfig>, target: Int): AllConfig? {
        if (list.isEmpty()) {
            return null
        }
        var near = 1000.0
        // Falls back to the first item when no power lies within 1000 of target.
        var index = list[0]
        for (tt in list) {
            var t = Math.abs(tt.power - target)
            if (t <= near) {
                near = t
                index = tt
            }
        }
        return index
    }

    fun getFunNearData(list: List<AllConfig>, target: Int): AllConfig? {
        if (list.isEmpty()) {
            return null
        }
        var near = 1000
        var index = list[0]
        for ((i, value) in list.withIndex()) {
            var t = Math.abs(value.fan - target)
            // Strict < keeps the first of equally close fans, unlike the helpers above.
            if (t < near) {
                near = t
                index = value
            }
        }
        return index
    }

    fun getCustomDefaultData(number: String, list: List<AllConfig>): AllConfig? {
        // Numbers other than 1 to 4 give an empty default, so list[0] is returned unless some
        // item's number is empty. The list must not be empty, since list[0] is read first.
        var defaultNumber = when (number) {
            "1" -> "6"
            "2" -> "17"
            "3" -> "23"
            "4" -> "39"
            else -> ""
        }
        var index = list[0]
        for ((i, value) in list.withIndex()) {
            if (value.number == defaultNumber) {
                index = value
                break
            }

        }
        return index
    }

}
