/*
 * Dialog for entering a delay as minutes and seconds with two spinners. Each spinner lists numbers
 * from 0, so an item's position equals its value, which onClick uses to compute the total in
 * seconds. show replaces the previously shown instance held in the static field.
 */
package com.belvolix.blasttools.dialogfragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Spinner;

import com.belvolix.blasttools.R;
import com.belvolix.blasttools.adapter.SpinnerArrayAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 起爆延时输入：分(0~60)和秒(0~59)，确定时把总秒数(Integer)交给监听器，由监听器检查和关闭对话框
 */
public class BlastDelayInputDialog extends BaseDialogFragment implements View.OnClickListener {

    private static BlastDelayInputDialog mDialog;
    private Spinner minute;
    private Spinner second;

    public BlastDelayInputDialog() {
        // Required empty public constructor
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.dialog_blast_delay_input, container);

        minute = view.findViewById(R.id.delay_minute);
        minute.setPrompt("分:");
        // 61 entries, 0 to 60, because numbers includes its bound.
        minute.setAdapter(new SpinnerArrayAdapter(getActivity(), numbers(60)));
        minute.setSelection(0);

        second = view.findViewById(R.id.delay_second);
        second.setPrompt("秒:");
        second.setAdapter(new SpinnerArrayAdapter(getActivity(), numbers(59)));
        second.setSelection(0);

        view.findViewById(R.id.delay_ok).setOnClickListener(this);
        return view;
    }

    /**
     * "0".."max"，位置即数值
     */
    private static List<String> numbers(int max) {
        List<String> list = new ArrayList<>();
        // The bound is inclusive, so the list has max+1 entries.
        for (int i = 0; i <= max; i++) {
            list.add(String.valueOf(i));
        }
        return list;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.delay_ok) {
            // e.g. 2 minutes and 30 seconds give 2*60+30 = 150; the largest possible value is
            // 60*60+59 = 3659.
            Integer seconds = minute.getSelectedItemPosition() * 60 + second.getSelectedItemPosition();
            // The listener is called without a null check, so show must be given a non-null
            // listener.
            mListener.onDialogClick(this, seconds);
        }
    }

    public static void show(Activity activity, BaseDialogFragment.DialogClickListener listener) {
        dismiss(mDialog);
        mDialog = new BlastDelayInputDialog();
        mDialog.setOnDialogClick(listener);
        mDialog.show(activity.getFragmentManager(), "");
    }
}
