/*
 * Builds a dialog for one project's authorized zones. On view creation it reads the latest saved
 * location and shows it. It then fills a list with every permitted-blast zone followed by every
 * forbidden-blast zone from the project's authorized data. For each entry the adapter renders the
 * zone's fields and, when a location exists, checks that location against the zone's area and time
 * window, writing a verdict colored green or red. The static show passes the dialog it opened last
 * to dismiss, then sets the project id before showing, which setRecyclerView relies on.
 */
package com.belvolix.blasttools.dialogfragment;

import android.app.Activity;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.baidu.mapapi.model.LatLng;
import com.belvolix.blasttools.R;
import com.belvolix.blasttools.adapter.RecyclerViewDivider;
import com.belvolix.blasttools.location.LocationUtil;
import com.belvolix.blasttools.model.AuthorizedData;
import com.belvolix.blasttools.model.Project;
import com.belvolix.blasttools.utils.ConfigUtils;
import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog listing the permitted-blast and forbidden-blast zones of one project, each marked green
 * or red against the latest saved location when there is one.
 */
public class ProjectAuthorizedAreaDialog extends BaseDialogFragment {

    /**
     * Holds the dialog opened by the latest show call so the next call can dismiss it; being
     * static, it is shared by every caller.
     */
    private static ProjectAuthorizedAreaDialog mDialog;

    private RecyclerView recyclerView;

    /**
     * Read by setRecyclerView during onCreateView; stays 0 unless setProjectId runs before the
     * view is created.
     */
    private int mProjectId;
    /**
     * Null when no location has been saved, in which case every per-zone check in the adapter is
     * skipped.
     */
    private Location mLocation;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Android requires window features to be requested before content is added, so this comes
        // before inflating the layout.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.dialog_project_authorized_area, container);

        mLocation = ConfigUtils.getLocationLatest();
        if (mLocation != null) {

            TextView tv_location = view.findViewById(R.id.location);
            // Longitude is printed before latitude, each to five decimals; for example 116.4 and
            // 39.9 show as "116.40000, 39.90000".
            tv_location.setText(String.format("位置:%.5f, %.5f", mLocation.getLongitude(), mLocation.getLatitude()));
        }

        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        recyclerView.addItemDecoration(new RecyclerViewDivider(mActivity, LinearLayoutManager.HORIZONTAL));

        // Runs after recyclerView is assigned and configured, because setRecyclerView attaches the
        // adapter to it.
        setRecyclerView();
        return view;
    }

    private void setRecyclerView() {

        // mProjectId has to be set before the view is created; show() sets it before showing the
        // dialog.
        Project project = Project.getProject(mProjectId);

        /// 获取当前工程所有信息对象
        List list = new ArrayList<>();
        // With no authorized data the list stays empty, so the dialog shows only the location
        // line.
        AuthorizedData authorizedData = project.getAuthorizedData();
        if (authorizedData != null) {
            // Permitted zones are added first, so they appear above forbidden zones; the raw list
            // holds both bean types, which convert tells apart by instanceof.
            for (AuthorizedData.ZbqysBean.ZbqyBean zbqyBean : authorizedData.getZbqys().getZbqy()) {

                list.add(zbqyBean);
            }

            for (AuthorizedData.JbqysBean.JbqyBean jbqyBean : authorizedData.getJbqys().getJbqy()) {

                list.add(jbqyBean);
            }
        }

        /// 将信息绑定到RecyclerView
        recyclerView.setAdapter(new CommonAdapter(mActivity, R.layout.dialog_project_authorized_area_item, list) {
            @Override
            protected void convert(ViewHolder holder, Object obj, int position) {

                // Starts red; only a passing permitted zone or a forbidden zone that does not
                // apply switches it to green.
                int color = Color.rgb(0xff, 0, 0);

                if (obj instanceof AuthorizedData.ZbqysBean.ZbqyBean) {
                    AuthorizedData.ZbqysBean.ZbqyBean zbqy = (AuthorizedData.ZbqysBean.ZbqyBean) obj;
                    // Forbidden entries hide the name row, so a reused item view must have it made
                    // visible again here.
                    holder.getView(R.id.qymc).setVisibility(View.VISIBLE);
                    holder.setText(R.id.qymc, "准爆区名称:" + zbqy.getZbqymc());
                    holder.setText(R.id.qyjd, "准爆区经度:" + zbqy.getZbqyjd());
                    holder.setText(R.id.qywd, "准爆区纬度:" + zbqy.getZbqywd());
                    holder.setText(R.id.qybj, "准爆区半径:" + zbqy.getZbqybj());
                    holder.setText(R.id.qssj, "起始时间:" + zbqy.getZbqssj());
                    holder.setText(R.id.jzsj, "截止时间:" + zbqy.getZbjzsj());
                    // With no saved location there is nothing to check against, so the result
                    // line stays empty.
                    if (mLocation == null) {
                        return;
                    }

                    // LatLng takes latitude first; the zone's latitude is the zbqywd string and
                    // its longitude the zbqyjd string, both parsed as doubles.
                    LatLng locationLatLng = new LatLng(mLocation.getLatitude(), mLocation.getLongitude());
                    LatLng zoneLatLng = new LatLng(Double.parseDouble(zbqy.getZbqywd()),
                            Double.parseDouble(zbqy.getZbqyjd()));
                    // Distance to the zone center is shown in every verdict with two decimals; for
                    // example 123.456 is shown as 123.46.
                    double distance = LocationUtil.getLatLngDistance(zoneLatLng, locationLatLng);

                    // The area is checked first, and the time window only inside it. This gives
                    // three outcomes: inside and in time (green), inside but out of time (red),
                    // and outside the area (red).
                    if (AuthorizedData.
                            zbqyContains(zbqy, mLocation.getLatitude(), mLocation.getLongitude())) {

                        if (AuthorizedData.zbsjContains(zbqy, null)) {
                            holder.setText(R.id.result, String.format("当前位置符合要求(距离:%.2f米)", distance));
                            color = Color.rgb(0, 0xff, 0);

                        } else {

                            holder.setText(R.id.result, String.format("不在准爆时间内(距离:%.2f米)", distance));
                        }

                    } else {

                        holder.setText(R.id.result, String.format("不在准爆区(距离:%.2f米)", distance));
                    }

                } else if (obj instanceof AuthorizedData.JbqysBean.JbqyBean) {

                    AuthorizedData.JbqysBean.JbqyBean jbqy = (AuthorizedData.JbqysBean.JbqyBean) obj;
                    holder.getView(R.id.qymc).setVisibility(View.GONE);

                    holder.setText(R.id.qyjd, "禁爆区经度:" + jbqy.getJbqyjd());
                    holder.setText(R.id.qywd, "禁爆区纬度:" + jbqy.getJbqywd());
                    holder.setText(R.id.qybj, "禁爆区半径:" + jbqy.getJbqybj());
                    holder.setText(R.id.qssj, "起始时间:" + jbqy.getJbqssj());
                    holder.setText(R.id.jzsj, "截止时间:" + jbqy.getJbjzsj());
                    if (mLocation == null) {
                        return;
                    }

                    // A forbidden zone applies only when both its time window and its area contain
                    // the location; that case stays red, and any other case turns green.
                    if (AuthorizedData.jbsjContains(jbqy) &&
                            AuthorizedData.jbqyContains(jbqy, mLocation.getLatitude(), mLocation.getLongitude())) {

                        holder.setText(R.id.result, "符合禁爆条件");
                    } else {

                        holder.setText(R.id.result, "不符合禁爆条件");
                        color = Color.rgb(0, 0xff, 0);
                    }
                }

                // The color is applied last, after whichever branch chose it.
                TextView tv_result = holder.getView(R.id.result);
                tv_result.setTextColor(color);
            }
        });
    }

    public void setProjectId(int projectId) {

        this.mProjectId = projectId;
    }

    /**
     * Sets the project id on the new dialog before showing it, so onCreateView can load that
     * project.
     */
    public static void show(Activity activity, int projectId) {

        dismiss(mDialog);
        mDialog = new ProjectAuthorizedAreaDialog();
        mDialog.setProjectId(projectId);
        mDialog.show(activity.getFragmentManager(), "");
    }
}
