/*
 * Collects the settings of a blasting project in a dialog fragment, either to create a new Project
 * or to edit a stored one, then validates them and saves the result. A radio group picks online or
 * offline mode, and offline mode has three data sources: manual entry, download by file serial
 * number, or import of an encrypted text file. updateViewStatus shows or hides rows to match those
 * two choices. onCreateView builds the blaster list and fills the form from the stored project.
 * Pressing OK validates the fields for the chosen mode, then saves directly, starts the download,
 * or decrypts the chosen file. The static show method sets the edit id before the view is built,
 * because onCreateView reads it.
 */
package com.belvolix.blasttools.dialogfragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.blankj.utilcode.util.FileIOUtils;
import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.StringUtils;
import com.belvolix.blasttools.R;
import com.belvolix.blasttools.ZHDialog.IDialog;
import com.belvolix.blasttools.adapter.SpinnerArrayAdapter;
import com.belvolix.blasttools.model.AuthorizedData;
import com.belvolix.blasttools.model.Device;
import com.belvolix.blasttools.model.Project;
import com.belvolix.blasttools.protocol.CipherUtils;
import com.belvolix.blasttools.server.ExceptionEngine;
import com.belvolix.blasttools.server.ServerApiDL;
import com.belvolix.blasttools.toast.ToastUtils;
import com.belvolix.blasttools.utils.ConfigUtils;
import com.belvolix.blasttools.utils.FilePathUtils;
import com.blankj.utilcode.util.GsonUtils;
import com.belvolix.blasttools.utils.HideSoftInputUtils;
import com.belvolix.blasttools.utils.RegexpUtil;
import com.belvolix.blasttools.utils.TimeUtil;
import com.blankj.utilcode.util.VibrateUtils;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

/**
 * Listens for its own clicks, radio changes and spinner selections, so every handler can use the
 * fields that onCreateView fills in.
 */
public class ProjectInfoInputDialog extends BaseDialogFragment implements View.OnClickListener, RadioGroup.OnCheckedChangeListener, AdapterView.OnItemSelectedListener {

    private EditText filePath;
    private EditText fileSN;
    private EditText gcmc;
    private EditText xmbh;
    private EditText htid;
    private TextView blasterId;
    /**
     * Items of this spinner are the names of mDevices in the same order, so a selected position is
     * also an index into mDevices.
     */
    private Spinner blasterName;
    private Spinner offlineDetSrc;
    private EditText longitude;
    private EditText latitude;
    private EditText radius;
    private View mView;
    /**
     * Index-aligned with the blasterName spinner. Position 0 is always the placeholder entry added
     * in onCreateView, and blasters bound to the edited project but unknown locally are appended
     * at the end.
     */
    private List<Device> mDevices;
    private RadioGroup radioGroup;
    /**
     * A negative value means a new project is being created. Zero or more is the id passed to
     * Project.getProject. It is read in onCreateView and on every OK press, so it must be set
     * before the dialog is shown.
     */
    private int editId;
    /**
     * Holds the project loaded for display, then the instance built or fetched again on each OK
     * press. The confirmation callback in onClick saves whatever this field holds at that moment.
     */
    private Project project;
    /**
     * Keeps the most recent instance made by show, so the next call can dismiss it before
     * replacing it.
     */
    private static ProjectInfoInputDialog mDialog;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        mView = inflater.inflate( R.layout.dialog_project_info_input, container);
        radioGroup = mView.findViewById(R.id.radiogroup);
        offlineDetSrc = mView.findViewById(R.id.offlineDetSrc);
        filePath = mView.findViewById(R.id.filePath);
        fileSN = mView.findViewById(R.id.fileSN);
        gcmc = mView.findViewById(R.id.gcmc);
        xmbh = mView.findViewById(R.id.xmbh);
        htid = mView.findViewById(R.id.htid);
        blasterName = mView.findViewById(R.id.blasterName);
        blasterId = mView.findViewById(R.id.blasterId);
        longitude = mView.findViewById(R.id.longitude);
        latitude = mView.findViewById(R.id.latitude);
        radius = mView.findViewById(R.id.radius);
        // The placeholder device is inserted at index 0 before the spinner adapter is built, which
        // keeps spinner positions and list indexes equal.
        mDevices = Device.getAllBlaster();
        Device dv =new Device();
        dv.setDeviceName("不绑定");
        dv.setDeviceId("不绑定");
        mDevices.add(0, dv);
        // When editing, each bound blaster id that Device.getBlaster does not find is appended, so
        // the spinner can still show it. An empty stored name is replaced by a "not set" label.
        // This loop expects the name list to be at least as long as the id list.
        if(editId >= 0) {
            project = Project.getProject(editId);
            for (int i = 0; i < project.getBlasterIdList().size(); ++i) {
                String bid =  project.getBlasterIdList().get(i);
                String bnames = project.getBlasterNameList().get(i);
                if (Device.getBlaster(bid) == null) {
                    Device bl = new Device();
                    bnames = StringUtils.isEmpty(bnames) ? "未设置" : bnames;
                    bl.setDeviceName(bnames);
                    bl.setDeviceId(bid);
                    mDevices.add(bl);
                }
            }
        }

        // The order of these three entries is the source index used in onClick and
        // updateViewStatus: 0 manual, 1 serial-number download, 2 file import.
        List<String> uploadWayList = new ArrayList<>();
        uploadWayList.add("手动输入");
        uploadWayList.add("文件序列号下载");
        uploadWayList.add("文件导入");
        SpinnerArrayAdapter adapter = new SpinnerArrayAdapter(getActivity(), uploadWayList);
        offlineDetSrc.setPrompt("管码数据:");
        offlineDetSrc.setAdapter(adapter);
        offlineDetSrc.setOnItemSelectedListener(this);

        List<String> devs = new ArrayList<>();
        for(Device dev : mDevices){
            devs.add(dev.getDeviceName());
        }
        adapter = new SpinnerArrayAdapter(getActivity(), devs);
        blasterName.setPrompt("请选择起爆器名称:");
        blasterName.setAdapter(adapter);
        blasterName.setOnItemSelectedListener(this);
        // Copies the id of whichever device the spinner starts on into the read-only id field, so
        // it is never blank before the user picks.
        if(blasterName.getSelectedItemPosition() >= 0) {
            blasterId.setText(mDevices.get(blasterName.getSelectedItemPosition()).getDeviceId());
        }

        mView.findViewById(R.id.filePath).setOnClickListener(this);
        mView.findViewById(R.id.ok).setOnClickListener(this);
        ((RadioGroup) mView.findViewById(R.id.radiogroup)).setOnCheckedChangeListener(this);
        if(project!=null){
            if(project.isOnline()){
                radioGroup.check(R.id.online);
            }else{
                radioGroup.check(R.id.offline);
                // Picks the offline source from what was stored. With no path and no serial it
                // picks 0. A stored path picks 2 whether or not a serial exists. A serial alone
                // picks 1. For example, fileSN "A1" with an empty filePath gives 1.
                if(StringUtils.isEmpty(project.getFilePath()) && StringUtils.isEmpty(project.getFileSN())){
                    offlineDetSrc.setSelection(0);
                }else {
                    if (!StringUtils.isEmpty(project.getFilePath()))
                        offlineDetSrc.setSelection(2);
                    else
                        offlineDetSrc.setSelection(1);
                }
            }
            if(!StringUtils.isEmpty(project.getFilePath()))
                filePath.setText(project.getFilePath());
            if(!StringUtils.isEmpty(project.getFileSN()))
                fileSN.setText(project.getFileSN());
            // A radius of 0 marks a project with no blast area, so the three location fields stay
            // empty in that case.
            if(project.getRadius() != 0) {
                longitude.setText(String.valueOf(project.getLongitude()));
                latitude.setText(String.valueOf(project.getLatitude()));
                radius.setText(String.valueOf(project.getRadius()));
            }
            gcmc.setText(project.getGcmc());
            xmbh.setText(project.getXmbh());
            htid.setText(project.getHtid());
            // Selects the first bound blaster. Unknown ids were appended to mDevices above, so a
            // match is normally found. A project with no blaster falls back to the placeholder at
            // index 0.
            if(project.getBlasterIdList().size() > 0){
                for(int i = 0; i < mDevices.size(); ++i){
                    if(mDevices.get(i).getDeviceId().equals(project.getBlasterIdList().get(0))){
                        blasterName.setSelection(i);
                        blasterId.setText(project.getBlasterIdList().get(0));
                        break;
                    }
                }
            }else{
                blasterName.setSelection(0);
                blasterId.setText(mDevices.get(0).getDeviceId());
            }
        }
        // Runs after every programmatic check and selection, so the visible rows match the
        // restored mode even before any listener fires.
        updateViewStatus();
        return mView;
    }

    @Override
    public void onClick(View v) {
        // Ignores repeated taps inside the interval that isFastClick checks, so a double tap
        // cannot save twice or start two downloads.
        if(isFastClick()){
            return;
        }
        switch (v.getId()){
            case R.id.ok:{
                HideSoftInputUtils.hide(getActivity());
                int way_select = offlineDetSrc.getSelectedItemPosition();
                String str_filePath = filePath.getText().toString();
                String str_fileSN = fileSN.getText().toString();
                String str_gcmc = gcmc.getText().toString();
                String str_xmbh = xmbh.getText().toString();
                String str_htid = htid.getText().toString();
                // Reads the name from mDevices by spinner position, while the id is taken from the
                // text field that onItemSelected keeps in step with that position.
                String str_blasterName = mDevices.get(blasterName.getSelectedItemPosition()).getDeviceName();
                String str_blasterId = blasterId.getText().toString();
                String str_longitude = longitude.getText().toString();
                String str_latitude = latitude.getText().toString();
                String str_radius = radius.getText().toString();

                // Starts from the stored record on every press, so edits that an earlier, rejected
                // press set on the old instance are replaced by a fresh fetch.
                if(editId >= 0) {
                    project = Project.getProject(editId);
                }else{
                    project = new Project();
                }

                project.setCompanyCode(ConfigUtils.getCompanyCode());
                if(radioGroup.getCheckedRadioButtonId() == R.id.offline){
                    project.setOnline(false);
                    // Offline source 0 only validates here and then falls through to the shared
                    // save path below. Source 1 hands off to the download. Any other source
                    // decrypts the file and returns on its own.
                    switch (way_select) {
                        case 0: {
                            if (str_gcmc.length() == 0) {
                                ToastUtils.errorL("请输入工程名称");
                                return;
                            }
                            if (blasterName.getSelectedItemPosition() < 0) {
                                ToastUtils.errorL("请选择起爆器");
                                return;
                            }
                            // Offline projects must be bound: an id that fails
                            // RegexpUtil.isEnglishOrDigit, such as the placeholder's text, is
                            // refused.
                            if (!RegexpUtil.isEnglishOrDigit(str_blasterId)) {
                                ToastUtils.errorL("离线方式必需绑定起爆器");
                                return;
                            }
                            if (str_blasterName.length() == 0 || str_blasterId.length() == 0) {
                                ToastUtils.errorL("请选择起爆器");
                                return;
                            }
                            break;
                        }
                        case 1: {
                            if(str_fileSN.length() == 0){
                                ToastUtils.errorL("请输入文件序列号");
                                return;
                            }
                            // Only the serial number is kept. Path and text fields are blanked,
                            // and saving and closing are left to the download callbacks.
                            project.setFileSN(str_fileSN);
                            project.setFilePath("");
                            project.setGcmc("");
                            project.setXmbh("");
                            project.setHtid("");
                            detAuthorizedFileDownload(project);
                            return;
                        }
                        default:{
                            if(str_filePath.length() == 0){
                                ToastUtils.errorL("请选择密文");
                                return;
                            }
                            if(str_fileSN.length() == 0){
                                ToastUtils.errorL("请输入文件序列号");
                                return;
                            }
                            if(str_gcmc.length() == 0){
                                ToastUtils.errorL("请输入工程名称");
                                return;
                            }
                            project.setFileSN(str_fileSN);
                            project.setFilePath(str_filePath);
                            project.setGcmc(str_gcmc);
                            project.setXmbh(str_xmbh);
                            project.setHtid(str_htid);
                            // fileDecrypt fills and saves the project itself, so on success only
                            // the listener and dismiss remain. On failure it has already shown its
                            // own error.
                            if(!fileDecrypt(project))
                                return;
                            mListener.onDialogClick(this, null);
                            dismiss();
                            return;
                        }
                    }
                }else{
                    project.setOnline(true);
                    if(str_gcmc.length() == 0){
                        ToastUtils.errorL("请输入工程名称");
                        return;
                    }
                    if (blasterName.getSelectedItemPosition() < 0) {
                        ToastUtils.errorL("请选择起爆器");
                        return;
                    }
                    if(str_blasterName.length() == 0 || str_blasterId.length() == 0){
                        ToastUtils.errorL("请选择起爆器");
                        return;
                    }

                    // All three location fields empty clears the blast area: null coordinates and
                    // radius 0. Filling any one of them makes all three required.
                    if(str_longitude.length() == 0 && str_latitude.length() == 0 && str_radius.length() == 0){
                        project.setLongitude(null);
                        project.setLatitude(null);
                        project.setRadius(0);
                    }else {
                        if (str_longitude.length() == 0) {
                            ToastUtils.errorL("请输入授权地点经度");
                            return;
                        }

                        // Text that is not a number, such as a lone ".", reads as 0 and is refused
                        // as out of range below.
                        double longitude;
                        try {
                            longitude = Double.parseDouble(str_longitude);
                        } catch (NumberFormatException e) {
                            longitude = 0;
                        }
                        // For example "116.4" passes, while "200" or "abc" (parsed as 0) is
                        // refused. The raw text is stored, not the parsed double.
                        if (longitude < 72.004 || longitude > 137.8347) {
                            ToastUtils.errorL("请输入正确的经度");
                            return;
                        }
                        project.setLongitude(str_longitude);

                        if (str_latitude.length() == 0) {
                            ToastUtils.errorL("请输入授权地点纬度");
                            return;
                        }

                        double latitude;
                        try {
                            latitude = Double.parseDouble(str_latitude);
                        } catch (NumberFormatException e) {
                            latitude = 0;
                        }
                        // Accepted latitude range, checked on the parsed value. The text as typed
                        // is what gets saved.
                        if (latitude < 0.8293 || latitude > 55.8271) {
                            ToastUtils.errorL("请输入正确的纬度");
                            return;
                        }
                        project.setLatitude(str_latitude);

                        if (str_radius.length() == 0) {
                            ToastUtils.errorL("请输入准爆区域半径");
                            return;
                        }
                        // Text Integer.parseInt rejects, decimals such as "1.5" too, reads as 0
                        // and is refused below.
                        int radiusValue;
                        try {
                            radiusValue = Integer.parseInt(str_radius);
                        } catch (NumberFormatException e) {
                            radiusValue = 0;
                        }
                        // For example "500" is saved as 500, while "0", "abc" or "1.5" all end
                        // here as 0.
                        if (radiusValue == 0) {
                            ToastUtils.errorL("请输入正确的半径");
                            return;
                        }
                        project.setRadius(radiusValue);
                    }
                }

                // Online projects and offline manual entry both reach this shared path, so file
                // path and serial are always cleared here.
                project.setFilePath("");
                project.setFileSN("");
                project.setGcmc(str_gcmc);
                project.setXmbh(str_xmbh);
                project.setHtid(str_htid);
                // An online project may keep the placeholder, which empties both blaster lists.
                // Otherwise the lists are replaced by a single chosen blaster.
                if(!RegexpUtil.isEnglishOrDigit(str_blasterId)){
                    if(!project.isOnline()){
                        ToastUtils.errorL("离线方式必需绑定起爆器");
                        return;
                    }
                    project.getBlasterNameList().clear();
                    project.getBlasterIdList().clear();
                }else {
                    List<String> names = new ArrayList<>();
                    names.add(str_blasterName);
                    project.setBlasterNameList(names);
                    List<String> ids = new ArrayList<>();
                    ids.add(str_blasterId);
                    project.setBlasterIdList(ids);
                }
                project.setTime(TimeUtil.getCurrentTimeStringHaveDivider());
                // Any earlier authorization is dropped whenever the form is saved through this
                // path. Online projects also lose their three code lists.
                project.clearAuthorized();
                if(project.isOnline()){
                    project.getXtmList().clear();
                    project.getHtmList().clear();
                    project.getFbhList().clear();
                }
                // A contract id that is non-empty but not exactly 15 characters asks for
                // confirmation. "Cancel" only closes the alert and leaves this dialog open with
                // nothing saved, while "OK" saves and closes as the plain branch does.
                if(str_htid.length() > 0 && str_htid.length() != 15) {
                    mActivity.showAlert("请确认合同编号是否正确：" + str_htid, "取消", new IDialog.OnClickListener() {
                        @Override
                        public void onClick(IDialog iDialog) {
                            iDialog.dismiss();
                        }
                    }, "确定", new IDialog.OnClickListener() {
                        @Override
                        public void onClick(IDialog iDialog) {
                            iDialog.dismiss();
                            project.save();
                            mListener.onDialogClick(ProjectInfoInputDialog.this, null);
                            ProjectInfoInputDialog.this.dismiss();
                        }
                    });
                }else {
                    project.save();
                    mListener.onDialogClick(this, null);
                    dismiss();
                }
                break;
            }
            case R.id.filePath:{
                openFileSelect();
                break;
            }
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        switch (parent.getId()){
            case R.id.blasterName:{
                // The position indexes mDevices directly because the spinner was built from that
                // list in the same order.
                blasterId.setText(mDevices.get(position).getDeviceId());
                break;
            }

            case R.id.offlineDetSrc:{
                updateViewStatus();
                break;
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
        updateViewStatus();
    }

    /**
     * Looks only at the checked radio button and the source spinner position. When neither radio
     * button is checked, no visibility changes.
     */
    private void updateViewStatus() {
        RadioGroup gp = mView.findViewById(R.id.radiogroup);
        switch (gp.getCheckedRadioButtonId()){
            case R.id.offline:{
                // Offline always hides the three location rows. The source then decides which
                // file, text and blaster rows appear: manual shows the text and blaster rows,
                // download shows only the serial, import shows the file, serial and text rows.
                mView.findViewById(R.id.offlineDetSrc_layout).setVisibility(View.VISIBLE);
                switch (offlineDetSrc.getSelectedItemPosition()){
                    case 0:
                        mView.findViewById(R.id.filePath_layout).setVisibility(View.GONE);
                        mView.findViewById(R.id.fileSN_layout).setVisibility(View.GONE);
                        mView.findViewById(R.id.gcmc_layout).setVisibility(View.VISIBLE);
                        mView.findViewById(R.id.xmbh_layout).setVisibility(View.VISIBLE);
                        mView.findViewById(R.id.htid_layout).setVisibility(View.VISIBLE);
                        mView.findViewById(R.id.blasterName_layout).setVisibility(View.VISIBLE);
                        mView.findViewById(R.id.blasterId_layout).setVisibility(View.VISIBLE);
                        break;

                    case 1:
                        mView.findViewById(R.id.filePath_layout).setVisibility(View.GONE);
                        mView.findViewById(R.id.fileSN_layout).setVisibility(View.VISIBLE);
                        mView.findViewById(R.id.gcmc_layout).setVisibility(View.GONE);
                        mView.findViewById(R.id.xmbh_layout).setVisibility(View.GONE);
                        mView.findViewById(R.id.htid_layout).setVisibility(View.GONE);
                        mView.findViewById(R.id.blasterName_layout).setVisibility(View.GONE);
                        mView.findViewById(R.id.blasterId_layout).setVisibility(View.GONE);
                        break;

                    case 2:
                        mView.findViewById(R.id.filePath_layout).setVisibility(View.VISIBLE);
                        mView.findViewById(R.id.fileSN_layout).setVisibility(View.VISIBLE);
                        mView.findViewById(R.id.gcmc_layout).setVisibility(View.VISIBLE);
                        mView.findViewById(R.id.xmbh_layout).setVisibility(View.VISIBLE);
                        mView.findViewById(R.id.htid_layout).setVisibility(View.VISIBLE);
                        mView.findViewById(R.id.blasterName_layout).setVisibility(View.GONE);
                        mView.findViewById(R.id.blasterId_layout).setVisibility(View.GONE);
                        break;

                    default:
                        break;
                }
                mView.findViewById(R.id.latitude_layout).setVisibility(View.GONE);
                mView.findViewById(R.id.longitude_layout).setVisibility(View.GONE);
                mView.findViewById(R.id.radius_layout).setVisibility(View.GONE);
                break;
            }

            // Online hides the source and both file rows, and shows every text, blaster and
            // location row.
            case R.id.online:{
                mView.findViewById(R.id.offlineDetSrc_layout).setVisibility(View.GONE);
                mView.findViewById(R.id.filePath_layout).setVisibility(View.GONE);
                mView.findViewById(R.id.fileSN_layout).setVisibility(View.GONE);
                mView.findViewById(R.id.gcmc_layout).setVisibility(View.VISIBLE);
                mView.findViewById(R.id.xmbh_layout).setVisibility(View.VISIBLE);
                mView.findViewById(R.id.htid_layout).setVisibility(View.VISIBLE);
                mView.findViewById(R.id.blasterName_layout).setVisibility(View.VISIBLE);
                mView.findViewById(R.id.blasterId_layout).setVisibility(View.VISIBLE);
                mView.findViewById(R.id.latitude_layout).setVisibility(View.VISIBLE);
                mView.findViewById(R.id.longitude_layout).setVisibility(View.VISIBLE);
                mView.findViewById(R.id.radius_layout).setVisibility(View.VISIBLE);
                break;
            }
        }
    }

    public int getEditId() {
        return editId;
    }

    /**
     * Must be called before the view is created, since onCreateView reads the id to decide whether
     * to load a stored project.
     */
    public void setEditId(int editId) {
        this.editId = editId;
    }

    /*
    * 使用文件序列号下载授权数据
    * */
    private void detAuthorizedFileDownload(Project project){
        // The disposable is registered so it can be cleared with the fragment, and a loading
        // dialog is shown while the request runs. onNext ignores the emitted string, so only
        // completion or error matter here.
        ServerApiDL.detAuthorizedFileDownload(project).subscribe(new Observer<String>() {
            @Override
            public void onSubscribe(Disposable d) {
                addCompositeDisposable(d);
                mActivity.showLoading("正在下载密文...");
            }

            @Override
            public void onNext(String s) {

            }

            @Override
            public void onError(Throwable e) {
                // Both outcomes close the loading dialog first. An error leaves this dialog open
                // with the message from ExceptionEngine.
                mActivity.closeDialog();
                ToastUtils.errorL(ExceptionEngine.getMessage(e));
            }

            @Override
            public void onComplete() {
                mActivity.closeDialog();
                ToastUtils.success("下载成功");
                // Success vibrates for 1000 ms, notifies the listener and closes this dialog.
                VibrateUtils.vibrate(1000);
                mListener.onDialogClick(ProjectInfoInputDialog.this, null);
                ProjectInfoInputDialog.this.dismiss();
            }
        });
    }

    /*
    * 文件解密，解密后的数据保存至项目，true成功解密
    * */
    private boolean fileDecrypt(Project project){
        // The chain is: read the file, decrypt it with the serial number as the key, parse JSON
        // into AuthorizedData, copy codes and blaster ids into the project, then save. Each failed
        // step shows its own error and returns false.
        String cipherText = FileIOUtils.readFile2String(project.getFilePath());
        if(StringUtils.isEmpty(cipherText)){
            ToastUtils.errorL("文件内容为空！");
            return false;
        }

        String authText = CipherUtils.fileDecrypt(cipherText, project.getFileSN());
        if(StringUtils.isEmpty(authText)){
            ToastUtils.errorL("解密失败！请检查导入的文件及文件序列号是否正确！");
            return false;
        }

        AuthorizedData authorizedData;
        try{
            authorizedData = GsonUtils.fromJson(authText, AuthorizedData.class);
        }catch (Exception e){
            ToastUtils.errorL("文件数据错误");
            return false;
        }

        if(authorizedData == null){
            ToastUtils.errorL("文件数据错误");
            return false;
        }
        // The parsed status text must equal the success text exactly. Any other text is shown to
        // the user as the error.
        if(!authorizedData.getCwxxString().equals("成功")){
            ToastUtils.errorL(authorizedData.getCwxxString());
            return false;
        }
        // The lists are cleared before later checks can still fail, so a rejected file can leave
        // the in-memory project changed but unsaved.
        project.getXtmList().clear();
        project.getHtmList().clear();
        project.getFbhList().clear();
        for(AuthorizedData.LgsBean.LgBean lg : authorizedData.getLgs().getLg()){
            if(!StringUtils.isEmpty(lg.getFbh()))
                project.getFbhList().add(lg.getFbh());
        }
        project.getBlasterNameList().clear();
        project.getBlasterIdList().clear();
        // Each non-empty device id is added with the local device name, or "not set" when no local
        // blaster has it. For example, entries "B01", "" and "B02", where only B01 is known
        // locally, give two ids with the names [its name, "not set"].
        for(AuthorizedData.SbbhsBean sb : authorizedData.getSbbhs()){
            String sbbh = sb.getSbbh();
            Device d = Device.getBlaster(sbbh);
            String sbm = d == null ? "未设置" : d.getDeviceName();
            if(!StringUtils.isEmpty(sbbh)) {
                project.getBlasterNameList().add(sbm);
                project.getBlasterIdList().add(sbbh);
            }
        }
        if(project.getBlasterIdList().size() == 0){
            ToastUtils.errorL("该项目没有绑定起爆器");
            return false;
        }
        project.setAllUidUpload(false);
        // The parsed data is stored serialized again with Gson, not as the decrypted text.
        project.setAuthorizedJson(GsonUtils.toJson(authorizedData));
        project.setTime(TimeUtil.getCurrentTimeStringHaveDivider());
        // A decrypted file is rejected unless project.haveBlastArea() holds after the data above
        // has been copied in.
        if(!project.haveBlastArea()){
            ToastUtils.errorL("未设置准爆区域");
            return false;
        }
        // saveThrows is used here, unlike save in onClick. Its exceptions are not caught in this
        // method.
        project.saveThrows();
        return true;
    }

    private void openFileSelect() {
        try {
            // Request code 1 is the one onActivityResult checks. A device with no app that can
            // handle the picker intent gets an error toast instead of a crash.
            startActivityForResult(FilePathUtils.getIntentForText(), 1);
        } catch (ActivityNotFoundException ex) {
            ToastUtils.errorL("没有文件管理器");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A pick is accepted only when the path from FilePathUtils.Uri2Path exists and its
        // extension, upper-cased, is TXT. So "a.txt" and "a.Txt" both pass, and only then is the
        // path field filled.
        if(resultCode == Activity.RESULT_OK && requestCode == 1) {
            Uri uri = data.getData();
            String path = FilePathUtils.Uri2Path(mActivity, uri);
            if(!FileUtils.isFileExists(path)) {
                ToastUtils.errorL("文件路径错误！" + path);
                return;
            }
            String ext = FileUtils.getFileExtension(path).toUpperCase();
            if(!"TXT".equals(ext)){
                ToastUtils.errorL("请选择密文文件！");
                return;
            }
            filePath.setText(path);
        }
    }

    public static void show(Activity activity, int editId, DialogClickListener listener){
        // Any instance kept from an earlier call is handed to dismiss before a new one replaces it
        // in the static field. The edit id and listener are set before show, so onCreateView sees
        // them.
        dismiss(mDialog);
        mDialog = new ProjectInfoInputDialog();
        mDialog.setEditId(editId);
        mDialog.setOnDialogClick(listener);
        mDialog.show(activity.getFragmentManager(), "");
    }
}
