/*
 * Opens a dialog-style wheel picker from the bigkoo pickerview library that shows only hour and
 * minute columns. It reports the chosen time through TimPickerListener as a 24-hour hour and a
 * minute. The labels after the fields are blanked and the wheels start at the given Calendar.
 */
package com.ixreno.qunchen.aquariumlamp.util

import android.app.TimePickerDialog
import android.content.Context
import android.view.View
import android.widget.TimePicker

import com.bigkoo.pickerview.builder.TimePickerBuilder
import com.bigkoo.pickerview.listener.OnTimeSelectListener

import java.util.Calendar
import java.util.Date

object TimePickerUtil {
    fun showTimePicker(context: Context, date:Calendar? , listener : TimPickerListener?) {
        // A null date starts the wheels at the current time.
        val defaultDate = date ?: Calendar .getInstance()
        val timePicker = TimePickerBuilder(context, object : TimePickerDialog.OnTimeSetListener, OnTimeSelectListener {
            // The selected Date is read back through a Calendar, so hourOfDay runs 0-23; with a
            // null listener the choice is dropped.
            override fun onTimeSelect(selectedDate: Date?, v: View?) {
                val calendar = Calendar.getInstance()
                calendar.time = selectedDate
                val hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
                val minute = calendar.get(Calendar.MINUTE);
                listener?.onTimeSelect(hourOfDay,minute)
            }

            // Present only because the anonymous object also implements
            // TimePickerDialog.OnTimeSetListener; it does nothing.
            override fun onTimeSet(view: TimePicker?, hourOfDay: Int, minute: Int) {
            }
        })
                .setType(booleanArrayOf(false, false, false, true, true, false)).isDialog(true)//弹出活动
                .setDate(defaultDate)
                .isCenterLabel(false)
                .setLabel("", "", "", "", "", "")//不显示字段后面的标签
                .build()
        timePicker.show()
    }


    interface TimPickerListener {
        fun onTimeSelect(hourOfDay: Int, minute: Int)
    }
}
