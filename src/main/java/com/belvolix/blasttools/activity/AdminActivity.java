/*
 * Builds an admin grid that shows only the entries whose bits are set in the mask passed through
 * actionStart. Bit i of the mask selects index i of the parallel icon and label arrays, so the
 * four bits map in order to 丹灵模式, 蓝牙密钥, 起爆器 and 帐户类型. Item clicks are dispatched by the clicked
 * cell's label text. Three labels open settings screens, and 帐户类型 opens a single-choice dialog
 * that saves the account type through ConfigUtils.
 */
package com.belvolix.blasttools.activity;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.belvolix.blasttools.R;
import com.belvolix.blasttools.dialogfragment.SingleSelectDialog;
import com.belvolix.blasttools.toast.ToastUtils;
import com.belvolix.blasttools.utils.ConfigUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdminActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private List<Map<String, Object>> gview_dataList = new ArrayList<Map<String, Object>>();
    private GridView gview;
    private SimpleAdapter gview_simAdapter;
    /**
     * Icons and the labels below are parallel arrays indexed by mask bit, so both must keep the
     * same length and order.
     */
    private int[] gview_icon = new int[]{R.mipmap.ic_action_gear, R.mipmap.ic_action_news, R.mipmap.ic_action_phone, R.mipmap.ic_action_users};
    private String[] gview_iconName = new String[]{"丹灵模式", "蓝牙密钥", "起爆器", "帐户类型"};//显示图标对应的名称

    /**
     * Falls back to 0 when the extra is missing, which leaves the grid empty.
     */
    private int mMaskBit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.only_grid_view);
        setActionBar("管理员模式");

        mMaskBit = getIntent().getIntExtra("mask", 0);
        gridViewInit();
    }

    private void gridViewInit() {
        gview = findViewById(R.id.gview);
        gview_dataList.clear();
        for (int i = 0; i < gview_icon.length; i++) {
            // Example: mask 5 (binary 0101) passes i = 0 and i = 2, adding 丹灵模式 then 起爆器.
            if ((mMaskBit & (1 << i)) != 0) {
                Map<String, Object> map = new HashMap<>();
                map.put("image", gview_icon[i]);
                map.put("text", gview_iconName[i]);
                gview_dataList.add(map);
            }
        }
        String[] from = {"image", "text"};
        int[] to = {R.id.image, R.id.text};
        gview_simAdapter = new SimpleAdapter(this, gview_dataList, R.layout.grid_view_item, from, to);
        gview.setAdapter(gview_simAdapter);
        gview.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The click is ignored when BaseActivity's isFastClick returns true.
        if (isFastClick())
            return;

        TextView name = view.findViewById(R.id.text);
        // Matching uses the text shown in the cell, so these case strings must equal
        // gview_iconName; a label changed in only one place would make its click do nothing.
        switch (name.getText().toString()) {
            case "丹灵模式":
                ModalSetActivity.actionStart(this);
                break;
            case "帐户类型":
                setUserType();
                break;
            case "蓝牙密钥":
                AdminDkeyActivity.actionStart(this);
                break;
            case "起爆器":
                AdminBlasterParamActivity.actionStart(this);
                break;
        }
    }

    private void setUserType() {
        String[] menu = new String[]{"普通帐户", "高级帐户"};
        int userType = ConfigUtils.getUserType();
        // Stored types above 1 fall back to 0 so the preselected index stays inside the two-entry
        // menu.
        if (userType > 1)
            userType = 0;
        SingleSelectDialog.Builder(this)
                .setTitle("帐户类型")
                .setMenus(menu)
                .setIndexDefault(userType)
                .setOnClickListener(new SingleSelectDialog.DialogClickListener() {
                    @Override
                    public void onDialogClick(DialogFragment dialog, String menuName, int which) {
                        dialog.dismiss();
                        // The chosen index is saved as is: 0 for 普通帐户, 1 for 高级帐户.
                        ConfigUtils.setUserType(which);
                        ToastUtils.successL("保存成功!");
                    }
                }).show();
    }


    /**
     * 启动页面
     */
    public static void actionStart(Context context, int mask) {
        Intent intent = new Intent(context, AdminActivity.class);
        intent.putExtra("mask", mask);
        context.startActivity(intent);
    }

}
