/*
 * Lists the saved blasters, the Device rows read through LitePal sorted by time newest first, and
 * lets the user edit, delete or add them. Tapping a row opens a bottom menu. Both edit and add
 * open BlasterInfoInputDialog, whose click callback dismisses it and rebuilds the adapter with a
 * fresh query. onStart opens the add dialog whenever no blaster is stored.
 */
package com.belvolix.blasttools.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.belvolix.blasttools.R;
import com.belvolix.blasttools.adapter.RecyclerViewDivider;
import com.belvolix.blasttools.dialogfragment.BaseDialogFragment;
import com.belvolix.blasttools.dialogfragment.BlasterInfoInputDialog;
import com.belvolix.blasttools.model.Device;
import com.belvolix.blasttools.toast.ToastUtils;
import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import java.util.ArrayList;
import java.util.List;

import org.litepal.crud.DataSupport;

import sakura.bottommenulibrary.bottompopfragmentmenu.BottomMenuFragment;

public class BlasterManageActivity extends BaseActivity {
    private RecyclerView recyclerView;
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.only_recycler_view);
        setActionBar("常用起爆器");

        initView();
        setRecyclerView();
    }

    private void initView() {
        recyclerView = findViewById(R.id.recyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.addItemDecoration(
                new RecyclerViewDivider(this, LinearLayoutManager.HORIZONTAL));//添加分隔线
    }


    private void setRecyclerView() {
        // The adapter is recreated with a new query on each call, so rows saved by the input
        // dialog appear.
        CommonAdapter adapter = new CommonAdapter<Device>(this, R.layout.activity_blaster_manage_item,
                DataSupport.order("time desc").find(Device.class)) {
            @Override
            protected void convert(ViewHolder holder, Device device, final int position) {
                holder.setText(R.id.deviceName, device.getDeviceName());
                holder.setText(R.id.deviceId, device.getDeviceId());
                // The listener is set again on every bind, so it uses the position of the row's
                // latest bind.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        if (isFastClick()) return;

                        List<String> items = new ArrayList<>();
                        items.add("编辑");
                        items.add("删除");
                        showBottomMenu(items, new BottomMenuFragment.OnItemClickListener() {
                            @Override public void onItemClick(TextView textView, int itemId) {
                                CommonAdapter commonAdapter =
                                        (CommonAdapter) BlasterManageActivity.this.recyclerView.getAdapter();
                                // The device is read from the adapter's current list rather than
                                // the bound object. notifyDataSetChanged after a delete rebinds
                                // every row, so the captured positions stay in step.
                                Device device = (Device) commonAdapter.getDatas().get(position);

                                // The cases assume itemId follows the order the items were added:
                                // 0 for 编辑, 1 for 删除.
                                switch (itemId) {
                                    case 0:
                                        showBlasterInfoInputDialog(device.getId());
                                        break;

                                    case 1:
                                        // The database row and the in-memory entry are removed
                                        // separately, without querying again.
                                        device.delete();
                                        commonAdapter.getDatas().remove(position);
                                        BlasterManageActivity.this.recyclerView.getAdapter().notifyDataSetChanged();

                                        ToastUtils.successL("设备已删除");
                                        break;
                                }
                            }
                        });
                    }
                });
            }
        };

        recyclerView.setAdapter(adapter);
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_add, menu);

        return true;
    }

    @Override protected void onStart() {
        super.onStart();
        // onStart runs each time the screen becomes visible, so while no blaster is stored the add
        // dialog reopens on every return.
        if (Device.getAllBlasterCount() == 0) {
            showBlasterInfoInputDialog(-1);
        }
    }

    /**
     * -1 is passed when adding and a Device id when editing.
     */
    private void showBlasterInfoInputDialog(int blasterId) {
        BlasterInfoInputDialog.show(BlasterManageActivity.this, blasterId, new BaseDialogFragment.DialogClickListener() {
            @Override public void onDialogClick(BaseDialogFragment dialog, Object obj) {
                dialog.dismiss();
                setRecyclerView();
            }
        });
    }


    @Override public boolean onOptionsItemSelected(MenuItem item) {
        // Returning true consumes a tap that comes too soon after the last one, so it does
        // nothing.
        if (isFastClick()) return true;
        switch (item.getItemId()) {
            case R.id.add:
                showBlasterInfoInputDialog(-1);
                return true;
        }
        // Other menu items, the up button among them, are reported as unhandled and not passed to
        // super.
        return false;
    }

    public static void actionStart(Context context) {
        Intent intent = new Intent(context, BlasterManageActivity.class);
        context.startActivity(intent);
    }
}
