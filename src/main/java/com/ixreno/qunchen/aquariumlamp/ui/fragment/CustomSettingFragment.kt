/*
 * Lets the user pick a lighting setup for one lamp group in custom mode and sends every change
 * over BLE to the group's devices. A preset button loads a power-ordered config list from
 * ConfigManager, and the power and fan seek bars choose an entry in that list. The custom button
 * instead shows per-channel CustomSeekBarView bars, held in barList, whose summed power limits the
 * mix. All paths write into currentData, which writeData copies into one reused FFF1Data that is
 * sent through LampBleManager and handed to TripSettingActivity. currentKey records which color
 * model currentData belongs to, and that config is cached on the group record whenever the user
 * switches away or the fragment is hidden.
 */
package com.ixreno.qunchen.aquariumlamp.ui.fragment

import android.app.AlertDialog
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import com.ixreno.qunchen.aquariumlamp.ConfigTool
import com.ixreno.qunchen.aquariumlamp.R
import com.ixreno.qunchen.aquariumlamp.dao.DeviceGroupDaoUtil
import com.ixreno.qunchen.aquariumlamp.entity.DeviceGroupBean
import com.ixreno.qunchen.aquariumlamp.entity.config.AllConfig
import com.ixreno.qunchen.aquariumlamp.entity.config.FramContent
import com.ixreno.qunchen.aquariumlamp.entity.config.Link
import com.ixreno.qunchen.aquariumlamp.event.TripChangeEvent
import com.ixreno.qunchen.aquariumlamp.ui.activity.TripSettingActivity
import com.ixreno.qunchen.aquariumlamp.ui.widget.CustomSeekBarView
import com.ixreno.qunchen.aquariumlamp.util.Constants
import com.ixreno.qunchen.aquariumlamp.util.ResUtil
import com.ixreno.qunchen.aquariumlamp.util.StringFormat
import com.ixreno.qunchen.aquariumlamp.util.TimePickerUtil
import com.ixreno.qunchen.aquariumlamp.util.TimeUtil
import com.ixreno.qunchen.aquariumlamp.util.ToastUtil
import com.ixreno.qunchen.aquariumlamp.util.ble.FFF1Data
import com.ixreno.qunchen.aquariumlamp.util.ble.LampBleManager
import com.ixreno.qunchen.aquariumlamp.util.config.ConfigManager
import com.ixreno.qunchen.aquariumlamp.util.config.ViewTypeEnum
import com.squareup.otto.Subscribe

import java.util.ArrayList
import java.util.Calendar

/**
 * Handles short clicks on the color, save-slot and save buttons, and long clicks that only preview
 * an icon. It also acts as the CustomSeekBarListener for the custom bars. Start and end times
 * picked here gate the activity's bottom button, and onAddTripClick turns currentData plus those
 * times into one trip segment.
 */
class CustomSettingFragment : BaseSettingFragment(), View.OnClickListener, View.OnLongClickListener,
    CustomSeekBarView.CustomSeekBarListener {
    override fun getModelType() = Constants.ModelType.CUSTOM
    /**
     * Set to false at the start of init and to true in onResume. writeData checks it, so writes
     * made while init runs go out only in temporary mode or when the group's mode type is NONE.
     */
    private var isInitView = false
    /**
     * Filled only by setData, with each entry's list position written into its index. The power
     * seek bar's neighbor checks read entries from this list by index.
     */
    private lateinit var mConfigData: List<AllConfig>
    /**
     * Stays null until a time is picked, and is reset to null when the pick is rejected.
     * canButtonEnable needs both times to be non-null.
     */
    internal var startTime: Calendar? = null
    internal var endTime: Calendar? = null
    /**
     * Power of the first config entry, which seekBar_power treats as progress 0. For example,
     * entries running from 20 W to 80 W give max 60, and progress 15 means 35 W.
     */
    private var sbPowerMin: Int = 0
    private var updateListener: SaveListener? = null
    /**
     * The one config that writeData sends and onAddTripClick copies. It is either replaced
     * outright by a cached object or overwritten in place through clone.
     */
    private var currentData: AllConfig = AllConfig()
    /**
     * Starting time shown by both pickers. It moves to the last accepted pick, so the next picker
     * opens there.
     */
    internal var defaultDate: Calendar = Calendar.getInstance()
    /**
     * Reused for every write, and the same instance is passed to the activity through
     * setTempWriteData.
     */
    private var writeData = FFF1Data()

    /**
     * Color-model key that currentData belongs to. While it is empty saveSeekbarCache stores
     * nothing, and onHiddenChanged clears it after caching.
     */
    private var currentKey: String = ""
    /**
     * Save slot picked with btn_custom_save_1 or btn_custom_save_2. The btn_custom1 click clears
     * it, and saveCustomCache refuses to save while it is empty.
     */
    private var customType: String = ""

    /**
     * Bars that configView makes visible for the lamp's view type. getCustomAllPower sums them,
     * and setCustomData loads data into each one.
     */
    private val barList: MutableList<CustomSeekBarView> = ArrayList()

    private var isListenerCustomSbChange = true

    /**
     * configView must run first, because the initial onClick below relies on barList and on button
     * visibility already being set. The starting button comes from the btnType argument if
     * present, then from the AT view type, then from the color model stored on the device group.
     */
    override fun init() {
        isInitView = false
        (activity as TripSettingActivity).setBottomBtnEnable(false)
        configView()
        view!!.findViewById<TextView>(R.id.btn_green).setOnClickListener(this)
        view!!.findViewById<TextView>(R.id.btn_while).setOnClickListener(this)
        view!!.findViewById<TextView>(R.id.btn_red).setOnClickListener(this)
        view!!.findViewById<TextView>(R.id.btn_warm).setOnClickListener(this)
        view!!.findViewById<TextView>(R.id.btn_custom1).setOnClickListener(this)
        view!!.findViewById<TextView>(R.id.btn_custom2).setOnClickListener(this)
        view!!.findViewById<TextView>(R.id.btn_save).setOnClickListener(this)
        view!!.findViewById<TextView>(R.id.btn_custom_save_1).setOnClickListener(this)
        view!!.findViewById<TextView>(R.id.btn_custom_save_2).setOnClickListener(this)
        view!!.findViewById<TextView>(R.id.btn_green).setOnLongClickListener(this)
        view!!.findViewById<TextView>(R.id.btn_while).setOnLongClickListener(this)
        view!!.findViewById<TextView>(R.id.btn_red).setOnLongClickListener(this)
        view!!.findViewById<TextView>(R.id.btn_warm).setOnLongClickListener(this)
        // Start time picker. The chosen hour and minute go into startTime with seconds forced to
        // 59. The pick is rejected if it falls after an existing endTime.
        view!!.findViewById<LinearLayout>(R.id.ll_time_left).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(view: View) {
                TimePickerUtil.showTimePicker(
                    getContext()!!,
                    defaultDate,
                    object : TimePickerUtil.TimPickerListener {
                        override fun onTimeSelect(hourOfDay: Int, minute: Int) {
                            if (startTime == null) {
                                startTime = Calendar.getInstance()
                            }
                            startTime!!.set(Calendar.HOUR_OF_DAY, hourOfDay)
                            startTime!!.set(Calendar.MINUTE, minute)
                            // Start gets second 59 and end gets second 1, so equal clock times are
                            // rejected. For example, end 08:00 stores 08:00:01, and a start pick
                            // of 08:00 becomes 08:00:59, which is after the end.
                            startTime!!.set(Calendar.SECOND, 59)
                            if (endTime != null && startTime!!.after(endTime)) {
                                val text = ResUtil.getString(R.string.time_limit)
                                Toast.makeText(requireActivity(), text, Toast.LENGTH_SHORT).show()
                                // Cleared so that canButtonEnable reports false until a valid
                                // start is picked.
                                startTime = null
                                return
                            }
                            defaultDate.time = startTime!!.time
                            onTimeSelect()
                            // Qualified with this@CustomSettingFragment because the enclosing
                            // onClick parameter named view shadows the fragment's view property.
                            this@CustomSettingFragment.view!!.findViewById<TextView>(R.id.tv_start_time).text =
                                StringFormat.formatTime(hourOfDay, minute)
                        }
                    })
            }
        })

        // End time picker, which mirrors the start picker. It stores second 1 and rejects an end
        // that falls before an existing startTime.
        view!!.findViewById<LinearLayout>(R.id.ll_time_right).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(view: View) {
                TimePickerUtil.showTimePicker(
                    getContext()!!,
                    defaultDate,
                    object : TimePickerUtil.TimPickerListener {
                        override fun onTimeSelect(hourOfDay: Int, minute: Int) {
                            if (endTime == null) {
                                endTime = Calendar.getInstance()
                            }
                            endTime!!.set(Calendar.HOUR_OF_DAY, hourOfDay)
                            endTime!!.set(Calendar.MINUTE, minute)
                            endTime!!.set(Calendar.SECOND, 1)
                            if (startTime != null && startTime!!.after(endTime)) {
                                val text = ResUtil.getString(R.string.time_limit)
                                Toast.makeText(requireActivity(), text, Toast.LENGTH_SHORT).show()
                                endTime = null
                                return
                            }

                            defaultDate.time = endTime!!.time
                            this@CustomSettingFragment.view!!.findViewById<TextView>(R.id.tv_end_time).text =
                                StringFormat.formatTime(hourOfDay, minute)
                            onTimeSelect()
                        }
                    })
            }
        })
        // The btnType argument comes from createN3Fragment, and any value not listed here selects
        // btn_green.
        val btn = if (arguments != null && arguments!!.containsKey("btnType")) {
            when (arguments?.get("btnType")) {
                "green" -> view!!.findViewById<TextView>(R.id.btn_while)
                "red" -> view!!.findViewById<TextView>(R.id.btn_red)
                "bucephalandra" -> view!!.findViewById<TextView>(R.id.btn_warm)
                "custom" -> view!!.findViewById<TextView>(R.id.btn_custom1)
                else -> view!!.findViewById<TextView>(R.id.btn_green)
            }
        } else if (bleName.viewType == ViewTypeEnum.AT) {
            view!!.findViewById<TextView>(R.id.btn_green)
        } else {
            // The last color model saved on the group record. A value that matches none of the
            // listed models selects btn_while.
            val customType = deviceGroup.customColorModel
            if (customType == Constants.ColorModel.CUSTON_1) {
                view!!.findViewById<TextView>(R.id.btn_custom1)
            } else if (customType == Constants.ColorModel.GREEN) {
                view!!.findViewById<TextView>(R.id.btn_green)
            } else if (customType == Constants.ColorModel.WARM) {
                view!!.findViewById<TextView>(R.id.btn_warm)
            } else if (customType == Constants.ColorModel.RED) {
                view!!.findViewById<TextView>(R.id.btn_red)
            } else {
                view!!.findViewById<TextView>(R.id.btn_while)
            }
        }
        // configView may have hidden the chosen button for this view type. In that case btn_green
        // is clicked instead.
        if (btn.visibility != View.VISIBLE) {
            // Calling onClick directly runs the same path as a tap: caching, loading the preset or
            // custom data, and writing to the lamps. currentKey is still empty here, so nothing is
            // cached.
            onClick(view!!.findViewById<TextView>(R.id.btn_green))
        } else {
            onClick(btn)
        }
        (activity as TripSettingActivity).setBottomBtnEnable(false)
        view!!.findViewById<SeekBar>(R.id.seekBar_power)
            .setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                // Keeps currentData in step with the drag, one list entry at a time. The value is
                // progress plus sbPowerMin. If it drops below the previous entry's power, that
                // entry is copied into currentData; if it rises above the next entry's power, the
                // next entry is copied instead. The previous entry is only considered when index
                // is at least 2. For example, with entries 10, 20, 30, 40 at index 2, dragging to
                // 15 copies the 20 W entry.
                override fun onProgressChanged(seekBar: SeekBar, i: Int, b: Boolean) {
                    val current = i + sbPowerMin
                    val last: AllConfig? =
                        if (currentData.index > 1) mConfigData[currentData.index - 1] else null
                    val next: AllConfig? =
                        if (currentData.index < mConfigData.size - 1) mConfigData[currentData.index + 1] else null
                    if (last != null && current < last.power) {
                        currentData.clone(last)
                        totalPower()
                        // Setting the fan bar's progress from code also fires its listener when
                        // the value changes, which can write again.
                        setFunPowerProgress()
                        setTallPower()
                        writeData(1)
                    } else if (next != null && current > next.power) {
                        currentData.clone(next)
                        totalPower()
                        setFunPowerProgress()
                        setTallPower()
                        writeData(2)
                    }
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {

                }

                // On release, the label first shows the raw wattage. The config that
                // ConfigTool.getPowerNearData returns for that wattage then becomes currentData,
                // and initViewData snaps the bar and label to that entry. If it returns null,
                // currentData is left unchanged.
                override fun onStopTrackingTouch(seekBar: SeekBar) {
                    val progress = seekBar.progress
                    view!!.findViewById<TextView>(R.id.tv_power_stall).text =
                        String.format("%sw", sbPowerMin + progress)
                    val d: AllConfig? =
                        ConfigTool.getPowerNearData(mConfigData, sbPowerMin + progress)
                    if (d != null) {
                        currentData.clone(d)
                        totalPower()
                        initViewData()
                        writeData(3)
                    }
                }
            })

        view!!.findViewById<SeekBar>(R.id.seekBar_fan)
            .setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                // The fan value is the progress itself, from 0 to the max of 10 that setData sets.
                // Fan 0 is refused once power reaches bleName.funMaxPower. Setting progress to 1
                // re-enters this listener, and that second call takes the else branch and writes.
                // For example, with funMaxPower 60 and power 70, dragging to 0 ends up sending fan
                // 1.
                override fun onProgressChanged(seekBar: SeekBar, i: Int, b: Boolean) {
                    view!!.findViewById<TextView>(R.id.tv_fun_stall).text =
                        String.format("%s" + ResUtil.getString(R.string.stall), i)
                    currentData.fan = i
                    if (currentData.power >= bleName.funMaxPower && currentData.fan == 0) {
                        currentData.fan = 1
                        view!!.findViewById<SeekBar>(R.id.seekBar_fan).progress =
                            currentData.fan
                    } else {
                        view!!.findViewById<TextView>(R.id.tv_fun_stall).text =
                            String.format(
                                "%s" + ResUtil.getString(R.string.stall),
                                i
                            )
                        totalPower()
                        writeData(4)
                    }
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {

                }

                override fun onStopTrackingTouch(seekBar: SeekBar) {

                }
            })
    }

    /**
     * Hides all six bars and gives them default track drawables. Each view type then chooses which
     * bars join barList, with their labels, and which color buttons stay visible. Only bars added
     * to barList are shown again at the end.
     */
    private fun configView() {
        view!!.findViewById<CustomSeekBarView>(R.id.sb_w).visibility = View.GONE
        view!!.findViewById<CustomSeekBarView>(R.id.sb_o).visibility = View.GONE
        view!!.findViewById<CustomSeekBarView>(R.id.sb_r).visibility = View.GONE
        view!!.findViewById<CustomSeekBarView>(R.id.sb_g).visibility = View.GONE
        view!!.findViewById<CustomSeekBarView>(R.id.sb_b).visibility = View.GONE
        view!!.findViewById<CustomSeekBarView>(R.id.sb_fun).visibility = View.GONE
        view!!.findViewById<CustomSeekBarView>(R.id.sb_w).setProgressBg(R.drawable.seekbar_line_w)
        view!!.findViewById<CustomSeekBarView>(R.id.sb_o).setProgressBg(R.drawable.seekbar_line_o)
        view!!.findViewById<CustomSeekBarView>(R.id.sb_r).setProgressBg(R.drawable.seekbar_line_r)
        view!!.findViewById<CustomSeekBarView>(R.id.sb_g).setProgressBg(R.drawable.seekbar_line_g)
        view!!.findViewById<CustomSeekBarView>(R.id.sb_b).setProgressBg(R.drawable.seekbar_line_g)
        view!!.findViewById<CustomSeekBarView>(R.id.sb_fun)
            .setProgressBg(R.drawable.seekbar_line_fun)
        barList.clear()
        // The lamp type is looked up from mBleName, and its viewType decides the whole layout
        // below.
        val lampType = ConfigManager.getInstance().getLampType(mBleName)
        when (lampType.viewType) {
            // Three bars are reused here, labeled R, G and B with recolored tracks.
            // onProgressChange keeps sb_g, not sb_w, above zero for this type.
            ViewTypeEnum.RGB -> {
                view!!.findViewById<CustomSeekBarView>(R.id.sb_w)
                    .setProgressBg(R.drawable.seekbar_line_r)
                view!!.findViewById<CustomSeekBarView>(R.id.sb_r)
                    .setProgressBg(R.drawable.seekbar_line_g)
                view!!.findViewById<CustomSeekBarView>(R.id.sb_g).setProgressBg(R.drawable.seekbar_line)
                barList.add(view!!.findViewById<CustomSeekBarView>(R.id.sb_w).setText("R"))
                barList.add(view!!.findViewById<CustomSeekBarView>(R.id.sb_r).setText("G"))
                barList.add(view!!.findViewById<CustomSeekBarView>(R.id.sb_g).setText("B"))
            }
            ViewTypeEnum.AT3 -> {
                barList.add(view!!.findViewById<CustomSeekBarView>(R.id.sb_w).setText("W"))
                barList.add(view!!.findViewById<CustomSeekBarView>(R.id.sb_r).setText("R"))
                barList.add(view!!.findViewById<CustomSeekBarView>(R.id.sb_fun).setText("F"))
            }
            // No custom bars are added. Only btn_green stays visible, and it is labeled with the
            // first AT device name that appears in the lamp's BLE type name, or "AT1" if none
            // does.
            ViewTypeEnum.AT -> {
                view!!.findViewById<TextView>(R.id.btn_red).visibility = View.INVISIBLE
                view!!.findViewById<TextView>(R.id.btn_warm).visibility = View.INVISIBLE
                view!!.findViewById<TextView>(R.id.btn_while).visibility = View.INVISIBLE
                view!!.findViewById<TextView>(R.id.btn_custom1).visibility = View.INVISIBLE
                val deviceName = ViewTypeEnum.AT.deviceName.firstOrNull {
                    lampType.type_ble_name.contains(
                        it
                    )
                } ?: "AT1"
                view!!.findViewById<TextView>(R.id.btn_green).text =
                    deviceName
                // The fan row is hidden only for lamp types whose BLE type name contains this
                // exact string.
                if (lampType.type_ble_name.contains("LB-116Z-NT1-Z0")) {
                    view!!.findViewById<LinearLayout>(R.id.llFan).visibility = View.GONE
                }
            }
            // Each bar's label is the visible text, while its name is the key that setCustomData
            // passes to getCustomCustomData. Here sb_r shows B but is named R, and sb_o shows R
            // but is named O.
            ViewTypeEnum.WRGB -> {
                barList.add(view!!.findViewById<CustomSeekBarView>(R.id.sb_w).setText("W"))
                barList.add(view!!.findViewById<CustomSeekBarView>(R.id.sb_r).setText("B"))
                barList.add(view!!.findViewById<CustomSeekBarView>(R.id.sb_g).setText("G"))
                barList.add(view!!.findViewById<CustomSeekBarView>(R.id.sb_o).setText("R"))
                barList.add(view!!.findViewById<CustomSeekBarView>(R.id.sb_fun).setText("F"))
                view!!.findViewById<CustomSeekBarView>(R.id.sb_r).name = "R"
                view!!.findViewById<CustomSeekBarView>(R.id.sb_g).name = "G"
                view!!.findViewById<CustomSeekBarView>(R.id.sb_o).name = "O"
                view!!.findViewById<CustomSeekBarView>(R.id.sb_o)
                    .setProgressBg(R.drawable.seekbar_line_r)
                view!!.findViewById<CustomSeekBarView>(R.id.sb_r).setProgressBg(R.drawable.seekbar_line)
                view!!.findViewById<CustomSeekBarView>(R.id.sb_g)
                    .setProgressBg(R.drawable.seekbar_line_g)
            }
            // Same four color bars as the WRGB branch, but with no fan bar, and the fan row is
            // hidden.
            ViewTypeEnum.N5 -> {
                barList.add(view!!.findViewById<CustomSeekBarView>(R.id.sb_w).setText("W"))
                barList.add(view!!.findViewById<CustomSeekBarView>(R.id.sb_r).setText("B"))
                barList.add(view!!.findViewById<CustomSeekBarView>(R.id.sb_g).setText("G"))
                barList.add(view!!.findViewById<CustomSeekBarView>(R.id.sb_o).setText("R"))
                view!!.findViewById<CustomSeekBarView>(R.id.sb_r).name = "R"
                view!!.findViewById<CustomSeekBarView>(R.id.sb_g).name = "G"
                view!!.findViewById<CustomSeekBarView>(R.id.sb_o).name = "O"
                view!!.findViewById<CustomSeekBarView>(R.id.sb_o)
                    .setProgressBg(R.drawable.seekbar_line_r)
                view!!.findViewById<CustomSeekBarView>(R.id.sb_r).setProgressBg(R.drawable.seekbar_line)
                view!!.findViewById<CustomSeekBarView>(R.id.sb_g)
                    .setProgressBg(R.drawable.seekbar_line_g)
                view!!.findViewById<LinearLayout>(R.id.llFan).visibility = View.GONE

            }
            // Three bars, with the whole color-button row made invisible.
            ViewTypeEnum.N3 -> {
                barList.add(view!!.findViewById<CustomSeekBarView>(R.id.sb_w).setText("W"))
                barList.add(view!!.findViewById<CustomSeekBarView>(R.id.sb_r).setText("R"))
                barList.add(view!!.findViewById<CustomSeekBarView>(R.id.sb_fun).setText("F"))
                view!!.findViewById<LinearLayout>(R.id.llBtn).visibility = View.INVISIBLE
            }
            // No custom bars, and the color-button row is invisible.
            ViewTypeEnum.N1 -> {
                view!!.findViewById<LinearLayout>(R.id.llBtn).visibility = View.INVISIBLE
            }
            // btn_green is removed with GONE, not INVISIBLE, and the other three color buttons get
            // S4-specific labels.
            ViewTypeEnum.S4 -> {
                barList.add(view!!.findViewById<CustomSeekBarView>(R.id.sb_w).setText("W"))
                barList.add(view!!.findViewById<CustomSeekBarView>(R.id.sb_r).setText("R"))
                barList.add(view!!.findViewById<CustomSeekBarView>(R.id.sb_fun).setText("F"))
                view!!.findViewById<TextView>(R.id.btn_green).visibility = View.GONE
                view!!.findViewById<TextView>(R.id.btn_while)
                    .setText(getString(R.string.s4_btn_while))
                view!!.findViewById<TextView>(R.id.btn_red)
                    .setText(getString(R.string.s4_btn_red))
                view!!.findViewById<TextView>(R.id.btn_warm)
                    .setText(getString(R.string.s4_btn_warm))
            }
            // Only btn_green remains visible, and it takes the S4 red label.
            ViewTypeEnum.S2 -> {
                view!!.findViewById<TextView>(R.id.btn_red).visibility = View.INVISIBLE
                view!!.findViewById<TextView>(R.id.btn_warm).visibility = View.INVISIBLE
                view!!.findViewById<TextView>(R.id.btn_while).visibility = View.INVISIBLE
                view!!.findViewById<TextView>(R.id.btn_custom1).visibility = View.INVISIBLE
                view!!.findViewById<TextView>(R.id.btn_green)
                    .setText(getString(R.string.s4_btn_red))
            }
            else -> {
                barList.add(view!!.findViewById<CustomSeekBarView>(R.id.sb_w).setText("W"))
                barList.add(view!!.findViewById<CustomSeekBarView>(R.id.sb_r).setText("R"))
                barList.add(view!!.findViewById<CustomSeekBarView>(R.id.sb_g).setText("G"))
                barList.add(view!!.findViewById<CustomSeekBarView>(R.id.sb_o).setText("O"))
                barList.add(view!!.findViewById<CustomSeekBarView>(R.id.sb_fun).setText("F"))
            }
        }
        // Every listed bar is shown and given the group's current device count.
        for (bar in barList) {
            bar.visibility = View.VISIBLE
            bar.deviceSize = deviceGroup.deviceList.size
        }
        view!!.findViewById<CustomSeekBarView>(R.id.sb_fun).setPowerTxtVisible(false)
        // Temporary mode removes the time rows and the custom button, so no trip times can be
        // picked there.
        if (isTemporary) {
            view!!.findViewById<LinearLayout>(R.id.ll_time).visibility = View.GONE
            view!!.findViewById<View>(R.id.ll_time_select).visibility = View.GONE
            view!!.findViewById<TextView>(R.id.btn_custom1).visibility = View.GONE
        } else {
            view!!.findViewById<LinearLayout>(R.id.ll_time).visibility = View.VISIBLE
            view!!.findViewById<View>(R.id.ll_time_select).visibility = View.VISIBLE
        }
    }

    /**
     * From here on, writeData sends every change whatever the group's mode type.
     */
    override fun onResume() {
        super.onResume()
        isInitView = true
    }

    /**
     * Caches the current selection under currentKey, then clears the key. A later button click's
     * saveSeekbarCache therefore does not save it a second time under a stale key.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden) {
            saveSeekbarCache()
            currentKey = ""
        }
    }

    /**
     * Enables the bottom button only when both a start time and an end time are set.
     */
    internal fun onTimeSelect() {
        (activity as TripSettingActivity).setBottomBtnEnable(canButtonEnable())
    }

    /**
     * First restores the content panel that a long click may have swapped for an icon. Each preset
     * button calls saveSeekbarCache before setData, which matters because setData changes
     * currentKey and currentData. Reversing the order would store the new data under the new key.
     */
    override fun onClick(v: View) {
        mView.findViewById<LinearLayout>(R.id.ll_content1).visibility = View.VISIBLE
        mView.findViewById<ImageView>(R.id.img_icon).visibility = View.GONE
        when (v.id) {
            R.id.btn_green -> {
                saveSeekbarCache()
                checkboxReset(v)
                view!!.findViewById<LinearLayout>(R.id.ll_custom).visibility = View.GONE
                view!!.findViewById<LinearLayout>(R.id.ll_color).visibility = View.VISIBLE
                view!!.findViewById<LinearLayout>(R.id.ll_custom_save).visibility = View.GONE
                setData(Constants.ColorModel.GREEN)
            }
            R.id.btn_red -> {
                saveSeekbarCache()
                checkboxReset(v)
                view!!.findViewById<LinearLayout>(R.id.ll_custom).visibility = View.GONE
                view!!.findViewById<LinearLayout>(R.id.ll_color).visibility = View.VISIBLE
                view!!.findViewById<LinearLayout>(R.id.ll_custom_save).visibility = View.GONE
                setData(Constants.ColorModel.RED)
            }
            R.id.btn_warm -> {
                saveSeekbarCache()
                checkboxReset(v)
                view!!.findViewById<LinearLayout>(R.id.ll_custom).visibility = View.GONE
                view!!.findViewById<LinearLayout>(R.id.ll_color).visibility = View.VISIBLE
                view!!.findViewById<LinearLayout>(R.id.ll_custom_save).visibility = View.GONE
                setData(Constants.ColorModel.WARM)
            }
            R.id.btn_while -> {
                saveSeekbarCache()
                checkboxReset(v)
                view!!.findViewById<LinearLayout>(R.id.ll_custom).visibility = View.GONE
                view!!.findViewById<LinearLayout>(R.id.ll_color).visibility = View.VISIBLE
                view!!.findViewById<LinearLayout>(R.id.ll_custom_save).visibility = View.GONE
                setData(Constants.ColorModel.WHILE)
            }
            // customType is cleared and both slot buttons are deselected, so Save stays refused
            // until a slot is chosen.
            R.id.btn_custom1 -> {
                saveSeekbarCache()
                customType = ""
                checkboxReset(v)
                view!!.findViewById<LinearLayout>(R.id.ll_custom).visibility = View.VISIBLE
                view!!.findViewById<LinearLayout>(R.id.ll_color).visibility = View.GONE
                view!!.findViewById<LinearLayout>(R.id.ll_custom_save).visibility = View.VISIBLE
                setCustomData(Constants.ColorModel.CUSTON_1)
                view!!.findViewById<TextView>(R.id.btn_custom_save_1).isSelected = false
                view!!.findViewById<TextView>(R.id.btn_custom_save_2).isSelected = false
            }
            // Selects slot 1 and loads its cached mix, if one exists, into the bars.
            R.id.btn_custom_save_1 -> {
                view!!.findViewById<TextView>(R.id.btn_custom_save_1).isSelected = true
                view!!.findViewById<TextView>(R.id.btn_custom_save_2).isSelected = false
                setCustomCacheData(Constants.ColorModel.CUSTON_SAVE_1)
            }
            R.id.btn_custom_save_2 -> {
                view!!.findViewById<TextView>(R.id.btn_custom_save_1).isSelected = false
                view!!.findViewById<TextView>(R.id.btn_custom_save_2).isSelected = true
                setCustomCacheData(Constants.ColorModel.CUSTON_SAVE_2)
            }
            R.id.btn_save -> {
                saveCustomCache()
            }
        }
    }

    /**
     * Marks the button selected and shows its icon in place of the content, without loading data
     * or writing. Returning true consumes the long press, so onClick does not also run for it.
     */
    override fun onLongClick(v: View): Boolean {
        mView.findViewById<LinearLayout>(R.id.ll_content1).visibility = View.GONE
        mView.findViewById<ImageView>(R.id.img_icon).visibility = View.VISIBLE
        checkboxReset(v)
        when (v.id) {
            R.id.btn_green -> mView.findViewById<ImageView>(R.id.img_icon).setImageResource(R.mipmap.icon_green)
            R.id.btn_red -> mView.findViewById<ImageView>(R.id.img_icon).setImageResource(R.mipmap.icon_red)
            R.id.btn_warm -> mView.findViewById<ImageView>(R.id.img_icon).setImageResource(R.mipmap.icon_warn)
            R.id.btn_while -> mView.findViewById<ImageView>(R.id.img_icon).setImageResource(R.mipmap.icon_white)
        }
        return true
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_custom_setting
    }

    /**
     * Sets currentKey and persists the chosen color model first; the persisted model is kept even
     * when the list turns out empty. It then loads the config list: the front-10 config for
     * temporary N3 lamps, otherwise the custom bean for that key. With an empty list it stops
     * there, leaving currentData and the bars as they were and writing nothing.
     */
    private fun setData(number: String) {
        currentKey = number
        updateCustomColorModel(number)
        mConfigData = if (isTemporary && bleName.viewType == ViewTypeEnum.N3) {
            ConfigManager.getInstance().getFront10Config(mBleName)
        } else {
            ConfigManager.getInstance().getCustomBean(mBleName, number)
        }
        if (mConfigData.isNotEmpty()) {
            // Stores each entry's position as its index so the power listener can find its
            // neighbors.
            var i = 0
            mConfigData.forEach {
                it.index = i++
            }
            sbPowerMin = mConfigData[0].power.toInt()
            // The power bar spans from the first entry's power to the last entry's power. For
            // example, 20 W to 80 W gives max 60.
            val delta = (mConfigData.last().power).toInt() - sbPowerMin
            view!!.findViewById<SeekBar>(R.id.seekBar_power).max = delta
            view!!.findViewById<SeekBar>(R.id.seekBar_fan).max = 10
            // The cached object itself becomes currentData. Its index is re-derived by matching
            // number against the list; with no match it keeps the index it was cached with.
            if (deviceGroup.hasCache(currentKey)) {
                val d = deviceGroup.getCache(currentKey)
                if (d != null) {
                    currentData = d
                    mConfigData.forEach {
                        if (currentData.number == it.number) {
                            currentData.index = it.index
                        }
                    }
                }
            } else {
                //重置为默认设置
                val color = ConfigManager.getInstance().getDefColorData(mBleName, number)
                // Copied into the existing currentData object rather than replacing it.
                currentData.clone(color)
            }
            initViewData()
            // The fan label is set from the fan bar's progress as it stands after initViewData.
            view!!.findViewById<TextView>(R.id.tv_fun_stall).text = String.format(
                "%s" + ResUtil.getString(R.string.stall),
                view!!.findViewById<SeekBar>(R.id.seekBar_fan).progress
            )
            totalPower()
            writeData(7)
        }
    }

    private fun isInitAble(): Boolean {
        return isInitView
    }

    /**
     * Read from the activity on every access, not stored.
     */
    private val isTemporary: Boolean
        get() {
            return (activity as TripSettingActivity).isTemp()
        }

    /**
     * Each access queries the DAO by mGroupId, so it always reflects the latest stored caches.
     * When no group is found, the activity is finished.
     */
    private val deviceGroup: DeviceGroupBean
        get() {
            val d = DeviceGroupDaoUtil.getInstance().getDevice(mGroupId)
            if (d == null) {
                activity!!.finish()
            }
            return d
        }

    private fun updateCustomColorModel(number: String) {
        DeviceGroupDaoUtil.getInstance().updateCustomColorModel(mGroupId, number)
    }

    /**
     * Each bar is given its data list from ConfigManager, looked up by the bar's name. For each
     * channel, the lamp type's default slider index selects one entry, and that entry's proportion
     * goes into the matching field of a fresh config. When the index is out of range, that channel
     * stays 0 and the bar's progress is not moved. Note that sb_b feeds color_W. The result is
     * copied into currentData, its power is set from the bars, and it is written.
     */
    private fun setCustomData(customType: String) {
        currentKey = customType
        updateCustomColorModel(customType)
        barList.forEach {
            val d = ConfigManager.getInstance().getCustomCustomData(mBleName, it.name)
            it.setData(d, if (it == view!!.findViewById<CustomSeekBarView>(R.id.sb_w)) 0 else 0)
        }
        val config = AllConfig()
        val lampType = bleName
        barList.forEach {
            val d = ConfigManager.getInstance().getCustomCustomData(mBleName, it.name)
            var value = 0
            var index = 0
            if (it == view!!.findViewById<CustomSeekBarView>(R.id.sb_w)) {
                index = lampType.defSliderW
                if (d.size > index) {
                    value = d[index].proportion
                    config.color_W = value
                }
            } else if (it == view!!.findViewById<CustomSeekBarView>(R.id.sb_o)) {
                index = lampType.defSlider0
                if (d.size > index) {
                    value = d[index].proportion
                    config.color_O = value
                }
            } else if (it == view!!.findViewById<CustomSeekBarView>(R.id.sb_r)) {
                index = lampType.defSliderR
                if (d.size > index) {
                    value = d[index].proportion
                    config.color_R = value
                }
            } else if (it == view!!.findViewById<CustomSeekBarView>(R.id.sb_g)) {
                index = lampType.defSliderG
                if (d.size > index) {
                    value = d[index].proportion
                    config.color_G = value
                }
            } else if (it == view!!.findViewById<CustomSeekBarView>(R.id.sb_fun)) {
                index = lampType.defSliderF
                if (d.size > index) {
                    value = d[index].proportion
                    config.fan = value
                }
            } else if (it == view!!.findViewById<CustomSeekBarView>(R.id.sb_b)) {
                index = lampType.defSliderB
                if (d.size > index) {
                    value = d[index].proportion
                    config.color_W = value
                }
            }
            if (d.size > index) {
                it.setProgress(index)
            }

        }
        currentData.clone(config)
        // The fan bar is given a fixed max power of 2.0 before its proportion is set.
        view!!.findViewById<CustomSeekBarView>(R.id.sb_fun).fixedMaxPower = 2.0
        view!!.findViewById<CustomSeekBarView>(R.id.sb_w).setProportion(currentData.color_W)
        view!!.findViewById<CustomSeekBarView>(R.id.sb_r).setProportion(currentData.color_R)
        view!!.findViewById<CustomSeekBarView>(R.id.sb_g).setProportion(currentData.color_G)
        view!!.findViewById<CustomSeekBarView>(R.id.sb_o).setProportion(currentData.color_O)
        view!!.findViewById<CustomSeekBarView>(R.id.sb_b).setProportion(currentData.color_W)
        view!!.findViewById<CustomSeekBarView>(R.id.sb_fun).setProportion(currentData.fan)
        // The bar power total is truncated to Int when it is stored as the config's power.
        currentData.setPower(getCustomAllPower().toInt())
        writeData(6)
        totalPower()
        // Listeners are attached only after every bar holds its starting value.
        barList.forEach {
            it.setListener(this)
        }
    }

    /**
     * Records the slot first. If the fragment is temporary or the slot has no cache, nothing else
     * changes, yet Save will still write the current bars into this slot. When a cache exists, the
     * cached object replaces currentData and listeners are removed while the bar progress is set.
     * The cached power is then recomputed from the bars and written.
     */
    private fun setCustomCacheData(customType: String) {
        this.customType = customType
        if (!isTemporary && deviceGroup.hasCache(customType)) {
            currentData = deviceGroup.getCache(customType)!!
            barList.forEach {
                it.removeListener()
            }
            view!!.findViewById<CustomSeekBarView>(R.id.sb_fun).fixedMaxPower = 2.0
            view!!.findViewById<CustomSeekBarView>(R.id.sb_w).setProgress(currentData.color_W)
            view!!.findViewById<CustomSeekBarView>(R.id.sb_r).setProgress(currentData.color_R)
            view!!.findViewById<CustomSeekBarView>(R.id.sb_g).setProgress(currentData.color_G)
            view!!.findViewById<CustomSeekBarView>(R.id.sb_o).setProgress(currentData.color_O)
            view!!.findViewById<CustomSeekBarView>(R.id.sb_b).setProgress(currentData.color_W)
            view!!.findViewById<CustomSeekBarView>(R.id.sb_fun).setProgress(currentData.fan)
            currentData.setPower(getCustomAllPower().toInt())
            writeData(6)
            totalPower()
            barList.forEach {
                it.setListener(this)
            }
        }
    }

    private var lastWriteDataStr: String = ""

    /**
     * Multiplies per-device power by the group's device count, raises the result to
     * bleName.customMinPower if it is lower, and shows it truncated. For example, 35 W × 3 = 105,
     * and with a customMinPower of 120 the label shows 120.
     */
    private fun totalPower() {
        var power = currentData.power
        power *= deviceGroup.deviceCount.toDouble()
        power =
            if (power < bleName.customMinPower) bleName.customMinPower else power
        view!!.findViewById<TextView>(R.id.tv_power).text =
            String.format("%s:%sW", ResUtil.getString(R.string.all_power), power.toInt())
    }

    /**
     * Copies the channels and the fan from currentData into the shared FFF1Data. The raw fan step
     * is replaced by the value of the first fanLink entry whose proportion, as Int, equals it. For
     * example, fan 3 with a link of 3→55 sends 55; with no match the raw step is sent.
     */
    private fun writeData(type: Int) {
        // Writes only in temporary mode, when the group's mode type is NONE, or once onResume has
        // run.
        if (isTemporary || deviceGroup.getModeType() == Constants.ModelType.NONE || isInitAble()) {
            writeData.pwm_O = currentData.color_O
            writeData.pwm_w = currentData.color_W
            writeData.pwm_g = currentData.color_G
            writeData.pwm_r = currentData.color_R
            writeData.pwm_f = currentData.fan
            val link = this.fanLink
            if (link != null) {
                for (data: Link in link) {
                    if (currentData.fan == data.proportion.toInt()) {
                        writeData.pwm_f = data.value.toInt()
                        break
                    }
                }
            }
            // The flag is set here but not cleared on this path, so the same shared object keeps
            // it for later writes.
            if (isTemporary) {
                writeData.temporaryMode = 1
            }
            // Sent to every device in mDeviceList, and the same object is stored on the activity
            // as its temporary write data.
            LampBleManager.INSTANCE.writeControlData(mDeviceList, writeData, null)
            (activity as TripSettingActivity).setTempWriteData(writeData)
        }
    }

    /**
     * Caches under any non-empty key except CUSTON_1. Custom-bar mixes are stored only through the
     * slot Save button.
     */
    private fun saveSeekbarCache() {
        if (!TextUtils.isEmpty(currentKey) && currentKey != Constants.ColorModel.CUSTON_1) {
            DeviceGroupDaoUtil.getInstance().updateCustomSeekbar(mGroupId, currentKey, currentData)
        }
    }

    /**
     * 保存自定义
     */
    private fun saveCustomCache() {
        // Saving needs a non-temporary session and a chosen slot; otherwise only a toast is shown.
        if (isTemporary || TextUtils.isEmpty(customType)) {
            ToastUtil.show(getString(R.string.custom_save_no_select))
        } else {
            // Values are read back from each bar's progress. sb_b overrides color_W only while it
            // is visible.
            currentData.color_G = view!!.findViewById<CustomSeekBarView>(R.id.sb_g).getProgress()
            currentData.color_O = view!!.findViewById<CustomSeekBarView>(R.id.sb_o).getProgress()
            currentData.color_R = view!!.findViewById<CustomSeekBarView>(R.id.sb_r).getProgress()
            currentData.color_W = view!!.findViewById<CustomSeekBarView>(R.id.sb_w).getProgress()
            if (view!!.findViewById<CustomSeekBarView>(R.id.sb_b).visibility == View.VISIBLE) {
                currentData.color_W = view!!.findViewById<CustomSeekBarView>(R.id.sb_b).getProgress()
            }
            currentData.fan = view!!.findViewById<CustomSeekBarView>(R.id.sb_fun).getProgress()
            currentData.setPower(getCustomAllPower().toInt())
            DeviceGroupDaoUtil.getInstance().updateCustomSeekbar(mGroupId, customType, currentData)

            ToastUtil.show(getString(R.string.custom_save_success))
        }
    }

    /**
     * Puts currentData on the power and fan bars and labels per-device watts times the device
     * count. For example, power 45 with a minimum of 20 sets progress 25, and with two devices the
     * label reads "45W×2".
     */
    private fun initViewData() {
        view!!.findViewById<SeekBar>(R.id.seekBar_power).progress =
            currentData.power.toInt() - sbPowerMin
        view!!.findViewById<SeekBar>(R.id.seekBar_fan).progress = currentData.fan
        view!!.findViewById<TextView>(R.id.tv_power_stall).text =
            currentData.power.toInt().toString() + "W×" + deviceGroup.deviceList.size
    }

    private fun setPowerProgress() {
        view!!.findViewById<SeekBar>(R.id.seekBar_power).progress =
            currentData.power.toInt() - sbPowerMin
    }

    private fun setFunPowerProgress() {
        view!!.findViewById<SeekBar>(R.id.seekBar_fan).progress = currentData.fan
    }

    private fun setTallPower() {
        view!!.findViewById<TextView>(R.id.tv_power_stall).text =
            String.format("%sW×%s", currentData.power.toInt(), deviceGroup.deviceList.size)
    }

    /**
     * Clears the selection on all six color buttons, then selects v, so exactly one of them
     * appears chosen.
     */
    private fun checkboxReset(v: View) {
        view!!.findViewById<TextView>(R.id.btn_green).isSelected = false
        view!!.findViewById<TextView>(R.id.btn_while).isSelected = false
        view!!.findViewById<TextView>(R.id.btn_red).isSelected = false
        view!!.findViewById<TextView>(R.id.btn_warm).isSelected = false
        view!!.findViewById<TextView>(R.id.btn_custom1).isSelected = false
        view!!.findViewById<TextView>(R.id.btn_custom2).isSelected = false
        v.isSelected = true
    }

    /**
     * Runs on each custom bar change. The fan bar is bumped off 0 when total power exceeds
     * funMaxPower. The moved bar is bumped off 0 if it is the required one: sb_g for RGB lamps,
     * sb_w for other types. If the recomputed total exceeds the lamp maximum, nothing is stored or
     * written. On release the user is also warned and the bar is told the excess. For example,
     * with a 100 W maximum and 112 W at release, setOutPower receives 12.
     */
    override fun onProgressChange(view: CustomSeekBarView, isFinished: Boolean) {
        val root = this@CustomSettingFragment.view!!
        val power = getCustomAllPower()
        if (root.findViewById<CustomSeekBarView>(R.id.sb_fun).getValue() == 0 && power > bleName.funMaxPower) {
            root.findViewById<CustomSeekBarView>(R.id.sb_fun).addProgress()
        }
        if (bleName.viewType == ViewTypeEnum.RGB) {
            if (view == root.findViewById<CustomSeekBarView>(R.id.sb_g) && view.getSeekBar().progress == 0) {
                root.findViewById<CustomSeekBarView>(R.id.sb_g).addProgress()
            }
        } else {
            if (view == root.findViewById<CustomSeekBarView>(R.id.sb_w) && view.getSeekBar().progress == 0) {
                root.findViewById<CustomSeekBarView>(R.id.sb_w).addProgress()
            }
        }
        // recomputed, since addProgress() above may have changed the bars
        val allPower = getCustomAllPower()
        val lampMaxPower = ConfigManager.getInstance().getLampMaxPower(mBleName)
        if (allPower > lampMaxPower) {
            if (isFinished) {
                val str = ResUtil.getString(R.string.power_limit)
                Toast.makeText(requireActivity(), str, Toast.LENGTH_SHORT).show()
                view.setOutPower(allPower - lampMaxPower)
            }
        } else {
            // Within the limit, every channel value is copied into currentData and written, with
            // sb_b overriding color_W while it is visible.
            currentData.color_G = root.findViewById<CustomSeekBarView>(R.id.sb_g).getValue()
            currentData.color_O = root.findViewById<CustomSeekBarView>(R.id.sb_o).getValue()
            currentData.color_R = root.findViewById<CustomSeekBarView>(R.id.sb_r).getValue()
            currentData.color_W = root.findViewById<CustomSeekBarView>(R.id.sb_w).getValue()
            if (root.findViewById<CustomSeekBarView>(R.id.sb_b).visibility == View.VISIBLE) {
                currentData.color_W = root.findViewById<CustomSeekBarView>(R.id.sb_b).getValue()
            }
            currentData.fan = root.findViewById<CustomSeekBarView>(R.id.sb_fun).getValue()
            currentData.setPower(allPower.toInt())
            writeData(5)
            totalPower()
        }
    }

    /**
     * Calculates the ALL power
     */
    fun getCustomAllPower(): Double {
        // Sums getPower over every listed bar except the fan bar. It then subtracts 1.5 for each
        // bar beyond the first, counting the fan bar, and clamps the result at 0. For example, W
        // 30, R 20 and a fan bar give 50 − 1.5×2 = 47. With an empty barList the subtraction adds
        // 1.5, so the result is 1.5.
        var all = 0.0
        for (glhProgressBar in barList) {
            if (glhProgressBar !== view!!.findViewById<View>(R.id.sb_fun)) all += glhProgressBar.getPower()
        }
        all -= 1.5 * (barList.size - 1.0)
        return if (all < 0) 0.0 else all
    }

    /**
     * Caches the current selection, then needs both times to be set. The trip segment gets a copy
     * of currentData cloned into a fresh AllConfig, the times as HH:MM:SS strings, and currentKey
     * as its color model. Only when the activity accepts the segment does the next one start at
     * this end time, with the end cleared and the button disabled. If the activity rejects it,
     * nothing here changes.
     */
    override fun onAddTripClick() {
        saveSeekbarCache()
        val start = startTime
        val end = endTime
        if (start != null && end != null) {
            val danceBean = FramContent()
            danceBean.config = AllConfig()
            danceBean.config.clone(currentData)
            danceBean.startTime = TimeUtil.cToHHMMSS(start)
            danceBean.endTime = TimeUtil.cToHHMMSS(end)
            danceBean.color_model = currentKey
            if ((activity as TripSettingActivity).addTrip(danceBean)) {
                // Cloned so that start and end never share one Calendar. The new start keeps the
                // end's second value rather than 59.
                startTime = endTime?.clone() as Calendar
                defaultDate.time = startTime?.time
                endTime = null
                view!!.findViewById<TextView>(R.id.tv_start_time).text =
                    StringFormat.formatTime(
                        startTime?.get(Calendar.HOUR_OF_DAY) ?: 0,
                        startTime?.get(Calendar.MINUTE) ?: 0
                    )
                view!!.findViewById<TextView>(R.id.tv_end_time).text = ""
                (activity as TripSettingActivity).setBottomBtnEnable(false)
                //提示 fram 添加成功
                AlertDialog.Builder(getContext()).setMessage(
                    ResUtil.getString(R.string.add_custom_success)
                )
                    .setPositiveButton(ResUtil.getString(R.string.sure), null)
                    .create().show()
            }

        }
    }

    /**
     * Both times must be chosen; their order was already checked by the pickers.
     */
    override fun canButtonEnable(): Boolean {
        return startTime != null && endTime != null
    }

    @Subscribe
    fun onTripChangeEvent(event: TripChangeEvent) {
        event.isStart
    }

    override fun onPause() {
        super.onPause()
        lastWriteDataStr = ""
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    private interface SaveListener {
        fun onUpdate(groupId: Long, key: String, config: AllConfig)
    }

    companion object {
        /**
         * Passes only the group id. init then picks the starting button from the view type or the
         * stored color model.
         */
        fun createFragment(groupId: Long): CustomSettingFragment {
            val fragment = CustomSettingFragment()
            val bundle = Bundle()
            bundle.putLong("groupId", groupId)
            fragment.arguments = bundle
            return fragment
        }


        /**
         * The btnType string is read by init. It recognizes "green", "red", "bucephalandra" and
         * "custom", and any other value selects btn_green.
         */
        fun createN3Fragment(groupId: Long, btnType: String): CustomSettingFragment {
            val fragment = CustomSettingFragment()
            val bundle = Bundle()
            bundle.putLong("groupId", groupId)
            bundle.putString("btnType", btnType)
            fragment.arguments = bundle
            return fragment
        }
    }
}
