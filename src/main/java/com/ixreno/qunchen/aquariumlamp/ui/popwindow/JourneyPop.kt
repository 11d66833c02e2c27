/*
 * Shows a bottom popup that lists a device group's trip entries and lets the user delete entries,
 * send them to the lamps over BLE, or stop a running custom trip. setGroupId must come before
 * setData or a submit tap, because getDeviceGroup reloads the group by mGroupId on every call.
 * setData stores the list in mData and hands it to the adapter. It then sets the adapter flags,
 * the badge count and the submit button state from the group's workMode and modeType. Deletions
 * change mData in place and then call setData again to redraw.
 */
package com.ixreno.qunchen.aquariumlamp.ui.popwindow

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.view.animation.AccelerateInterpolator
import android.widget.ImageView
import android.widget.RelativeLayout

import com.ixreno.qunchen.aquariumlamp.R
import com.ixreno.qunchen.aquariumlamp.dao.DeviceGroupDaoUtil
import com.ixreno.qunchen.aquariumlamp.entity.DeviceGroupBean
import com.ixreno.qunchen.aquariumlamp.entity.config.FramContent
import com.ixreno.qunchen.aquariumlamp.ui.activity.TripSettingActivity
import com.ixreno.qunchen.aquariumlamp.ui.adapter.JourneyEditAdapter
import com.ixreno.qunchen.aquariumlamp.ui.base.BasePopwindow
import com.ixreno.qunchen.aquariumlamp.ui.dialog.HintDialog
import com.ixreno.qunchen.aquariumlamp.ui.widget.BadgeView
import com.ixreno.qunchen.aquariumlamp.util.Constants
import com.ixreno.qunchen.aquariumlamp.util.ResUtil
import com.ixreno.qunchen.aquariumlamp.util.ble.BleWriteListener
import com.ixreno.qunchen.aquariumlamp.util.ble.LampBleManager
import kotlinx.android.synthetic.main.ppw_journey.view.*

class JourneyPop(context: Context) : BasePopwindow(context) {
    var adapter: JourneyEditAdapter = JourneyEditAdapter()
    private lateinit var mAnima: AnimatorSet
    private var mGroupId: Long = 0
    private var mBadgeView: BadgeView? = null
    // This is the same list instance the adapter shows. Removals edit it directly and are always
    // followed by setData to refresh the views and the button state.
    var mData: MutableList<FramContent>? = null

    init {
        val headView = (context as Activity).layoutInflater.inflate(R.layout.item_journey_edit_top, null)
        contentView.findViewById<RelativeLayout>(R.id.rl_arrow).setOnClickListener{
            dismiss()
        }
        adapter.addHeaderView(headView)
        contentView.rv_content.layoutManager = LinearLayoutManager(context)
        contentView.rv_content.adapter = adapter
        contentView.btn_submit.setOnClickListener {
            // This guards the tap itself, in addition to the unclickable state that setData sets
            // for an empty list.
            if (adapter.data.isEmpty()) return@setOnClickListener
            val deviceGroup = getDeviceGroup()
            // In workMode 0 the trip list is sent to the group's devices; any other mode stops the
            // running trip instead. A null device list or null mData ends the tap without doing
            // anything.
            if (deviceGroup.stateData.workMode == 0) {
                LampBleManager.INSTANCE.writeTripData(deviceGroup.deviceList
                        ?: return@setOnClickListener, mData
                        ?: return@setOnClickListener, object : BleWriteListener {
                    override fun onComplete(isSuccess: Boolean) {
                        // If the write fails, the popup stays open and the activity is not told.
                        if (!isSuccess) return
                        (mContext as TripSettingActivity).writeTripSuccess(Constants.ModelType.CUSTOM, mData
                                ?: return)
                        dismiss()
                    }
                })
            } else {
                (mContext as TripSettingActivity).stop()
                dismiss()
            }
        }
        adapter.setOnItemChildClickListener { _, view, position ->
            if (mData?.size ?: 0 <= position) return@setOnItemChildClickListener
            if (view.id == R.id.img_close) {
                // Entries are compared with equals. When the tapped entry matches the last one,
                // nothing follows it, so it is removed without the confirmation dialog.
                if (mData?.last() == mData?.get(position)) {
                    mData?.removeAt(position)
                    setData(mData ?: throw java.lang.NullPointerException())
                } else
                    HintDialog.showRedMsgDialog(context, ResUtil.getString(R.string.delete_custom), object : HintDialog.HintDialogListener {
                        override fun ondismiss() {
                        }

                        override fun onSure() {
                            // drop the selected entry together with every entry after it
                            for (i in position..mData!!.size - 1)
                                // The loop always removes the tail, so indices stay valid. For
                                // example, with 5 entries and position 2 it runs 3 times and
                                // leaves entries 0 and 1.
                                mData?.removeAt(mData!!.size - 1)
                            setData(mData!!)
                        }
                    })
            }
        }
        // The animator set must exist before setData runs, because startAnimation and clearAnima
        // both read it.
        mAnima = AnimatorSet()
    }

    fun setGroupId(id: Long) {
        mGroupId = id
    }

    // The group is looked up fresh on each call, so the latest saved workMode and modeType drive
    // both setData and submit.
    private fun getDeviceGroup(): DeviceGroupBean {
        val deviceGroup = DeviceGroupDaoUtil.getInstance().getDevice(mGroupId)
        if (deviceGroup == null)
            dismiss()
        return deviceGroup
    }

    fun setData(list: MutableList<FramContent>) {
        mData = list
        val deviceGroupBean = getDeviceGroup()
        // Editing is allowed only when the group is in custom mode and its workMode is not 0.
        adapter.setEditEnable(deviceGroupBean.stateData.workMode != 0 && deviceGroupBean.modeType == Constants.ModelType.CUSTOM)
        adapter.isRunning = deviceGroupBean.modeType == Constants.ModelType.CUSTOM
        adapter.setDeviceCount(deviceGroupBean.deviceCount)
        adapter.setNewData(mData)
        setBadgeView(list.size)
        // The button has three states. An empty list makes it unclickable with the bg_btn_2
        // background and the commit label. workMode 1 in custom mode gives the stop label plus the
        // pulsing arrow. Every other case gives the commit label.
        if (mData == null || mData?.isEmpty() == true) {
            contentView.btn_submit.isClickable = false
            contentView.btn_submit.setBackgroundResource(R.mipmap.bg_btn_2)
            contentView.btn_submit.text = ResUtil.getString(R.string.commit_strip)
            clearAnima()
        } else if (deviceGroupBean.stateData.workMode == 1 && deviceGroupBean.modeType == Constants.ModelType.CUSTOM) {
            startAnimation()
            contentView.btn_submit.isClickable = true
            contentView.btn_submit.text = ResUtil.getString(R.string.stop_strip)
            contentView.btn_submit.setBackgroundResource(R.mipmap.bg_btn_1)
        } else {
            contentView.btn_submit.isClickable = true
            contentView.btn_submit.setBackgroundResource(R.mipmap.bg_btn_1)
            contentView.btn_submit.text = ResUtil.getString(R.string.commit_strip)
            clearAnima()
        }

    }

    private fun setBadgeView(num: Int) {
        // The badge is created once and attached to the arrow area; later calls only update the
        // count.
        if (mBadgeView == null) {
            mBadgeView = BadgeView.getBadgeView(mContext)
            mBadgeView!!.setTargetView(contentView.findViewById<RelativeLayout>(R.id.rl_arrow))
        }
        mBadgeView!!.badgeCount = num
    }

    private fun startAnimation() {
        // This stops a second pulse from being added while the set is already running.
        if (mAnima.isStarted) return
        // The pulse scales img_down to 60% and back within each 1000 ms cycle, and each axis
        // repeats 1000 times.
        val scaleX = ObjectAnimator.ofFloat(contentView.findViewById<ImageView>(R.id.img_down), "scaleX", 1f, 0.6f, 1f)
        scaleX.repeatCount = 1000
        val scaleY = ObjectAnimator.ofFloat(contentView.findViewById<ImageView>(R.id.img_down), "scaleY", 1f, 0.6f, 1f)
        scaleY.repeatCount = 1000
        mAnima.play(scaleX).with(scaleY)
        mAnima.duration = 1000
        mAnima.interpolator = AccelerateInterpolator()
        mAnima.start()
    }

    private fun clearAnima() {
        // Only a started set is cancelled, so calling this while idle does nothing.
        if (mAnima.isStarted) mAnima.cancel()
    }

    override fun getViewId(): Int {
        return R.layout.ppw_journey
    }

    override fun getAnimdId(): Int {
        return R.style.dialog_bottom_enter_anim_style
    }

}
