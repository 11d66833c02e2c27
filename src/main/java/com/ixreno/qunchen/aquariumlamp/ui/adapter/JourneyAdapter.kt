/*
 * Binds FramContent items into item_journey rows: a label with time_number, the start to end
 * range, the config number, and the color model with power times the device count. The highlight
 * uses a time snapshot taken at construction or in refresh(), not the live clock, so the owner
 * must call refresh() to move it.
 */
package com.ixreno.qunchen.aquariumlamp.ui.adapter

import android.graphics.Color

import com.ixreno.qunchen.aquariumlamp.R
import com.ixreno.qunchen.aquariumlamp.entity.config.FramContent
import com.ixreno.qunchen.aquariumlamp.util.Constants
import com.ixreno.qunchen.aquariumlamp.util.ResUtil
import com.ixreno.qunchen.aquariumlamp.util.TimeUtil
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

import java.util.Calendar

class JourneyAdapter: BaseQuickAdapter<FramContent,BaseViewHolder>(R.layout.item_journey) {
    /**
     * The highlight applies only while this is true, and changing it does not rebind rows by
     * itself.
     */
    var isRunning=false;
    private var currentTime=TimeUtil.cToHHMMSS(Calendar.getInstance())
    private var mDeviceCount=1;
    fun setDeviceCount(deviceCount:Int){
        this.mDeviceCount=deviceCount
    }

    fun refresh(){
        currentTime=TimeUtil.cToHHMMSS(Calendar.getInstance())
        notifyDataSetChanged()
    }
    override fun convert(helper: BaseViewHolder, item: FramContent) {
        helper.setText(R.id.tv1, ResUtil.getString(R.string.strip)+item.time_number)
        helper.setText(R.id.tv2,TimeUtil.HHmmss2HHmm(item.startTime)+"～"+TimeUtil.HHmmss2HHmm(item.endTime))
        helper.setText(R.id.tv3,"序号"+item.config.number)
        // Power is printed with one decimal in the default locale, so 12.34 with two devices gives
        // "12.3W x 2".
        helper.setText(R.id.tv4, Constants.ColorModel.getString(item.color_model)+" "+String.format("%.1f",item.config.power)+"W x "+mDeviceCount)
        if(isRunning&&item.startTime!=null&&item.endTime!=null&&TimeUtil.compareDate(currentTime,item.startTime)>0&&TimeUtil.compareDate(currentTime,item.endTime)<0){
            helper.setBackgroundColor(R.id.ll_layout, Color.parseColor("#e1e3bc"))
        }else{
            helper.setBackgroundColor(R.id.ll_layout, Color.parseColor("#eeeeee"))
        }
    }
}
