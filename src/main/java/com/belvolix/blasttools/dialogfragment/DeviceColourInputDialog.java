/*
 * Shows two spinners with the same five colour names, one for the background and one for the text,
 * and on confirm passes the device values for the chosen pair to the listener. show() dismisses
 * the instance kept in the static field, then creates and shows a new one with the given listener.
 * onCreateView fills both spinners from the colours array in array order. onClick indexes
 * colourDec with each spinner's position, so colours and colourDec must stay the same length and
 * in the same order.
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

import com.blankj.utilcode.util.StringUtils;
import com.belvolix.blasttools.R;
import com.belvolix.blasttools.adapter.SpinnerArrayAdapter;
import com.belvolix.blasttools.toast.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceColourInputDialog extends BaseDialogFragment implements View.OnClickListener {

    /**
     * Most recently shown instance, kept so show() can dismiss it before opening another.
     */
    private static DeviceColourInputDialog mDialog;
    private Spinner text_colour;
    private Spinner backgroud_colour;
    private final String[] colours = {"白色", "黑色", "蓝色", "绿色", "黄色"};
    // Colour values as sent to the device, same order as colours
    private final int[] colourDec = {16777215, 0, 16711680, 65280, 65535};

    public DeviceColourInputDialog() {
        // Required empty public constructor
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.dialog_device_colour_input, container);

        backgroud_colour = view.findViewById(R.id.backgroud_colour);
        List<String> list = new ArrayList<>();
        for (String t : colours) {
            list.add(t);
        }
        SpinnerArrayAdapter adapter = new SpinnerArrayAdapter(getActivity(), list);
        backgroud_colour.setPrompt("背景颜色:");
        backgroud_colour.setAdapter(adapter);
        // Background starts at position 0 and text at position 1, so the first pair shown already
        // passes the "not the same colour" check in onClick.
        backgroud_colour.setSelection(0);

        text_colour = view.findViewById(R.id.text_colour);
        list = new ArrayList<>();
        for (String t : colours) {
            list.add(t);
        }
        adapter = new SpinnerArrayAdapter(getActivity(), list);
        text_colour.setPrompt("秒:");
        text_colour.setAdapter(adapter);
        text_colour.setSelection(1);

        view.findViewById(R.id.ok).setOnClickListener(this);
        return view;
    }

    /**
     * Linear search by display name that returns the matching colourDec entry. An unknown name
     * returns 0, which is also the value stored for index 1.
     */
    private int getColourDec(String text){
        for (int i = 0; i<colours.length; ++i){
            if (colours[i].equals(text)){
                return colourDec[i];
            }
        }
        return 0;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ok) {
            String backgroundName = backgroud_colour.getSelectedItem().toString();
            String textName = text_colour.getSelectedItem().toString();
            if (StringUtils.isEmpty(backgroundName) || StringUtils.isEmpty(textName)){
                ToastUtils.errorL("请选择屏幕配色");
                return;
            }
            // Compares names, not values. Each name appears once in colours, so equal names mean
            // equal positions and therefore equal device values.
            if (backgroundName.equals(textName)){
                ToastUtils.errorL("背景颜色与文字颜色不能相同");
                return;
            }
            Map<String, Integer> map = new HashMap<>();
            // The spinner position is used directly as the colourDec index, which relies on the
            // adapter listing colours in array order. For example, position 2 gives 16711680.
            map.put("背景颜色", colourDec[backgroud_colour.getSelectedItemPosition()]);
            map.put("文字颜色", colourDec[text_colour.getSelectedItemPosition()]);
            // The map goes to the listener registered in show(). The dialog does not dismiss
            // itself here.
            mListener.onDialogClick(this, map);
        }
    }

    public static void show(Activity activity, BaseDialogFragment.DialogClickListener listener){
        dismiss(mDialog);
        mDialog = new DeviceColourInputDialog();
        mDialog.setOnDialogClick(listener);
        mDialog.show(activity.getFragmentManager(),"");
    }
}
