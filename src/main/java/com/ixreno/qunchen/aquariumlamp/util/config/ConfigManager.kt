/*
 * Loads lamp configuration from JSON asset files through ConfigTool and caches it by the lamp's
 * Bluetooth name. At construction the lamp-type table is filled from 0_config.json, or from
 * built-in entries when that yields nothing; each type supplies the prefix from which every other
 * file name is built. getData lazily creates a ConfigBean per name, and its all-config map is the
 * lookup source for custom lists, default colours, init values and power searches. Custom,
 * open-tank and mode results are then cached inside that bean. setDeviceCount drops the whole
 * cache, so power splits computed before it are recomputed on the next request.
 */
package com.ixreno.qunchen.aquariumlamp.util.config

import android.text.TextUtils
import android.util.Log
import com.ixreno.qunchen.aquariumlamp.ConfigTool
import com.ixreno.qunchen.aquariumlamp.MyApplication
import com.ixreno.qunchen.aquariumlamp.entity.AquariumBean
import com.ixreno.qunchen.aquariumlamp.entity.config.AllConfig
import com.ixreno.qunchen.aquariumlamp.entity.config.BeanAll
import com.ixreno.qunchen.aquariumlamp.entity.config.ConfigBean
import com.ixreno.qunchen.aquariumlamp.entity.config.FramContent
import com.ixreno.qunchen.aquariumlamp.entity.config.FramMode
import com.ixreno.qunchen.aquariumlamp.entity.config.Link
import com.ixreno.qunchen.aquariumlamp.entity.config.SPMode
import com.ixreno.qunchen.aquariumlamp.util.Constants
import com.ixreno.qunchen.aquariumlamp.util.CopyUtil
import com.ixreno.qunchen.aquariumlamp.util.ToastUtil
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * Only reachable through getInstance, because the constructor is private; the init block reads the
 * type file once per instance.
 */
class ConfigManager private constructor(){

    /**
     * Per-lamp cache keyed by Bluetooth name; entries are added by getData and all removed by
     * setDeviceCount.
     */
    private val mData = LinkedHashMap<String, ConfigBean>()
    /**
     * Divisor that splits scheme power across lamps in getOpenData and getModelData; with 0 the
     * Double division gives infinity, which toInt turns into Int.MAX_VALUE.
     */
    private var mDeviceCount = 1
    private var mAquriums = AquariumBean()
    /**
     * Lamp types keyed by type_ble_name; insertion order decides ties in getLampTypeFromBleName,
     * where the earlier entry of equal length is kept.
     */
    private val mAllLampType = LinkedHashMap<String, LampType>()
    /**
     * Parsed list from 0_config.json; stays null when the file text is empty and becomes an empty
     * list after a parse error.
     */
    var list:List<LampType>? = null

    init {
        val json = ConfigTool.getJsonFile(MyApplication.mInstance, "0_config.json")
        if (!TextUtils.isEmpty(json)) {
            val gson = Gson()
            try {
                // The TypeToken makes Gson build LampType elements rather than generic maps.
                list = gson.fromJson(json, object : TypeToken<List<LampType>>(){}.type)
                // A null result from Gson is iterated as an empty list.
                for (type in list ?: ArrayList()) {
                    // A later entry with the same type_ble_name replaces an earlier one.
                    mAllLampType[type.type_ble_name] = type
                }
            } catch (e: Exception){
                ToastUtil.show("0_config.json 文件格式有误，请检查！")
                list = ArrayList()
            }
            Log.e("ConfigManager", "总共配置文件数量：${list?.size}")
        }

        // Used only when the file gave no types; it includes WRG-140-P0, the key that getLampType
        // and getLampTypeFromBleName fall back to.
        if (mAllLampType.isEmpty()) {
            // Keyed by type_ble_name, as the entries read from the file are.
            mAllLampType["WRG-140-P0"] = LampType().setTypeFile("WRG").setBleName("WRG-140-P0")
            mAllLampType["WRG65-P0"] = LampType().setPower(65.0).setTypeFile("WRG65-P0").setBleName("WRG65-P0")
            mAllLampType["RGB-50-P0"] = LampType().setPower(50.0).setTypeFile("RGB-50-P0").setBleName("RGB-50-P0")
            mAllLampType["AT1PRO-100-T0"] = LampType().setPower(100.0).setTypeFile("AT1PRO-100-T0").setBleName("AT1PRO-100-T0")
            mAllLampType["AT3PRO-65-Z0"] = LampType().setPower(65.0).setTypeFile("AT3POR-65-Z0").setBleName("AT3PRO-65-Z0")
            mAllLampType["AT2PRO-70-T0"] = LampType().setPower(70.0).setTypeFile("AT2PRO-70-T0").setBleName("AT2PRO-70-T0")
            mAllLampType["AT3PRO-65-T0"] = LampType().setPower(65.0).setTypeFile("AT3POR-65-T0").setBleName("AT3PRO-65-T0")
        }
    }

    companion object {
        /**
         * SYNCHRONIZED makes concurrent first calls to getInstance build a single instance.
         */
        private val mInstance: ConfigManager by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            ConfigManager()
        }

        fun getInstance() = mInstance
    }

    /**
     * 清空缓存的配置，并记录灯的数量和方案
     */
    fun setDeviceCount(count: Int, aqurium: AquariumBean){
        // Clearing here means every cached list, open-tank list and mode is rebuilt with the new
        // count and power on next use.
        mData.clear()
        mDeviceCount = count
        mAquriums = aqurium
    }

    /**
     * Caches the list for a colour number in the lamp's ConfigBean; an empty cached list counts as
     * missing, so a lamp without the custom file re-reads it on every call.
     */
    public fun getCustomBean(bleName: String, number: String): List<AllConfig> {
        //获取原始数据
        val data = getData(bleName)
        //判断是否已经形成自定义数据列表
        val cached = data.data[number]
        if (cached != null && cached.isNotEmpty()) {
            return data.data[number]!!
        } else {
            // data.lampType holds the same bleName that getData stored, so the private overload
            // resolves the same file prefix.
            val customBean = getCustomBean(data.lampType, number, data.allData)
            data.data[number] = customBean

            return customBean
        }

    }

    /**
     * 获取自定义数据，all_data为总文件数据，如自定义文件不存在则返回空集合
     */
    private fun getCustomBean(bleName: String, color: String, all_data: Map<String, AllConfig>): List<AllConfig> {
        //获取颜色字典
        var fileName = getCustomFileName(bleName, color)
        val customData: SPMode? = ConfigTool.getJsonObject(MyApplication.mInstance,
                fileName, SPMode::class.java)
        // Order follows the custom file and serials absent from all_data are dropped; e.g. serials
        // 3, 7, 9 with only 3 and 9 in all_data give the configs for 3 and 9.
        if (customData?.list != null) {
            val resultList = ArrayList<AllConfig>()
            for (data in customData.list) {
                if (all_data.containsKey(data.serial)){
                    resultList.add(all_data.getValue(data.serial))
                }
            }
            return resultList
        } else{
            //没有获取到数据则返回空
            return ArrayList()
        }
    }

    /**
     * 获取文件默认前缀，需要再其基础上构造文件名称
     */
    private fun getFileNamePrefix(bleName: String): String {
        // getLampType returns the WRG-140-P0 type for unknown names, so unknown lamps read that
        // type's files.
        val model = getLampType(bleName)
        return model.type_file_prefix
    }

    /**
     * 三分色，全部数值都在此确定
     */
    private fun getAllConfig(bleName: String): Map<String, AllConfig> {
        val customData: BeanAll? = ConfigTool.getJsonObject(MyApplication.mInstance,
                getAllConfigFileName(bleName), BeanAll::class.java)
        if (customData?.list == null) {
            return LinkedHashMap()
        }
        val allConfig = LinkedHashMap<String, AllConfig>()
        for (data in customData.list) {
            // e.g. "12.0" becomes "12"; a non-numeric number throws NumberFormatException, and a
            // duplicate number overwrites the earlier entry.
            data.number = data.number.toDouble().toInt().toString() //number可能为double格式，在此规格化为int
            allConfig[data.number] = data
        }
        return allConfig
    }

    /**
     * 获取自定义颜色数据，colorType为自定义类型
     */
    public fun getCustomCustomData(bleName: String, colorType: String): List<Link> {
        //获取原始数据
        val data = getData(bleName)
        //判断是否已经形成自定义（colorType）数据列表
        val cached = data.customColorMap[colorType]
        // Unlike getCustomBean, an empty list is cached too, but a missing file is not cached and
        // is read again on the next call.
        if (cached != null) {
            return cached
        } else {
            val customData: Link.Links? = ConfigTool.getJsonObject(MyApplication.mInstance,
                    getCustomCustomFileName(bleName, colorType), Link.Links::class.java)
            if (customData != null) {
                //若第一条数据占比不为0，则插入一条0占比的数据
                if (customData.links.size > 0 && customData.links[0].proportion != 0) {
                    customData.links.add(0, Link())
                }

                data.customColorMap[colorType] = customData.links
                return customData.links
            } else {
                //没有获取到数据则返回空
                return ArrayList()
            }
        }

    }

    public fun getDefColorData(bleName: String, colorType: String): AllConfig {
        val currentWeek = getData(bleName)
        val modelType = getLampType(bleName)
        // Any other colour type looks up key "0".
        var number = when (colorType) {
            Constants.ColorModel.GREEN -> modelType.defGreen
            Constants.ColorModel.WHILE -> modelType.defWhite
            Constants.ColorModel.RED -> modelType.defRed
            Constants.ColorModel.WARM -> modelType.defWarm
            else -> 0
        }

        // number.toString() must match the integer-form keys written by getAllConfig.
        val data = currentWeek.allData[number.toString()]
        if (data != null) {
            return data
        }
        // Returns a blank AllConfig, never null, when the key or the whole all-config file is
        // missing.
        return AllConfig()
    }

    public fun getInitData(bleName: String): AllConfig {
        val currentWeek = getData(bleName)
        val modelType = getLampType(bleName)
        // Same lookup as getDefColorData, but with the type's init number as key.
        val data = currentWeek.allData[modelType.init.toString()]
        if (data != null) {
            return data
        }
        return AllConfig()
    }

    public fun getInitDelData(bleName: String): AllConfig {
        val currentWeek = getData(bleName)
        val modelType = getLampType(bleName)
        val data = currentWeek.allData[modelType.initDel.toString()]
        if (data != null) {
            return data
        }
        return AllConfig()
    }

    fun getMaxPowerConfig(bleName: String): AllConfig{
        val data = getData(bleName)
        var lastVal = AllConfig()
        // Keeps the first entry with the strictly highest power; entries with power 0 or below are
        // never picked. e.g. powers 10, 30, 30 select the first 30, and all-zero data returns a
        // blank AllConfig.
        if (data.allData.isNotEmpty()) {
            var key = 0.0
            for (it in data.allData) {
                if (it.value.power > key) {
                    lastVal = it.value
                    key = lastVal.power
                }
            }
        }
        return lastVal
    }

    //获取全部功率档位色彩配置
    fun getFront10Config(bleName: String): List<AllConfig>{
        val data = getData(bleName)
        val resultList = ArrayList<AllConfig>()

        //将LinkedHashMap中的数据加入List中，深拷贝后返回
        for(entry in data.allData) {
            resultList.add(entry.value)
        }
        // The deep copy lets callers edit the returned configs without touching the cached
        // allData.
        return CopyUtil.deepCopy(resultList)
    }

    /**
     * lampType 目前该参数为冗余参数
     * 获取方案总功率
     */
    public fun getMaxPower(lampType: String): Double {
        return mAquriums.power
    }

    /**
     * 通过蓝牙名称获取对应的灯功率
     */
    public fun getLampMaxPower(bleName: String): Double {
        return getLampType(bleName).maxPower
    }

    /**
     * 获取开缸数据
     */
    public fun getOpenData(bleName: String): List<FramContent> {
        val data = getData(bleName)
        if (data.openDatas == null) {
            val openData = ConfigTool.getJsonObject(MyApplication.mInstance,
                    getOpenFileName(bleName), FramMode::class.java)
            if (null != openData) {
                for (framContent in openData.datas) {
                    // Per-lamp power = scheme power × all_pow ÷ device count, e.g. 200 × 0.5 ÷ 2 =
                    // 50, truncated to Int for the nearest-power search over that colour's custom
                    // list.
                    val oneLampPower = getMaxPower(bleName) * framContent.all_pow * (1.0 / mDeviceCount)
                    val customBean = getCustomBean(bleName, framContent.color_model)
                    framContent.config = ConfigTool.getPowerNearData(customBean, oneLampPower.toInt())
                }
                // Cached only when the file loads; a missing file returns an empty list and is
                // retried on the next call.
                data.openDatas = openData.datas
                return openData.datas
            }
            return ArrayList()
        }

        return data.openDatas!!
    }

    /**
     * 获取模式配置
     */
    public fun getModelData(bleName: String, modelType: String): FramMode {
        val data = getData(bleName)
        // Same per-lamp power computation as getOpenData; the FramMode is cached before its
        // contents are filled in place.
        if (data.modeData[modelType] == null) {
            val openData = ConfigTool.getJsonObject(MyApplication.mInstance,
                    getModelFileName(bleName, modelType), FramMode::class.java)
            if (null != openData) {
                data.modeData[modelType] = openData
                for (framContent in openData.datas) {
                    val oneLampPower = getMaxPower(bleName) * framContent.all_pow  / mDeviceCount
                    val customBean = getCustomBean(bleName, framContent.color_model)
                    framContent.config = ConfigTool.getPowerNearData(customBean, oneLampPower.toInt())
                }
                return openData
            }

            // Unknown mode types still read a file named by the bare prefix, since
            // getModelFileName appends nothing for them.
            return FramMode()
        }

        return data.modeData[modelType]!!
    }

    private fun getAllConfigFileName(bleName: String): String {
        return getFileNamePrefix(bleName)  + "-ALL" + ".json"
    }

    private fun getOpenFileName(bleName: String): String {
        return getFileNamePrefix(bleName) + "-OPEN-TANK-MODEL" + ".json"
    }

    private fun getCustomFileName(bleName: String, colorType: String): String {
        // e.g. prefix WRG with the GREEN colour type gives WRG-GREEN-GRASS.json; other colour
        // types leave the bare prefix.
        var fileName = getFileNamePrefix(bleName)
        when (colorType) {
            Constants.ColorModel.GREEN -> fileName += "-GREEN-GRASS.json"
            Constants.ColorModel.WHILE -> fileName += "-WHITE-LIGHT.json"
            Constants.ColorModel.RED -> fileName += "-RED-LIGHT.json"
            Constants.ColorModel.WARM -> fileName += "-WARM-COLOR.json"
            else -> {}
        }
        // Any name starting with AT1 or AT2 is replaced by one fixed file, whatever the colour
        // type.
        if (fileName.startsWith("AT1") || fileName.startsWith("AT2")) {
            fileName = "AT1PRO-100-T0-GREEN-GRASS.json"
        }

        return fileName
    }

    private fun getModelFileName(bleName: String, modelType: String): String {
        val typeFile = getFileNamePrefix(bleName)
        var fileName = typeFile
        if (modelType == Constants.ModelType.GREEN) {
            fileName += "-GREEN-GRASS-MODEL.json"
        } else if (modelType == Constants.ModelType.RED){
            fileName += "-RED-GRASS-MODEL.json"
        }else if (modelType == Constants.ModelType.SPICE){
            fileName += "-JIAORONG-GRASS-MODEL.json"
        }else if (modelType == Constants.ModelType.HYBRID){
            fileName += "-HYBRID-BREED-MODEL.json"
        }

        return fileName
    }

    private fun getCustomCustomFileName(bleName: String, type: String): String{
        var fileName = getFileNamePrefix(bleName)
        fileName += "-CUSTOM-"
        // e.g. prefix WRG with type 2 gives WRG-CUSTOM-2.json.
        fileName += "$type.json"
        return fileName
    }
    /**
     * 获取对应设备类型（例如WRG-140-P0）的配置，没有缓存时从文件加载
     */
    private fun getData(bleName: String): ConfigBean {
        // Only allData and lampType are set here; the other caches in ConfigBean start empty and
        // are filled by the getters above.
        if (!mData.containsKey(bleName)) {
            mData[bleName] = ConfigBean()
            mData[bleName]?.allData = getAllConfig(bleName)
            mData[bleName]?.lampType = bleName
        }

        return mData[bleName]!!
    }

    /**
     * 通过蓝牙名称获取对应的灯规格
     */
    public fun getLampType(bleName: String): LampType {
        // Exact key lookup only; unlike getLampTypeFromBleName there is no substring match and no
        // toast.
        val bleNameValue = mAllLampType[bleName]
        if (bleNameValue != null) return bleNameValue

        val lampType = mAllLampType["WRG-140-P0"]
        return lampType!!
    }

    /**
     * 通过蓝牙名称匹配灯规格，优先完全相同，其次为包含的最长名称
     */
    public fun getLampTypeFromBleName(bleName: String): LampType {
        var lastVal: LampType? = null
        // An exact match returns at once; otherwise the longest type name contained in bleName
        // wins, e.g. with types AB and AB-1 the name AB-1X selects AB-1.
        for (it in mAllLampType) {
            if (bleName == it.value.type_ble_name) {
                return it.value
            } else if (bleName.contains(it.value.type_ble_name)) {
                if (lastVal == null || lastVal.type_ble_name.length < it.value.type_ble_name.length) {
                    lastVal = it.value
                }
            }

        }
        if (lastVal != null)
            return lastVal

        ToastUtil.show("灯类型未找到：$bleName")
        return mAllLampType["WRG-140-P0"]!!
    }
    /**
     * 判断是否有该规格的灯
     */
    public fun hasLampType(bleName: String): Boolean {
        // Substring test only, so any name that contains a known type name counts, the same
        // candidates getLampTypeFromBleName accepts.
        for (it in mAllLampType) {
            if (bleName.contains(it.value.type_ble_name))
                return true
        }
        return false
    }
}
