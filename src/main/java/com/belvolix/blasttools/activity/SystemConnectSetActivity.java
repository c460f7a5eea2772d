/*
 * Settings screen for two platform connections: a radio button with a "need project" choice, and a
 * checkbox with a server choice among five preset host:port entries or a custom IP and port.
 * initData loads the saved ConfigUtils values into the views, and updateStatus shows or hides each
 * section whenever a check changes. onClick validates the chosen address while the checkbox is
 * checked, then either runs a background TCP test or saves every value and offers to relaunch the
 * app. The saved values are read back when this screen opens again.
 */
package com.belvolix.blasttools.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.StringUtils;
import com.belvolix.blasttools.R;
import com.belvolix.blasttools.ZHDialog.IDialog;
import com.belvolix.blasttools.toast.ToastUtils;
import com.belvolix.blasttools.utils.ConfigUtils;
import com.belvolix.blasttools.utils.RegexpUtil;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.net.InetSocketAddress;
import java.net.Socket;

public class SystemConnectSetActivity extends BaseActivity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener {
    /**
     * addr_default and ip_default are parallel arrays: index i gives the label and address of the
     * button returned by getRadioButtonId(i). Only five preset buttons exist, so a sixth entry
     * would map to radio_other.
     */
    private String[] addr_default = {"平台A", "平台B", "平台C", "平台D","平台E"};
    /**
     * Each entry is "host:port". onClick splits it on ':' into IP and port, and initData compares
     * it with the saved IP and port joined by ':'.
     */
    private String[] ip_default = {"203.0.113.10:6088", "203.0.113.10:6089", "203.0.113.20:9903","203.0.113.30:8608","203.0.113.30:8610"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system_connect_set);
        setActionBar("接入平台");

        connect_danling = findViewById(R.id.connect_danling);
        conncet_china_blast = findViewById(R.id.conncet_china_blast);
        connect_hxgc = findViewById(R.id.connect_hxgc);
        ip = findViewById(R.id.ip);
        port = findViewById(R.id.port);
        radiogroup = findViewById(R.id.radiogroup);
        radiogroup_hxgc = findViewById(R.id.radiogroup_hxgc);
        layout_china_blast = findViewById(R.id.layout_china_blast);
        layout_server_set = findViewById(R.id.layout_server_set);
        layout_hxgc = findViewById(R.id.layout_hxgc);
        // initData runs before the listeners are attached, so its setChecked and check calls fire
        // no onCheckedChanged; it calls updateStatus itself at the end instead.
        initData();
        radiogroup.setOnCheckedChangeListener(this);
        connect_danling.setOnCheckedChangeListener(this);
        conncet_china_blast.setOnCheckedChangeListener(this);
        connect_hxgc.setOnCheckedChangeListener(this);

        findViewById(R.id.conncet_test).setOnClickListener(this);
        findViewById(R.id.ok).setOnClickListener(this);
    }

    private RadioButton connect_danling;
    private CheckBox conncet_china_blast;
    private RadioButton connect_hxgc;
    private EditText ip;
    private EditText port;
    private RadioGroup radiogroup;
    private RadioGroup radiogroup_hxgc;
    private LinearLayout layout_china_blast;
    private LinearLayout layout_server_set;
    private LinearLayout layout_hxgc;
    private void initData() {
        for (int i = 0; i < ip_default.length; i++) {
            // The label is shown as plain text, followed by the address in green.
            String txt =String.format("%s <font color=#0F0>%s</font>",addr_default[i],ip_default[i]);
            RadioButton radioButton = findViewById(getRadioButtonId(i));
            radioButton.setText(Html.fromHtml(txt));
        }
        //接入平台
        connect_hxgc.setChecked(ConfigUtils.getHXGCConnectStatus());
        if (ConfigUtils.getNeedProjectStatus()) radiogroup_hxgc.check(R.id.radio_hxgc_need_project);
        else radiogroup_hxgc.check(R.id.radio_hxgc_no_need_project);

        //接入平台_中国爆破网
        conncet_china_blast.setChecked(ConfigUtils.getChinaBlastConnectStatus());
        String serverIp = ConfigUtils.getChinaBlastIp();
        int serverPort = ConfigUtils.getChinaBlastPort();
        // The defaults are empty custom fields with "other" selected. They stay that way when
        // nothing usable is saved, meaning an empty IP or a port of 0 or less.
        ip.setText("");
        port.setText("");
        radiogroup.check(R.id.radio_other);
        if (!StringUtils.isEmpty(serverIp) && serverPort > 0) {
            ip.setText(serverIp);
            port.setText(String.valueOf(serverPort));
            // A saved address that equals a preset selects that preset and blanks the custom
            // fields. For example, a saved host and port that join to ip_default[2] check radio_3.
            for (int i = 0; i < ip_default.length; i++) {
                if (ip_default[i].equals(serverIp + ":" + String.valueOf(serverPort))) {
                    ip.setText("");
                    port.setText("");
                    radiogroup.check(getRadioButtonId(i));
                    break;
                }
            }
        }
        updateStatus();
    }

    @Override
    public void onClick(View v) {
        // Ignores rapid repeated taps, as judged by isFastClick.
        if (isFastClick()) return;
        // Starts with the custom fields; if a preset is selected, these values are replaced by the
        // preset's parts below.
        String ip_text = ip.getText().toString();
        String port_text = port.getText().toString();
        // Validation runs only while the checkbox is checked. Otherwise ip_text and port_text are
        // never used by either button.
        if (conncet_china_blast.isChecked()) {
            String ipport = null;
            switch (radiogroup.getCheckedRadioButtonId()) {
                case R.id.radio_1:
                    ipport = ip_default[0];
                    break;
                case R.id.radio_2:
                    ipport = ip_default[1];
                    break;
                case R.id.radio_3:
                    ipport = ip_default[2];
                    break;
                case R.id.radio_4:
                    ipport = ip_default[3];
                    break;
                case R.id.radio_5:
                    ipport = ip_default[4];
                    break;
                case R.id.radio_other:
                    break;
            }
            // A null ipport means radio_other or no selection, so the typed IP and port are used.
            if (null != ipport) {
                ip_text = ipport.split(":")[0];
                port_text = ipport.split(":")[1];
            }
            if (ip_text.length() == 0) {
                ToastUtils.error("请输入中爆网IP地址");
                return;
            }
            if (!RegexpUtil.isValidStringIp(ip_text)) {
                ToastUtils.error("请输入正确的IP地址");
                return;
            }
            if (port_text.length() == 0) {
                ToastUtils.error("请输入端口号");
                return;
            }
            // Rejects a port of 0 or any value above 65535.
            if ((Integer.parseInt(port_text) == 0) || (Integer.parseInt(port_text) > 65535)) {
                ToastUtils.error("请输入正确的端口号");
                return;
            }
        }

        // Both buttons share the validation above, so a failed check returns before either action
        // runs.
        switch (v.getId()) {
            case R.id.conncet_test:
                if (conncet_china_blast.isChecked()) connectTest(ip_text,Integer.parseInt(port_text));
                break;
            case R.id.ok:
                // Choosing the first platform without the project requirement also requires the
                // checkbox. Otherwise nothing is saved.
                if ((connect_hxgc.isChecked()) && (radiogroup_hxgc.getCheckedRadioButtonId() == R.id.radio_hxgc_no_need_project)) {
                    if (!conncet_china_blast.isChecked()) {
                        ToastUtils.error("需要接入中爆网!");
                        return;
                    }
                }
                //接入平台
                ConfigUtils.setHXGCConnectStatus(connect_hxgc.isChecked());
                if (radiogroup_hxgc.getCheckedRadioButtonId() == R.id.radio_hxgc_need_project) ConfigUtils.setNeedProjectStatus(true);
                else ConfigUtils.setNeedProjectStatus(false);
                if (conncet_china_blast.isChecked()) {
                    ConfigUtils.setChinaBlastIp(ip_text);
                    ConfigUtils.setChinaBlastPort(Integer.parseInt(port_text));
                }
                ConfigUtils.setChinaBlastConnectStatus(conncet_china_blast.isChecked());
                ToastUtils.success("已经保存");
                // The saved values are applied only after a relaunch, which the dialog's button
                // triggers.
                showAlert("设置成功，重启软件!","重启", new IDialog.OnClickListener() {
                    @Override
                    public void onClick(IDialog dialog) {
                        AppUtils.relaunchApp();
                    }
                });
                break;
        }
    }

    //测试能否在5秒内建立TCP连接
    private void connectTest(final String ip_text, final int port_text){
        // The blocking connect runs on the io scheduler and emits a single Boolean, which is
        // handled on the main thread.
        Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> e) throws Exception {
                boolean res = false;
                Socket socket = new Socket();
                try {
                    // The connect times out after 5000 ms. Any exception, such as a timeout,
                    // refusal or unresolved host, is swallowed and leaves res false.
                    socket.connect(new InetSocketAddress(ip_text, port_text), 5000);
                    res = true;
                } catch (Exception ee) {
                } finally {
                    socket.close();
                }
                e.onNext(res);
                e.onComplete();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Boolean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // The subscription goes to addCompositeDisposable, and the loading
                        // indicator appears before the test starts.
                        addCompositeDisposable(d);
                        showLoading("测试中...");
                    }

                    @Override
                    public void onNext(Boolean b) {
                        // true shows the success message and false shows the failure message, each
                        // in an alert with one button.
                        String msg = b?"测试成功！":"测试失败！";
                        showAlert(msg, "确定", null);
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Any check change on the three watched buttons refreshes section visibility.
        updateStatus();
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Switching between presets and "other" in radiogroup shows or hides the custom address
        // fields.
        updateStatus();
    }

    /**
     * The first platform's section is visible only while connect_hxgc is checked. The address
     * section and the test button are visible only while the checkbox is checked. The custom IP
     * and port fields are visible only while radio_other is selected.
     */
    private void updateStatus() {
        if (connect_hxgc.isChecked()) layout_hxgc.setVisibility(View.VISIBLE);
        else layout_hxgc.setVisibility(View.GONE);
        if (conncet_china_blast.isChecked()) {
            layout_china_blast.setVisibility(View.VISIBLE);
            findViewById(R.id.conncet_test).setVisibility(View.VISIBLE);
        } else {
            layout_china_blast.setVisibility(View.GONE);
            findViewById(R.id.conncet_test).setVisibility(View.GONE);
        }

        if (radiogroup.getCheckedRadioButtonId() == R.id.radio_other) layout_server_set.setVisibility(View.VISIBLE);
        else layout_server_set.setVisibility(View.GONE);
    }

    public static void actionStart(Context context) {
        Intent intent = new Intent(context, SystemConnectSetActivity.class);
        context.startActivity(intent);
    }

    /**
     * Maps index 0 to 4 onto radio_1 to radio_5; any other index gives radio_other.
     */
    private int getRadioButtonId(int index){
        int id;
        switch (index){
            case 0:
                id = R.id.radio_1;
                break;
            case 1:
                id = R.id.radio_2;
                break;
            case 2:
                id = R.id.radio_3;
                break;
            case 3:
                id = R.id.radio_4;
                break;
            case 4:
                id = R.id.radio_5;
                break;
            default:
                id = R.id.radio_other;
                break;
        }
        return id;
    }
}
