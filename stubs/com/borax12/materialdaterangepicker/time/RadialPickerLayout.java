// Stand-in for com.borax12.materialdaterangepicker.time.RadialPickerLayout (MaterialDateRangePicker,
// not served by any registry): the view type passed to TimePickerDialog.OnTimeSetListener.
package com.borax12.materialdaterangepicker.time;

import android.content.Context;
import android.widget.FrameLayout;

public class RadialPickerLayout extends FrameLayout {
    public RadialPickerLayout(Context context) {
        super(context);
    }
}
