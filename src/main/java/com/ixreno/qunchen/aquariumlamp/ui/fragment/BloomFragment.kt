/*
 * Lets the user pick a Bloom lighting period of 12, 16, 20 or 24 hours and a start time for a lamp
 * group, then writes that period to the group's devices over BLE. Each option button sets
 * frameTimer and clears startTime. Picking a time, or choosing the 24-hour option, sets startTime,
 * and resetData then derives endTime, updates the labels and rebuilds modelDatas. onAddTripClick
 * sends modelDatas, so resetData must first have run with a start time. If the group is already in
 * Bloom mode, init restores the stored duration and start time from the first trip and locks the
 * controls.
 */
package com.ixreno.qunchen.aquariumlamp.ui.fragment

import android.os.Bundle
import android.view.View
import android.widget.Toast

import com.bigkoo.pickerview.view.OptionsPickerView
import com.blankj.utilcode.util.LogUtils
import com.ixreno.qunchen.aquariumlamp.R
import com.ixreno.qunchen.aquariumlamp.dao.DeviceGroupDaoUtil
import com.ixreno.qunchen.aquariumlamp.entity.config.AllConfig
import com.ixreno.qunchen.aquariumlamp.entity.config.FramContent
import com.ixreno.qunchen.aquariumlamp.entity.config.FramMode
import com.ixreno.qunchen.aquariumlamp.event.TripChangeEvent
import com.ixreno.qunchen.aquariumlamp.ui.activity.TripSettingActivity
import com.ixreno.qunchen.aquariumlamp.util.Constants
import com.ixreno.qunchen.aquariumlamp.util.ResUtil
import com.ixreno.qunchen.aquariumlamp.util.TimePickerUtil
import com.ixreno.qunchen.aquariumlamp.util.TimeUtil
import com.ixreno.qunchen.aquariumlamp.util.ble.BleWriteListener
import com.ixreno.qunchen.aquariumlamp.util.ble.LampBleManager
import com.ixreno.qunchen.aquariumlamp.util.config.ConfigManager
import com.squareup.otto.Subscribe
import kotlinx.android.synthetic.main.fragment_open_n1_setting.*

import java.util.Calendar

class BloomFragment : BaseSettingFragment(), View.OnClickListener {

    override fun getModelType(): String {
        return Constants.ModelType.BLOOM
    }

    private var startTime: Calendar? = null
    private var endTime: Calendar? = null
    private var openStartTime = Calendar.getInstance()
    /**
     * Built only by resetData once a start time exists; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var modelDatas: FramMode

    /**
     * Stays 1 here, so the week offset applied to openStartTime is zero days.
     */
    private var currentWeek = 1
    /**
     * Light duration in hours. The option buttons set it to 12, 16, 20 or 24, and the start-time
     * limit and endTime are derived from it.
     */
    private var frameTimer = 12
    private var pvOptions: OptionsPickerView<Int>? = null

    /**
     * Loaded per BLE name in init. Every frame built by resetData shares this config and its
     * number.
     */
    private var maxPowerConfig = AllConfig()

    override fun init() {
        btn_green.setOnClickListener(this)
        btn_red.setOnClickListener(this)
        btn_custom1.setOnClickListener(this)
        btn_custom2.setOnClickListener(this)

        // Runs before the Bloom check so a fresh screen defaults to the 20-hour option with no
        // start time.
        onClick(btn_green)
        maxPowerConfig = ConfigManager.getInstance().getMaxPowerConfig(mBleName)
        (activity as TripSettingActivity).setBottomBtnEnable(false)

        ll_time_left.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val device =
                    DeviceGroupDaoUtil.getInstance().getDevice(mGroupId)

                // Start time cannot be changed while the group is running Bloom.
                if (device.modeType == Constants.ModelType.BLOOM) {
                    return
                }

                // The 24-hour option pins the start to 00:00, so no picker is offered.
                if (frameTimer == 24) {
                    return
                }

                val cal = Calendar.getInstance()
                TimePickerUtil.showTimePicker(context!!, cal, object : TimePickerUtil.TimPickerListener {
                    override fun onTimeSelect(hourOfDay: Int, minute: Int) {

                        //开始时间太晚,到第二天不够晚
                        val offset = 24 - frameTimer
                        // A frame may not run past midnight. With frameTimer 20 the offset is 4,
                        // so 03:59 is accepted and ends at 23:59, while 04:00 is rejected.
                        if (hourOfDay >= offset) {
                            val noticeString =
                                String.format(ResUtil.getString(R.string.time_limit_of_start), offset)
                            Toast.makeText(requireActivity(), noticeString, Toast.LENGTH_SHORT).show()
                            return
                        }

                        startTime?.clear()
                        startTime = Calendar.getInstance()
                        startTime?.set(Calendar.HOUR_OF_DAY, hourOfDay)
                        startTime?.set(Calendar.MINUTE, minute)

                        LogUtils.e(
                            "startTime>>" + startTime?.get(Calendar.HOUR_OF_DAY) +
                                    " : " + startTime?.get(Calendar.MINUTE)
                        )

                        resetData()
                    }
                })
            }
        })

        val device =
            DeviceGroupDaoUtil.getInstance().getDevice(mGroupId)
        if (device.modeType == Constants.ModelType.BLOOM) {
            //开启爆藻模式后  界面处于不可点击状态
            initBtnClickable(true)
            //读取设备的定时值
            if (device.tripList.isNotEmpty()) {
                // The duration is stored as text on the trip; toInt throws if it is not a whole
                // number.
                frameTimer = device.tripList[0].time.toInt()
            }
            // Any other stored duration selects the 20-hour button. Because onClick clears
            // startTime, the stored start must be read after this step.
            when (frameTimer) {
                12 -> onClick(btn_custom1)
                16 -> onClick(btn_custom2)
                24 -> onClick(btn_red)
                else -> onClick(btn_green)
            }
            if (device.tripList.isNotEmpty()) {  //读取设备的开始时间值
                startTime = device.tripList[0].startTimeCalendar
            }

            if (startTime == null) {
                startTime = Calendar.getInstance()
            }
            // resetData sets the light time and builds modelDatas, which a new submit writes.
            resetData()

            tv_power.text =
                String.format(getString(R.string.running_power) + ": %sw x %s", maxPowerConfig.power,
                    DeviceGroupDaoUtil.getInstance().getDevice(mGroupId).deviceList.size)

            tv_time.text =
                String.format(
                    getString(R.string.running_time) + ": %s ~ %s",
                    TimeUtil.cToHHMM(startTime),
                    TimeUtil.cToHHMM(endTime)
                )


            (activity as TripSettingActivity).setBottomBtnEnable(true)

        } else {
            initBtnClickable(false)
            (activity as TripSettingActivity).setBottomBtnEnable(false)
        }
    }

    /**
     * Passing true disables all four options and the time row, so a running Bloom cannot be
     * edited.
     */
    private fun initBtnClickable(isOpenModel: Boolean) {
        btn_green.isClickable = !isOpenModel
        btn_red.isClickable = !isOpenModel
        btn_custom1.isClickable = !isOpenModel
        btn_custom2.isClickable = !isOpenModel
        ll_time_left.isClickable = !isOpenModel
    }

    override fun onClick(view: View) {
        // Each option change drops the previous start, so the user has to pick a new one unless
        // the 24-hour branch sets 00:00.
        startTime = null
        when (view.id) {
            R.id.btn_custom1 -> {
                frameTimer = 12
                checkboxReset(view)
            }
            R.id.btn_custom2 -> {
                frameTimer = 16
                checkboxReset(view)
            }

            R.id.btn_red -> {
                frameTimer = 24
                checkboxReset(view)
                startTime?.clear()
                startTime = Calendar.getInstance()
                startTime?.set(Calendar.HOUR_OF_DAY, 0)
                startTime?.set(Calendar.MINUTE, 0)
                resetData()
            }

            R.id.btn_green -> {
                frameTimer = 20
                checkboxReset(view)
            }
        }


        resetData()
    }

    /**
     * Keeps a single option selected and reopens the time row, even if initBtnClickable had locked
     * it.
     */
    private fun checkboxReset(v: View) {

        btn_green.isSelected = false
        btn_red.isSelected = false
        btn_custom1.isSelected = false
        btn_custom2.isSelected = false

        v.isSelected = true
        ll_time_left.isClickable = true
    }


    /**
     * Sends the six frames to mDeviceList. The activity is told about the new Bloom trip only when
     * the write reports success; a failure is silently ignored.
     */
    override fun onAddTripClick() {

        LampBleManager.INSTANCE.writeTripData(mDeviceList, modelDatas.datas,
            object : BleWriteListener {
                override fun onComplete(isSuccess: Boolean) {
                    if (isSuccess) {
                        (activity as TripSettingActivity).writeTripSuccess(
                            Constants.ModelType.BLOOM,
                            modelDatas.datas
                        )
                    }
                }

            })
    }


    /**
     * Otto handler. While a trip is starting the time row stays locked, and a Bloom change re-runs
     * init so the screen reflects the device state.
     */
    @Subscribe
    fun onTripChangeEvent(event: TripChangeEvent) {
        ll_time_left.isClickable = !event.isStart

        if (event.modelType == Constants.ModelType.BLOOM) {
            init()
        }
    }

    /**
     * Both ends are set only after resetData runs with a non-null start.
     */
    override fun canButtonEnable(): Boolean {
        return startTime != null && endTime != null
    }

    internal fun resetData() {

        // With no start, the labels are blanked, the old endTime and modelDatas are left as they
        // were, and the bottom button is not re-enabled here.
        if (startTime == null) {
            tv_start_time.text = ""
            tv_end_time.text = ""

            tv_time.text = String.format(getString(R.string.running_time) + ":")
            return
        }

        startTime?.let {
            setLightTime(it)
        }

        modelDatas = FramMode().apply {
            datas = mutableListOf()
        }

        // Builds six identical frames at full power, each carrying the same window and duration.
        for (i in 1..6) {
            val model = FramContent()
            model.config = maxPowerConfig
            model.all_pow = 1.0
            // The !! throws if the max-power config has no number.
            model.color_model = model.config.number!!
            model.startTime = TimeUtil.cToHHMMSS(startTime)
            model.endTime = TimeUtil.cToHHMMSS(endTime)
            model.time = frameTimer.toString()

            modelDatas.datas.add(model)
        }
        modelDatas.all_time = frameTimer.toDouble()
        modelDatas.name = "爆藻"
        modelDatas.type = "1"

        // The clone keeps openStartTime separate from startTime, so shifting it by weeks leaves
        // the shown start unchanged.
        openStartTime = startTime?.clone() as Calendar
        openStartTime.add(Calendar.DAY_OF_YEAR, -(currentWeek - 1) * 7)

        (activity as TripSettingActivity).setBottomBtnEnable(true)
    }


    /**
     * Derives endTime from a copy of the start and fills the start and end labels.
     */
    private fun setLightTime(startTime: Calendar) {
        LogUtils.e(
            "startTime>>" + startTime.get(Calendar.HOUR_OF_DAY) +
                    " : " + startTime.get(Calendar.MINUTE)
        )
        endTime = startTime.clone() as Calendar
        // For 24 hours a full day minus one minute is used. A start of 00:00 gives 23:59 on the
        // same day instead of 00:00 the next day.
        if (frameTimer == 24) {
            endTime?.add(Calendar.HOUR_OF_DAY, frameTimer)
            endTime?.add(Calendar.MINUTE, -1)
        } else {
            endTime?.add(Calendar.HOUR_OF_DAY, frameTimer)
        }

        tv_start_time.text = TimeUtil.cToHHMM(startTime)
        tv_end_time.text = TimeUtil.cToHHMM(endTime)
    }


    companion object {
        /**
         * The group id is stored under the key "groupId" in the fragment's arguments.
         */
        fun createFragment(groupId: Long): BloomFragment {
            return BloomFragment().apply {
                arguments = Bundle().apply {
                    putLong("groupId", groupId)
                }
            }
        }
    }


    override fun onDestroy() {
        super.onDestroy()
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_open_n1_setting
    }
}
