/*
 * Lists the device groups of one aquarium and drives their lamps over BLE through LampBleManager.
 * Groups come from the local DAO, keyed by the aquarium id in the intent. On creation only the
 * first group's devices are connected. connectBle then counts connected lamps, may write init
 * data, and hands over to readData, which stores each lamp's reported state in the group DAO. Bus
 * events all end in getData (reload rows) or checkConnect (refresh connect flags). onDestroy
 * stores a time in the companion so that a screen recreated within a second delays its first
 * connect.
 */
package com.ixreno.qunchen.aquariumlamp.ui.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v7.widget.LinearLayoutManager
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.ImageView

import com.ixreno.qunchen.aquariumlamp.R
import com.ixreno.qunchen.aquariumlamp.dao.AquariumDaoUtil
import com.ixreno.qunchen.aquariumlamp.dao.DeviceDaoUtil
import com.ixreno.qunchen.aquariumlamp.dao.DeviceGroupDaoUtil
import com.ixreno.qunchen.aquariumlamp.entity.AquariumBean
import com.ixreno.qunchen.aquariumlamp.entity.DeviceBean
import com.ixreno.qunchen.aquariumlamp.entity.DeviceGroupBean
import com.ixreno.qunchen.aquariumlamp.entity.LightStateEnum
import com.ixreno.qunchen.aquariumlamp.event.DeviceStateEvent
import com.ixreno.qunchen.aquariumlamp.event.LightStateEvent
import com.ixreno.qunchen.aquariumlamp.event.TempModeChangeEvent
import com.ixreno.qunchen.aquariumlamp.net.ConfigLoader
import com.ixreno.qunchen.aquariumlamp.net.MyObserver
import com.ixreno.qunchen.aquariumlamp.ui.adapter.DeviceStateAdapter
import com.ixreno.qunchen.aquariumlamp.ui.base.BaseActivity
import com.ixreno.qunchen.aquariumlamp.ui.dialog.CountDownHintDialog
import com.ixreno.qunchen.aquariumlamp.ui.dialog.HintDialog
import com.ixreno.qunchen.aquariumlamp.ui.popwindow.DeviceListPop
import com.ixreno.qunchen.aquariumlamp.util.Constants
import com.ixreno.qunchen.aquariumlamp.util.MyLifecycleHandler
import com.ixreno.qunchen.aquariumlamp.util.PermissionTool
import com.ixreno.qunchen.aquariumlamp.util.ProgressUtil
import com.ixreno.qunchen.aquariumlamp.util.ResUtil
import com.ixreno.qunchen.aquariumlamp.util.ToastUtil
import com.ixreno.qunchen.aquariumlamp.util.ble.BleConnectListener
import com.ixreno.qunchen.aquariumlamp.util.ble.BleReadListener
import com.ixreno.qunchen.aquariumlamp.util.ble.BleWriteListener
import com.ixreno.qunchen.aquariumlamp.util.ble.DeviceStateData
import com.ixreno.qunchen.aquariumlamp.util.ble.LampBleManager
import com.ixreno.qunchen.aquariumlamp.util.config.ConfigManager
import com.ixreno.qunchen.aquariumlamp.util.config.LampType
import com.squareup.otto.Subscribe
import com.yanzhenjie.permission.AndPermission
import com.yanzhenjie.permission.Permission

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_device_list.*

class DeviceListActivity : BaseActivity(){
    // Created on the first tap of the empty view and reused afterwards, so its device-select
    // listener is attached only once.
    var deviceListPop: DeviceListPop?=null
    // Assigned only when the DAO finds the aquarium; otherwise onCreate returns before any
    // listener or data is set up.
    private lateinit var mAqBean:AquariumBean
    private var mLastDeviceConnectState:DeviceStateEvent?=null
    // Press counter for the img_state button; the third press leaves temporary mode. Starting from
    // 0: press 1 toggles, press 2 toggles, press 3 exits. After a temp-mode event has set it to 1,
    // only two presses are needed. It is reset by delGroup and by temp-mode events.
    var mTempState= 0
    // Holds the delayed connect of a quickly recreated screen, so onDestroy can drop it.
    private val mHandler = Handler()

    // Also read by DeviceListLongClickListener, which takes its first row.
    val adapter = DeviceStateAdapter(ArrayList())
    // The 1 doubles as the fallback when the intent carries no "id" extra.
    var mAqId = 1L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_list)
        // Asks for location permission. If it is denied, the dialog finishes the screen whether it
        // is confirmed or dismissed.
        checkPerMission()
        ll_load.visibility = View.GONE

        img_back.setOnClickListener {
            finish()
        }

        mAqId = intent.getLongExtra("id",1)
        val  mAq = AquariumDaoUtil.getInstance().getAquarium(mAqId)
        if (mAq!=null){
            mAqBean = mAq
        }else{
            // Returning here leaves the list empty and no click handlers or connection in place.
            return
        }

        tv_name.text = mAqBean.name
        tv_name.setOnLongClickListener(DeviceListLongClickListener(this))

        // The "add device" footer is used as the adapter's empty view, so it appears only while
        // the aquarium has no groups.
        addEmptyView()

        rv_content.layoutManager = LinearLayoutManager(this)
        rv_content.adapter = adapter


        adapter.setOnItemChildClickListener { adapter, view, i ->
            val deviceGroup = adapter.data[i] as DeviceGroupBean
            when(view.id){
                R.id.right ->{
                    delGroup(deviceGroup)
                }
                R.id.img_state ->{

                    // The button is disabled for one second to swallow repeated presses. The timer
                    // sits in compositeDisposable, so onDestroy can dispose it if the screen goes
                    // first.
                    view.isClickable = false
                    compositeDisposable.add(Observable.timer(1,TimeUnit.SECONDS)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe{
                                view.isClickable = true
                            }
                    )

                    // This check comes after the counter is untouched, so presses on a
                    // disconnected group do not count toward the third press.
                    if (!deviceGroup.isConnect){
                        ToastUtil.show(ResUtil.getString(R.string.un_connect))
                        return@setOnItemChildClickListener
                    }

                    // the third press leaves the temporary mode
                    mTempState++
                    if (mTempState>=3){
                        mTempState = 0
                        // The exit write matches outTempMode. If the group has no devices,
                        // lampType stays null, and the counter is reset without writing anything.
                        var lampType: LampType? =null
                        if (deviceGroup.deviceList.isNotEmpty()){
                            lampType = deviceGroup.deviceList[0].lampType
                        }
                        lampType?.let {
                            var wl = LampBleManager.INSTANCE.getWhiteData(lampType)
                            val mLightCfg = ConfigManager.getInstance().getInitData(lampType.type_ble_name)
                            wl.pwm_f = LampBleManager.INSTANCE.getFanValue(mLightCfg.fan,LampBleManager.INSTANCE.getLinks(LampBleManager.INSTANCE.getLampType(deviceGroup.deviceList).type_ble_name))
                            wl.backSenceTime = wl.MAX_TIME
                            wl.temporaryMode = 0
                            LampBleManager.INSTANCE.writeControlData(deviceGroup.deviceList,wl,null)
                            LampBleManager.INSTANCE.readData(deviceGroup.deviceList,null)
                            HintDialog.showTrueOnlyDialog(this,ResUtil.getString(R.string.temp_light_close),null)
                            return@setOnItemChildClickListener
                        }
                        return@setOnItemChildClickListener
                    }

                    // Below three presses the lamp is toggled. Closed states turn temporarily on
                    // and open states temporarily off. The row is redrawn at once, and the read
                    // result then arrives later through the state events.
                    when(deviceGroup.lightState){
                        LightStateEnum.TempClose,LightStateEnum.Close ->{
                            LampBleManager.INSTANCE.writeTempOpenData(deviceGroup)
                            LampBleManager.INSTANCE.readData(deviceGroup.deviceList,null)
                            adapter.notifyItemChanged(i)
                            HintDialog.showTrueOnlyDialog(this,ResUtil.getString(R.string.temp_light_state2),null)
                        }
                        LightStateEnum.TempOpen,LightStateEnum.Open ->{
                            LampBleManager.INSTANCE.writeTempCloseData(deviceGroup.deviceList)
                            LampBleManager.INSTANCE.readData(deviceGroup.deviceList,null)
                            adapter.notifyItemChanged(i)
                            HintDialog.showTrueOnlyDialog(this,ResUtil.getString(R.string.temp_light_close2),null)
                        }
                    }
                }
                // Unlike img_state, this path checks no connection and touches no counter. It
                // shows a countdown dialog instead.
                R.id.ll_trip ->{
                    enterTempMode(deviceGroup)
                }
                // Trip settings open only for a connected group that is not in a temporary state.
                R.id.content ->{
                    if (!deviceGroup.isConnect){
                        ToastUtil.show(ResUtil.getString(R.string.un_connect))
                        return@setOnItemChildClickListener
                    }
                    when(deviceGroup.lightState){
                        LightStateEnum.TempOpen,LightStateEnum.TempClose ->{
                            HintDialog.showTrueOnlyDialog(this,ResUtil.getString(R.string.temp_light_state1),null)
                            return@setOnItemChildClickListener
                        }
                        else -> {}
                    }
                    deviceGroup.id?.let {
                        TripSettingActivity.startActivity(this,it,mAqId)
                    }
                }
                // Only the two temporary states are acted on, and mTempState is not reset here.
                R.id.ll_mode ->{
                    when(deviceGroup.lightState){
                        LightStateEnum.TempOpen ->{
                            outTempMode(deviceGroup)
                            HintDialog.showTrueOnlyDialog(this,getString(R.string.temp_light_close),null)
                        }
                        LightStateEnum.TempClose ->{
                            outTempMode(deviceGroup)
                            HintDialog.showTrueOnlyDialog(this,getString(R.string.temp_light_close),null)
                        }
                        else -> return@setOnItemChildClickListener
                    }
                }
            }
        }

        // The long press opens the same settings screen with the extra true flag. It returns
        // false, leaving the press unconsumed, when the group has no id.
        adapter.setOnItemChildLongClickListener { adapter, view, position ->
            val deviceGroup = adapter.data[position] as DeviceGroupBean?
            val groupId = deviceGroup?.id ?: return@setOnItemChildLongClickListener false
            TripSettingActivity.startActivity(this,groupId,mAqId,true)
            true
        }

        // Freshly loaded rows start as disconnected until connectBle and checkConnect mark them.
        getData()
        for (bean in adapter.data){
            bean.isConnect = false
        }
        adapter.notifyDataSetChanged()
        // Only the first group is connected. If the previous instance was destroyed under 1000 ms
        // ago, the connect waits 1200 ms behind a visible loader. For example, destroyed at t=0
        // and recreated at t=400: 400 < 1000, so the connect runs at about t=1600. It is posted
        // via mHandler so onDestroy can cancel it.
        if (adapter.data.isNotEmpty()){
            if (System.currentTimeMillis()-lastDestoryTime<1000){
                ll_load.visibility = View.VISIBLE
                mHandler.postDelayed(Runnable {
                    // The row is read when the runnable fires, not when it is posted.
                    val deviceGroup = adapter.data[0]
                    connectBle(false,deviceGroup.deviceList)
                },1200)
            }else{
                val deviceGroup = adapter.data[0]
                connectBle(false,deviceGroup.deviceList)
            }
        }

        PermissionTool().checkPermissions(this)
    }

    // Does nothing for an empty group. White data comes from the first device's lamp type, while
    // the fan links use getLampType over the whole list. backSenceTime is set to MAX_TIME and
    // temporaryMode to 0 before the write and a fresh read.
    fun outTempMode(data:DeviceGroupBean){
        if (data.deviceList.isEmpty()) return
        val mLampType = data.deviceList[0].lampType
        var wl = LampBleManager.INSTANCE.getWhiteData(mLampType)
        val mLightCfg = ConfigManager.getInstance().getInitData(mLampType.type_ble_name)
        wl.pwm_f = LampBleManager.INSTANCE.getFanValue(mLightCfg.fan,LampBleManager.INSTANCE.getLinks(LampBleManager.INSTANCE.getLampType(data.deviceList).type_ble_name))
        wl.backSenceTime = wl.MAX_TIME
        wl.temporaryMode = 0
        LampBleManager.INSTANCE.writeControlData(data.deviceList,wl,null)
        LampBleManager.INSTANCE.readData(data.deviceList,null)
    }

    // Toggles with a 4-second countdown hint. It checks no connection and leaves mTempState alone.
    fun enterTempMode(data:DeviceGroupBean){
        when(data.lightState){
            LightStateEnum.TempClose,LightStateEnum.Close ->{
                LampBleManager.INSTANCE.writeTempOpenData(data)
                LampBleManager.INSTANCE.readData(data.deviceList,null)
                CountDownHintDialog.showDialog(this,ResUtil.getString(R.string.temp_light_open_light),4,null)
            }
            LightStateEnum.TempOpen,LightStateEnum.Open ->{
                LampBleManager.INSTANCE.writeTempCloseData(data.deviceList)
                LampBleManager.INSTANCE.readData(data.deviceList,null)
                CountDownHintDialog.showDialog(this,ResUtil.getString(R.string.temp_light_off_light),4,null)
            }
        }
    }

    // The granted branch is empty; only a denial has an effect.
    private fun checkPerMission() {
        AndPermission.with(this)
                .runtime()
                .permission(Permission.Group.LOCATION)
                .onGranted {
                }
                .onDenied {
                    HintDialog.showDialog(this, getString(R.string.permission_hint),
                            object : HintDialog.HintDialogListener {
                                override fun onSure() {
                                    finish()
                                }

                                override fun ondismiss() {
                                    finish()
                                }
                            })
                }
                .start()
    }


    // Every event handler refreshes through here: the adapter's rows are replaced with the DAO's
    // current groups for mAqId.
    private fun getData(){
        val list = DeviceGroupDaoUtil.getInstance().getList(mAqId)
        adapter.setNewData(list)
    }

    // The group is inserted before its devices because each device takes deviceGroup.id as read
    // after the insert. The group's count is the number of devices passed in.
    private fun addGroup(deviceList:List<DeviceBean>){
        val deviceGroup = DeviceGroupBean(mAqId,deviceList.size)
        DeviceGroupDaoUtil.getInstance().insert(deviceGroup)
        for (deviceBean in deviceList){
            deviceBean.groupId = deviceGroup.id
            DeviceDaoUtil.getInstance().insertDevice(deviceBean)
        }
    }

    // On confirmation: the counter is reset, pending connects stop, and the group row is deleted.
    // The saved device copy is then reconnected, sent init data with 0, and each mac is
    // disconnected before the manager is torn down.
    fun delGroup(data:DeviceGroupBean){
        HintDialog.showRedMsgDialog(this,ResUtil.getString(R.string.delete_with_connect),object :HintDialog.HintDialogListener{
            override fun onSure() {
                mTempState = 0
                LampBleManager.INSTANCE.stopConnect()
                ll_load.visibility = View.GONE
                ProgressUtil.showProgress(this@DeviceListActivity,ResUtil.getString(R.string.deleting))
                // The devices are copied before the group is deleted, so the BLE steps keep their
                // list.
                var list = ArrayList<DeviceBean>()
                list.addAll(data.deviceList)
                DeviceGroupDaoUtil.getInstance().delete(data)

                LampBleManager.INSTANCE.connectList(list,object :BleConnectListener{
                    override fun onSuccess(mac: String) {

                    }

                    override fun onError(mac:String) {
                    }

                    override fun onComplete() {
                        LampBleManager.INSTANCE.writeInitData(list,0,object :BleWriteListener{
                            override fun onComplete(isSuccess: Boolean) {
                                for (deviceBean in list){
                                    LampBleManager.INSTANCE.dissableConnect(deviceBean.mac)
                                }
                                LampBleManager.INSTANCE.destory()

                                try {
                                    // If getData has replaced the rows meanwhile, indexOf gives -1
                                    // and remove throws. The catch keeps the dismissal of the
                                    // progress dialog reachable.
                                    adapter.remove(adapter.data.indexOf(data))
                                }catch (e:Exception){
                                    e.printStackTrace()
                                }

                                ProgressUtil.dismiss()
                            }
                        })
                    }
                })
            }

            override fun ondismiss() {

            }
        })
    }

    private fun addEmptyView(){
        val footView = layoutInflater.inflate(R.layout.footer_add_device,null)
        adapter.emptyView = footView
        footView.setOnClickListener {
            if (null==deviceListPop){
                deviceListPop = DeviceListPop(this,mAqId)
                deviceListPop!!.setListener(object :DeviceListPop.DeviceListPopListener{
                    override fun onDeviceSelect(list: List<DeviceBean>) {
                        // The first device with rsi below -80 (say -85) triggers the weak-signal
                        // prompt; -80 itself passes. Confirming the prompt still connects the
                        // whole list.
                        var lowRssiDevice:DeviceBean? = null
                        for (dev in list){
                            if (dev.rsi<-80){
                                lowRssiDevice = dev
                                break
                            }
                        }

                        if (lowRssiDevice==null){
                            connectDevList(list)
                        }else{
                            HintDialog.showDialog(this@DeviceListActivity,
                                    getString(R.string.weak_rssi_hint),
                                    object : HintDialog.HintDialogListener {
                                        override fun onSure() {
                                            connectDevList(list)
                                        }

                                        override fun ondismiss() {

                                        }
                                    })
                        }
                    }
                })
            }
            deviceListPop?.showAtLocation(footView,Gravity.BOTTOM,0,0)
        }
    }

    // Holds the img_state debounce timers; disposed in onDestroy.
    var compositeDisposable = CompositeDisposable()

    // The server bind and connect calls are fire-and-forget. The group is saved and the rows
    // reloaded before connecting with isFirst true, so init data is written before the first read.
    fun connectDevList(list: List<DeviceBean>) {
        ConfigLoader.INSTANCE.bandDevice(list).subscribe(MyObserver())
        ConfigLoader.INSTANCE.connectDevice(list).subscribe(MyObserver())
        addGroup(list)
        getData()
        connectBle(true, list)
    }

    // While the loader is visible, onDeviceConnectStateEvent ignores events. Per-device errors
    // raised during the connect therefore have no effect until onComplete hides the loader.
    fun connectBle(isFirst:Boolean,deviceList:List<DeviceBean>){
        ll_load.visibility = View.VISIBLE
        LampBleManager.INSTANCE.connectList(deviceList,object :BleConnectListener{
            override fun onSuccess(mac: String) {

            }

            override fun onError(mac:String) {
                if (isFinishing){
                    return
                }
                onDeviceConnectStateEvent(DeviceStateEvent(mac,false))
            }

            override fun onComplete() {
                if (isFinishing){
                    return
                }
                ll_load.visibility = View.GONE

                // Counts the lamps of this list now connected. With 2 of 3, there is no
                // "connected" toast but the read still runs. With 0, only the failure toast shows.
                var count = 0
                for (deviceBean in deviceList){
                    if (LampBleManager.INSTANCE.isConnect(deviceBean.mac)){
                        count++
                    }
                }

                if (count>0){
                    if (adapter.data.size>0){
                        // The flag goes on the first row, whichever group the list came from.
                        val deviceGroup = adapter.data[0]
                        deviceGroup.isConnect = true
                    }

                    if (count==deviceList.size){
                        ToastUtil.show(ResUtil.getString(R.string.connected))
                    }

                    if (isFirst){
                        // The -1 is passed straight through to writeInitData. The read starts only
                        // after that write reports completion, whatever isSuccess is.
                        LampBleManager.INSTANCE.writeInitData(deviceList,-1,object :BleWriteListener{
                            override fun onComplete(isSuccess: Boolean) {
                                readData(deviceList)
                            }
                        })
                    }else{
                        readData(deviceList)
                    }

                } else {
                    ToastUtil.show(ResUtil.getString(R.string.connect_failure))
                }
                // Refreshes each device's flag from the manager without the disconnect-count
                // toast.
                checkConnect(false)
            }
        })
    }

    private fun readData(deviceList:List<DeviceBean>){
        LampBleManager.INSTANCE.readData(deviceList,object :BleReadListener{
            override fun onSuccess(data: DeviceStateData) {

                // a read that lands after its group was deleted finds no lamp
                val bean = DeviceDaoUtil.getInstance().getDevice(data.mac) ?: return
                val group = DeviceGroupDaoUtil.getInstance().getDevice(bean.groupId)
                // When the group is set to OPEN and the lamp reports workMode 1, the group's
                // stored open trip type and trip list are saved again. This happens only if both
                // are non-empty.
                if (group.modeType == Constants.ModelType.OPEN&&data.workMode==1){
                    val strOpen = group.openTripModeType
                    val tripList = group.tripList
                    if (!TextUtils.isEmpty(strOpen)&&!group.tripList.isEmpty()){
                        DeviceGroupDaoUtil.getInstance().updateTrip(bean.groupId,strOpen,tripList)
                    }
                }

                // The reported state is saved to the group before the reload, so getData shows it.
                DeviceGroupDaoUtil.getInstance().updateState(bean.groupId,data)

                onDeviceStateEvent(data)
            }

            // Failed reads are ignored and leave the stored state as it was.
            override fun onFailure() {
            }
        })
    }

    @Subscribe
    fun onLightStateEvent(data: LightStateEvent){
        getData()
    }

    @Subscribe
    fun onTempModeChangeEvent(data: TempModeChangeEvent){
        // Entering temp mode moves the counter from 0 to 1 but keeps any higher value. Leaving it
        // always resets to 0. For example, at 2 an enter event keeps 2.
        if (data.tempMode&&mTempState == 0){
            mTempState = 1
        }else if(!data.tempMode){
            mTempState = 0
        }
        getData()
    }

    @Subscribe
    fun onDeviceStateEvent(data: DeviceStateData){
        getData()
    }

    @Subscribe
    fun onDeviceConnectStateEvent(data:DeviceStateEvent){
        // Connect changes are acted on only once no connect is in progress. A lost connection asks
        // checkConnect for the disconnect toast.
        if (ll_load.visibility==View.GONE){
            checkConnect(!data.isConnect)
        }
    }

    // Reads each device's connect state from LampBleManager for the first group only. With
    // isDisHint set and the app in the foreground, a partial group (say 1 of 3 down) toasts the
    // formatted count 1. Otherwise, a fully connected group toasts "connected"; an empty group
    // also does, since 0 equals 0. A partial group with isDisHint false toasts nothing.
    fun checkConnect(isDisHint:Boolean){
        for (groupBean in adapter.data){
            var unConnectCount=0
            var connectCount=0

            for (deviceBean in groupBean.deviceList){
                deviceBean.isConnect = LampBleManager.INSTANCE.isConnect(deviceBean.mac)
                if (!deviceBean.isConnect){
                    unConnectCount++
                }else{
                    connectCount++
                }
            }

            if (MyLifecycleHandler.isApplicationInForeground&&unConnectCount>0&&isDisHint){
                val msg = String.format(ResUtil.getString(R.string.disconnect_count),unConnectCount)
                ToastUtil.show(msg)
            }else if(connectCount == groupBean.deviceList.size){
                ToastUtil.show(ResUtil.getString(R.string.connected))
            }
            // only the first group is checked
            break
        }
        adapter.notifyDataSetChanged()
    }

    override fun isGetOnBus(): Boolean {
        return true
    }

    // Cancels the delayed connect before BLE teardown, then records the time that the next
    // onCreate compares against.
    override fun onDestroy() {
        mHandler.removeCallbacksAndMessages(null)
        LampBleManager.INSTANCE.stopConnect()
        compositeDisposable.dispose()
        LampBleManager.INSTANCE.destory()
        lastDestoryTime = System.currentTimeMillis()
        super.onDestroy()
    }

    companion object {
        /**
         * Kept in the companion so it outlives this instance and is seen by the next one.
         */
        private var lastDestoryTime = 0L
        /**
         * The aquarium id goes under "id", the key onCreate reads.
         */
        fun startActivity(context: Context,id:Long){
            val intent = Intent(context,DeviceListActivity::class.java)
            intent.putExtra("id",id)
            context.startActivity(intent)

        }
    }

}
