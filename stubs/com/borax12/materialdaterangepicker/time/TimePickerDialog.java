// Stand-in for com.borax12.materialdaterangepicker.time.TimePickerDialog (MaterialDateRangePicker,
// not served by any registry): a dialog with a start and an end time picker that reports both
// times to its OnTimeSetListener. Only the members the app calls.
package com.borax12.materialdaterangepicker.time;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

public class TimePickerDialog extends DialogFragment {

    public interface OnTimeSetListener {
        void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute, int hourOfDayEnd, int minuteEnd);
    }

    private OnTimeSetListener callback;
    private int hour, minute, hourEnd, minuteEnd;
    private boolean is24Hour;
    private String startTitle = "", endTitle = "";

    public static TimePickerDialog newInstance(OnTimeSetListener callback, int hourOfDay, int minute,
                                               boolean is24HourMode, int hourOfDayEnd, int minuteEnd) {
        TimePickerDialog dialog = new TimePickerDialog();
        dialog.callback = callback;
        dialog.hour = hourOfDay;
        dialog.minute = minute;
        dialog.is24Hour = is24HourMode;
        dialog.hourEnd = hourOfDayEnd;
        dialog.minuteEnd = minuteEnd;
        return dialog;
    }

    public void setTabIndicators(String startTitle, String endTitle) {
        this.startTitle = startTitle;
        this.endTitle = endTitle;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The titles from setTabIndicators become plain labels above two stacked pickers, not the
        // tabs of the real dialog.
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        final TimePicker start = addPicker(layout, startTitle, hour, minute);
        final TimePicker end = addPicker(layout, endTitle, hourEnd, minuteEnd);
        return new AlertDialog.Builder(getActivity())
                .setView(layout)
                .setPositiveButton(android.R.string.ok, (d, w) -> {
                    if (callback != null) {
                        // The real dialog passes its RadialPickerLayout to onTimeSet; this stub
                        // passes null, so a listener must not use the view argument.
                        callback.onTimeSet(null, start.getHour(), start.getMinute(), end.getHour(), end.getMinute());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    private TimePicker addPicker(LinearLayout layout, String title, int h, int m) {
        TextView label = new TextView(getActivity());
        label.setText(title);
        layout.addView(label);
        TimePicker picker = new TimePicker(getActivity());
        picker.setIs24HourView(is24Hour);
        picker.setHour(h);
        picker.setMinute(m);
        layout.addView(picker);
        return picker;
    }
}
