// Stands in for Android-PickerView 4.x (com.bigkoo.pickerview.listener.OnOptionsSelectListener),
// which cannot be had here.
package com.bigkoo.pickerview.listener;

import android.view.View;

public interface OnOptionsSelectListener {
    void onOptionsSelect(int options1, int options2, int options3, View v);
}
