/*
 * A percentage selector built on a SeekBar, where each progress step stands for one Link from the
 * list passed to setData: progress p selects the Link whose index is p + min. Dragging, the +/-
 * buttons and the setters all go through onProgressFinish, which resolves currentData, notifies
 * the listener and refreshes tv_power. setData must run first, because isInit blocks
 * onProgressFinish until then. getPower and getValue read the resolved Link, while setProportion
 * and setOutPower choose a progress from Link fields.
 */
package com.ixreno.qunchen.aquariumlamp.ui.widget

import android.content.Context
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.SeekBar
import com.ixreno.qunchen.aquariumlamp.ConfigTool
import com.ixreno.qunchen.aquariumlamp.R
import com.ixreno.qunchen.aquariumlamp.entity.config.Link
import kotlinx.android.synthetic.main.view_custom_power_seek_bar.view.*
import kotlin.math.abs

/**
 * @说明: 百分比选择视图
 */
class CustomSeekBarView : LinearLayout, SeekBar.OnSeekBarChangeListener {

    /**
     * Bounds of the shown range; seekBar.max is kept at max - min, so progress 0 stands for min.
     */
    private var min = 0
    private var max = 100
    /**
     * Stays true until setData gets a non-empty list; while true, progress changes update nothing
     * but the label.
     */
    private var isInit = true
    //本地功率表
    var fixedMaxPower: Double? =null
    /**
     * Keyed by Link.index (list position plus min); filled by setData and looked up in
     * onProgressFinish.
     */
    private val map = mutableMapOf<Int, Link>()
    private val list = mutableListOf<Link>()
    var isFun = false
    private var lastTime=0L

    //设置默认的功率
    private var currentData: Link? =null
    var name=""
    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        init()
    }

    fun init() {
        inflate(context, R.layout.view_custom_power_seek_bar, this)
        seekBar.setOnSeekBarChangeListener(this)
        // Button steps count as finished changes. SeekBar clamps the new progress to 0..max.
        btn_sb_add.setOnClickListener({ view ->
            seekBar.progress = seekBar.progress + 1
            onProgressFinish(true)
        })
        btn_minus.setOnClickListener({ view ->
            seekBar.progress = seekBar.progress -  1
            onProgressFinish(true)
        })
    }

    fun setPowerTxtVisible(isShow:Boolean){
        tv_power.visibility=if (isShow) {View.VISIBLE} else View.INVISIBLE
    }

    fun addProgress(){
        seekBar.progress = seekBar.progress + 1
        onProgressFinish(true)
    }

    fun getSeekBar():SeekBar{
        return seekBar
    }

    /**
     * 监听事件
     */
    interface CustomSeekBarListener {
        fun onProgressChange(view: CustomSeekBarView, isFinished: Boolean)
    }

    private var listener: CustomSeekBarListener? = null
    fun setListener(customSeekBarListener: CustomSeekBarListener) {
        this.listener = customSeekBarListener
    }

    fun removeListener() {
        this.listener = null
    }

    fun setText(text: String):CustomSeekBarView {
        name=text
        tv_left.text = text
        return this
    }

    fun setProgressBg(resId: Int) {
        seekBar.progressDrawable = ContextCompat.getDrawable(context, resId)
    }

    fun setUnClickAble() {
        seekBar.setOnTouchListener { _, _ -> true }
    }

    fun setInterval(max: Int, min: Int) {
        this.max = max
        this.min = min
        seekBar.max = (max - min)
    }

    /**
     * An empty list returns right after clearing the list, so the range, the map and isInit keep
     * their old values. For example, three links with min 5 get indexes 5, 6 and 7, and the bar
     * runs 0..2.
     */
    fun setData(list: List<Link>, min: Int) {
        this.list.clear()
        this.list.addAll(list)
        if (list.isEmpty())return
        setInterval(list.size -1+min,min)
        list.forEachIndexed { index, proportionData ->
            proportionData.index=index+min
            map[index + min] = proportionData
        }
        isInit =false
    }

    /**
     * Picks the link whose proportion equals the target, otherwise the first link with the
     * smallest absolute difference (ties keep the earlier one because the comparison is strict).
     * For example, proportions [0, 50, 100] with target 60 give differences 60, 10 and 40, so
     * progress is 1.
     */
    fun setProportion(proportion: Int) {
        if (list.size<1)return
        var minDifference=abs(list[0].proportion-proportion)
        // The chosen link's place in the list is its seek bar progress.
        var progress=0
        for (link in list) {
            if (proportion==link.proportion){
                progress=link.index-this.min
                break
            }
            if (abs(link.proportion-proportion)<minDifference){
                minDifference=abs(link.proportion-proportion)
                progress=link.index-this.min
            }
        }
        Log.e("setProportion","$name :setProportion=$progress proportion=$proportion")
        setProgress(progress)
    }

    fun setProgress(progress: Int) {
        seekBar.progress = progress
        onProgressFinish(true)
    }

    fun getProgress(): Int {
        return seekBar.progress
    }

    /**
     * A hidden view reports 0.0. Otherwise fixedMaxPower, when set, wins over the selected link's
     * value, and with neither it reports 0.0.
     */
    fun getPower(): Double {
        if (visibility != View.VISIBLE){
            return 0.0
        }else{
            fixedMaxPower?.let {
                return it
            }
            currentData?.let {
                return it.value
            }
        }
        return 0.0
    }

    fun getValue(): Int {
        return currentData?.run {
            proportion
        }?:0
    }



    /**
     * return@forEach only skips to the next element, so deputy ends as the last link in the list
     * whose value is below getPower() - outPower. For example, values [10, 20, 30], power 30 and
     * outPower 5 give 25, so deputy is the 20 link and progress becomes 1.
     */
    fun setOutPower(outPower:Double){
        val exchangePower= getPower()-outPower
        if (list.size<1)return
        if (exchangePower>list.last().value)return
        var deputy=list[0]
        list.forEach {proportion ->
            if (proportion.value<exchangePower){
                deputy=proportion
            }else{
                return@forEach
            }
        }
        val index =deputy.index-min
        // When no value is below the difference, deputy stays list[0], this test fails and
        // progress is left as it was.
        if (list.size>index){
            if (list[index].value<exchangePower){
                setProgress(deputy.index-min)
            }
        }
    }


    /**
     * 设置最终进度
     */
    private fun onProgressFinish(isFinished: Boolean) {
        if (isInit)return
        val key=seekBar.progress+this.min
        // Tries the exact key first, then ConfigTool.getNumberNearData over the map, then the link
        // at min.
        currentData = map[key] ?: (ConfigTool.getNumberNearData(map, key)
                ?: map[this.min])
        listener?.onProgressChange(this, isFinished)
        if (tv_power!=null){
            if (fixedMaxPower !=null){
                tv_power.text=String.format("${fixedMaxPower}w")
            }else{
                // Shows one decimal times deviceSize; for example, value 12.34 with deviceSize 3
                // reads "12.3w×3".
                tv_power.text=String.format("%.1fw×${deviceSize}",currentData!!.value)
            }
        }
    }





    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        tv_progress.text = (min + progress).toString()
        // Centres tv_progress over the thumb: bar left + start padding + per-step width × progress
        // - half the label width. The step width uses integer division, and max is raised to at
        // least 1 so a zero range does not divide by zero.
        val handleLocationAdjust = (this.seekBar.left
                + this.seekBar.paddingStart
                + ((this.seekBar.width - 2 * this.seekBar.paddingStart) / abs(this.seekBar.max).coerceAtLeast(1)).toFloat() * progress
                - tv_progress.width / 2)
        val x1 = if (handleLocationAdjust < 0) 0f else handleLocationAdjust
        tv_progress.x = x1

        // 每隔60ms刷新一次
        val currentTimeMillis = System.currentTimeMillis()
        // While dragging, the listener hears at most one unfinished change per 60 ms. Releasing
        // the thumb always sends a finished one.
        if (currentTimeMillis - this.lastTime > 60) {
            lastTime = currentTimeMillis
            onProgressFinish(false)
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {}

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        onProgressFinish(true)
    }
    /**
     * Used only as the multiplier in the tv_power text; getPower does not apply it.
     */
    var deviceSize=1

}
