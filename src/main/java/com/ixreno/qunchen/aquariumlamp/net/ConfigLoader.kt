/*
 * Builds JSON request bodies from aquarium and device data, posts them through a Retrofit
 * ConfigService, and downloads binary files to disk. addJourney loads the aquarium from
 * AquariumDaoUtil, reads MACs and tank size from its first device group, and encodes each trip as
 * a keyed string under "task". delAquarium and connectDevice send the same Gson-serialized MacBean
 * built by getMacBean, while bandDevice adds phone and app details to its own JSON. downloadBin
 * fetches the body on the io scheduler and writes it on the computation scheduler. callFinish or
 * callBackErr then reports the result to the listener on the main thread.
 */
package com.ixreno.qunchen.aquariumlamp.net

import android.util.Log
import com.blankj.utilcode.util.FileUtils
import com.ixreno.qunchen.aquariumlamp.dao.AquariumDaoUtil
import com.ixreno.qunchen.aquariumlamp.entity.AquariumBean
import com.ixreno.qunchen.aquariumlamp.entity.DeviceBean
import com.ixreno.qunchen.aquariumlamp.entity.config.FramContent
import com.ixreno.qunchen.aquariumlamp.net.bean.MacBean
import com.ixreno.qunchen.aquariumlamp.net.down.APIDownload
import com.ixreno.qunchen.aquariumlamp.net.down.DownloadListener
import com.ixreno.qunchen.aquariumlamp.net.util.BaseLoader
import com.ixreno.qunchen.aquariumlamp.net.util.RetrofitServiceManager
import com.ixreno.qunchen.aquariumlamp.util.AppUtil
import com.google.gson.Gson
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import org.json.JSONObject

/**
 * 配置加载类，单例
 */
class ConfigLoader private constructor() : BaseLoader() {
    /**
     * Retrofit proxy that every posting method below sends its "val" form field through.
     */
    private val mService: ConfigService = RetrofitServiceManager.getInstance().create(ConfigService::class.java)

    private val mDownloadService: ConfigService = RetrofitServiceManager.getInstance().create(ConfigService::class.java)

    /**
     * The lazy delegate uses synchronized mode, so concurrent first calls to INSTANCE still share
     * one ConfigLoader.
     */
    companion object {
        /**
         * 以下是Kotlin的单例写法
         */
        val INSTANCE: ConfigLoader by lazy (LazyThreadSafetyMode.SYNCHRONIZED){ ConfigLoader()}
    }

    /**
     * 添加行程
     * id: 鱼缸的id
     * tripList: 行程列表
     * isOpen: 是否是自由模式行程
     */
    fun addJourney(id: Long, tripList: List<FramContent>, isOpen: Boolean): Observable<String> {
        // 1.数据处理
        val jsonObj = JSONObject()
        // 获取设备数据
        val aquarium: AquariumBean = AquariumDaoUtil.getInstance().getAquarium(id) ?: AquariumBean()
        // 根据索引0的分组信息设置参数，实际上只有一个自定义.临时
        var i = 0
        // If the aquarium has no groups, eqpmacs and fishbowl are left out and only task is sent;
        // otherwise fishbowl reads like "60x30x40" for length 60, width 30 and height 40.
        if (aquarium.deviceGroupList.size > 0) {
            // Only index 0 is read, so devices in any later group are not included in eqpmacs.
            val deviceGroup = aquarium.deviceGroupList[0]
            // 1.获取分组下所有灯的mac
            // MACs are joined with commas, e.g. AA:BB and CC-DD become AABB,CCDD once colons
            // and dashes are stripped.
            var strMac = deviceGroup.deviceList.joinToString(",") { it.mac }
            // 处理成app需要格式的mac
            strMac = strMac.replace(":", "").replace("-", "")
            jsonObj.put("eqpmacs", strMac)
            // 2.获取鱼缸的尺寸
            jsonObj.put("fishbowl", aquarium.length.toString() + "x" + aquarium.width.toString()
                + "x" + aquarium.height.toString())
        }
        // 3.获取行程的IP值
        val taskObj = JSONObject()
        // 判断自由模式还是紧凑型模式
        val modeStr = if (isOpen) "Open" else "propress"
        // Keys are the mode prefix plus a running index starting at 0, so two free-mode trips
        // become Open0 and Open1, and compact ones become propress0 and propress1.
        for (bean in tripList){
            val key = modeStr + i
            // start和end直接处理成字符串
            val startStr = bean.startTime
            val endStr = bean.endTime

            // 配置了 O、W、R、G、F、P数据
            val config = bean.config
            // The values are concatenated in the order O, W, G, R, F, P, not in the order they are
            // read here.
            val colorO =config.color_O
            val colorW =config.color_W
            val colorG =config.color_G
            val colorR =config.color_R
            val fan =config.fan
            val power = config.power

            // 拼接行程字符串
            val trip =  "开始时间:" + startStr + ",结束时间:" + endStr +
                ",O=" + colorO + ",W=" + colorW + ",G=" + colorG + ",R=" + colorR +
                ",F=" + fan + ",P=" + power

            // Each value is one flat string holding the labelled start and end time followed by
            // the six settings, and the server receives it unparsed.
            taskObj.put(key, trip)
            i++
        }
        // All trips go into a single nested object, so an empty tripList still sends "task":{}.
        jsonObj.put("task", taskObj)
        val jsonStr = jsonObj.toString()
        // The map lambda ends with "", so subscribers always receive an empty string whatever the
        // server returns.
        return observe(mService.addJourney(jsonStr)).map {
            it?.toString()
            ""
        }
    }

    /**
     * 删除鱼缸
     */
    fun delAquarium(deviceList: List<DeviceBean>): Observable<String>{
        // Sends the same MacBean payload as connectDevice, but to the "del" endpoint.
        val macBean = getMacBean(deviceList)
        val json = Gson().toJson(macBean)
        return observe( mService.delAquarium(json)).map { response ->
            response?.toString()
        }
    }

    /**
     * 连接设备
     */
    fun connectDevice(deviceList: List<DeviceBean>): Observable<String>{
        val macBean = getMacBean(deviceList)
        val json = Gson().toJson(macBean)
        return observe(mService.connectDevice(json)).map { response ->
            response?.toString()
        }
    }

    /**
     * 绑定设备到服务器
     */
    fun bandDevice(deviceList: List<DeviceBean>): Observable<String>{
        // The MAC, name and version lists are built in the same order, so position n in eqpmacs,
        // eqpnames and eqpvers refers to the same device.
        val macList = ArrayList<String>()
        val nameList = ArrayList<String>()
        for(device in deviceList){
            val mac = device.mac
            macList.add(mac)
            val name = device.name
            nameList.add(name)
        }

        val jsonObj = JSONObject()
        jsonObj.put("mobilesys", AppUtil.mobilesys)
        jsonObj.put("appver", AppUtil.getAppVersion())
        jsonObj.put("mobilecode", AppUtil.getBtAddress())
        // Only colons are stripped here, whereas addJourney also removes dashes.
        jsonObj.put("eqpmacs",macList.joinToString(",").replace(":",""))
        jsonObj.put("eqpnames",nameList.joinToString(","))
        jsonObj.put("eqpvers",deviceList.joinToString(",") { it.versionType })
        val json = jsonObj.toString()
        // Logs the full request body, including the phone's Bluetooth address.
        Log.e("bandDevice",json)
        return observe(mService.band(json)).map { response ->
            response?.toString()
        }
    }

    /**
     * 下载bin文件
     */
    fun downloadBin(url:String, savePath: String, back: DownloadListener<InputStream>): Observable<InputStream>{
        // Because doOnNext runs writeFile before emitting, a successful write has already consumed
        // and closed the InputStream that reaches the main thread.
        return APIDownload.instance.getAPIServer(back)
            .downloadFile(url)
            .subscribeOn(Schedulers.io())
            .unsubscribeOn(Schedulers.io())
            .map { responseBody -> responseBody.byteStream() }
            .observeOn(Schedulers.computation())
            .doOnNext {inputstream-> writeFile(inputstream, savePath, back) }
            .observeOn(AndroidSchedulers.mainThread())
    }

    private fun writeFile(inputString: InputStream, filePath: String, back: DownloadListener<InputStream>) {
        val file = File(filePath)
        // Either branch ensures no old content remains at the path; FileOutputStream then opens
        // the file for writing from the start.
        if (file.exists()) {
            file.delete()
        } else {
            FileUtils.createFileByDeleteOldFile(filePath)
        }
        try {
            val outString = FileOutputStream(file)
            // Copies in 1024-byte chunks until read returns -1; a 2500-byte body is written as
            // 1024, 1024 and 452 bytes.
            val buf = ByteArray(1024)
            var len = 0
            while (true) {
                len = inputString.read(buf)
                if (len == -1) break
                outString.write(buf, 0, len)
            }
            inputString.close()
            outString.close()
            // Called only after both streams are closed, so the listener sees a complete file.
            callFinish(filePath, back)
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
            callBackErr("没有找到文件",back)
        } catch (e: IOException) {
            e.printStackTrace()
            callBackErr("IO异常",back)
        }
    }

    /**
     * Observable.just with observeOn moves the error message onto the main thread, because
     * writeFile runs on the computation scheduler.
     */
    private fun <T>callBackErr(errMsg: String, back: DownloadListener<T>) {
        Observable.just(errMsg)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<String> {
                override fun onNext(t: String) {
                    back.onError(t)
                }
                override fun onComplete() {
                }
                override fun onError(e: Throwable) {
                    back.onError(e.toString())
                }
                override fun onSubscribe(d: Disposable) {
                }

            })
    }

    /**
     * Delivers the saved path to onDownloadFinish on the main thread; errors on this hop are
     * ignored.
     */
    private fun <T>callFinish(filePath: String, back: DownloadListener<T>) {
        Observable.just(filePath)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<String> {
                override fun onNext(t: String) {
                    back.onDownloadFinish(t)
                }
                override fun onComplete() {
                }
                override fun onError(e: Throwable) {
                }
                override fun onSubscribe(d: Disposable) {
                }

            })
    }

    /**
     * For example, "AA:BB:CC" and "DD:EE:FF" become "AABBCC,DDEEFF"; an empty list gives an empty
     * string.
     */
    private fun getMacBean(deviceList: List<DeviceBean>): MacBean {
        val macList = ArrayList<String>()
        for(device in deviceList){
            val mac = device.mac
            macList.add(mac)
        }
        var strMac = macList.joinToString(",")
        strMac = strMac.replace(":","")
        Log.e("connectDevice","格式化后：$strMac")
        return MacBean(strMac)
    }
}
