/*
 * Lists the detonators of one stored blast record. onCreate loads the record by the id in the
 * intent. If the record reports UIDs that have no outside code, it first asks the server for those
 * codes under a loading dialog, updates the record and then builds the list; otherwise it builds
 * the list at once. setRecyclerView flattens each sub-device's DetInfo entries into string maps,
 * and the adapter's convert reads them back by the same Chinese keys, so those keys must match in
 * both places. If the server call fails, an alert is shown and the list is still built from the
 * codes already stored.
 */
package com.belvolix.blasttools.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.widget.TextView;

import com.belvolix.blasttools.R;
import com.belvolix.blasttools.ZHDialog.IDialog;
import com.belvolix.blasttools.adapter.RecyclerViewDivider;
import com.belvolix.blasttools.model.BlastRecorder;
import com.belvolix.blasttools.model.BlastRecorderSubDevice;
import com.belvolix.blasttools.model.DetInfo;
import com.belvolix.blasttools.server.ExceptionEngine;
import com.belvolix.blasttools.server.SearchOutsideOrUidResult;
import com.belvolix.blasttools.server.hxgc.ServerApi;
import com.belvolix.blasttools.utils.DetUtil;
import com.belvolix.blasttools.utils.RegexpUtil;
import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BlastRecorderDetInfoActivity extends BaseActivity {
    /**
     * id is the record id passed to BlastRecorder.getBlastRecorder; a missing extra reads as 0.
     */
    public static void actionStart(Context context, int id) {
        Intent intent = new Intent(context, BlastRecorderDetInfoActivity.class);
        // The "position" extra holds the record id; a missing extra reads as 0 in onCreate.
        intent.putExtra("position", id);
        context.startActivity(intent);
    }

    private int mBlastRecorderId;
    private RecyclerView recyclerView;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.only_recycler_view);
        setActionBar("雷管列表");
        mBlastRecorderId = getIntent().getIntExtra("position", 0);
        initView();

        BlastRecorder blastRecorder = BlastRecorder.getBlastRecorder(mBlastRecorderId);
        // A server lookup is needed only when some detonators still lack an outside code.
        if (blastRecorder.getUidListForOutsideEmpty().size() > 0) {
            searchOutside();
        } else {
            setRecyclerView();
        }
    }

    private void initView() {
        recyclerView = findViewById(R.id.recyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.addItemDecoration(
                new RecyclerViewDivider(this, LinearLayoutManager.HORIZONTAL));//添加分隔线
    }

    /**
     * 设置返回Adapter
     */
    private void setRecyclerView() {
        BlastRecorder blastRecorder = BlastRecorder.getBlastRecorder(mBlastRecorderId);
        List<HashMap<String, String>> listData = new ArrayList<>();
        // The subtitle count comes from getRegDetCount, not from the number of rows built below.
        setActionBarSubTitle(String.format("共:%d发", blastRecorder.getRegDetCount()));

        for (BlastRecorderSubDevice subDevice : blastRecorder.getSubDeviceList()) {
            String sub = "";
            // The slave prefix appears only when there are two or more sub-devices. For example,
            // the second of three gets "从机2, " in front of its hole text.
            if (blastRecorder.getSubDeviceList().size() > 1) {
                int pos = blastRecorder.getSubDeviceList().indexOf(subDevice);
                sub = String.format("从机%d, ", pos + 1);
            }

            for (DetInfo det : subDevice.getDetInfos()) {
                HashMap<String, String> map = new HashMap<>();
                String uid = det.getUid();
                String outside = det.getOutside();
                String inner = det.getInner();
                int status = det.getStatus();
                map.put("UID码", uid);
                map.put("孔号", sub + det.getHole());
                map.put("内码", inner);

                // An invalid stored outside code is derived from uid and inner. If that result is
                // still invalid, the row shows "未知".
                if(!RegexpUtil.isValidDetOutsideCode(outside)){
                    outside=DetUtil.getOutside(uid,inner);
                }

                if(!RegexpUtil.isValidDetOutsideCode(outside)){
                    outside="未知";
                }
                map.put("管码", outside);

                String err = "未知";
                // 0 means normal. Values 1 to 255 are classed by their low nibble; for example,
                // 0x13 gives code 3 (未连接) and 0x25 gives code 5, shown as "异常0x25". Negative
                // values or values above 255 stay "未知".
                if (status >= 0 && status <= 0xFF) {
                    if (status == 0) err = "正常";

                    else {
                        int code = status & 0x0F;

                        if (code == 3)
                            err = "未连接";
                        else if (code == 9)
                            err = "通信异常";
                        else if (code == 4)
                            err = "雷管错误";
                        else
                            err = String.format("异常0x%02X", status);
                    }
                }
                map.put("状态", err);
                listData.add(map);
            }
        }

        CommonAdapter adapter = new CommonAdapter<HashMap<String, String>>(this,
                R.layout.activity_det_un_authorized_list_item, listData) {
            @Override
            protected void convert(ViewHolder holder, HashMap<String, String> map, final int position) {

                // Hole text with more than two "-" separated parts is labelled 编号, otherwise 孔号.
                // For example, "1-2-3" splits into 3 parts. Any slave prefix is part of the split
                // text.
                boolean isAuto = map.get("孔号").split("-").length > 2;
                if (isAuto) {
                    holder.setText(R.id.holeName, "编号：" + map.get("孔号"));
                } else {
                    holder.setText(R.id.holeName, "孔号：" + map.get("孔号"));
                }
                String outside = map.get("管码");
                String inner = map.get("内码");
                String uid = map.get("UID码");
                // A second check requires exactly 13 characters. A stored "未知" fails it, so
                // getOutside is retried and anything still not 13 long prints as "未知".
                if (outside == null || outside.length() != 13) {
                    outside = DetUtil.getOutside(uid, inner);
                }

                holder.setText(R.id.outside, "管码：" + (outside == null || outside.length() != 13 ? "未知" : outside));
                holder.setText(R.id.inner, "内码：" + inner);
                holder.setText(R.id.uid, "UID码：" + uid);
                String err = map.get("状态");
                // Every status except 正常 is wrapped in a red font tag that Html.fromHtml renders.
                if (!err.equals("正常")) {
                    err = String.format("<font color = #FF0000>%s</font>", err);
                }
                ((TextView) holder.getView(R.id.other))
                        .setText(Html.fromHtml("状态：" + err));
            }
        };

        recyclerView.setAdapter(adapter);
    }

    private void searchOutside() {
        final BlastRecorder blastRecorder = BlastRecorder.getBlastRecorder(mBlastRecorderId);
        Observable<SearchOutsideOrUidResult> observable =
                ServerApi.getOutsideFromUid(blastRecorder.getUidListForOutsideEmpty(), blastRecorder.getBlasterId());
        Observer<SearchOutsideOrUidResult> observer =
                new Observer<SearchOutsideOrUidResult>() {
                    // Registering the Disposable lets onDestroy cancel the request, and the
                    // spinner covers the wait.
                    @Override public void onSubscribe(Disposable d) {
                        BlastRecorderDetInfoActivity.this.addCompositeDisposable(d);
                        BlastRecorderDetInfoActivity.this.showLoading("查询管码...");
                    }

                    // Each result is merged into the record before the spinner is closed and the
                    // list is rebuilt from it.
                    @Override public void onNext(SearchOutsideOrUidResult t) {
                        blastRecorder.outsideUpdate(t);
                        BlastRecorderDetInfoActivity.this.closeDialog();
                        BlastRecorderDetInfoActivity.this.setRecyclerView();
                    }

                    @Override public void onError(Throwable e) {
                        // showAlert closes the loading spinner itself before showing the error,
                        // then the list is built from the codes on hand.
                        BlastRecorderDetInfoActivity.this.showAlert(ExceptionEngine.getMessage(e), "确定",
                                new IDialog.OnClickListener() {
                                    @Override public void onClick(IDialog dialog) {
                                        dialog.dismiss();
                                    }
                                });
                        BlastRecorderDetInfoActivity.this.setRecyclerView();
                    }

                    @Override public void onComplete() {

                    }
                };

        // No scheduler is set here; the BaseActivity dialog helpers called in these callbacks
        // switch to the main thread when needed.
        observable.subscribe(observer);
    }
}
