package com.ixreno.qunchen.aquariumlamp.util.ble

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.ixreno.qunchen.aquariumlamp.MyApplication
import com.ixreno.qunchen.aquariumlamp.dao.DeviceDaoUtil
import com.ixreno.qunchen.aquariumlamp.dao.DeviceGroupDaoUtil
import com.ixreno.qunchen.aquariumlamp.entity.DeviceBean
import com.ixreno.qunchen.aquariumlamp.entity.DeviceGroupBean
import com.ixreno.qunchen.aquariumlamp.entity.config.AllConfig
import com.ixreno.qunchen.aquariumlamp.entity.config.FramContent
import com.ixreno.qunchen.aquariumlamp.entity.config.Link
import com.ixreno.qunchen.aquariumlamp.event.TempModeChangeEvent
import com.ixreno.qunchen.aquariumlamp.event.TripChangeEvent
import com.ixreno.qunchen.aquariumlamp.util.AppUtil
import com.ixreno.qunchen.aquariumlamp.util.ArrayCrcUtil
import com.ixreno.qunchen.aquariumlamp.util.BusProvider
import com.ixreno.qunchen.aquariumlamp.util.Constants
import com.ixreno.qunchen.aquariumlamp.util.ble.DataTransfer.byteToInt
import com.ixreno.qunchen.aquariumlamp.util.ble.DataTransfer.int2Byte
import com.ixreno.qunchen.aquariumlamp.util.config.ConfigManager
import com.ixreno.qunchen.aquariumlamp.util.config.LampType
import com.clj.fastble.BleManager
import com.clj.fastble.callback.BleScanCallback
import com.clj.fastble.callback.BleWriteCallback
import com.clj.fastble.data.BleDevice
import com.clj.fastble.data.BleScanState
import com.clj.fastble.exception.BleException
import com.clj.fastble.scan.BleScanRuleConfig
import java.util.LinkedList
import java.util.UUID

/**
 * The lamps' Bluetooth side: scan, connect and reconnect, read the state, write the light data.
 *
 * Characteristics are 16-bit UUIDs under service FFE0. "4.2" lamps get every write framed with
 * ArrayCrcUtil.encodeArray, "4.0" lamps get it raw. Trips and weeks are DataTransfer's 10-byte
 * records, two to a characteristic.
 */
class LampBleManager {
    val TAG = "LampBleManager"

    val UUID_SERVICE: UUID = uuid16("ffe0")
    val UUID_Verify: UUID = uuid16("fff0")
    val UUID_FFF1: UUID = uuid16("fff1")
    val UUID_J_1: UUID = uuid16("fff2")
    val UUID_J_2: UUID = uuid16("fff3")
    val UUID_J_3: UUID = uuid16("fff4")
    val UUID_0_1: UUID = uuid16("fff5")
    val UUID_0_2: UUID = uuid16("fff6")
    val UUID_0_3: UUID = uuid16("fff7")
    val UUID_0_4: UUID = uuid16("fff8")
    val UUID_FFF9: UUID = uuid16("fff9")
    val UUID_FFE1: UUID = uuid16("ffe1")
    val UUID_FFE2: UUID = uuid16("ffe2")
    val UUID_FFE3: UUID = uuid16("ffe3")
    val UUID_FFE4: UUID = uuid16("ffe4")
    val UUID_FFEF: UUID = uuid16("ffef")

    internal var mIsCancelConnect = false
    internal val repeatConnetMap = HashMap<String, RepeatConnectRunnable>()
    internal val mReHandler = Handler(Looper.getMainLooper())
    // mac -> the lamp's 1-based id in the connected group
    internal val mDeviceIdMap = HashMap<String, Int>()
    internal var mGroupId: Long = 0

    // mac -> writes waiting for that lamp; the head is the one in flight
    private val mWriteQueues = HashMap<String, LinkedList<WriteTask>>()

    private class WriteTask(val device: DeviceBean, val uuid: UUID, val data: ByteArray, val callback: BleWriteCallback)

    init {
        BleManager.getInstance().init(MyApplication.mInstance)
        BluetoothUtils.INSTANCE.registerBluetoothState(LampBleBluetoothStateListener(this))
    }

    fun openBle() {
        BluetoothUtils.openBluetooth()
    }

    fun isBleOpen(): Boolean {
        return BleManager.getInstance().isBlueEnable()
    }

    fun getBluetoothAddress() {
        AppUtil.blueToothAddress = AppUtil.getBtAddress()
    }

    val isScanning: Boolean
        get() = BleManager.getInstance().scanSate == BleScanState.STATE_SCANNING

    /**
     * The type is the version a lamp advertises in its manufacturer data; isCompanyFilter is true
     * for names with no lamp type.
     */
    fun search(listener: BleSearchListener) {
        val scanRuleConfig = BleScanRuleConfig.Builder()
                .setScanTimeOut(SCAN_TIME_OUT)
                .build()
        BleManager.getInstance().initScanRule(scanRuleConfig)
        BleManager.getInstance().scan(object : BleScanCallback() {
            override fun onScanStarted(success: Boolean) {
                listener.start()
            }

            override fun onScanning(bleDevice: BleDevice) {
                val name: String = bleDevice.name ?: return
                val isCompanyFilter = !ConfigManager.getInstance().hasLampType(name)
                listener.onDiscover(bleDevice.mac, name, isCompanyFilter, getVersionType(bleDevice.scanRecord), bleDevice.rssi)
            }

            override fun onScanFinished(scanResultList: List<BleDevice>) {
                listener.stop()
            }
        })
    }

    fun stopSearch() {
        BleManager.getInstance().cancelScan()
    }

    /**
     * Manufacturer data (AD type 0xFF) with company id 0x4C45 carries [major, minor]; without it
     * the lamp is "4.0".
     */
    private fun getVersionType(scanRecord: ByteArray?): String {
        val record = scanRecord ?: return "4.0"
        var i = 0
        while (i + 1 < record.size) {
            val length = record[i].toInt() and 0xFF
            if (length == 0) break
            if ((record[i + 1].toInt() and 0xFF) == 0xFF && length >= 5 && i + 5 < record.size) {
                val companyId = (record[i + 2].toInt() and 0xFF) or ((record[i + 3].toInt() and 0xFF) shl 8)
                if (companyId == COMPANY_ID) {
                    return "${record[i + 4]}.${record[i + 5]}"
                }
            }
            i += length + 1
        }
        return "4.0"
    }

    /**
     * Connects every lamp; onComplete is called once, after every lamp has answered.
     */
    fun connectList(deviceList: List<DeviceBean>, listener: BleConnectListener?) {
        mIsCancelConnect = false
        if (deviceList.isEmpty()) {
            listener?.onComplete()
            return
        }
        deviceList[0].groupId?.let { mGroupId = it }
        mDeviceIdMap.clear()
        var count = deviceList.size
        val allListener = object : BleConnectListener {
            override fun onSuccess(mac: String) {
                listener?.onSuccess(mac)
            }

            override fun onError(mac: String) {
                listener?.onError(mac)
            }

            override fun onComplete() {
                count--
                if (count == 0) {
                    listener?.onComplete()
                }
            }
        }
        for ((index, device) in deviceList.withIndex()) {
            mDeviceIdMap[device.mac] = index + 1
            connectSign(device, allListener)
        }
    }

    internal fun connectSign(device: DeviceBean, listener: BleConnectListener?) {
        BleManager.getInstance().connect(device.mac, ConnectSignCallback(this, device, device.mac, listener))
    }

    internal fun repeatConnect(device: DeviceBean) {
        if (mIsCancelConnect) {
            return
        }
        repeatConnetMap.remove(device.mac)?.let { mReHandler.removeCallbacks(it) }
        val runnable = RepeatConnectRunnable(this, device)
        repeatConnetMap[device.mac] = runnable
        mReHandler.postDelayed(runnable, REPEAT_CONNECT_DELAY)
    }

    fun isConnect(mac: String): Boolean {
        return BleManager.getInstance().isConnected(mac)
    }

    fun getDevice(mac: String): BleDevice? {
        return BleManager.getInstance().allConnectedDevice.find {
            it.mac == mac
        }
    }

    fun dissableConnect(mac: String) {
        repeatConnetMap.remove(mac)?.let { mReHandler.removeCallbacks(it) }
        getDevice(mac)?.let { BleManager.getInstance().disconnect(it) }
    }

    fun stopConnect() {
        mIsCancelConnect = true
        for (runnable in repeatConnetMap.values) {
            mReHandler.removeCallbacks(runnable)
        }
        repeatConnetMap.clear()
    }

    fun destory() {
        stopConnect()
        mWriteQueues.clear()
        mDeviceIdMap.clear()
        BleManager.getInstance().disconnectAllDevice()
    }

    /**
     * Reads each lamp's status (FFEF); ReadDataCallback then reads FFE1 itself.
     */
    fun readData(deviceList: List<DeviceBean>, listener: BleReadListener?) {
        for (device in deviceList) {
            val bleDevice = getDevice(device.mac)
            if (bleDevice == null) {
                listener?.onFailure()
                continue
            }
            BleManager.getInstance().read(bleDevice, UUID_SERVICE.toString(), UUID_FFEF.toString(), ReadDataCallback(this, device, listener))
        }
    }

    /**
     * FFEF decoded: [0] workMode, [1] powerOnOff, [2] temporaryMode. Without a listener the state
     * is stored with the lamp's group and posted on the bus.
     */
    internal fun parseFFFData(data: ByteArray, mac: String, listener: BleReadListener?) {
        val stateData = DeviceStateData(mac, data[0].byteToInt(), data[1].byteToInt(), data[2].byteToInt())
        if (listener != null) {
            listener.onSuccess(stateData)
        } else {
            DeviceDaoUtil.getInstance().getDevice(mac)?.let {
                DeviceGroupDaoUtil.getInstance().updateState(it.groupId, stateData)
            }
            postEvent(stateData)
        }
    }

    /**
     * FFE1 decoded is the last control payload; its temporaryMode byte updates the group's flag.
     */
    internal fun parseFF1Data(data: ByteArray, mac: String, listener: BleReadListener?) {
        val device = DeviceDaoUtil.getInstance().getDevice(mac) ?: return
        val group = DeviceGroupDaoUtil.getInstance().getDevice(device.groupId)
        val groupId = group.id ?: return
        val tempMode = data[1].byteToInt() == 1
        if (group.isTemporarryMode() != tempMode) {
            group.setTemporarryMode(tempMode)
            DeviceGroupDaoUtil.getInstance().updateBean(group)
            postEvent(TempModeChangeEvent(groupId, tempMode))
        }
    }

    /**
     * Writes data to one characteristic of every lamp. Writes to a lamp go one at a time; the
     * listener is called once, when every lamp is done (success only if all succeeded).
     */
    internal fun writeData(deviceList: List<DeviceBean>, uuid: UUID, data: ByteArray, listener: BleWriteListener?) {
        if (deviceList.isEmpty()) {
            listener?.onComplete(true)
            return
        }
        val allListener = if (listener == null) null else countListener(deviceList.size, listener)
        for (device in deviceList) {
            val callback = if (allListener == null) WriteOrReadCallback() else WriteDataV42Callback(allListener)
            addWrite(WriteTask(device, uuid, data, callback))
        }
    }

    private fun addWrite(task: WriteTask) {
        val queue = mWriteQueues.getOrPut(task.device.mac) { LinkedList() }
        queue.add(task)
        if (queue.size == 1) {
            sendWrite(task)
        }
    }

    private fun sendWrite(task: WriteTask) {
        val bleDevice = getDevice(task.device.mac)
        if (bleDevice == null) {
            task.callback.onWriteFailure(null)
            nextWrite(task)
            return
        }
        val data = if (task.device.versionType == "4.2") ArrayCrcUtil.encodeArray(task.data) else task.data
        BleManager.getInstance().write(bleDevice, UUID_SERVICE.toString(), task.uuid.toString(), data, object : BleWriteCallback() {
            override fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray?) {
                // a split write reports each packet; it is done with the last one
                if (current < total) {
                    return
                }
                task.callback.onWriteSuccess(current, total, justWrite)
                nextWrite(task)
            }

            override fun onWriteFailure(exception: BleException?) {
                task.callback.onWriteFailure(exception)
                nextWrite(task)
            }
        })
    }

    private fun nextWrite(task: WriteTask) {
        val queue = mWriteQueues[task.device.mac] ?: return
        // the queue was dropped by destory() while this write was in flight
        if (queue.peek() !== task) {
            return
        }
        queue.poll()
        queue.peek()?.let { sendWrite(it) }
    }

    private fun countListener(count: Int, listener: BleWriteListener?): BleWriteListener {
        var left = count
        var isAllSuccess = true
        return object : BleWriteListener {
            override fun onComplete(isSuccess: Boolean) {
                isAllSuccess = isAllSuccess && isSuccess
                left--
                if (left == 0) {
                    listener?.onComplete(isAllSuccess)
                }
            }
        }
    }

    /**
     * FFF9: the clock (DataTransfer.getCurrentData) and the lamp's id in its group.
     */
    internal fun writeTestData(groupId: Long, device: DeviceBean, id: Int, listener: BleWriteListener? = null) {
        Log.e(TAG, "writeTestData group=$groupId ${device.mac} id=$id")
        val data = DataTransfer.getCurrentData()
        data.add(id.int2Byte())
        writeData(listOf(device), UUID_FFF9, data.toByteArray(), listener)
    }

    /**
     * Type −1 (lamps just added): clock and id (FFF9), clear the weeks (ClearWeeksThenInitListener),
     * init light. 0 (group or tank deleted): clear the weeks, then the trips
     * (ClearTripsThenInitDelListener), init-del light. 1 (stop a trip): clear the trips
     * (ClearTripsThenInitDelListener), init-del light. 2 (stop open-tank): clear the trips, then the
     * weeks (ClearWeeksThenInitDelListener), init-del light.
     */
    fun writeInitData(deviceList: List<DeviceBean>, type: Int, listener: BleWriteListener?) {
        val list = deviceList.toMutableList()
        val tripInitData = DataTransfer.getTripInitData(list)
        val openInitData = DataTransfer.getOpenInitData()
        when (type) {
            -1 -> {
                val idListener = countListener(list.size, ClearWeeksThenInitListener(this, list, openInitData, listener))
                for ((index, device) in list.withIndex()) {
                    writeTestData(mGroupId, device, index + 1, idListener)
                }
            }
            0 -> {
                val openData = openInitData.toByteArray()
                writeData(list, UUID_0_1, openData, null)
                writeData(list, UUID_0_2, openData, null)
                writeData(list, UUID_0_3, openData, null)
                writeData(list, UUID_0_4, openData, ClearTripsThenInitDelListener(this, list, tripInitData, listener))
            }
            1 -> ClearTripsThenInitDelListener(this, list, tripInitData, listener).onComplete(true)
            2 -> {
                val tripData = tripInitData.toByteArray()
                writeData(list, UUID_J_1, tripData, null)
                writeData(list, UUID_J_2, tripData, null)
                writeData(list, UUID_J_3, tripData, ClearWeeksThenInitDelListener(this, list, openInitData, listener))
            }
        }
    }

    internal fun writeInitData(deviceList: MutableList<DeviceBean>, listener: BleWriteListener?) {
        val bleName = getLampType(deviceList).type_ble_name
        writeControlData(deviceList, getControlData(ConfigManager.getInstance().getInitData(bleName), bleName), listener)
    }

    internal fun writeInitDelData(deviceList: MutableList<DeviceBean>, listener: BleWriteListener?) {
        val bleName = getLampType(deviceList).type_ble_name
        writeControlData(deviceList, getControlData(ConfigManager.getInstance().getInitDelData(bleName), bleName), listener)
    }

    /**
     * FFF1, 12 bytes: switch, temporaryMode, jumpType, changeSpeed (2 bytes, big-endian), O, W,
     * G, R, fan, backSenceTime (2 bytes, big-endian).
     */
    fun writeControlData(deviceList: List<DeviceBean>, data: FFF1Data, listener: BleWriteListener?) {
        val bytes = byteArrayOf(
                data.switch.int2Byte(),
                data.temporaryMode.int2Byte(),
                data.jumpType.int2Byte(),
                (data.changeSpeed shr 8).int2Byte(),
                data.changeSpeed.int2Byte(),
                data.pwm_O.int2Byte(),
                data.pwm_w.int2Byte(),
                data.pwm_g.int2Byte(),
                data.pwm_r.int2Byte(),
                data.pwm_f.int2Byte(),
                (data.backSenceTime shr 8).int2Byte(),
                data.backSenceTime.int2Byte())
        writeData(deviceList, UUID_FFF1, bytes, listener)
    }

    /**
     * Temporary light on with the group's saved temporary levels (white when none are saved).
     */
    fun writeTempOpenData(group: DeviceGroupBean) {
        val data = group.tempDataCache ?: getWhiteData(getLampType(group.deviceList))
        data.switch = 1
        data.temporaryMode = 1
        writeControlData(group.deviceList, data, null)
    }

    /**
     * Temporary light off.
     */
    fun writeTempCloseData(deviceList: List<DeviceBean>) {
        val data = FFF1Data()
        data.switch = 0
        data.temporaryMode = 1
        writeControlData(deviceList, data, null)
    }

    /**
     * Up to 6 periods to J_1..J_3, two records each; missing records are zeros. On success the
     * trip change is posted.
     */
    fun writeTripData(deviceList: List<DeviceBean>, trips: List<FramContent>, listener: BleWriteListener?) {
        val fanList = getLinks(getLampType(deviceList).type_ble_name).toMutableList()
        val records = trips.take(6).map { DataTransfer.getTripData(it, fanList) }
        val allListener = countListener(3, object : BleWriteListener {
            override fun onComplete(isSuccess: Boolean) {
                listener?.onComplete(isSuccess)
                if (isSuccess) {
                    postTripChange(deviceList)
                }
            }
        })
        writeData(deviceList, UUID_J_1, getRecordData(records, 0), allListener)
        writeData(deviceList, UUID_J_2, getRecordData(records, 1), allListener)
        writeData(deviceList, UUID_J_3, getRecordData(records, 2), allListener)
    }

    /**
     * 8 weeks to 0_1..0_4, two records each. A week's countDownDay is the number of days until it
     * ends, counted with the current week starting today (7 for the current week, 14 for the next
     * …); weeks already past get 0.
     */
    fun writeOpenData(deviceList: List<DeviceBean>, weeks: List<FramContent>, currentWeekIndex: Int, listener: BleWriteListener?) {
        val fanList = getLinks(getLampType(deviceList).type_ble_name).toMutableList()
        val records = weeks.take(8).mapIndexed { index, week ->
            val countDownDay = if (index < currentWeekIndex) 0 else (index - currentWeekIndex + 1) * 7
            DataTransfer.getOpenData(countDownDay, week, fanList)
        }
        val allListener = countListener(4, listener)
        writeData(deviceList, UUID_0_1, getRecordData(records, 0), allListener)
        writeData(deviceList, UUID_0_2, getRecordData(records, 1), allListener)
        writeData(deviceList, UUID_0_3, getRecordData(records, 2), allListener)
        writeData(deviceList, UUID_0_4, getRecordData(records, 3), allListener)
    }

    // records 2 * index and 2 * index + 1 in one 20-byte value
    private fun getRecordData(records: List<MutableList<Byte>>, index: Int): ByteArray {
        val data = ByteArray(20)
        for (i in 0..1) {
            records.getOrNull(index * 2 + i)?.toByteArray()?.copyInto(data, i * 10)
        }
        return data
    }

    // posted after the listener has stored the trip, so the group's mode type is the new one
    private fun postTripChange(deviceList: List<DeviceBean>) {
        val groupId = deviceList.firstOrNull()?.groupId ?: return
        mReHandler.post {
            BusProvider.getBus().post(TripChangeEvent(true, DeviceGroupDaoUtil.getInstance().getDevice(groupId).modeType))
        }
    }

    private fun postEvent(event: Any) {
        mReHandler.post {
            BusProvider.getBus().post(event)
        }
    }

    fun getWhiteData(lampType: LampType): FFF1Data {
        val bleName = lampType.type_ble_name
        return getControlData(ConfigManager.getInstance().getDefColorData(bleName, Constants.ColorModel.WHILE), bleName)
    }

    private fun getControlData(config: AllConfig, bleName: String): FFF1Data {
        return FFF1Data(config.color_O, config.color_W, config.color_G, config.color_R, getFanValue(config.fan, getLinks(bleName)))
    }

    /**
     * The value of the first link whose proportion is the fan level, else the level itself.
     */
    fun getFanValue(fan: Int, links: List<Link>): Int {
        for (link in links) {
            if (link.proportion == fan) {
                return link.value.toInt()
            }
        }
        return fan
    }

    fun getLinks(bleName: String): List<Link> {
        return ConfigManager.getInstance().getCustomCustomData(bleName, "F")
    }

    fun getLampType(deviceList: List<DeviceBean>): LampType {
        return deviceList.firstOrNull()?.lampType ?: ConfigManager.getInstance().getLampType("WRG-140-P0")
    }

    companion object {
        val INSTANCE: LampBleManager by lazy(LampBleManagerFactory)

        private const val SCAN_TIME_OUT = 10000L
        private const val REPEAT_CONNECT_DELAY = 2000L
        private const val COMPANY_ID = 0x4C45

        private fun uuid16(id: String): UUID {
            return UUID.fromString("0000$id-0000-1000-8000-00805f9b34fb")
        }
    }
}
