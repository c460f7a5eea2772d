/*
 * Lets the user pick a Wi-Fi network from the latest scan results and type a password, then passes
 * the name, password and BSSID to the listener as a map. getWifiList reads WifiManager scan
 * results, skips entries with an empty SSID and keeps one entry per SSID-plus-capabilities pair.
 * onCreateView fills the spinner from that list and keeps it in wifiList, and onClick maps the
 * spinner position back to it to get the BSSID. When the filtered list is empty, onStart calls the
 * listener with a null map. inputWifiName is a typed-entry path through MultilineInputDialog that
 * sends an empty address.
 */
package com.belvolix.blasttools.dialogfragment;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.Spinner;

import com.blankj.utilcode.util.StringUtils;
import com.belvolix.blasttools.R;
import com.belvolix.blasttools.adapter.SpinnerArrayAdapter;
import com.belvolix.blasttools.toast.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceWifiInputDialog extends BaseDialogFragment implements View.OnClickListener {

    private static DeviceWifiInputDialog mDialog;
    private Spinner name;
    private EditText password;
    /**
     * Filtered scan results in the same order as the spinner items, so a spinner position is an
     * index into this list. It is null until onCreateView runs.
     */
    private List<ScanResult> wifiList = null;

    public DeviceWifiInputDialog() {
        // Required empty public constructor
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.dialog_device_wifi_input, container);

        name = view.findViewById(R.id.name);
        password = view.findViewById(R.id.password);

        List<String> list = new ArrayList<>();
        // Kept in the field as well as used here, because onClick and onStart read it later.
        wifiList = getWifiList();
        for (ScanResult wifi : wifiList) {
            list.add(wifi.SSID);
        }
        SpinnerArrayAdapter adapter = new SpinnerArrayAdapter(getActivity(), list);
        name.setPrompt("名称:");
        name.setAdapter(adapter);
        name.setSelection(0);

        view.findViewById(R.id.ok).setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ok) {
            String wifiName = name.getSelectedItem().toString();
            // The password may be empty; only the network name is validated.
            String pwd = password.getText().toString();
            if (StringUtils.isEmpty(wifiName)){
                ToastUtils.errorL("请选择wifi网络名称");
                return;
            }
            Map<String, String> map = new HashMap<>();
            map.put("名称", wifiName);
            map.put("密码", pwd);
            // The spinner position indexes wifiList directly. This works because the spinner items
            // were added in wifiList order with nothing removed in between.
            map.put("地址", wifiList.get(name.getSelectedItemPosition()).BSSID);
            mListener.onDialogClick(this, map);
        }
    }

    /**
     * Returns an empty list, never null, when the scan results are null or empty, so callers can
     * iterate and check the size without a null test.
     */
    public List<ScanResult> getWifiList() {
        WifiManager wifiManager = (WifiManager) mActivity.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        // No scan is started here, so the list reflects whatever scan the system last completed.
        List<ScanResult> tmpWifiList = wifiManager.getScanResults();
        List<ScanResult> results = new ArrayList<>();
        if (tmpWifiList != null && tmpWifiList.size() > 0){
            String gourpId = null;
            // Drop duplicates with the same SSID and capabilities
            Map<String, Integer> map = new HashMap<>();
            for (int i = 0; i < tmpWifiList.size(); i++) {
                ScanResult scanResult = tmpWifiList.get(i);
                // Entries with an empty SSID are skipped so they never become blank spinner items.
                if (scanResult.SSID.isEmpty()){
                    continue;
                }
                // The key joins the SSID and the capabilities string, so two networks with the
                // same name but different capabilities both stay, while a repeat of an existing
                // pair is dropped. The stored index is never read; only the key is checked.
                gourpId = scanResult.SSID + " " + scanResult.capabilities;
                if (!map.containsKey(gourpId)){
                    map.put(gourpId, i);
                    results.add(scanResult);
                }
            }
        }
        return results;
    }

    private void inputWifiName(){
        // Typed-entry path in which the name is required and the password optional, each limited
        // to 25 characters. On success the input dialog closes and the map carries an empty
        // address, because no scan result backs the typed name.
        MultilineInputDialog.Builder(mActivity)
                .setTitle("wifi网络")
                .setInput1("名称:", "", "",
                        InputType.TYPE_CLASS_TEXT, new InputFilter[]{new InputFilter.LengthFilter(25)})
                .setInput2("密码:", "", "",
                        InputType.TYPE_CLASS_TEXT, new InputFilter[]{new InputFilter.LengthFilter(25)})
                .setOnClickListener(new MultilineInputDialog.DialogClickListener() {
                    @Override
                    public void onDialogClick(DialogFragment dialog, String input1, String input2, String input3, String input4) {
                        if (StringUtils.isEmpty(input1)){
                            ToastUtils.errorL("请输入wifi名称");
                            return;
                        }
                        dialog.dismiss();
                        Map<String, String> map = new HashMap<>();
                        map.put("名称", input1);
                        map.put("密码", input2);
                        map.put("地址", "");
                        mListener.onDialogClick(DeviceWifiInputDialog.this, map);
                    }
                }).show();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs after onCreateView has filled wifiList. When no usable network was found the
        // listener receives a null map, so it must handle null as well as a filled map.
        if (wifiList == null || wifiList.size() == 0){
            mListener.onDialogClick(this, null);
        }
    }

    /**
     * Dismisses the instance kept in mDialog, then shows a new one with the given listener and an
     * empty fragment tag.
     */
    public static void show(Activity activity, BaseDialogFragment.DialogClickListener listener){
        dismiss(mDialog);
        mDialog = new DeviceWifiInputDialog();
        mDialog.setOnDialogClick(listener);
        mDialog.show(activity.getFragmentManager(),"");
    }

}
