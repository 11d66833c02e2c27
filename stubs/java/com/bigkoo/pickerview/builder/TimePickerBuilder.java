// Stands in for Android-PickerView 4.x (com.bigkoo.pickerview.builder.TimePickerBuilder),
// which cannot be had here: builds a TimePickerView, a dialog on the framework's TimePickerDialog
// (hour and minute only). Setters that only style the original wheels are accepted and ignored.
package com.bigkoo.pickerview.builder;

import android.content.Context;

import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.bigkoo.pickerview.view.TimePickerView;

import java.util.Calendar;

public class TimePickerBuilder {

    private final Context context;
    private final OnTimeSelectListener listener;
    private Calendar date;

    public TimePickerBuilder(Context context, OnTimeSelectListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /** Columns shown (year, month, day, hour, minute, second); the dialog always shows hour and minute. */
    public TimePickerBuilder setType(boolean[] type) {
        return this;
    }

    /** The picker is always a dialog. */
    public TimePickerBuilder isDialog(boolean isDialog) {
        return this;
    }

    public TimePickerBuilder setDate(Calendar date) {
        this.date = date;
        return this;
    }

    public TimePickerBuilder isCenterLabel(boolean isCenterLabel) {
        return this;
    }

    public TimePickerBuilder setLabel(String year, String month, String day, String hours, String mins, String seconds) {
        return this;
    }

    public TimePickerView build() {
        return new TimePickerView(context, date, listener);
    }
}
