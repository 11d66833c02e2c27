/*
 * Base for the app's dialogs: a subclass supplies a layout id through initLayout and finishes
 * setup in initAfter. onCreate sets the inflated view as content, lets back-press cancel, stops
 * outside touches from cancelling and applies the centre enter animation. It then calls initAfter,
 * so subclass code there runs with the content view already in place.
 */
package com.ixreno.qunchen.aquariumlamp.ui.base;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.ixreno.qunchen.aquariumlamp.R;

public abstract class BaseDialog extends Dialog {

    protected View view;

    /**
     * initLayout runs during this constructor, before a subclass's own fields are initialised, so
     * it must return a constant rather than read them.
     */
    public BaseDialog(Context context) {
        this(context, R.style.BaseDialogStyle);
        view = LayoutInflater.from(getContext()).inflate(initLayout(), null);
    }

    public BaseDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    protected BaseDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(view);
        //点击返回键是否dialog消失
        isClickBackDismissDialog(true);
        //点击dialog外围 是否dialog 消失
        isClickOutsideDismissDialog(false);
        //设置动画
        setAnim(R.style.dialog_center_enter_anim_style);
        //初始化之后
        initAfter();
    }

    @Override
    public void show() {
        try {
            // Any exception from showing is printed, and the dialog is cancelled instead of the
            // exception reaching the caller.
            super.show();
        } catch (Exception e) {
            e.printStackTrace();
            cancel();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }



    //点击返回键是否dialog消失
    protected void isClickBackDismissDialog(boolean dismiss) {
        setCancelable(dismiss);
    }

    //点击dialog外围 是否dialog 消失
    protected void isClickOutsideDismissDialog(boolean show) {
        setCanceledOnTouchOutside(show);
    }

    //设置动画
    protected void setAnim(int resId) {
        getWindow().setWindowAnimations(resId);
    }

    /**
     * 属性  gravity 是 中间居中
     *
     * @param width  对话框的宽
     * @param height 对话框的高
     */
    protected void setDialogWindowAttr(int width, int height) {
        // Centres the window and sets its size; width and height take pixel values or
        // WindowManager.LayoutParams constants such as MATCH_PARENT.
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.CENTER;
        lp.width = width;
        lp.height = height;
        window.setAttributes(lp);
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    /**
     * 设置布局
     *
     * @return 布局资源 id
     */
    protected abstract int initLayout();

    /**
     * 设置布局 之后
     */
    protected abstract void initAfter();
}
