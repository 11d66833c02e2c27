// Stands in for ImmersionBar (com.gyf.immersionbar.BarHide), whose served versions need AndroidX:
// only the constant the app uses.
package com.gyf.immersionbar;

public enum BarHide {
    FLAG_HIDE_NAVIGATION_BAR
}
