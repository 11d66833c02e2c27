/*
 * Edits and sends an eight-week lighting schedule for a lamp group, one daily window per week plus
 * a list of light segments for the chosen sub-mode. init builds the week strip and picker, selects
 * a default sub-mode, and, if the stored device is already in OPEN mode, restores its saved weeks
 * and locks the controls. Otherwise the user picks a sub-mode, a daily start time and a week, and
 * resetData recomputes every week's window, the segment times and the cycle start date.
 * onAddTripClick writes the segments over BLE, then the weekly data, and reports success to the
 * hosting activity.
 */
package com.ixreno.qunchen.aquariumlamp.ui.fragment

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.Toast
import com.bigkoo.pickerview.builder.OptionsPickerBuilder
import com.bigkoo.pickerview.listener.OnOptionsSelectListener
import com.bigkoo.pickerview.view.OptionsPickerView
import com.ixreno.qunchen.aquariumlamp.R
import com.ixreno.qunchen.aquariumlamp.dao.DeviceGroupDaoUtil
import com.ixreno.qunchen.aquariumlamp.entity.config.FramContent
import com.ixreno.qunchen.aquariumlamp.entity.config.FramMode
import com.ixreno.qunchen.aquariumlamp.event.TripChangeEvent
import com.ixreno.qunchen.aquariumlamp.ui.activity.TripSettingActivity
import com.ixreno.qunchen.aquariumlamp.ui.widget.WeekView
import com.ixreno.qunchen.aquariumlamp.util.Constants
import com.ixreno.qunchen.aquariumlamp.util.CopyUtil
import com.ixreno.qunchen.aquariumlamp.util.ResUtil
import com.ixreno.qunchen.aquariumlamp.util.TimePickerUtil
import com.ixreno.qunchen.aquariumlamp.util.TimeUtil
import com.ixreno.qunchen.aquariumlamp.util.ble.BleWriteListener
import com.ixreno.qunchen.aquariumlamp.util.ble.LampBleManager
import com.ixreno.qunchen.aquariumlamp.util.config.ConfigManager
import com.ixreno.qunchen.aquariumlamp.util.config.ViewTypeEnum
import com.squareup.otto.Subscribe
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import kotlinx.android.synthetic.main.fragment_open_setting.*
import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit

class OpenFragment : BaseSettingFragment(), View.OnClickListener {
    /**
     * Weekly entries, indexed by week number minus one; each entry's time field is a length in
     * hours that resetData turns into start and end strings.
     */
    val openDatas: MutableList<FramContent> = mutableListOf()
    /**
     * Sub-mode in use, one of GREEN, RED, HYBRID or SPICE; onClick sets it, and it chooses both
     * the segment config and the start-hour limit.
     */
    private var modelType: String = Constants.ModelType.GREEN
    /**
     * A deep copy of the config for modelType, so rewriting segment times never changes the shared
     * config. onClick assigns it, and init calls onClick before anything reads it.
     */
    private lateinit var modelDatas: FramMode
    /**
     * Daily start time of the light window; null means none is chosen yet, which blanks the labels
     * and blocks sending.
     */
    var startTime: Calendar? = null
    /**
     * End of the last light segment, set by setLightTime; canButtonEnable needs it to be non-null.
     */
    private var endTime: Calendar? = null
    private lateinit var pvOptions : OptionsPickerView<Int>

    private val weekViews = mutableListOf<WeekView>()


    /**
     * Start of the whole cycle. It is the current week's start day moved back by whole weeks, or
     * the stored value when restoring.
     */
    private var openStartTime = Calendar.getInstance()

    /**
     * Selected week, counted from 1 to 8.
     */
    var currentWeek = 1

    override fun getModelType(): String {
        return Constants.ModelType.OPEN
    }

    /**
     * initWeekView must run first because the restore path below indexes weekViews.
     * onClick(btn_green) must run before the restore path so modelDatas exists when setLightTime
     * reads it.
     */
    override fun init() {
        initWeekView()

        // RGB lamps hide the RED option. N3 lamps reuse the four buttons as algae speed levels.
        if (bleName.viewType == ViewTypeEnum.RGB) {
            btn_red.visibility = View.INVISIBLE
        } else if (bleName.viewType == ViewTypeEnum.N3) {
            tv_type.text = getString( R.string.algal_speed)
            btn_custom1.text = getString( R.string.normal)
            btn_custom2.text = getString( R.string.speed_level1)
            btn_green.text = getString( R.string.speed_level2)
            btn_red.text = getString( R.string.speed_level3)
        }
        btn_green.setOnClickListener(this)
        btn_red.setOnClickListener(this)
        btn_custom1.setOnClickListener(this)
        btn_custom2.setOnClickListener(this)
        onClick(btn_green)


        val datas = ConfigManager.getInstance().getOpenData(mBleName)
        openDatas.clear()
        openDatas.addAll(datas)
        (activity as TripSettingActivity).setBottomBtnEnable(false)

        // Setting a click listener makes the row clickable again, and checkboxReset also
        // re-enables it. So the device's mode is re-read from the DAO on every tap, and a group
        // already in OPEN mode is refused here.
        ll_time_left.setOnClickListener {
            val device = DeviceGroupDaoUtil.getInstance().getDevice(mGroupId)
            if (device.modeType == Constants.ModelType.OPEN) {
                return@setOnClickListener
            }
            val calendar = Calendar.getInstance()
            TimePickerUtil.showTimePicker(context!!, calendar, object : TimePickerUtil.TimPickerListener {
                override fun onTimeSelect(hourOfDay: Int, minute: Int) {
                    // The start hour must be below 14 for HYBRID and below 16 otherwise. For
                    // example, 15:30 is refused under HYBRID but accepted under GREEN.
                    val max = if (modelType == Constants.ModelType.HYBRID) 14 else 16
                    if (hourOfDay >= max) {
                        Toast.makeText(
                            requireActivity(),
                            String.format(
                                ResUtil.getString(R.string.time_limit_of_start),
                                max
                            ), Toast.LENGTH_SHORT
                        ).show()
                        return
                    }
                    startTime?.clear()
                    startTime = Calendar.getInstance().apply {
                        set(Calendar.HOUR_OF_DAY, hourOfDay)
                        set(Calendar.MINUTE, minute)
                    }
                    resetData()
                }

            })
        }


        // Restore path: the saved week list and sub-mode replace the defaults, and the buttons are
        // locked.
        val device = DeviceGroupDaoUtil.getInstance().getDevice(mGroupId)
        if (device.modeType == Constants.ModelType.OPEN) {
            //开祖模式
            initBtnClickable(true)
            openDatas.clear()
            openDatas.addAll(device.openList)
            modelType = device.openTripModeType

            // Calling onClick re-runs resetData, which overwrites openStartTime. That is why the
            // stored cycle start is assigned only after this choice.
            if (modelType == Constants.ModelType.RED) {
                onClick(btn_red)
            } else if (modelType == Constants.ModelType.HYBRID) {
                onClick(btn_custom1)
            } else if (modelType == Constants.ModelType.SPICE) {
                onClick(btn_custom2)
            } else {
                onClick(btn_green)
            }

            // Cuts the stored start down to midnight of its day, so the elapsed time counts
            // calendar days.
            val startDate = Calendar.getInstance()
            startDate.time = Date(device.openStartTime)
            // A new submit keeps the stored cycle start.
            openStartTime.timeInMillis = device.openStartTime
            startDate[Calendar.HOUR_OF_DAY] = 0
            startDate[Calendar.MINUTE] = 0
            startDate[Calendar.SECOND] = 0
            startDate[Calendar.MILLISECOND] = 0

            setDateText(startDate)
            val currentTime = Calendar.getInstance()
            currentTime.time = Date()
            // Elapsed days as a fraction. A negative value means the stored start lies in the
            // future, and that case ends up at week 1.
            val timePass = (currentTime.timeInMillis - startDate.timeInMillis).toDouble() / (24 * 3600 * 1000)


            // Rounds days up, then weeks up. For example, 10.4 days becomes 11, and 11 / 7 = 1.57
            // rounds up to week 2. Exactly 7.0 days gives week 1, while 7.2 days gives 8 days and
            // week 2.
            var week = Math.ceil(Math.ceil(timePass) / 7).toInt()

            if (week < 1) {
                week = 1
            }

            // Past 56 days the week exceeds 8. No week details are shown then, and the loop below
            // marks every view as past.
            if (week in 1..8) {
                currentWeek = week
                val data = openDatas[week - 1]
                // The shown power is the week's per-lamp power followed by the number of lamps in
                // the group.
                tv_power.text =
                    String.format(
                        getString(R.string.running_power) + ": %sw x %s",
                        data.config?.power?.toInt(),
                        DeviceGroupDaoUtil.getInstance()!!.getDevice(mGroupId)!!.deviceList.size
                    )
                // The daily start comes from the saved entry for the current week, not from the
                // clock.
                startTime = TimeUtil.str2Calendar(data.startTime)
                setTodayTime(data, startTime!!)
                setLightTime(data, startTime!!)
                tv_week_select.text = String.format("%s " + getString(R.string.week), currentWeek)
            }

            // Gives every one of the eight views a state: -1 for weeks already past, 1 for the
            // current week and 0 for weeks ahead.
            for (i in 0..7) {
                val v = weekViews[i]
                if ( i < week - 1) {
                    v.setState( -1 )
                } else if ( i == week - 1) {
                    v.setState( 1 )
                } else {
                    v.setState( 0 )
                }
            }
            (activity as TripSettingActivity).setBottomBtnEnable(true)
        } else {
            initBtnClickable(false)
            (activity as TripSettingActivity).setBottomBtnEnable(false)
            setDateText(null)
        }

    }

    /**
     * Adds eight WeekViews to the strip and builds a one-level picker of the week numbers 1 to 8.
     */
    private fun initWeekView() {
        val cmdList: MutableList<Int> = mutableListOf()
        for (i in 1..8) {

            val weekView = WeekView( requireActivity() )
            weekViews.add( weekView )
            ll_week.addView(weekView)
            cmdList.add( i )
        }


        pvOptions = OptionsPickerBuilder( activity,
            OnOptionsSelectListener { options1, option2, options3, v ->
                currentWeek = options1 + 1
                tv_week_select.text = String.format("%s " + getString(R.string.week), currentWeek)
                resetData()
            })
            .setTitleText(getString(R.string.select_week))
            .setContentTextSize(20)
            .setDividerColor(Color.LTGRAY) // 设置分割线的颜色
             .setSelectOptions(0, 1) // 设置默认选中项
            .setBgColor(Color.WHITE)
            .setTitleBgColor(Color.parseColor("#f5f5f5"))
            .setTitleColor(Color.parseColor("#333333"))
            .setCancelColor(Color.parseColor("#057dff"))
            .setSubmitColor(Color.parseColor("#057dff"))
            .setCancelText(getString(R.string.cancel))
            .setSubmitText( getString(R.string.sure))
            .setTextColorCenter(Color.parseColor("#057dff"))
            .setTextColorOut(Color.GRAY)
            .isRestoreItem(false)
            .setLabels(getString(R.string.week), "", "")
            .build<Int>()
        pvOptions.setPicker(cmdList)//一级选择器
        ll_select_week.setOnClickListener {
            pvOptions.show()
        }
    }

    /**
     * With isOpenModel true, every sub-mode and time control is locked and the week selector is
     * hidden. With false, all of them are enabled.
     */
    private fun initBtnClickable( isOpenModel : Boolean  ) {
        btn_green.isClickable = !isOpenModel
        btn_red.isClickable = !isOpenModel
        btn_custom1.isClickable = !isOpenModel
        btn_custom2.isClickable = !isOpenModel
        ll_time_left.isClickable = !isOpenModel
        ll_select_week.isClickable = !isOpenModel
        ll_select_week.visibility  = if (isOpenModel) View.INVISIBLE else View.VISIBLE
    }

    /**
     * Any sub-mode change drops the chosen start time. RED instead fixes it at 09:00 today.
     */
    override fun onClick(view: View) {
        startTime = null
        when (view.id) {
            R.id.btn_green -> {

                modelType = Constants.ModelType.GREEN
                checkboxReset(view)
            }
            R.id.btn_red -> {
                modelType = Constants.ModelType.RED
                checkboxReset(view)
                startTime = Calendar.getInstance()
                startTime!!.set(Calendar.HOUR_OF_DAY, 9)
                startTime!!.set(Calendar.MINUTE, 0)
                // Must come after checkboxReset, which re-enables the row, so RED's fixed start
                // cannot be edited.
                ll_time_left.isClickable = false
            }
            R.id.btn_custom1 -> {
                modelType = Constants.ModelType.HYBRID
                checkboxReset(view)
            }
            R.id.btn_custom2 -> {
                modelType = Constants.ModelType.SPICE
                checkboxReset(view)
            }
        }
        val config = ConfigManager.getInstance().getModelData(mBleName, modelType)
        modelDatas = FramMode()
        // A null list from the config becomes an empty one, so the segment code never meets null.
        modelDatas.datas = CopyUtil.deepCopy(config.datas)
        if (modelDatas.datas == null) {
            modelDatas.datas = mutableListOf()
        }
        modelDatas.all_time = config.all_time
        modelDatas.name = config.name
        modelDatas.type = config.type
        resetData()
    }

    /**
     * Keeps exactly one sub-mode button selected.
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
     * With no start time it only clears the labels and returns, leaving the bottom button as it
     * was.
     */
    fun resetData() {
        //startTime 是每天的开启时间
        if (startTime == null) {
            tv_start_time.text = ""
            tv_end_time.text = ""

            tv_time.text = String.format(getString(R.string.running_time) + ":")
            return
        }
        //开始时间设置为开祖模式下 整个周期的开始时间
        var index = 0
        // Every week gets the same daily start, and its end is the start plus its hours. For
        // example, 08:00 with time 8.5 gives 510 minutes, so the end is 16:30.
        for (data in openDatas) {
            val clone = startTime!!.clone() as Calendar
            data.startTime = TimeUtil.cToHHMMSS(clone)
            clone.add(Calendar.MINUTE, (data.time.toDouble() * 60).toInt())
            data.endTime = TimeUtil.cToHHMMSS(clone)
            if (index == currentWeek - 1) {
                setTodayTime(data, startTime!!)
                setLightTime(data, startTime!!)
            }
            index++
        }
        openStartTime = startTime!!.clone() as Calendar
        // The cycle start is the current week's start day minus whole weeks. For example, week 3
        // starting today gives a cycle start 14 days ago.
        openStartTime.add(Calendar.DAY_OF_YEAR, -((currentWeek - 1) * 7))
        setDateText(openStartTime)
        (activity as TripSettingActivity).setBottomBtnEnable(true)
    }


    /**
     * A null date fills both date placeholders with empty text.
     */
    private fun setDateText(startDate: Calendar?) {
        if (startDate == null) {
            tv_date.text = String.format(getString(R.string.open_date), "", "")
            return
        } else {
            val endTime = startDate.clone() as Calendar
            // Adding 55 days makes the shown range 56 days including both ends, which is eight
            // weeks.
            endTime.add(Calendar.DAY_OF_MONTH, 55)
            tv_date.text = String.format(
                getString(R.string.open_date),
                TimeUtil.cToYMD(startDate),
                TimeUtil.cToYMD(endTime)
            )
        }
    }

    /**
     * Shows the daily window as the start time plus the entry's hours, converted to minutes.
     */
    private fun setTodayTime(data: FramContent, startTime: Calendar) {
        val calendar = startTime.clone() as Calendar
        calendar.add(Calendar.MINUTE, (data.time.toDouble() * 60).toInt())
        tv_time.text = String.format(
            getString(R.string.open_time),
            TimeUtil.cToHHMM(startTime),
            TimeUtil.cToHHMM(calendar)
        )
    }

    /**
     * Except for RED, which keeps the times stored in its config, segments are laid end to end
     * from the start. For example, 09:00 with durations 30 and 240 gives 09:00–09:30 and
     * 09:30–13:30.
     */
    private fun setLightTime(data: FramContent, startTime: Calendar) {
        if (modelType != Constants.ModelType.RED) {
            val calendar = startTime.clone() as Calendar
            for (data1 in modelDatas.datas) {
                data1.startTime = TimeUtil.cToHHMMSS(calendar)
                calendar.add(Calendar.MINUTE, data1.duration)
                data1.endTime = TimeUtil.cToHHMMSS(calendar)
            }
        }
        // With no segments, endTime and both labels keep their earlier values.
        if (modelDatas.datas.isEmpty()) return
        val datas = modelDatas.datas
        val endData = datas[datas.size - 1]
        endTime = TimeUtil.str2Calendar(endData.endTime)
        tv_start_time.text = TimeUtil.cToHHMM(startTime)
        tv_end_time.text = TimeUtil.cToHHMM(endTime)
    }

    /**
     * Sends nothing until a start time exists. Before writing, it rebuilds every week's window
     * from that start.
     */
    override fun onAddTripClick() {
        if (startTime == null) return
        val date = TimeUtil.cToHHMMSS(startTime!!)
        for (data in openDatas) {
            data.startTime = date
            val clone = startTime!!.clone() as Calendar
            clone.add(Calendar.MINUTE, (data.time.toDouble() * 60).toInt())
            data.endTime = TimeUtil.cToHHMMSS(clone)
        }
        LampBleManager.INSTANCE.writeTripData(mDeviceList, modelDatas.datas,
            object : BleWriteListener {
                override fun onComplete(isSuccess: Boolean) {
                    if (isSuccess) {
                        // The second write waits 60 ms per device, so three lamps give 180 ms. It
                        // runs only if the segment write succeeded; a failure at either step
                        // reports nothing.
                        Observable.just(0).delay(mDeviceList.size * 60L, TimeUnit.MILLISECONDS)
                            .observeOn(
                                AndroidSchedulers.mainThread()
                            )
                            .subscribe {
                                LampBleManager.INSTANCE
                                    .writeOpenData(
                                        mDeviceList,
                                        openDatas,
                                        currentWeek - 1,
                                        object : BleWriteListener {
                                            override fun onComplete(isSuccess: Boolean) {
                                                // The screen may be gone by the time the second
                                                // write answers; the lamps keep the program then,
                                                // but it is not saved here.
                                                if (isSuccess) {
                                                    (activity as? TripSettingActivity)?.writeTripSuccess(
                                                        Constants.ModelType.OPEN,
                                                        modelDatas.datas,
                                                        openDatas,
                                                        modelType,
                                                        openStartTime.timeInMillis
                                                    )
                                                }
                                            }
                                        })
                        }
                    }
                }
            })
    }

    @Subscribe
    fun onTripChangeEvent(event: TripChangeEvent) {
        // Locks the start-time row while a trip is running and unlocks it once the trip stops.
        ll_time_left.isClickable = !event.isStart
        if (event.modelType == Constants.ModelType.OPEN) {
            DeviceGroupDaoUtil.getInstance().getDevice(mGroupId)
        }
    }


    /**
     * Both a daily start and a segment end must be known before the bottom button can be enabled.
     */
    override fun canButtonEnable(): Boolean {
        return startTime != null && endTime != null
    }

    companion object {
        /**
         * Builds the fragment with the group id stored in its arguments under the key "groupId".
         */
        fun createFragment( groupId : Long) : OpenFragment {
            val fragment = OpenFragment()
            val bundle = Bundle()
            bundle.putLong("groupId", groupId)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun getLayoutId( ) : Int {
        return R.layout.fragment_open_setting
    }

    override fun onDestroy() {

        // Stops every week view before the fragment is destroyed.
        for (wv in weekViews) {
            wv.stopRunning()
        }
        super.onDestroy()
    }

}
