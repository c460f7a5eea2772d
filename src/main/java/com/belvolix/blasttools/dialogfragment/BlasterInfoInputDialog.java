/*
 * Form that adds a new blaster device or edits an existing one, chosen by the edit id passed to
 * show(). A non-negative id pre-fills both fields from that stored device. On OK the input is
 * checked in a fixed order: the id must be present, must not belong to another device, the name
 * must be present, and the name must not be reserved. Only then is the device saved and the
 * listener given the name and id in a map.
 */
package com.belvolix.blasttools.dialogfragment;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;

import com.belvolix.blasttools.R;
import com.belvolix.blasttools.model.Device;
import com.belvolix.blasttools.toast.ToastUtils;
import com.belvolix.blasttools.utils.InputFilterUtils;
import com.belvolix.blasttools.utils.TimeUtil;

import java.util.HashMap;
import java.util.Map;

public class BlasterInfoInputDialog extends BaseDialogFragment implements View.OnClickListener {

    private static BlasterInfoInputDialog mDialog = null;

    private EditText deviceName;

    private EditText deviceId;

    /**
     * A negative value means add mode. Zero or more is the database id of the device being edited.
     */
    private int mEditId;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        Dialog dialog = getDialog();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        View view = inflater.inflate(R.layout.dialog_blaster_info_input, container);

        deviceName = view.findViewById(R.id.deviceName);
        // Limits the name field to the input filter from InputFilterUtils. The id field gets no
        // filter.
        deviceName.setFilters(new InputFilter[]{InputFilterUtils.englishOrDigitOrZh()});
        deviceId = view.findViewById(R.id.deviceId);
        if (mEditId >= 0) {
            Device blaster = Device.getBlaster(mEditId);
            deviceName.setText(blaster.getDeviceName());
            deviceId.setText(blaster.getDeviceId());
        }
        view.findViewById(R.id.ok).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.ok) {
            String deviceNameStr = deviceName.getText().toString();
            String deviceIdStr = deviceId.getText().toString();
            if (deviceIdStr.length() == 0) {
                ToastUtils.errorL("请输入起爆器编号");
                return;
            }
            // Another device already using this id blocks the save. The device being edited is
            // excused: if edit id 5 finds the device with id 5, saving continues.
            Device blaster = Device.getBlaster(deviceIdStr);
            if (blaster != null && blaster.getId() != mEditId) {
                ToastUtils.errorL("相同设备编号不能重复添加!");
                return;
            }
            if (deviceNameStr.length() == 0) {
                ToastUtils.errorL("请输入起爆器名称");
                return;
            }
            // These names are rejected, so a device can never carry one of the labels listed in
            // these cases.
            switch (deviceNameStr) {
                case "未设置":
                case "未绑定":
                case "不绑定":
                case "多台起爆器":
                    ToastUtils.errorL("换个起爆器名称吧");
                    return;
            }

            // Edit mode rewrites the stored row and stamps it with the current time. Add mode
            // leaves creation to Device.saveBlaster.
            if (mEditId >= 0) {
                Device editBlaster = Device.getBlaster(mEditId);
                editBlaster.setDeviceName(deviceNameStr);
                editBlaster.setDeviceId(deviceIdStr);
                editBlaster.setTime(TimeUtil.getCurrentTimeStringHaveDivider());
                editBlaster.saveThrows();
            } else {
                Device.saveBlaster(deviceNameStr, deviceIdStr);
            }

            // The map is keyed by the Chinese labels for device name and device number. The dialog
            // does not dismiss itself, so closing it is left to the listener.
            Map<String, String> data = new HashMap();
            data.put("设备名称", deviceNameStr);
            data.put("设备编号", deviceIdStr);

            mListener.onDialogClick(BlasterInfoInputDialog.this, data);
        }
    }

    public void setEditId(int editId) {
        mEditId = editId;
    }

    public static void show(Activity activity, int editId, DialogClickListener listener) {
        dismiss(mDialog);
        mDialog = new BlasterInfoInputDialog();
        mDialog.setEditId(editId);
        mDialog.setOnDialogClick(listener);
        mDialog.show(activity.getFragmentManager(), "");
    }
}
