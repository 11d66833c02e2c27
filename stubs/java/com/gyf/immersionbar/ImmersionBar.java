// Stands in for ImmersionBar (com.gyf.immersionbar.ImmersionBar), whose served versions need AndroidX:
// with(activity).hideBar(...).init() hides the activity's navigation bar through its window's
// system UI flags.
package com.gyf.immersionbar;

import android.app.Activity;
import android.view.View;

public class ImmersionBar {

    private final Activity mActivity;
    private BarHide mBarHide;

    private ImmersionBar(Activity activity) {
        this.mActivity = activity;
    }

    public static ImmersionBar with(Activity activity) {
        return new ImmersionBar(activity);
    }

    public ImmersionBar hideBar(BarHide barHide) {
        this.mBarHide = barHide;
        return this;
    }

    public void init() {
        if (mBarHide == BarHide.FLAG_HIDE_NAVIGATION_BAR) {
            View decorView = mActivity.getWindow().getDecorView();
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility()
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }
}
