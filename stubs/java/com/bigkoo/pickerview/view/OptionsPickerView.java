// Stands in for Android-PickerView 4.x (com.bigkoo.pickerview.view.OptionsPickerView),
// which cannot be had here: a dialog with one NumberPicker over the options; confirming hands the
// chosen index to the listener (the other two columns are always 0).
package com.bigkoo.pickerview.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.NumberPicker;

import com.bigkoo.pickerview.listener.OnOptionsSelectListener;

import java.util.List;

public class OptionsPickerView<T> {

    private final Context context;
    private final OnOptionsSelectListener listener;
    private final String title;
    private final String cancelText;
    private final String submitText;
    private final String label;
    private int selected;
    private List<T> items;

    public OptionsPickerView(Context context, OnOptionsSelectListener listener, String title,
                             String cancelText, String submitText, String label, int selected) {
        this.context = context;
        this.listener = listener;
        this.title = title;
        this.cancelText = cancelText;
        this.submitText = submitText;
        this.label = label;
        this.selected = selected;
    }

    public void setPicker(List<T> items) {
        this.items = items;
    }

    public void show() {
        final NumberPicker picker = new NumberPicker(context);
        String[] shown = new String[items.size()];
        for (int i = 0; i < shown.length; i++) {
            shown[i] = label.isEmpty() ? String.valueOf(items.get(i)) : items.get(i) + " " + label;
        }
        picker.setMinValue(0);
        picker.setMaxValue(shown.length - 1);
        picker.setDisplayedValues(shown);
        picker.setWrapSelectorWheel(false);
        picker.setValue(selected);
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(picker)
                .setNegativeButton(cancelText, null)
                .setPositiveButton(submitText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        selected = picker.getValue();
                        // The NumberPicker is passed as the view. The library passes the view
                        // given to show(View), or null after show().
                        listener.onOptionsSelect(selected, 0, 0, picker);
                    }
                })
                .show();
    }
}
