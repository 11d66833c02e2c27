/*
 * Shows and edits a lighting trip schedule for one lamp mode and sends it to the devices over BLE.
 * init reads the mode from the arguments and loads that mode's entries. It then picks what to
 * show: the trip saved on the device group when that group is running this mode, a default 9:00
 * start for red mode, or nothing. Picking a start time runs setJourneyTime, which computes the end
 * time and then resetData, which lays the entries back to back from the start. Otto trip-change
 * events reload the saved trip, and a delayed handler message refreshes the adapter.
 */
package com.ixreno.qunchen.aquariumlamp.ui.fragment

import android.os.Bundle
import android.os.Handler
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.ixreno.qunchen.aquariumlamp.R
import com.ixreno.qunchen.aquariumlamp.dao.DeviceGroupDaoUtil
import com.ixreno.qunchen.aquariumlamp.entity.config.FramMode
import com.ixreno.qunchen.aquariumlamp.event.TripChangeEvent
import com.ixreno.qunchen.aquariumlamp.ui.activity.TripSettingActivity
import com.ixreno.qunchen.aquariumlamp.ui.adapter.JourneyAdapter
import com.ixreno.qunchen.aquariumlamp.ui.dialog.HintDialog
import com.ixreno.qunchen.aquariumlamp.util.Constants
import com.ixreno.qunchen.aquariumlamp.util.ResUtil
import com.ixreno.qunchen.aquariumlamp.util.StringFormat
import com.ixreno.qunchen.aquariumlamp.util.TimePickerUtil
import com.ixreno.qunchen.aquariumlamp.util.TimeUtil
import com.ixreno.qunchen.aquariumlamp.util.ble.BleWriteListener
import com.ixreno.qunchen.aquariumlamp.util.ble.LampBleManager
import com.ixreno.qunchen.aquariumlamp.util.config.ConfigManager
import com.squareup.otto.Subscribe

import java.util.Calendar

class JourneyFragment : BaseSettingFragment() {
    private lateinit var modelType: String

    override fun getModelType() = modelType

    companion object {
        /**
         * The "modelType" key written here is the one init reads back, falling back to red mode if
         * it is missing.
         */
        fun createFragment(modelType: String, groupId: Long): JourneyFragment {
            val fragment = JourneyFragment()
            val bundle = Bundle()
            bundle.putString("modelType", modelType)
            bundle.putLong("groupId", groupId)
            fragment.arguments = bundle
            return fragment
        }
    }

    private lateinit var modeData: FramMode
    private var startTime: Calendar? = null
    private var endTime: Calendar? = null
    private var adapter = JourneyAdapter()
    /**
     * Message 0 redraws the adapter; returning false lets the handler process the message normally
     * as well.
     */
    private val mTimerHandler = Handler(Handler.Callback {
        if (it.what == 0) {
            adapter.refresh()
        }
        false
    })

    /**
     * Must run after the view exists, because every view!! lookup below throws if it is null.
     */
    override fun init() {
        modelType = if (arguments != null) arguments?.getString("modelType") ?: Constants.ModelType.RED
        else Constants.ModelType.RED

        (activity as TripSettingActivity).setBottomBtnEnable(false)
        modeData = ConfigManager.getInstance().getModelData(mBleName, modelType)

        // In red mode a hint dialog comes first, and the time picker opens only after the user
        // confirms it.
        view!!.findViewById<LinearLayout>(R.id.ll_time_left).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                if (modelType == Constants.ModelType.RED) {
                    HintDialog.showDialog(context!!, getString(R.string.red_mode_time_hint), object : HintDialog.HintDialogListener {
                        override fun ondismiss() {
                        }

                        override fun onSure() {
                            showSelectTimerDlg()
                        }
                    })
                } else {
                    showSelectTimerDlg()
                }
            }
        })
        view!!.findViewById<RecyclerView>(R.id.rv_content).layoutManager = LinearLayoutManager(context)
        view!!.findViewById<RecyclerView>(R.id.rv_content).adapter = adapter
        //加载存储的配置
        val device = DeviceGroupDaoUtil.getInstance().getDevice(mGroupId)
        adapter.isRunning = modelType == device.modeType
        adapter.setDeviceCount(device.deviceCount)
        // The order matters: the "running" branch wins over red mode, so a group already running
        // red mode shows its saved trip instead of the 9:00 default.
        when {
            modelType == device.modeType -> {
                adapter.isRunning = true
                modeData.datas = device.tripList
                view!!.findViewById<LinearLayout>(R.id.ll_time_left).isClickable = false
                initData()
                (activity as TripSettingActivity).setBottomBtnEnable(true)
            }
            modelType == Constants.ModelType.RED -> {
                setJourneyTime(9, 0)
                initData()
                // This must follow initData, which makes the row unclickable, so that red mode can
                // still change its start time.
                view!!.findViewById<LinearLayout>(R.id.ll_time_left).isClickable = true
                (activity as TripSettingActivity).setBottomBtnEnable(true)

            }
            else -> {//不是红光，也没设置过行程，显示默认，不能添加
                (activity as TripSettingActivity).setBottomBtnEnable(false)
            }

        }
        // Sent once, two minutes after init; nothing here sends it again.
        mTimerHandler.sendEmptyMessageDelayed(0, 1000 * 60 * 2)
    }


    /**
     *  显示选择时间对话框
     */
    fun showSelectTimerDlg() {
        val calendar = Calendar.getInstance()

        TimePickerUtil.showTimePicker(context!!, calendar, object : TimePickerUtil.TimPickerListener {
            override fun onTimeSelect(hour: Int, minute: Int) {
                setJourneyTime(hour, minute)
            }
        })
    }

    /**
     * Hours at or above the mode's limit are rejected with a toast: hybrid 14, red 12, others 16.
     * For example, 12:00 is refused in red mode, but 11:59 is accepted.
     */
    private fun setJourneyTime(hour: Int, minute: Int) {
        val maxHour = when (modelType) {
            Constants.ModelType.HYBRID -> 14
            Constants.ModelType.RED -> 12
            else -> 16
        }
        if (hour >= maxHour) {
            val toast = Toast.makeText(requireActivity(), String.format(ResUtil.getString(R.string.time_limit_of_start), maxHour), Toast.LENGTH_SHORT)
            toast.show()
            return
        }

        view!!.findViewById<TextView>(R.id.tv_start_time).text = StringFormat.formatTime(hour, minute)

        if (startTime == null) startTime = Calendar.getInstance()

        startTime?.set(Calendar.HOUR_OF_DAY, hour)
        startTime?.set(Calendar.MINUTE, minute)
        // endTime is a clone, so adding the duration below leaves startTime unchanged.
        endTime = startTime!!.clone() as Calendar?

        val duration = (if (modelType == Constants.ModelType.RED) 12.0 else modeData.all_time) * 60
        endTime!!.add(Calendar.MINUTE, duration.toInt())
        // Duration is red mode's 12 hours or the mode's all_time in hours. With all_time 10.5 and
        // a 9:30 start, 630 minutes give 20:00, and the minute is then reset to 30, so 20:30 is
        // shown.
        endTime!!.set(Calendar.MINUTE, minute)// 结束时间保留开始时间的分钟值
        view!!.findViewById<TextView>(R.id.tv_end_time).text = StringFormat.formatTime(endTime!!.get(Calendar.HOUR_OF_DAY), minute)
        resetData()
    }


    /**
     * Requires startTime to be set. Each entry starts where the previous one ended. With a 09:00
     * start and durations of 30 and 60 minutes, the entries become 09:00–09:30 and 09:30–10:30.
     */
    private fun resetData() {
        val calendar = startTime!!.clone() as Calendar
        modeData.datas.forEach {
            it.startTime = TimeUtil.cToHHMMSS(calendar)
            calendar.add(Calendar.MINUTE, it.duration)

            it.endTime = TimeUtil.cToHHMMSS(calendar)
        }
        adapter.setNewData(modeData.datas)

        (activity as TripSettingActivity).setBottomBtnEnable(true)
    }


    /**
     * The header times come from the first entry's start and the last entry's end; if the list is
     * empty, they keep their previous text.
     */
    private fun initData() {
        adapter.setNewData(modeData.datas)
        view!!.findViewById<LinearLayout>(R.id.ll_time_left).isClickable = false
        (activity as TripSettingActivity).setBottomBtnEnable(true)

        if (modeData.datas.isNotEmpty()) {
            view!!.findViewById<TextView>(R.id.tv_start_time).text = TimeUtil.HHmmss2HHmm(modeData.datas[0].startTime)
            view!!.findViewById<TextView>(R.id.tv_end_time).text = TimeUtil.HHmmss2HHmm(modeData.datas.last().endTime)
        }
    }

    /**
     * Sends the adapter's current entries to every device in mDeviceList. The activity is told
     * only on success; on failure nothing happens here.
     */
    override fun onAddTripClick() {
        LampBleManager.INSTANCE.writeTripData(mDeviceList, adapter.data, object : BleWriteListener {
            override fun onComplete(isSuccess: Boolean) {
                if (isSuccess) {
                    (activity as TripSettingActivity).writeTripSuccess(modelType, adapter.data)
                }
            }
        })
    }

    override fun getLayoutId(): Int = R.layout.fragment_journey

    /**
     * Both times are set only by setJourneyTime, so this stays false until a start time has been
     * applied.
     */
    override fun canButtonEnable(): Boolean = startTime != null && endTime != null


    @Subscribe
    fun onTripChangeEvent(event: TripChangeEvent) {
        // While a trip is starting, the start-time row cannot be clicked.
        view!!.findViewById<LinearLayout>(R.id.ll_time_left).isClickable = !event.isStart
        // Only events for this fragment's mode reload the trip saved on the group.
        if (event.modelType == modelType) {
            val device = DeviceGroupDaoUtil.getInstance().getDevice(mGroupId)
            modeData.datas = device.tripList
            initData()
        }
    }

    override fun onDestroy() {
        // Drops the pending refresh message so the handler does not touch the adapter after the
        // fragment is destroyed.
        mTimerHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
