/*
 * Small tools menu with two grid entries, data backup and log reporting, built from parallel icon
 * and name arrays. A tap opens the matching activity, chosen by the tapped position.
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

public class SystemToolsActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.only_grid_view);
        setActionBar("辅助工具");
        gridViewInit();
    }

    private GridView gview;
    private SimpleAdapter gview_simAdapter;
    private List<Map<String, Object>> gview_dataList = new ArrayList<Map<String, Object>>();
    private int[] gview_icon = {R.mipmap.ic_action_copy, R.mipmap.ic_action_tiles_small};
    private String[] gview_iconName = {"数据备份", "日志上报"};
    private void gridViewInit() {
        gview = findViewById(R.id.gview);
        // Clearing first keeps a rebuild from duplicating the two entries.
        gview_dataList.clear();
        for (int i = 0; i < gview_icon.length; i++) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("image", gview_icon[i]);
            map.put("text", gview_iconName[i]);
            gview_dataList.add(map);
        }

        String[] from = {"image", "text"};
        int[] to = {R.id.image, R.id.text};
        gview_simAdapter = new SimpleAdapter(this, gview_dataList, R.layout.grid_view_item, from, to);
        gview.setAdapter(gview_simAdapter);
        gview.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions follow array order: 0 is backup and 1 is log, because no entry is filtered
        // out. Reordering the arrays requires updating this switch.
        switch (position) {
            case 0:
                DetInfoBackupActivity.actionStart(this);
                break;
            case 1:
                LogActivity.actionStart(this);
                break;
        }
    }

    public static void actionStart(Context context) {
        Intent intent = new Intent(context, SystemToolsActivity.class);
        context.startActivity(intent);
    }
}
