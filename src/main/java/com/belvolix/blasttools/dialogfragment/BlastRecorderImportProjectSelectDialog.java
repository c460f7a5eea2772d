/*
 * Shows the stored projects a blast record can be imported into and checks that the record fits
 * the chosen project before reporting it. The list is loaded from the local LitePal database when
 * the view is built. Tapping a row runs up to three checks against the BlastRecorder passed to
 * show(): the blaster id, then either the online circle area or the offline area-and-time
 * authorization. Only when every applicable check passes does the listener receive the project id.
 * If the list is empty, onStart closes the dialog straight away.
 */
package com.belvolix.blasttools.dialogfragment;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.baidu.mapapi.model.LatLng;
import com.belvolix.blasttools.R;
import com.belvolix.blasttools.adapter.RecyclerViewDivider;
import com.belvolix.blasttools.location.LocationUtil;
import com.belvolix.blasttools.model.AuthorizedData;
import com.belvolix.blasttools.model.BlastRecorder;
import com.belvolix.blasttools.model.Project;
import com.belvolix.blasttools.toast.ToastUtils;
import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import java.util.List;

import org.litepal.crud.DataSupport;

public class BlastRecorderImportProjectSelectDialog extends BaseDialogFragment {

    /**
     * Holds the most recently shown instance, so a new show() can close the previous one before
     * replacing it.
     */
    private static BlastRecorderImportProjectSelectDialog mDialog = null;

    private RecyclerView recyclerView;

    /**
     * Must be set through show() before any row is tapped, because every click check reads it.
     */
    private BlastRecorder blastRecorder = null;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        Dialog dialog = getDialog();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.only_recycler_view, container);
        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        recyclerView.addItemDecoration(new RecyclerViewDivider(mActivity, LinearLayoutManager.HORIZONTAL));
        setRecyclerView();
        return view;
    }

    private void setRecyclerView() {
        // Selects projects whose authorizedJson differs from the empty argument or whose online
        // flag is non-zero, newest time first. The true flag makes LitePal load associated models
        // eagerly, which the row binding needs.
        List<Project> list = DataSupport.where("authorizedJson !=? or online!=0", "").order("time desc").find(Project.class, true);
        recyclerView.setAdapter(new CommonAdapter<Project>(mActivity, R.layout.dialog_blast_project_select_list_item, list) {
            @Override
            protected void convert(ViewHolder holder, final Project project, int position) {
                final AuthorizedData authorizedData = project.getAuthorizedData();
                // Online rows hide the download time and detonator count. Offline rows show both
                // and always hide the area line.
                if (project.isOnline()) {
                    holder.setText(R.id.model, "使用方式：" + "在线");
                    holder.getView(R.id.time).setVisibility(View.GONE);
                    holder.getView(R.id.detCount).setVisibility(View.GONE);
                    // A radius of 0 means the online project has no area limit, so the coordinate
                    // line is hidden. The click handler skips the area check in the same case.
                    if (project.getRadius() == 0) {
                        holder.getView(R.id.other).setVisibility(View.GONE);
                    } else {
                        holder.getView(R.id.other).setVisibility(View.VISIBLE);
                        holder.setText(R.id.other, "授权经纬度：" + project.getLongitude() + " , "
                                + project.getLatitude() + " 半径：" + project.getRadius() + "米");
                    }
                } else {
                    holder.setText(R.id.model, "使用方式：" + "离线");
                    holder.getView(R.id.time).setVisibility(View.VISIBLE);
                    holder.getView(R.id.detCount).setVisibility(View.VISIBLE);
                    holder.setText(R.id.time, "下载时间：" + project.getTime());
                    // Offline rows read the detonator count from the authorization data, so they
                    // rely on getAuthorizedData() being non-null.
                    holder.setText(R.id.detCount, "雷管数量：" + authorizedData.getLgs().getLg().size());
                    holder.getView(R.id.other).setVisibility(View.GONE);
                }

                holder.setText(R.id.gcmc, "工程名称：" + project.getGcmc());
                holder.setText(R.id.xmbh, "项目编号：" + project.getXmbh());
                holder.setText(R.id.htid, "合同编号：" + project.getHtid());
                holder.setText(R.id.blasterName, "起爆器名称：" + project.getBlasterNameListStr());
                holder.setText(R.id.blasterId, "起爆器编号：" + project.getBlasterIdListStr());

                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // An empty blaster id list skips this check. Otherwise the record's
                        // blaster id must appear in the list. For example, with ids ["A","B"] and
                        // a record from "C", indexOf returns -1, so an error is shown and nothing
                        // is reported.
                        if (project.getBlasterIdList().size() > 0) {
                            int index = project.getBlasterIdList().indexOf(blastRecorder.getBlasterId());
                            if (index < 0) {
                                ToastUtils.errorL("起爆器编号不一致");
                                return;
                            }
                        }

                        if (project.isOnline()) {
                            if (project.getRadius() != 0) {
                                // LatLng takes latitude first. The project point is the centre of
                                // the circle and the radius is the metre value shown in the row.
                                LatLng blastPoint = new LatLng(blastRecorder.getLatitudeDouble(), blastRecorder.getLongitudeDouble());
                                LatLng projectPoint = new LatLng(project.getLatitudeDouble(), project.getLongitudeDouble());
                                if (!LocationUtil.isInCircleArea(projectPoint, project.getRadius(), blastPoint)) {
                                    ToastUtils.errorL("起爆地点不在准爆区域内!");
                                    return;
                                }
                            }
                        } else {
                            // An empty message means the record's place and blast time are
                            // authorized. Any other text is shown to the user and blocks the
                            // selection.
                            String msg = authorizedData.blastAreaAndTimeIsAuthorized(blastRecorder.getLatitudeDouble(), blastRecorder.getLongitudeDouble(), blastRecorder.getBlastTime());
                            if (msg.length() != 0) {
                                ToastUtils.errorL(msg);
                                return;
                            }
                        }
                        // The listener receives the project's database id, not the Project object.
                        mListener.onDialogClick(BlastRecorderImportProjectSelectDialog.this, project.getId());
                    }
                });
            }
        });
    }

    private void setBlastRecorder(BlastRecorder blastRecorder) {
        this.blastRecorder = blastRecorder;
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart runs after onCreateView has set the adapter, so the adapter is present here.
        // With zero projects the user gets a toast and the dialog closes instead of showing an
        // empty list.
        if (recyclerView.getAdapter().getItemCount() <= 0) {
            ToastUtils.error("没有可选工程!");
            dismiss();
        }
    }

    /**
     * Each call builds a fresh dialog for the given record and listener. The previously shown
     * instance is passed to the base dismiss helper first.
     */
    public static void show(Activity activity, BlastRecorder blastRecorder, DialogClickListener listener) {
        dismiss(mDialog);
        mDialog = new BlastRecorderImportProjectSelectDialog();
        mDialog.setBlastRecorder(blastRecorder);
        mDialog.setOnDialogClick(listener);
        mDialog.show(activity.getFragmentManager(), "");
    }
}
