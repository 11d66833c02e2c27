/*
 * Shows the saved aquarium tanks in a two-column grid and lets the user add, open, reorder and
 * delete them. The list `datas` is shared with the adapter and holds the tanks plus a placeholder
 * entry, `emptyBean`, which is kept last in normal mode and taken out in edit mode. The trash icon
 * switches to edit mode, turning on drag sorting and delete buttons, and the back icon switches
 * back. Deleting a tank removes its lamp groups and can reconnect to its lamps over BLE to write
 * reset data. A hidden tap sequence on the version label sends tank taps to a test screen.
 */
package com.ixreno.qunchen.aquariumlamp.ui.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.view.Gravity
import android.view.View

import com.ixreno.qunchen.aquariumlamp.R
import com.ixreno.qunchen.aquariumlamp.dao.AquariumDaoUtil
import com.ixreno.qunchen.aquariumlamp.dao.DeviceGroupDaoUtil
import com.ixreno.qunchen.aquariumlamp.entity.AquariumBean
import com.ixreno.qunchen.aquariumlamp.entity.ConfigAquariumBean
import com.ixreno.qunchen.aquariumlamp.entity.DeviceBean
import com.ixreno.qunchen.aquariumlamp.ui.adapter.AquarinumAdapter
import com.ixreno.qunchen.aquariumlamp.ui.base.BaseActivity
import com.ixreno.qunchen.aquariumlamp.ui.dialog.CustomTankSizeDialog
import com.ixreno.qunchen.aquariumlamp.ui.dialog.HintDialog
import com.ixreno.qunchen.aquariumlamp.ui.dialog.UserAgreementDialog
import com.ixreno.qunchen.aquariumlamp.ui.popwindow.AddAquariumPop
import com.ixreno.qunchen.aquariumlamp.util.AppUtil
import com.ixreno.qunchen.aquariumlamp.util.Constants
import com.ixreno.qunchen.aquariumlamp.util.ProgressUtil
import com.ixreno.qunchen.aquariumlamp.util.ResUtil
import com.ixreno.qunchen.aquariumlamp.util.SPUtils
import com.ixreno.qunchen.aquariumlamp.util.ToastUtil
import com.ixreno.qunchen.aquariumlamp.util.ble.BleConnectListener
import com.ixreno.qunchen.aquariumlamp.util.ble.BleWriteListener
import com.ixreno.qunchen.aquariumlamp.util.ble.LampBleManager
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.callback.ItemDragAndSwipeCallback
import com.chad.library.adapter.base.listener.OnItemDragListener
import kotlinx.android.synthetic.main.activity_aquarinums.*

/**
 * des 水箱列表
 */
class AquariumsActivity : BaseActivity(), AddAquariumPop.AddAquariumPopListenter, View.OnClickListener, BaseQuickAdapter.OnItemChildClickListener, OnItemDragListener, BaseQuickAdapter.OnItemClickListener, BaseQuickAdapter.OnItemChildLongClickListener {

    // Set by showAddPPW, and read with `!!` when a custom size is chosen, so the size popup must
    // have been opened through showAddPPW first.
    private var currentView: View? = null
    private var mIsTestMode = false

    private var popAdd: AddAquariumPop? = null
    // Backs the adapter directly, so every change here must be followed by a notify call or an
    // adapter method.
    private val datas = mutableListOf<AquariumBean>()
    private val adapter = AquarinumAdapter(datas)

    // Placeholder entry compared by identity, so the same instance must be reused when it is added
    // to or removed from the list.
    private val emptyBean: AquariumBean = AquariumBean(true)
    // Current mode, copied onto each tank as its state and onto tanks added later.
    private var state: AquariumBean.State = AquariumBean.State.normal

    // Property initializers run in declaration order, so this must stay below `adapter`, which it
    // wraps.
    private val itemDragCallback: ItemDragAndSwipeCallback = ItemDragAndSwipeCallback(adapter)
    private val itemTouchHelper: ItemTouchHelper = ItemTouchHelper(itemDragCallback)

    var mHandler: Handler = Handler()
    private val KEY_FIRST_START = "KEY_FIRST_START"

    // The BLE manager is asked to open Bluetooth on each start, before the first-start check.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_aquarinums)

        tv_version.text = "V" + AppUtil.getAppVersion()

        img_back.visibility = View.GONE
        initList()

        img_trash.setOnClickListener(this)
        img_back.setOnClickListener(this)
        tvPP.setOnClickListener(this)
        tvSA.setOnClickListener(this)

        LampBleManager.INSTANCE.openBle()
        img_trash.setOnLongClickListener { true }
        // The flag defaults to true, so the agreement dialog shows until the user accepts it once;
        // dismissing it closes the screen.
        val isFirst: Boolean = SPUtils.get(this, KEY_FIRST_START, true) as Boolean

        if (isFirst) {
            UserAgreementDialog.showDialog(this, object : UserAgreementDialog.HintDialogListener {
                override fun onSure() {
                    SPUtils.put(this@AquariumsActivity, KEY_FIRST_START, false)
                }

                override fun ondismiss() {
                    finish()
                }
            })
        }

        initTestMode()
    }

    // A tap more than 1000 ms after the previous counted tap resets the count to 0 without
    // counting itself. Seven taps each within a second of the last reach a count of 7, which is
    // over 6 and flips the mode. The count then returns to 0, so seven more quick taps flip it
    // back.
    private fun initTestMode() {
        // 连续快速点击版本号切换测试模式
        tv_version.setOnClickListener(object : View.OnClickListener {
            var clickCount: Int = 0
            var lastTime: Long = 0L
            override fun onClick(p0: View?) {
                if (clickCount == 0) {
                    clickCount++
                    lastTime = System.currentTimeMillis()
                } else {
                    if (System.currentTimeMillis() - lastTime > 1000) {
                        clickCount = 0
                    } else {
                        clickCount++
                        if (clickCount > 6) {
                            mIsTestMode = if (mIsTestMode) {
                                ToastUtil.show("已退出测试模式")
                                false
                            } else {
                                ToastUtil.show("当前已进入测试模式，再次连续点击6下可退出")
                                true
                            }
                            clickCount = 0
                        } else {
                            // Only a counted tap that does not toggle moves the timer forward, so
                            // the one-second window runs between consecutive taps.
                            lastTime = System.currentTimeMillis()
                        }
                    }
                }
            }

        })
    }

    // Loaded tanks always start in normal mode, whatever state they were stored with.
    private fun initList() {
        val list = AquariumDaoUtil.getInstance().getList()
        datas.addAll(list)

        for (bean: AquariumBean in datas) {
            bean.state = AquariumBean.State.normal
        }
        // Normal mode keeps the placeholder after the last tank.
        datas.add(emptyBean)

        rv_content.layoutManager = GridLayoutManager(this, 2)
        rv_content.adapter = adapter

        itemTouchHelper.attachToRecyclerView(rv_content)

        val emptyView = View.inflate(this, R.layout.layout_empty_aquarinums, null)
        // When the adapter holds no items this view is shown, and tapping it opens the same size
        // popup as the placeholder.
        adapter.emptyView = emptyView
        adapter.setOnItemDragListener(this)
        adapter.setOnItemChildClickListener(this)
        adapter.setOnItemChildLongClickListener(this)
        emptyView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                showAddPPW(emptyView)
            }
        })
    }

    override fun onClick(v: View) {

        when (v.id) {
            R.id.img_back -> {

                // Leaves edit mode by resetting every entry's state, turning off dragging and
                // putting the placeholder back at the end if it is not already there.
                img_back.visibility = View.GONE
                state = AquariumBean.State.normal

                datas.forEach { t -> t.state = AquariumBean.State.normal }

                // On an empty list the placeholder is not added, so the adapter's empty view shows
                // instead.
                if (datas.size > 0 && datas.last() != emptyBean) {
                    datas.add(emptyBean)
                }

                adapter.disableDragItem()
                adapter.notifyDataSetChanged()

            }
            R.id.tvPP -> {

                val intent: Intent = Intent(this, WebViewActivity::class.java)
                intent.putExtra("url", Constants.URL_PRIVACY_POLICY)
                startActivity(intent)
            }
            R.id.tvSA -> {
                val intent: Intent = Intent(this, WebViewActivity::class.java)
                intent.putExtra("url", Constants.URL_SERVICE_AGREEMENT)
                startActivity(intent)
            }
            // Enters edit mode, where the whole tank tile is the drag handle and the placeholder
            // is removed so only tanks can be dragged.
            R.id.img_trash -> {

                if (!(datas.size < 0)) {
                    img_back.visibility = View.VISIBLE

                    state = AquariumBean.State.edit
                    datas.forEach { t -> t.state = AquariumBean.State.edit }
                    //设置拖动排序
                    adapter.enableDragItem(itemTouchHelper, R.id.ll_aquarium, true)
                    adapter.setOnItemDragListener(this)
                    if (datas.size > 0 && datas.last() == emptyBean)
                        datas.removeAt(datas.size - 1)
                    adapter.notifyDataSetChanged()
                }
            }
        }
    }

    // The bounds check skips taps on positions past the end of the list, and test mode decides
    // which screen gets the tank id.
    override fun onItemClick(adapter: BaseQuickAdapter<*, *>?, view: View?, position: Int) {
        if (datas.size > position) {
            if(mIsTestMode) {
                TestActivity.startActivity(this, datas[position].id)
            } else {
                DeviceListActivity.startActivity(this, datas[position].id)
            }
        }
    }

    // Child views of a tile are handled by id: the add view opens the size popup, and the tile
    // body opens the tank the same way as onItemClick.
    override fun onItemChildClick(adapter: BaseQuickAdapter<*, *>?, view: View?, position: Int) {
        when (view!!.id) {
            R.id.img_add -> {//添加
                showAddPPW(view)
            }
            R.id.ll_aquarium -> {//点击
                if (datas.size > position) {
                    if(mIsTestMode) {
                        TestActivity.startActivity(this, datas[position].id)
                    } else {
                        DeviceListActivity.startActivity(this, datas[position].id)
                    }
                }
            }
            // Delete only acts when the tank is in edit state, and only after the user confirms
            // the red warning dialog.
            R.id.rl_delete -> {
                val bean: AquariumBean = datas[position]

                if (bean.state == AquariumBean.State.edit) {
                    HintDialog.showRedMsgDialog(this, ResUtil.getString(R.string.delete_with_connect), object : HintDialog.HintDialogListener {
                        override fun onSure() {
                            val groupId = bean.id
                            val list = DeviceGroupDaoUtil.getInstance().getList(groupId)
                            // Works on a copy of the lamps, because delete(bean) removes them
                            // from the database before the BLE steps run.
                            val deviceList = ArrayList<DeviceBean>()
                            if (list.size > 0) deviceList.addAll(list[0].deviceList)
                            //stop 灯监听
                            delete(bean)

                            // The BLE steps run only if the tank had at least one lamp group;
                            // otherwise deletion ends with the database and list changes.
                            if (list.size > 0) {

                                // If Bluetooth is off, it asks the manager to open it and stops
                                // here, after the tank has already been removed.
                                if (!LampBleManager.INSTANCE.isBleOpen()) {
                                    LampBleManager.INSTANCE.openBle()
                                    return
                                }

                                ProgressUtil.showProgress(this@AquariumsActivity, ResUtil.getString(R.string.delete_progress))
                                // Clears any earlier timeout and then closes the progress dialog
                                // after 8 seconds if the connection pass has not finished.
                                mHandler.removeCallbacksAndMessages(null)
                                mHandler.postDelayed({ ProgressUtil.dismiss() }, 8 * 1000)
                                LampBleManager.INSTANCE.connectList(deviceList, object : BleConnectListener {
                                    override fun onSuccess(mac: String) {

                                    }

                                    // When every connection attempt is done, the timeout is
                                    // cancelled and the reset data is written to the copied lamps.
                                    // When writing is done, the manager is destroyed whether or
                                    // not it succeeded.
                                    override fun onComplete() {
                                        ProgressUtil.dismiss()
                                        mHandler.removeCallbacksAndMessages(null)
                                        LampBleManager.INSTANCE.writeInitData(deviceList, 0, object : BleWriteListener {
                                            override fun onComplete(isSuccess: Boolean) {
                                                delete(bean)
                                                LampBleManager.INSTANCE.destory()
                                            }
                                        })
                                    }

                                    override fun onError(mac: String) {

                                    }
                                })
                            }
                        }

                        override fun ondismiss() {
                        }
                    })
                }
            }
        }
    }

    // Each lamp MAC in each of the tank's groups is disconnected and each group is deleted from
    // storage. The tank itself is removed from storage and the list only while the adapter still
    // holds it, so a later call for the same tank leaves the list alone.
    internal fun delete(bean: AquariumBean) {
        /*删除所有灯组*/
        for (i: Int in 0 until bean.deviceGroupList.size) {
            val deviceGroupBean = bean.deviceGroupList[i]
            /*断开当前灯组所有灯*/
            for (j: Int in 0 until deviceGroupBean.deviceList.size) {
                val lampBean = deviceGroupBean.deviceList[j]
                LampBleManager.INSTANCE.dissableConnect(lampBean.mac)
            }
            DeviceGroupDaoUtil.getInstance().delete(deviceGroupBean)
        }
        if (adapter.data.contains(bean)) {
            AquariumDaoUtil.getInstance().delete(bean)
            adapter.remove(adapter.data.indexOf(bean))
            // When the last tank is gone, the back action runs to leave edit mode, and with no
            // entries left it adds no placeholder.
            if (adapter.data.size < 1)
                onClick(img_back)
        }
    }

    // The popup is built once and reused, and this activity is attached as its listener before
    // each showing.
    private fun showAddPPW(v: View) {
        this.currentView = v
        if (popAdd == null)
            popAdd = AddAquariumPop(this)

        popAdd!!.setListener(this)
        popAdd!!.showAtLocation(v, Gravity.CENTER, 0, 0)
    }

    // Preset sizes copy dimensions, name and power from the config. The custom choice opens a
    // dialog where power is computed from the entered sizes.
    override fun onSizeSelect(config: ConfigAquariumBean) {
        if (config.isCustom) {
            showCustomSizePPW(currentView!!)
        } else {
            val aquarium = AquariumBean()
            aquarium.height = config.height
            aquarium.width = config.width
            aquarium.length = config.length
            aquarium.name = config.text
            aquarium.power = config.power
            add(aquarium)
        }
    }

    private fun showCustomSizePPW(v: View) {
        val dialog = CustomTankSizeDialog(this)
        dialog.setListener(object : CustomTankSizeDialog.HintDialogListener {
            override fun onSure(length: Int, width: Int, height: Int, name: String) {
                val bean = AquariumBean()
                bean.name = name
                bean.length = length
                bean.width = width
                bean.height = height
                bean.calculatePower()
                add(bean)
            }

            override fun ondismiss() {
            }

        })
        dialog.show()
    }

    // The tank is saved before the list is updated. In normal mode with two tanks and the
    // placeholder, size is 3, so the new tank gets index 3 and goes in at position 2, just before
    // the placeholder.
    private fun add(bean: AquariumBean) {
        bean.index = datas.size
        // A tank added in edit mode (through the empty view) shows in edit mode like the others.
        bean.state = state

        AquariumDaoUtil.getInstance().insert(bean)

        if (datas.size > 0) {
            datas.add(datas.size - 1, bean)
        } else {
            // An empty list has no add tile, so add the tank and then the tile, which edit mode
            // leaves out.
            datas.add(bean)
            if (state == AquariumBean.State.normal)
                datas.add(emptyBean)
        }
        adapter.notifyDataSetChanged()
    }

    override fun onItemDragMoving(source: RecyclerView.ViewHolder?, from: Int, target: RecyclerView.ViewHolder?, to: Int) {
    }

    override fun onItemDragStart(viewHolder: RecyclerView.ViewHolder?, pos: Int) {
    }

    override fun onStop() {
        super.onStop()
    }

    // The BLE manager is torn down and any pending progress timeout is cancelled before the
    // activity goes away.
    override fun onDestroy() {
        LampBleManager.INSTANCE.destory()
        mHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    // After a drag, indexes are renumbered 0, 1, 2 in list order and the whole list is saved, so
    // the new order is kept for the next load.
    override fun onItemDragEnd(viewHolder: RecyclerView.ViewHolder, pos: Int) {
        var i: Int = 0
        datas.forEach { t ->
            t.index = i
            i++
        }
        AquariumDaoUtil.getInstance().updateList(datas)
    }

    // Returning true consumes long presses on tile children so they trigger nothing else.
    override fun onItemChildLongClick(adapter: BaseQuickAdapter<*, *>?, view: View?, position: Int): Boolean {
        return true
    }

}
