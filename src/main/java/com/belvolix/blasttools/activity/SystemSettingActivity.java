/*
 * Settings menu shown as an icon grid. On open it disconnects and clears Bluetooth LE devices,
 * then builds the grid from three saved platform flags, so only the entries that fit the current
 * setup appear. Taps are dispatched by the tapped cell's label: most labels open another activity,
 * and two open dialogs that write the company code or the detonator-code entry mode to
 * ConfigUtils. The grid is built only in onCreate, so a platform change saved elsewhere appears
 * only when this activity is created again.
 */
package com.belvolix.blasttools.activity;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.blankj.utilcode.util.StringUtils;
import com.belvolix.blasttools.R;
import com.belvolix.blasttools.ZHDialog.IDialog;
import com.belvolix.blasttools.activity.hxgc.SmsNotifyActivity;
import com.belvolix.blasttools.dialogfragment.MultilineInputDialog;
import com.belvolix.blasttools.dialogfragment.SingleSelectDialog;
import com.belvolix.blasttools.toast.ToastUtils;
import com.belvolix.blasttools.utils.BleUtils;
import com.belvolix.blasttools.utils.ConfigUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SystemSettingActivity extends BaseActivity implements AdapterView.OnItemClickListener{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.only_grid_view);
        setActionBar("系统设置");
        BleUtils.disconnectAllDevice();
        BleUtils.clearBleDevice();
        gridViewInit();
    }

    private GridView gview;
    private SimpleAdapter gview_simAdapter;
    private List<Map<String, Object>> gview_dataList = new ArrayList<Map<String, Object>>();
    /**
     * gview_icon and gview_iconName are parallel arrays. The names also serve as switch keys in
     * gridViewInit and onItemClick, so renaming one means changing it in all three places.
     */
    private int[] gview_icon = {R.mipmap.ic_action_news, R.mipmap.ic_action_users, R.mipmap.ic_action_planet, R.mipmap.ic_action_phone, R.mipmap.ic_action_tiles_small,R.mipmap.ic_action_monolog,R.mipmap.ic_action_gear};
    private String[] gview_iconName = {"单位代码", "爆破员","接入平台","起爆器","管码设置","短信通知","设备参数"};
    private void gridViewInit() {
        gview = findViewById(R.id.gview);
        Boolean connect_hxgc = ConfigUtils.getHXGCConnectStatus();
        Boolean need_project = ConfigUtils.getNeedProjectStatus();
        Boolean connect_china_blast = ConfigUtils.getChinaBlastConnectStatus();

        //按接入平台的配置决定显示哪些菜单项
        gview_dataList.clear();
        for (int i = 0; i < gview_icon.length; i++) {
            Map<String, Object> map = new HashMap<String, Object>();
            // Each map is added only when its name matches a case in the chosen branch, so entries
            // keep array order and unmatched maps are dropped.
            if (connect_hxgc) {
                if (need_project) {
                    // With both platforms on and a project required, the grid shows 接入平台, 管码设置 and
                    // 设备参数.
                    if (connect_china_blast) {
                        switch (gview_iconName[i]) {
                            case "接入平台":
                            case "管码设置":
                            case "设备参数":
                                map.put("image", gview_icon[i]);
                                map.put("text", gview_iconName[i]);
                                gview_dataList.add(map);
                                break;
                        }
                    }else{
                        // With a project required but no second platform, the grid shows only 接入平台
                        // and 设备参数.
                        switch (gview_iconName[i]) {
                            case "接入平台":
                            case "设备参数":
                                map.put("image", gview_icon[i]);
                                map.put("text", gview_iconName[i]);
                                gview_dataList.add(map);
                                break;
                        }
                    }
                }else{
                    // With no project required, the grid shows 接入平台, 短信通知, 管码设置 and 设备参数.
                    switch (gview_iconName[i]) {
                        case "接入平台":
                        case "短信通知":
                        case "管码设置":
                        case "设备参数":
                            map.put("image", gview_icon[i]);
                            map.put("text", gview_iconName[i]);
                            gview_dataList.add(map);
                            break;
                    }
                }
            }else{
                // With the first platform off, the grid shows 单位代码, 爆破员, 接入平台, 起爆器 and 设备参数.
                switch (gview_iconName[i]) {
                    case "单位代码":
                    case "爆破员":
                    case "接入平台":
                    case "起爆器":
                    case "设备参数":
                        map.put("image", gview_icon[i]);
                        map.put("text", gview_iconName[i]);
                        gview_dataList.add(map);
                        break;
                }
            }
        }

        // from and to bind the map keys "image" and "text" to the matching views in
        // grid_view_item.
        String[] from = {"image", "text"};
        int[] to = {R.id.image, R.id.text};
        gview_simAdapter = new SimpleAdapter(this, gview_dataList, R.layout.grid_view_item, from, to);
        gview.setAdapter(gview_simAdapter);
        gview.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (isFastClick()) return;
        // Dispatch uses the label text rather than position because filtering changes which entry
        // sits at each position.
        switch (((TextView)view.findViewById(R.id.text)).getText().toString()) {
            case "单位代码":
                showCompanyCode();
                break;
            case "爆破员":
                PersonnelManageActivity.actionStart(this);
                break;
            case "接入平台":
                SystemConnectSetActivity.actionStart(this);
                break;
            case "起爆器":
                BlasterManageActivity.actionStart(this);
                break;
            case "设备参数":
                DeviceParamActivity.actionStart(this);
                break;
            case "管码设置":
                showDetInnerConvertSettingDialog();
                break;
            case "短信通知":
                SmsNotifyActivity.actionStart(this);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void showCompanyCode() {
        String company_code = ConfigUtils.getCompanyCode();
        // Shows the saved code, or 未设置 when it is empty. 设置 opens an input dialog.
        showAlert("单位代码", StringUtils.isEmpty(company_code)?"未设置":company_code,
                "取消", new IDialog.OnClickListener() {
                    @Override
                    public void onClick(IDialog dialog) {
                        dialog.dismiss();
                    }
                }, "设置", new IDialog.OnClickListener() {
                    @Override
                    public void onClick(IDialog dialog) {
                        dialog.dismiss();
                        MultilineInputDialog.Builder(SystemSettingActivity.this)
                                .setTitle("单位代码")
                                .setInput1("","", "请输入13位单位代码", InputType.TYPE_CLASS_NUMBER
                                        , new InputFilter[]{new InputFilter.LengthFilter(13)})
                                .setOnClickListener(new MultilineInputDialog.DialogClickListener() {
                                    @Override
                                    public void onDialogClick(DialogFragment fragment, String text, String text2, String text3, String text4) {
                                        if (StringUtils.isEmpty(text) || (text.length() != 13)) {
                                            ToastUtils.errorL("请输入13位代码代码");
                                            return;
                                        }
                                        fragment.dismiss();
                                        ConfigUtils.setCompanyCode(text);
                                        ToastUtils.successL("设置成功");
                                    }
                                })
                                .show();
                    }
                });
    }

    //管码设置：0 手动录入，1 自动识别
    private void showDetInnerConvertSettingDialog(){
        String[] strings = {"手动录入管码","自动识别管码"};
        SingleSelectDialog.Builder(this)
                .setTitle("管码设置")
                .setMenus(strings)
                .setIndexDefault(ConfigUtils.getDetInnerConvert()?1:0)
                .setOnClickListener(new SingleSelectDialog.DialogClickListener() {
                    @Override
                    public void onDialogClick(DialogFragment fragment, String item, int index) {
                        fragment.dismiss();
                        // Index 0 stores false and any other index stores true.
                        ConfigUtils.setDetInnerConvert(index!=0);
                        ToastUtils.successL("保存成功!");
                    }
                })
                .show();
    }


    public static void actionStart(Context context) {
        Intent intent = new Intent(context, SystemSettingActivity.class);
        context.startActivity(intent);
    }
}
