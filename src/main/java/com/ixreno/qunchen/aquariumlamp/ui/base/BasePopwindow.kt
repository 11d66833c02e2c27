/*
 * Base for full-width popups: the constructor inflates the subclass layout and sets animation and
 * touch behaviour, each show method dims the host window, and dismiss restores it. Dimming writes
 * alpha and FLAG_DIM_BEHIND to the activity window, so it happens only when the context is an
 * Activity.
 */
package com.ixreno.qunchen.aquariumlamp.ui.base

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.PopupWindow

import com.ixreno.qunchen.aquariumlamp.R

abstract class BasePopwindow(context: Context) : PopupWindow() {
    var mContext: Context = context
        protected set
    private val mAlpha = 0.4f
    init {
        // getViewId() and getAnimdId() run during superclass construction, before subclass
        // properties are initialized, so they should return constants.
        val rootView = LayoutInflater.from(context).inflate(getViewId(), null)
        contentView = rootView
        width = ViewGroup.LayoutParams.MATCH_PARENT
        height = ViewGroup.LayoutParams.WRAP_CONTENT
        isFocusable = true
        //设置进入退出动画
        if(getAnimdId()==0){
            // A getAnimdId() of 0 selects this default style.
            animationStyle = R.style.dialog_center_enter_anim_style
        }else{
            animationStyle = getAnimdId()
        }
        isOutsideTouchable = true
        // A background drawable, even a transparent one, lets this focusable, outside-touchable
        // popup close on taps outside it.
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    /**
     * 自定义弹出动画
     */
    abstract fun getAnimdId():Int

    /**
     * 加载布局
     */
    abstract fun getViewId():Int



    /**
     * 是否改变背景亮度 默认改变
     */
    fun isChangeBack(): Boolean {
        // Not open, so subclasses cannot turn dimming off.
        return true
    }

    override fun dismiss() {
        if (isChangeBack()) {
            setPopWindowBg(1f)
        }
        super.dismiss()
    }

    override fun showAtLocation(parent: View, gravity: Int, x: Int, y: Int) {
        super.showAtLocation(parent, gravity, x, y)
        if (isChangeBack()) {
            // Dims to mAlpha (0.4) only after the window is shown.
            setPopWindowBg(mAlpha)
        }
    }

    override fun showAsDropDown(anchor: View) {
        super.showAsDropDown(anchor)
        if (isChangeBack()) {
            setPopWindowBg(mAlpha)
        }
    }

    override fun showAsDropDown(anchor: View, xoff: Int, yoff: Int) {
        super.showAsDropDown(anchor, xoff, yoff)
        if (isChangeBack()) {
            setPopWindowBg(mAlpha)
        }
    }

    override fun showAsDropDown(anchor: View, xoff: Int, yoff: Int, gravity: Int) {
        super.showAsDropDown(anchor, xoff, yoff, gravity)
        if (isChangeBack()) {
            setPopWindowBg(mAlpha)
        }
    }

    /**
     * 设置弹出背景是否改变
     * @param alpha
     */
    protected fun setPopWindowBg(alpha: Float) {
        // A non-Activity context has no window here to change, so nothing is dimmed.
        if (mContext !is Activity) {
            return
        }
        val mActivity = mContext as Activity
        val lp = mActivity.window.attributes
        lp.alpha = alpha
        // Exactly 1f clears the flag and any other value, such as 0.4, sets it; reassigning
        // attributes below applies the change.
        if (alpha == 1f) {
            mActivity.window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        } else {
            mActivity.window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        }
        mActivity.window.attributes = lp
    }

}
