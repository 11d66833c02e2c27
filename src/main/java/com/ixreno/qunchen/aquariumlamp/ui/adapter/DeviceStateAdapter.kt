/*
 * Binds each DeviceGroupBean to a status row in a fixed order. It registers the child-click views
 * and clears the time and spectrum texts, then names the green spectrum after the first device's
 * lamp type. Next it fills the schedule text by work mode: mode 1 reads tripList, mode 2 reads
 * openList at openWeekIndex, and mode 0 shows the guide animation. Last it sets the light button
 * by light state. The green name is kept in Constants.ColorModel, which all rows share, so each
 * bind may change what ColorModel.getString returns.
 */
package com.ixreno.qunchen.aquariumlamp.ui.adapter

import android.widget.ImageView

import com.ixreno.qunchen.aquariumlamp.MyApplication
import com.ixreno.qunchen.aquariumlamp.R
import com.ixreno.qunchen.aquariumlamp.entity.DeviceGroupBean
import com.ixreno.qunchen.aquariumlamp.entity.LightStateEnum
import com.ixreno.qunchen.aquariumlamp.util.Constants
import com.ixreno.qunchen.aquariumlamp.util.ResUtil
import com.ixreno.qunchen.aquariumlamp.util.TimeUtil
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

import java.util.Calendar

class DeviceStateAdapter(
    data: List<DeviceGroupBean>
) : BaseQuickAdapter<DeviceGroupBean, BaseViewHolder>(R.layout.item_device_state,data) {


    //当前时刻
    private var currentTime = TimeUtil.cToHHMMSS(Calendar.getInstance())


    /**
     * currentTime is read again at each bind, so active trips are judged against the moment the row
     * is drawn.
     */
    override fun convert(helper: BaseViewHolder, item: DeviceGroupBean) {
        currentTime = TimeUtil.cToHHMMSS(Calendar.getInstance())
        helper.addOnClickListener(R.id.right)
                .addOnClickListener(R.id.content)
                .addOnClickListener(R.id.ll_tab2)
                .addOnLongClickListener(R.id.ll_tab2)
                .addOnClickListener(R.id.ll_mode)
                .addOnClickListener(R.id.img_state)
                .addOnClickListener(R.id.ll_trip)
        // These are cleared first because holders are recycled; a mode branch that finds no match
        // then leaves them blank instead of showing a previous row's values.
        helper.setText(R.id.tv_time,"")
        helper.setText(R.id.tv_hint_spectrum,"")
        helper.setText(R.id.tv_spectrum,"")
        if (item.deviceList.size>0){
            val lampType=item.deviceList.get(0)?.lampType
            // Only the first device's lamp type is read. A ble name containing AT1 gives an AT1
            // spectrum label, otherwise AT2 gives an AT2 label, and anything else gives the
            // generic green label.
            if (lampType?.type_ble_name!!.contains("AT1")){
                Constants.ColorModel.setGreenColorName("AT1"+ResUtil.getString(R.string.spectrum))
            }else if (lampType?.type_ble_name!!.contains("AT2")){
                Constants.ColorModel.setGreenColorName("AT2"+ResUtil.getString(R.string.spectrum))
            }
            else{
                Constants.ColorModel.setGreenColorName(ResUtil.getString(R.string.green)+ResUtil.getString(R.string.spectrum))
            }
        }

        // Trip mode picks the first trip whose start and end lie strictly on either side of
        // currentTime, so a trip that starts exactly now does not count.
        if (item.stateData.workMode==1&&item.tripList.isNotEmpty()){
            var hashNext=false
            helper.setText(R.id.tv_hint_spectrum,ResUtil.getString(R.string.model_auto))
            for (data in item.tripList){
                //开始时间不为空
                //结束时间不为空
                //当前时间在开始时间之后
                //当前时间在结束时间之前
                if (data.startTime!=null&&
                        data.endTime!=null&&
                        TimeUtil.compareDate(currentTime,data.startTime)>0&&
                        TimeUtil.compareDate(currentTime,data.endTime)<0){
                    hashNext=true
                    helper.setText(R.id.tv_time,"${TimeUtil.HHmmss2HHmm(data.startTime)}~${TimeUtil.HHmmss2HHmm(data.endTime)}")
                    helper.setText(R.id.tv_spectrum,Constants.ColorModel.getString(data.color_model))
                    break
                }
            }
            // With no active trip, the row shows the whole day's span and no spectrum. Example:
            // with trips 08:00–12:00 and 14:00–18:00, a time of 13:00 gives "08:00~18:00", while
            // 09:30 matches the first trip and shows "08:00~12:00" with its color.
            if (!hashNext){
                helper.setText(R.id.tv_time,"${TimeUtil.HHmmss2HHmm(item.tripList[0].startTime)}~${TimeUtil.HHmmss2HHmm(item.tripList.last().endTime)}")
            }
        }else if (item.stateData.workMode==2&&item.openList.isNotEmpty()){
            val week=item.openWeekIndex
            helper.setText(R.id.tv_hint_spectrum,ResUtil.getString(R.string.model_open))
            // openWeekIndex is treated as 1-based; a value above 8 sets no time and leaves the
            // cleared text.
            if (week in 1..8){
                val beand=item.openList.get(week-1)
                // The calendar is cloned so that adding the duration does not change the one
                // str2Calendar returned. The time field is in hours: 2.5 adds 150 minutes, so a
                // 08:00:00 start ends at 10:30.
                val calendar= TimeUtil.str2Calendar(beand.startTime).clone() as Calendar
                calendar.add(Calendar.MINUTE,(beand.time.toDouble()*60.0).toInt())
                // The end used here is the start plus the duration. The spectrum is shown only
                // when currentTime is strictly inside that window; otherwise the row shows just
                // the time span.
                if (beand.startTime!=null&&
                        TimeUtil.compareDate(currentTime,beand.startTime)>0&&
                        TimeUtil.compareDate(currentTime,TimeUtil.cToHHMMSS(calendar))<0){
        helper.setText(R.id.tv_hint_state,"")
                    helper.setText(R.id.tv_time,"${TimeUtil.HHmmss2HHmm(beand.startTime)}~${ TimeUtil.cToHHMM(calendar)}")
                    helper.setText(R.id.tv_spectrum,Constants.ColorModel.getString(beand.color_model))
                }else{
                    helper.setText(R.id.tv_hint_state,"")
                    helper.setText(R.id.tv_time,"${TimeUtil.HHmmss2HHmm(beand.startTime)}~${ TimeUtil.cToHHMM(calendar)}")
                }
            }else if (week<1){
                val beand=item.openList.get(0)
                val calendar= TimeUtil.str2Calendar(beand.startTime).clone() as Calendar
                calendar.add(Calendar.MINUTE,(beand.time.toDouble()*60.0).toInt())
                helper.setText(R.id.tv_hint_state,"")
                helper.setText(R.id.tv_time,"${TimeUtil.HHmmss2HHmm(beand.startTime)}~${ TimeUtil.cToHHMM(calendar)}")

            }
        }

        // Mode 0 shows the guide and loads the appgif animation into it; every other mode hides
        // it.
        if (item.stateData.workMode==0){
            helper.setGone(R.id.ll_guide,true)
            val img = helper.getView<ImageView>(R.id.point)
            Glide.with(img.context).load(R.mipmap.appgif).diskCacheStrategy(DiskCacheStrategy.SOURCE).dontAnimate().into(img)
            ResUtil.getString(R.string.no_strip)
        }else{
            helper.setGone(R.id.ll_guide,false)
        }

        // A temporary on or off state takes precedence and labels the row back_trip. Otherwise
        // mode 0 and mode 2 are checked before modeType, so modeType only decides the label in the
        // remaining modes, with strip_model as the fallback.
        val tvColorMode=if (item.lightState== LightStateEnum.TempOpen||item.lightState== LightStateEnum.TempClose){
            ResUtil.getString(R.string.back_trip)
        }else{
            if (item.stateData.workMode==0){
                ResUtil.getString(R.string.no_strip)
            }else if(item.stateData.workMode==2){
                ResUtil.getString(R.string.strip_open_model)
            }
            else if (item.modeType==Constants.ModelType.CUSTOM){
                ResUtil.getString(R.string.custom)
            }else if (item.modeType==Constants.ModelType.SPICE){
                ResUtil.getString(R.string.strip_chile)
            }else
            if (item.modeType==Constants.ModelType.HYBRID) {
                ResUtil.getString(R.string.strip_mixture)
            }else if (item.modeType==Constants.ModelType.RED){
                ResUtil.getString(R.string.strip_red)
            }else
                if (item.modeType==Constants.ModelType.GREEN){
            ResUtil.getString(R.string.strip_green)
        }
            else{
                ResUtil.getString(R.string.strip_model)
            }
        }

        helper.setText(R.id.tv_mode,tvColorMode)

        // Open and any unlisted state show the same temp-switch label and open icon. The temporary
        // states replace the hint with the manual one and clear the spectrum, and this runs last
        // so it overrides the schedule step.
        when(item.lightState){
            LightStateEnum.Open->{
                helper.setText(R.id.tv_right,MyApplication.mInstance.getString(R.string.temp_switch_light))
                helper.setImageResource(R.id.img_right,R.mipmap.light_temp_open)
            }
            LightStateEnum.TempOpen->{
                helper.setText(R.id.tv_right,ResUtil.getString(R.string.temp_switch_light_on))
                helper.setImageResource(R.id.img_right,R.mipmap.light_temp_open)
                helper.setText(R.id.tv_hint_spectrum,ResUtil.getString(R.string.model_manual))
                helper.setText(R.id.tv_spectrum,"")
            }
            LightStateEnum.TempClose->{
                helper.setText(R.id.tv_right,ResUtil.getString(R.string.temp_switch_light_off))
                helper.setImageResource(R.id.img_right,R.mipmap.light_temp_close)
                helper.setText(R.id.tv_hint_spectrum,ResUtil.getString(R.string.model_manual))
                helper.setText(R.id.tv_spectrum,"")
            }
            else ->{
                helper.setText(R.id.tv_right,MyApplication.mInstance.getString(R.string.temp_switch_light))
                helper.setImageResource(R.id.img_right,R.mipmap.light_temp_open)
            }
        }
    }
}
