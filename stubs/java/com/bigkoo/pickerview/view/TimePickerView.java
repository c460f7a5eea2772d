/*
 * The library draws its own wheel views in a panel at the bottom of the screen, or as a centred
 * dialog when isDialog is set. This stub uses a platform AlertDialog holding NumberPickers
 * instead, and moves it to the bottom when isDialog is false.
 */
package com.bigkoo.pickerview.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.bigkoo.pickerview.listener.OnTimeSelectListener;

import java.util.Calendar;

/**
 * Stands in for Android-PickerView's TimePickerView: a dialog with year, month, day, hour,
 * minute and second pickers, kept inside the range given; "确定" calls onTimeSelect.
 */
public class TimePickerView {
    private static final int[] FIELDS = {Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH,
            Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND};
    private final NumberPicker[] pickers = new NumberPicker[6];
    private final Calendar start;
    private final Calendar end;
    private final Calendar time;
    private final AlertDialog dialog;

    public TimePickerView(Context context, final OnTimeSelectListener listener, boolean isDialog, Calendar date,
                          boolean[] type, String title, Calendar start, Calendar end) {
        this.start = start;
        this.end = end;
        time = (Calendar) (date != null ? date : Calendar.getInstance()).clone();
        time.set(Calendar.MILLISECOND, 0);
        LinearLayout layout = new LinearLayout(context);
        layout.setGravity(Gravity.CENTER);
        for (int i = 0; i < 6; i++) {
            pickers[i] = new NumberPicker(context);
            pickers[i].setVisibility(type[i] ? View.VISIBLE : View.GONE);
            pickers[i].setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    readPickers();
                }
            });
            layout.addView(pickers[i]);
        }
        pickers[0].setMinValue(start != null ? start.get(Calendar.YEAR) : 1900);
        pickers[0].setMaxValue(end != null ? end.get(Calendar.YEAR) : 2100);
        pickers[1].setMinValue(1);
        pickers[1].setMaxValue(12);
        pickers[2].setMinValue(1);
        pickers[3].setMaxValue(23);
        pickers[4].setMaxValue(59);
        pickers[5].setMaxValue(59);
        clampAndShow();
        dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(layout)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // The library passes on the view given to show(View); this stub has only
                        // show(), so v is always null here.
                        listener.onTimeSelect(time.getTime(), null);
                    }
                })
                .setNegativeButton("取消", null)
                .create();
        if (!isDialog) {
            dialog.getWindow().setGravity(Gravity.BOTTOM);
        }
    }

    public void show() {
        dialog.show();
    }

    private void readPickers() {
        time.set(Calendar.DAY_OF_MONTH, 1);
        time.set(Calendar.YEAR, pickers[0].getValue());
        time.set(Calendar.MONTH, pickers[1].getValue() - 1);
        time.set(Calendar.DAY_OF_MONTH, Math.min(pickers[2].getValue(), time.getActualMaximum(Calendar.DAY_OF_MONTH)));
        for (int i = 3; i < 6; i++) {
            time.set(FIELDS[i], pickers[i].getValue());
        }
        clampAndShow();
    }

    private void clampAndShow() {
        if (start != null && time.before(start)) {
            time.setTimeInMillis(start.getTimeInMillis());
        }
        if (end != null && time.after(end)) {
            time.setTimeInMillis(end.getTimeInMillis());
        }
        pickers[2].setMaxValue(time.getActualMaximum(Calendar.DAY_OF_MONTH));
        for (int i = 0; i < 6; i++) {
            pickers[i].setValue(time.get(FIELDS[i]) + (i == 1 ? 1 : 0));
        }
    }
}
