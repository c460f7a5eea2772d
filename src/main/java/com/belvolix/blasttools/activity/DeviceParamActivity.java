/*
 * Settings menu that shows two icon tiles in a grid and opens the matching parameter screen when
 * one is tapped. gridViewInit builds one map per icon, keyed image and text, and SimpleAdapter
 * binds those keys to R.id.image and R.id.text in each tile.
 */
package com.belvolix.blasttools.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleAdapter;

import com.belvolix.blasttools.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 设备参数列表
 */

public class DeviceParamActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    private GridView gview;
    //用MAP存载数据
    private List<Map<String,Object>> gview_dataList = new ArrayList<>();
    private SimpleAdapter gview_simAdapter;
    //自定义ICON图片
    private int[] gview_icon = {R.mipmap.ic_action_phone,
            R.mipmap.ic_action_news};

    private String[] gview_iconName = { "起爆器", "蓝牙密钥" };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.only_grid_view);
        setActionBar("设备参数");
        gridViewInit();
    }

    private void gridViewInit() {
        gview = findViewById(R.id.gview);
        // Clearing first keeps the list from gaining duplicate tiles if initialization runs again.
        gview_dataList.clear();
        for (int i = 0; i < gview_icon.length; i++) {
            Map<String,Object> map = new HashMap<String, Object>();
            map.put("image", gview_icon[i]);
            map.put("text", gview_iconName[i]);
            gview_dataList.add(map);
        }

        String [] gview_from = {"image", "text"};
        int [] gview_to = {R.id.image, R.id.text};

        gview_simAdapter = new SimpleAdapter(this, gview_dataList,
                R.layout.grid_view_item, gview_from, gview_to);
        gview.setAdapter(gview_simAdapter);
        gview.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions follow the array order: 0 is 起爆器 and opens BlasterParamActivity, 1 is 蓝牙密钥 and
        // opens DkeyParamActivity, so reordering the arrays requires changing these cases.
        switch (position) {
            case 0:
                BlasterParamActivity.actionStart(DeviceParamActivity.this);
                break;
            case 1:
                DkeyParamActivity.actionStart(DeviceParamActivity.this);
                break;
            default:
                break;
        }

    }

    public static void actionStart(Context context) {
        Intent intent = new Intent(context, DeviceParamActivity.class);
        context.startActivity(intent);
    }
}
