/*
 * Binds the same FramContent text as JourneyAdapter into item_journey_edit rows, plus a delete
 * icon whose image and clickability follow editEnable. Clicks on that icon reach the owner through
 * the adapter's child click listener, which is registered only when editEnable is false. The
 * setters change state without rebinding, so callers must notify the adapter before new values
 * show.
 */
package com.ixreno.qunchen.aquariumlamp.ui.adapter

import android.graphics.Color
import android.widget.ImageView

import com.ixreno.qunchen.aquariumlamp.R
import com.ixreno.qunchen.aquariumlamp.entity.config.FramContent
import com.ixreno.qunchen.aquariumlamp.util.Constants
import com.ixreno.qunchen.aquariumlamp.util.ResUtil
import com.ixreno.qunchen.aquariumlamp.util.TimeUtil
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

import java.util.Calendar

class JourneyEditAdapter:BaseQuickAdapter<FramContent,BaseViewHolder>(R.layout.item_journey_edit) {

    private var editEnable=true;
    var isRunning=false;
    private var mDeviceCount=1;


    private var currentTime=TimeUtil.cToHHMMSS(Calendar.getInstance())


    fun setEditEnable(editEnable:Boolean){
        this.editEnable=editEnable
    }

    fun setDeviceCount(deviceCount:Int){
        this.mDeviceCount=deviceCount
        // The highlight time snapshot is refreshed only here, so calling setDeviceCount is what
        // moves it.
        this.currentTime=TimeUtil.cToHHMMSS(Calendar.getInstance())
    }

    override fun convert(helper: BaseViewHolder, item: FramContent) {
        helper.setText(R.id.tv1, ResUtil.getString(R.string.strip)+item.time_number)
        helper.setText(R.id.tv2,TimeUtil.HHmmss2HHmm(item.startTime)+"～"+TimeUtil.HHmmss2HHmm(item.endTime))
        helper.setText(R.id.tv3,"序号"+item.config.number)
        // Power is concatenated as is, unlike the one-decimal format in JourneyAdapter.
        helper.setText(R.id.tv4, Constants.ColorModel.getString(item.color_model)+" "+item.config.power+"W x "+mDeviceCount)
        helper.setImageResource(R.id.img_close,if(editEnable){R.mipmap.stop_delete}else{R.mipmap.ic_delete})
        if(!editEnable){
            helper.getView<ImageView>(R.id.img_close).isClickable=true
            helper.addOnClickListener(R.id.img_close);
        }else{
            helper.getView<ImageView>(R.id.img_close).isClickable=false
        }
        // A row is highlighted only while running, with both times non-null, compareDate positive
        // against startTime and negative against endTime.
        if(isRunning&&item.startTime!=null&&item.endTime!=null&&TimeUtil.compareDate(currentTime,item.startTime)>0&&TimeUtil.compareDate(currentTime,item.endTime)<0){
            helper.setBackgroundColor(R.id.ll_layout,Color.parseColor("#e1e3bc"))
        }else{
            helper.setBackgroundColor(R.id.ll_layout,Color.parseColor("#eeeeee"))
        }
    }
}
