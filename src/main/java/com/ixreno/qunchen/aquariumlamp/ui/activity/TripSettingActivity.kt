/*
 * Hosts the lighting-schedule screen for one device group: it reads the group from the database,
 * picks a mode tab from the first device's lamp type and the stored mode, and swaps in a matching
 * settings fragment. Fragments call back into the public methods to collect trips, toggle the
 * bottom button and report a finished write, which persists the trips, uploads them and reselects
 * the tab. Device state read over BLE is posted on the Otto bus and comes back through
 * onDeviceStateEvent, which drives the button and the pulse animation. In temp mode the tabs are
 * locked, and leaving either writes the pending temp data or confirms it.
 */
package com.ixreno.qunchen.aquariumlamp.ui.activity

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentTransaction
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.widget.PopupWindow
import android.widget.Toast

import com.ixreno.qunchen.aquariumlamp.R
import com.ixreno.qunchen.aquariumlamp.dao.AquariumDaoUtil
import com.ixreno.qunchen.aquariumlamp.dao.DeviceDaoUtil
import com.ixreno.qunchen.aquariumlamp.dao.DeviceGroupDaoUtil
import com.ixreno.qunchen.aquariumlamp.entity.DeviceBean
import com.ixreno.qunchen.aquariumlamp.entity.DeviceGroupBean
import com.ixreno.qunchen.aquariumlamp.entity.LightStateEnum
import com.ixreno.qunchen.aquariumlamp.entity.config.FramContent
import com.ixreno.qunchen.aquariumlamp.event.DeviceStateEvent
import com.ixreno.qunchen.aquariumlamp.event.LightStateEvent
import com.ixreno.qunchen.aquariumlamp.net.ConfigLoader
import com.ixreno.qunchen.aquariumlamp.net.MyObserver
import com.ixreno.qunchen.aquariumlamp.ui.base.BaseActivity
import com.ixreno.qunchen.aquariumlamp.ui.dialog.AutoDialog
import com.ixreno.qunchen.aquariumlamp.ui.dialog.HintDialog
import com.ixreno.qunchen.aquariumlamp.ui.fragment.BaseSettingFragment
import com.ixreno.qunchen.aquariumlamp.ui.fragment.BloomFragment
import com.ixreno.qunchen.aquariumlamp.ui.fragment.CustomSettingFragment
import com.ixreno.qunchen.aquariumlamp.ui.fragment.JourneyFragment
import com.ixreno.qunchen.aquariumlamp.ui.fragment.OpenFragment
import com.ixreno.qunchen.aquariumlamp.ui.popwindow.JourneyPop
import com.ixreno.qunchen.aquariumlamp.ui.widget.BadgeView
import com.ixreno.qunchen.aquariumlamp.util.BusProvider
import com.ixreno.qunchen.aquariumlamp.util.Constants
import com.ixreno.qunchen.aquariumlamp.util.Constants.ModelType
import com.ixreno.qunchen.aquariumlamp.util.CopyUtil
import com.ixreno.qunchen.aquariumlamp.util.ResUtil
import com.ixreno.qunchen.aquariumlamp.util.TimeUtil
import com.ixreno.qunchen.aquariumlamp.util.ble.BleReadListener
import com.ixreno.qunchen.aquariumlamp.util.ble.BleWriteListener
import com.ixreno.qunchen.aquariumlamp.util.ble.DeviceStateData
import com.ixreno.qunchen.aquariumlamp.util.ble.FFF1Data
import com.ixreno.qunchen.aquariumlamp.util.ble.LampBleManager
import com.ixreno.qunchen.aquariumlamp.util.config.ConfigManager
import com.ixreno.qunchen.aquariumlamp.util.config.LampType
import com.ixreno.qunchen.aquariumlamp.util.config.ViewTypeEnum
import com.squareup.otto.Subscribe
import kotlinx.android.synthetic.main.activity_trip_setting.*

class TripSettingActivity : BaseActivity() {

    companion object {
        const val TAG_CUSTOM = "TAG_CUSTOM"
        const val TAG_OPEN = "TAG_OPEN"
        const val TAG_GREEN = "TAG_GREEN"
        const val TAG_RED = "TAG_RED"
        const val TAG_MIXTURE = "TAG_MIXTURE"
        const val TAG_BUCEPHALANDRA = "TAG_BUCEPHALANDRA"

        /**
         * Shorthand for a normal launch; isTemp is false.
         */
        fun startActivity(context: Context, groupId: Long, aqId: Long) {
            startActivity(context, groupId, aqId, false)
        }

        /**
         * The extra keys "groupId", "isTemp" and "aqId" must match the reads in onCreate, which
         * fall back to 1L, false and 1 when an extra is absent.
         */
        fun startActivity(context: Context, groupId: Long, aqId: Long, isTemp: Boolean) {
            val intent = Intent(context, TripSettingActivity::class.java)
            intent.putExtra("groupId", groupId)
            intent.putExtra("isTemp", isTemp)
            intent.putExtra("aqId", aqId)
            context.startActivity(intent)
        }
    }

    // Read from the intent in onCreate; every DAO lookup and every fragment factory uses it.
    private var mGroupId = 1L
    private var mAqId = 1L
    // Remembered by onCheckClick so writeTripSuccess can reselect the tab the user was on.
    private var mCurrentCheckView: View? = null
    private var mBageView: BadgeView? = null
    // Trips collected for the current schedule; addTrip fills it, the journey popup shows it, and
    // the badge shows its size.
    private val mTripList = arrayListOf<FramContent>()
    private var journeyPop: JourneyPop? = null
    private var mIsTemp = false
    // Temp data handed over by a fragment and not yet confirmed; back() and onDestroy write it to
    // the lamps only while it is non-null.
    private var mTempWriteData: FFF1Data? = null
    // Taken from the first device of the group; it stays null when the group has no devices, so
    // every viewType branch falls to else.
    private var mLampType: LampType? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_trip_setting)
        mGroupId = intent.getLongExtra("groupId", 1L)
        mIsTemp = intent.getBooleanExtra("isTemp", false)

        // All devices in a group are treated as sharing one lamp type, so the first one sets the
        // labels and tabs.
        val list = getDeviceGroup().deviceList
        if (list.size > 0) {
            val deviceBean = list[0]
            mLampType = deviceBean.lampType
            // Also published through the global Constants.lampType so other classes can read the
            // current type.
            Constants.lampType = mLampType
            when (mLampType?.viewType) {
                ViewTypeEnum.RGB -> {
                    btn_red.visibility = View.INVISIBLE
                }
                ViewTypeEnum.N1 -> {
                    btn_open.text = resources.getString(R.string.burst_alge)
                    btn_red.text = "N1"
                    btn_mixture.text = resources.getString(R.string.zoology)
                    btn_green.text = resources.getString(R.string.green_fur)
                    btn_bucephalandra.text = resources.getString(R.string.grow_fur)

                    btn_mixture.visibility = View.INVISIBLE
                    btn_green.visibility = View.INVISIBLE
                    btn_bucephalandra.visibility = View.INVISIBLE
                    btn_custom.visibility = View.INVISIBLE
                }
                ViewTypeEnum.N3 -> {
                    btn_open.text = resources.getString(R.string.burst_alge)
                    btn_mixture.text = resources.getString(R.string.zoology)
                    btn_green.text = resources.getString(R.string.green_fur)
                    btn_red.text = resources.getString(R.string.goldfish)
                    btn_bucephalandra.text = resources.getString(R.string.warm)

                    btn_mixture.visibility = View.INVISIBLE
                }
                // S2 and S4 lamps get no mode tabs at all; further down they are pinned to
                // btn_custom.
                ViewTypeEnum.S4, ViewTypeEnum.S2 -> {
                    layoutMode.visibility = View.GONE
                }
                else -> {

                }
            }

        }


        img_back.setOnClickListener {
            back()
        }

        // A non-null view here overrides the stored mode in init: an N1 lamp always opens on
        // btn_red, and S2 or S4 on btn_custom.
        val checkView = if (mLampType?.viewType === ViewTypeEnum.N1) {
            btn_red
        } else if (mLampType?.viewType === ViewTypeEnum.S4) {
            btn_custom
        } else if (mLampType?.viewType === ViewTypeEnum.S2) {
            btn_custom
        } else
            null
        // init runs before mAqId is read; the fragments it creates only take mGroupId.
        init(checkView)

        mAqId = intent.getLongExtra("aqId", 1)
        val aquarium = AquariumDaoUtil.getInstance().getAquarium(mAqId)
        // Gives ConfigManager the group's device count together with the aquarium record.
        ConfigManager.getInstance().setDeviceCount(getDeviceGroup().deviceCount, aquarium)

        if (getDeviceList().isNotEmpty()) {
            tv_type.text = getDeviceList()[0].getShowName()
        }
        // initTemp runs after init has already chosen and shown a tab, and then locks the tabs.
        if (mIsTemp) {
            initTemp()
        }
    }

    // Outside temp mode the screen just closes. In temp mode the user must confirm first, and
    // confirming writes the pending temp data with backSenceTime at MAX_TIME and temporaryMode 1
    // to the database and the lamps.
    private fun back() {
        if(isTemp()){
            HintDialog.showDialog(this@TripSettingActivity, ResUtil.getString(R.string.quit_with_temp), object : HintDialog.HintDialogListener {
                override fun ondismiss() {

                }

                override fun onSure() {
                    val data = mTempWriteData ?: FFF1Data()
                    data.backSenceTime = data.MAX_TIME
                    data.temporaryMode = 1
                    DeviceGroupDaoUtil.getInstance().updateTempData(mGroupId, data)

                    LampBleManager.INSTANCE.writeControlData(getDeviceList(), data, null)
                    // A read follows the write, and its result only goes to the optional listener,
                    // here null.
                    LampBleManager.INSTANCE.readData(getDeviceList(), null)
                    BusProvider.getBus().post(LightStateEvent(LightStateEnum.TempOpen))

                    // Clearing the pending data stops onDestroy from writing it a second time with
                    // a different backSenceTime.
                    mTempWriteData = null
                    finish()
                }
            })
        }else{
            finish()
        }

    }

    // Chooses the tab: an explicit view wins; otherwise, outside temp mode, the group's stored
    // modeType picks it, and any unknown mode or temp mode falls back to btn_custom. For example,
    // modeType HYBRID with no view selects btn_mixture. It then refreshes the state from the
    // lamps.
    private fun init(view: View?) {
        var checkView = view
        if (checkView == null && !isTemp()) {
            val modeType = getDeviceGroup().modeType
            checkView = when {
                modeType == ModelType.OPEN -> btn_open
                modeType == ModelType.RED -> btn_red
                modeType == ModelType.GREEN -> btn_green
                modeType == ModelType.SPICE -> btn_bucephalandra
                modeType == ModelType.HYBRID -> btn_mixture
                else -> btn_custom
            }
        }
        if (checkView == null) {
            checkView = btn_custom
        }
        onCheckClick(checkView!!)
        readData()
    }

    fun isTemp(): Boolean {
        return mIsTemp
    }

    // A missing group calls finish(), which only schedules closing, and an empty DeviceGroupBean
    // is returned so callers keep running without null checks.
    private fun getDeviceGroup(): DeviceGroupBean {
        val group = DeviceGroupDaoUtil.getInstance().getDevice(mGroupId)
        if (group == null) {
            finish()
        }
        return group ?: DeviceGroupBean()
    }

    fun setTempWriteData(temp: FFF1Data) {
        // Stores the result of CopyUtil.copy cast to FFF1Data; back() and onDestroy later write
        // this stored value.
        mTempWriteData = CopyUtil.copy(temp) as FFF1Data
    }

    // Temp mode hides the add button and bottom bar, shows the temp bar and baffle view, and makes
    // all six tabs unclickable so the fragment cannot be switched.
    private fun initTemp() {
        ll_add.visibility = View.GONE
        view_baffle.visibility = View.VISIBLE
        ll_bottom.visibility = View.GONE
        ll_temp.visibility = View.VISIBLE
        btn_custom.isClickable = false
        btn_open.isClickable = false
        btn_red.isClickable = false
        btn_mixture.isClickable = false
        btn_bucephalandra.isClickable = false
        btn_green.isClickable = false

        btn_custom.isSelected = false
    }

    private lateinit var ft: FragmentTransaction

    // Each call replaces the fragment in fl_content under its tag; commit() is asynchronous, so
    // the new fragment is not at once returned by getCurrentFragment.
    private fun replace(tag: String) {
        ft = supportFragmentManager.beginTransaction()
        ft.replace(R.id.fl_content, getFragment(tag), tag)
        ft.commit()
    }

    // Tags are compared ignoring case. N3 lamps get a CustomSettingFragment variant named after
    // the tab for every tab except open, and N1 uses the same variant for red. Other lamp types
    // get Journey fragments carrying a ModelType, and an unknown tag gets a plain
    // CustomSettingFragment.
    private fun getFragment(tag: String): Fragment {
        return when {
            TAG_CUSTOM.equals(tag, true) -> if (mLampType?.viewType === ViewTypeEnum.N3)
                CustomSettingFragment.createN3Fragment(mGroupId, "custom")
            else
                CustomSettingFragment.createFragment(mGroupId)

            // Both N3 and N1 show the bloom screen on the open tab; every other type shows
            // OpenFragment.
            TAG_OPEN.equals(tag, true) -> if (mLampType?.viewType === ViewTypeEnum.N3 || mLampType?.viewType === ViewTypeEnum.N1)
                BloomFragment.createFragment(mGroupId)
            else
                OpenFragment.createFragment(mGroupId)

            TAG_GREEN.equals(tag, true) -> if (mLampType?.viewType === ViewTypeEnum.N3)
                CustomSettingFragment.createN3Fragment(mGroupId, "green")
            else
                JourneyFragment.createFragment(Constants.ModelType.GREEN, mGroupId)

            TAG_RED.equals(tag, true) -> if (mLampType?.viewType === ViewTypeEnum.N3)
                CustomSettingFragment.createN3Fragment(mGroupId, "red")
            else if (mLampType?.viewType === ViewTypeEnum.N1)
                CustomSettingFragment.createN3Fragment(mGroupId, "red")
            else
                JourneyFragment.createFragment(Constants.ModelType.RED, mGroupId)

            TAG_MIXTURE.equals(tag, true) -> if (mLampType?.viewType === ViewTypeEnum.N3)
                CustomSettingFragment.createN3Fragment(mGroupId, "mixture")
            else
                JourneyFragment.createFragment(Constants.ModelType.HYBRID, mGroupId)

            TAG_BUCEPHALANDRA.equals(tag, true) -> if (mLampType?.viewType === ViewTypeEnum.N3)
                CustomSettingFragment.createN3Fragment(mGroupId, "bucephalandra")
            else
                JourneyFragment.createFragment(Constants.ModelType.SPICE, mGroupId)

            else -> CustomSettingFragment()
        }
    }

    // A successful read is reposted on the bus as DeviceStateData, which onDeviceStateEvent in
    // this activity receives. Failures are dropped, so the button keeps its last state.
    private fun readData() {
        val list = getDeviceGroup().deviceList
        if (list != null) {
            LampBleManager.INSTANCE.readData(list, object : BleReadListener {
                override fun onFailure() {
                }

                override fun onSuccess(data: DeviceStateData) {
                    BusProvider.getBus().post(data)
                }
            })
        }
    }

    // The badge is created lazily and attached to rl_arrow the first time; later calls only change
    // its count.
    private fun setBadgeView(num: Int) {
        if (mBageView == null) {
            mBageView = BadgeView.getBadgeView(this)
            mBageView?.targetView = rl_arrow
        }
        mBageView?.setBadgeCount(num)
    }

    // The popup is kept and reused, but it gets the group id and the current trip list again on
    // each show; the badge is recounted from mTripList when it closes.
    private fun showJourneyPop() {
        if (journeyPop == null) {
            journeyPop = JourneyPop(this)
        }
        journeyPop?.setGroupId(mGroupId)
        journeyPop?.setData(mTripList)
        journeyPop?.showAtLocation(img_up, Gravity.BOTTOM, 0, 0)
        journeyPop?.setOnDismissListener(object : PopupWindow.OnDismissListener {
            override fun onDismiss() {
                setBadgeView(mTripList.size)
            }

        })
    }

    // Wired from the layout's onClick attributes. For btn_add, workMode 0 lets the current
    // fragment add a trip; any other workMode turns the button into a stop.
    fun onClick(v: View) {
        when (v.id) {
            R.id.tv_journey -> showJourneyPop()
            R.id.btn_temp -> back()
            R.id.btn_add -> {
                val deviceGroup = getDeviceGroup()
                // With no fragment in fl_content yet, the click is ignored.
                val fragment = getCurrentFragment() ?: return
                val data = deviceGroup.stateData
                if (data.workMode == 0) {
                    (fragment as BaseSettingFragment).onAddTripClick()
                } else {
                    stop()
                }
            }
        }
    }

    // workMode 2 goes to the open-mode stop, which asks twice; every other value goes to the
    // single-confirmation trip stop.
    fun stop() {
        val data = getDeviceGroup().stateData
        if (data.workMode == 2) {
            stopOpen()
        } else {
            stopTrip()
        }
    }

    private fun stopTrip() {
        HintDialog.showDialog(this, ResUtil.getString(R.string.stop_asking), object : HintDialog.HintDialogListener {
            override fun ondismiss() {

            }

            override fun onSure() {
                // Sends writeInitData with 1 to the group's devices; the UI is reset only when the
                // write succeeds.
                LampBleManager.INSTANCE.writeInitData(getDeviceList(), 1, object : BleWriteListener {
                    override fun onComplete(isSuccess: Boolean) {
                        if (isSuccess) {
                            onStopSuccess()
                        }
                    }

                })
            }
        })
    }

    private fun stopOpen() {
        HintDialog.showDialog(this, ResUtil.getString(R.string.stop_open_asking), object : HintDialog.HintDialogListener {
            override fun ondismiss() {

            }

            override fun onSure() {
                HintDialog.showRedMsgDialog(this@TripSettingActivity, ResUtil.getString(R.string.stop_open_asking_again), object : HintDialog.HintDialogListener {
                    override fun ondismiss() {

                    }

                    override fun onSure() {
                        // Only after the second, red warning dialog is writeInitData sent, this
                        // time with 2.
                        LampBleManager.INSTANCE.writeInitData(getDeviceList(), 2, object : BleWriteListener {
                            override fun onComplete(isSuccess: Boolean) {
                                if (isSuccess) {
                                    onStopSuccess()
                                }
                            }

                        })
                    }
                })
            }
        })
    }

    // Marks the group's trips cancelled in the database, empties the local list and badge, and
    // calls init(btn_custom) to return to the custom tab and read the state again.
    fun onStopSuccess() {
        AutoDialog.showAutoMsg(this, ResUtil.getString(R.string.cancel_all_strip))
        val deviceGroup = getDeviceGroup()
        DeviceGroupDaoUtil.getInstance().updateTripOnCancel(deviceGroup.id)
        mTripList.clear()
        setBadgeView(0)
        init(btn_custom)
    }

    // Clears the selection on all six tabs before selecting the given view, so exactly one tab
    // looks selected.
    fun onCheckClick(view: View) {
        this.mCurrentCheckView = view
        btn_custom.isSelected = false
        btn_open.isSelected = false
        btn_red.isSelected = false
        btn_mixture.isSelected = false
        btn_bucephalandra.isSelected = false
        btn_green.isSelected = false
        view.isSelected = true

        when (view.id) {
            R.id.btn_custom -> replace(TAG_CUSTOM)
            R.id.btn_open -> replace(TAG_OPEN)
            R.id.btn_green -> replace(TAG_GREEN)
            R.id.btn_red -> replace(TAG_RED)
            R.id.btn_mixture -> replace(TAG_MIXTURE)
            R.id.btn_bucephalandra -> replace(TAG_BUCEPHALANDRA)
        }
        // On N3 and N1 lamps the bottom bar shows on every tab except open; on other types it
        // shows only on custom. For example, btn_green on an RGB lamp hides it.
        when (mLampType?.viewType) {
            ViewTypeEnum.N3, ViewTypeEnum.N1 -> showBottom(view.id != R.id.btn_open)
            else -> showBottom(view.id == R.id.btn_custom)
        }
    }

    // A non-zero workMode always leaves the button clickable with the stop label, whatever enable
    // says. Otherwise enable sets clickability and background, and the label is add_strip on a
    // CustomSettingFragment and commit_strip elsewhere.
    fun setBottomBtnEnable(enable: Boolean) {
        val deviceGroup = getDeviceGroup()

        var text = ResUtil.getString(R.string.commit_strip)

        if (getCurrentFragment() is CustomSettingFragment) {
            text = ResUtil.getString(R.string.add_strip)
        }

        val data = deviceGroup.stateData

        when {
            data.workMode != 0 -> {
                ll_add.isClickable = true
                btn_add.text = ResUtil.getString(R.string.stop_strip)
                ll_add.setBackgroundResource(R.mipmap.btn_bg_1)
            }
            enable -> {
                ll_add.isClickable = true
                btn_add.text = text
                ll_add.setBackgroundResource(R.mipmap.btn_bg_1)
            }
            else -> {
                ll_add.isClickable = false
                ll_add.setBackgroundResource(R.mipmap.bg_btn_2)
                btn_add.text = text
            }
        }
        // btn_add carries its own onClick (activity_trip_setting), so it follows its container
        btn_add.isClickable = ll_add.isClickable
    }

    // Replaces the whole list, as when stored trips are reloaded, and updates the badge.
    fun addTrip(list: List<FramContent>) {
        mTripList.clear()
        mTripList.addAll(list)
        setBadgeView(mTripList.size)
    }

    // Refuses a trip when the list already holds more than five, so a sixth can still be added but
    // not a seventh. It also refuses one whose start TimeUtil.compareDate places before the last
    // trip's end. Accepted trips get a 1-based sequence number: the third becomes "3".
    fun addTrip(trip: FramContent): Boolean {

        if (mTripList.size > 5) {
            Toast.makeText(this, ResUtil.getString(R.string.add_strip_limit), Toast.LENGTH_SHORT).show()
            return false
        }

        if (mTripList.size > 0) {
            val startDate = mTripList[mTripList.size - 1].endTime
            if (TimeUtil.compareDate(trip.startTime, startDate) < 0) {
                Toast.makeText(this, ResUtil.getString(R.string.add_strip_limit_time), Toast.LENGTH_SHORT).show()
                return false
            }
        }
        trip.time_number = (mTripList.size + 1).toString()
        mTripList.add(trip)
        setBadgeView(mTripList.size)
        return true
    }

    fun getDeviceList(): MutableList<DeviceBean> {
        return getDeviceGroup().deviceList
    }

    // Shorthand for a non-open write: no open list, ModelType.NONE and the current time.
    fun writeTripSuccess(modelType: String, tripList: List<FramContent>) {
        writeTripSuccess(modelType, tripList, null, Constants.ModelType.NONE, System.currentTimeMillis())
    }

    private val reHandler = Handler()
    private val mAnima = AnimatorSet()

    // Pulses img_up down to 60% and back. With duration 1000 and repeatCount 1000 it runs about
    // 1001 cycles of one second each, roughly 16.7 minutes, unless clearAnima stops it earlier.
    private fun startAnimation() {
        // A started set is not restarted, so repeated state events do not stack animations.
        if (mAnima.isStarted) {
            return
        }
        val scaleX = ObjectAnimator.ofFloat(img_up, "scaleX", 1f, 0.6f, 1f)
        scaleX.repeatCount = 1000

        val scaleY = ObjectAnimator.ofFloat(img_up, "scaleY", 1f, 0.6f, 1f)
        scaleY.repeatCount = 1000

        mAnima.play(scaleX).with(scaleY)
        mAnima.duration = 1000
        mAnima.interpolator = AccelerateInterpolator()
        mAnima.start()
    }

    private fun clearAnima() {
        if (mAnima.isStarted) {
            mAnima.cancel()
        }
    }

    // Open mode stores both lists with the open start data and uploads only openList. Any other
    // mode stores and uploads tripList under its modelType. Both then reselect the current tab so
    // state is read again.
    fun writeTripSuccess(modelType: String, tripList: List<FramContent>,
                         openList: List<FramContent>?, openTripModeType: String, openStartTime: Long) {
        if (modelType == ModelType.OPEN) {
            DeviceGroupDaoUtil.getInstance().updateOpenTrip(mGroupId, CopyUtil.deepCopy(tripList), CopyUtil.deepCopy(openList), openTripModeType, openStartTime)
            AutoDialog.showAutoMsg(this, ResUtil.getString(R.string.add_open_success))
            // When openList is null the method returns here, so neither the upload nor the init
            // below runs.
            ConfigLoader.INSTANCE.addJourney(mAqId, openList ?: return, true).subscribe(MyObserver())
        } else {
            DeviceGroupDaoUtil.getInstance().updateTrip(mGroupId, modelType, CopyUtil.deepCopy(tripList))
            AutoDialog.showAutoMsg(this, ResUtil.getString(R.string.add_strip_success))
            ConfigLoader.INSTANCE.addJourney(mAqId, tripList, false).subscribe(MyObserver())
        }
        init(mCurrentCheckView)
    }

    private fun showBottom(b: Boolean) {
        ll_bottom.visibility = if (b) View.VISIBLE else View.GONE
    }

    // Whatever fragment currently occupies fl_content; it can be null before the first replace has
    // executed.
    private fun getCurrentFragment(): Fragment? {
        return supportFragmentManager.findFragmentById(R.id.fl_content)
    }

    // Handles DeviceStateData posted by readData. The state is saved under the group of the
    // reporting device even when that is not this screen's group, but the screen only reacts to
    // its own group.
    @Subscribe
    fun onDeviceStateEvent(data: DeviceStateData) {

        val deviceGroup = getDeviceGroup()
        val device =DeviceDaoUtil.getInstance().getDevice(data.mac)
        DeviceGroupDaoUtil.getInstance().updateState(device.groupId, data)
        if (device.groupId == mGroupId) {
            deviceGroup.stateData = data
            // Stopping the pulse first means it only runs while the latest state is workMode 1 in
            // CUSTOM mode.
            clearAnima()
            when (data.workMode) {
                // In workMode 0 the current fragment decides whether the button is usable; this
                // cast assumes it is a BaseSettingFragment.
                0 -> setBottomBtnEnable((getCurrentFragment() as BaseSettingFragment).canButtonEnable())
                1 -> {
                    setBottomBtnEnable(true)
                    if (deviceGroup.modeType == Constants.ModelType.CUSTOM) {
                        startAnimation()
                        // A null stored trip list ends the handler here, leaving the badge as it
                        // was.
                        val tripList = deviceGroup.tripList ?: return
                        addTrip(tripList)
                    }
                }
                else -> setBottomBtnEnable(true)
            }
        }
    }

    // On a disconnect, each device's isConnect is refreshed from LampBleManager. The return inside
    // the inline forEach leaves the whole method, so the screen closes only when no device of the
    // group is still connected.
    @Subscribe
    fun onDeviceConnectStateEvent(data: DeviceStateEvent) {
        if (!data.isConnect) {
            getDeviceList().forEach {
                it.isConnect = LampBleManager.INSTANCE.isConnect(it.mac)
                if (it.isConnect) {
                    return
                }
            }
            finish()
        }
    }

    // Temp data that was never confirmed through back() is still written on destroy, with
    // backSenceTime 1, but only when the group's isNotTrip is false.
    override fun onDestroy() {
        if (mTempWriteData != null && !getDeviceGroup().isNotTrip) {
            mTempWriteData?.backSenceTime = 1
            LampBleManager.INSTANCE.writeControlData(getDeviceList(), mTempWriteData!!, null)
        }
        reHandler.removeCallbacksAndMessages(null)
        // The pulse would otherwise run on for many minutes on the destroyed views.
        clearAnima()

        super.onDestroy()
    }

    // The back key goes through back() so temp mode still shows its confirmation; returning true
    // consumes the key.
    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                back()
                return true
            }
        }
        return super.onKeyUp(keyCode, event)
    }

    // Answers true to BaseActivity's isGetOnBus; the @Subscribe handlers above only get posts once
    // the activity is registered with the bus.
    override fun isGetOnBus() = true
}
