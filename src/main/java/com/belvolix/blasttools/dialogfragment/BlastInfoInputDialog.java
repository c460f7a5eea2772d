/*
 * A dialog fragment that collects the blaster operator's name and 18-character identity number,
 * one of the project's authorized blaster device numbers, the blast point's longitude and
 * latitude, and a blast time. onCreateView fills the project name, company code and device list
 * from the project found by editId. onClick either opens a time picker or validates the input. A
 * valid entry must also pass the project's area-and-time authorization check. It then stores the
 * blast location and project id in ConfigUtils and passes all values to the listener as a string
 * map.
 */
package com.belvolix.blasttools.dialogfragment;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.Spinner;

import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.bigkoo.pickerview.view.TimePickerView;
import com.blankj.utilcode.constant.TimeConstants;
import com.blankj.utilcode.util.StringUtils;
import com.blankj.utilcode.util.TimeUtils;
import com.belvolix.blasttools.R;
import com.belvolix.blasttools.adapter.SpinnerArrayAdapter;
import com.belvolix.blasttools.model.AuthorizedData;
import com.belvolix.blasttools.model.Project;
import com.belvolix.blasttools.toast.ToastUtils;
import com.belvolix.blasttools.utils.ConfigUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * dialog : blast info input
 */
public class BlastInfoInputDialog extends BaseDialogFragment implements View.OnClickListener {
    private View mView;
    private EditText gcmc;
    private EditText dwdm;
    private EditText name;
    private EditText identityCard;
    private Spinner blasterId;
    private EditText longitude;
    private EditText latitude;
    private EditText blastTime;
    /**
     * Project id set by show() before the dialog is displayed; onCreateView and the confirm branch
     * both look up the Project by it, so it must be set first.
     */
    private int editId;

    /**
     * Most recent instance created by show(), kept so the next show() call can dismiss it before
     * creating a replacement.
     */
    private static BlastInfoInputDialog mDialog;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        mView = inflater.inflate(R.layout.dialog_blast_info_input, container);
        //gcmc
        gcmc = mView.findViewById(R.id.gcmc);
        //dwdm
        dwdm = mView.findViewById(R.id.dwdm);
        //name
        name = mView.findViewById(R.id.name);
        //identityCard
        identityCard = mView.findViewById(R.id.identityCard);
        //blasterId
        blasterId = mView.findViewById(R.id.blasterId);
        //longitude
        longitude = mView.findViewById(R.id.longitude);
        //latitude
        latitude = mView.findViewById(R.id.latitude);
        //blastTime
        blastTime = mView.findViewById(R.id.blastTime);

        // The spinner offers only the device numbers listed in the project's authorization data;
        // if that list is empty the spinner has no selection and confirm is rejected later.
        Project project = Project.getProject(editId);
        gcmc.setText(project.getGcmc());
        dwdm.setText(project.getCompanyCode());
        AuthorizedData authorizedData = project.getAuthorizedData();
        List<String> blasterList = new ArrayList<>();
        //授权的起爆器编号
        for (AuthorizedData.SbbhsBean sbbhsBean : authorizedData.getSbbhs()) {
            blasterList.add(sbbhsBean.getSbbh());
        }
        SpinnerArrayAdapter spinnerArrayAdapter = new SpinnerArrayAdapter(getActivity(), blasterList);
        blasterId.setPrompt("起爆器编号:");
        blasterId.setAdapter(spinnerArrayAdapter);

        //blastTime
        mView.findViewById(R.id.blastTime).setOnClickListener(this);
        mView.findViewById(R.id.ok).setOnClickListener(this);
        return mView;
    }

    @Override
    public void onClick(View view) {
        // Returns early when isFastClick reports a repeated tap, so a double tap does not open two
        // pickers or submit twice.
        if (isFastClick()) return;
        switch (view.getId()) {
            case R.id.blastTime: {
                // The picker range runs from 15 days before now to 15 days after now, so with now
                // at noon on day 20 the allowed range is noon on day 5 to noon on day 35.
                Calendar startDate = Calendar.getInstance();
                startDate.setTime(TimeUtils.getDate(TimeUtils.getNowDate(), -15, TimeConstants.DAY));
                Calendar endDate = Calendar.getInstance();
                endDate.setTime(TimeUtils.getDate(TimeUtils.getNowDate(), 15, TimeConstants.DAY));
                TimePickerView pvTime = new TimePickerBuilder(mActivity, new OnTimeSelectListener() {
                    @Override
                    public void onTimeSelect(Date date, View v) {//选中事件回调
                        // The formatted text in blastTime is the exact string later passed to the
                        // authorization check and put into the result map.
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");// 设置日期格式
                        blastTime.setText(dateFormat.format(date));
                    }
                })

                        .isDialog(true)
                        .setDate(Calendar.getInstance())
                        .setType(new boolean[]{true, true, true, true, true, true})
                        .setTitleText("选择起爆时间")
                        .setRangDate(startDate, endDate)
                        .setDate(Calendar.getInstance())
                        .build();
                pvTime.show();
                break;
            }
            case R.id.ok: {
                String _name = name.getText().toString();
                String _identityCard = identityCard.getText().toString();
                Object selectedBlaster = blasterId.getSelectedItem();
                // getSelectedItem is null when the spinner is empty; mapping it to an empty string
                // lets the emptiness check below reject it.
                String _blasterId = selectedBlaster == null ? "" : selectedBlaster.toString();
                String _longitude = longitude.getText().toString();
                String _latitude = latitude.getText().toString();
                String _blastTime = blastTime.getText().toString();

                // Checks run in field order and the first failure shows its message and stops; for
                // example, a 17-character identity number passes the empty check but fails the
                // length check.
                if (StringUtils.isEmpty(_name)) {
                    ToastUtils.errorL("请输入爆破员姓名");
                    return;
                }
                if (StringUtils.isEmpty(_identityCard)) {
                    ToastUtils.errorL("请输入爆破员身份证号");
                    return;
                }
                // Only the length is checked, not the characters.
                if (_identityCard.length() != 18) {
                    ToastUtils.errorL("二代身份证号为18位");
                    return;
                }
                if (StringUtils.isEmpty(_blasterId)) {
                    ToastUtils.errorL("请选择起爆器编号");
                    return;
                }
                if (StringUtils.isEmpty(_longitude)) {
                    ToastUtils.errorL("请输入起爆点经度");
                    return;
                }
                if (StringUtils.isEmpty(_latitude)) {
                    ToastUtils.errorL("请输入起爆点纬度");
                    return;
                }
                if (StringUtils.isEmpty(_blastTime)) {
                    ToastUtils.errorL("请设置起爆时间");
                    return;
                }
                //-----检测------
                Project project = Project.getProject(editId);
                AuthorizedData authorizedData = project.getAuthorizedData();

                // The Location has an empty provider and serves only to hold the parsed
                // coordinates; input such as "12,5" fails parseDouble and aborts with an error.
                Location locationBlast = new Location("");
                try {
                    locationBlast.setLongitude(Double.parseDouble(_longitude));
                    locationBlast.setLatitude(Double.parseDouble(_latitude));
                } catch (NumberFormatException e) {
                    ToastUtils.errorL("请输入正确的经纬度");
                    return;
                }
                // The check returns an empty string when allowed; any other text is shown as the
                // error and nothing is stored.
                String errorMsg = authorizedData.blastAreaAndTimeIsAuthorized(locationBlast.getLatitude(),
                        locationBlast.getLongitude(), _blastTime);
                if (errorMsg.length() != 0) {
                    ToastUtils.errorL(errorMsg);
                    return;
                }
                // These values are saved only after the authorization check passes.
                ConfigUtils.setLocationBlast(locationBlast);
                ConfigUtils.setBlastProjectId(project.getId());

                //--得到参数
                HashMap<String, String> hashMap = new HashMap<>();
                // editId is turned into a string by concatenation so every map value is a String.
                hashMap.put("离线工程ID", "" + editId);
                hashMap.put("爆破员", _name);
                hashMap.put("身份证号", _identityCard);
                hashMap.put("起爆器ID", _blasterId);
                hashMap.put("经度", _longitude);
                hashMap.put("纬度", _latitude);
                hashMap.put("起爆时间", _blastTime);

                // The listener receives the map; this branch does not dismiss the dialog itself.
                mListener.onDialogClick(this, hashMap);
                break;
            }
        }
    }

    public void setEditId(int id) {
        this.editId = id;
    }

    /**
     * Replaces any previously shown instance, then sets the project id and listener before
     * showing, so onCreateView sees both.
     */
    public static void show(Activity activity, int id, DialogClickListener listener) {
        dismiss(mDialog);
        mDialog = new BlastInfoInputDialog();
        mDialog.setEditId(id);
        mDialog.setOnDialogClick(listener);
        mDialog.show(activity.getFragmentManager(), "");
    }
}
