/*
 * A dialog fragment that lists stored projects, newest first, and reports the tapped project's id
 * to the listener. The list holds projects with non-empty authorization JSON, plus online projects
 * when isRealBlast is set, filtered by a substring in a field chosen from a spinner.
 * setRecyclerView reloads from the database each time. It runs at creation, when the search field
 * type changes, and 500 ms after typing stops, through mHandler and the single SearchTask. In
 * real-blast mode a tap first gets a location and checks it against the project's authorization.
 * It then stores the location and project id in ConfigUtils before notifying.
 */
package com.belvolix.blasttools.dialogfragment;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;

import com.baidu.mapapi.model.LatLng;
import com.belvolix.blasttools.R;
import com.belvolix.blasttools.ZHDialog.IDialog;
import com.belvolix.blasttools.adapter.RecyclerViewDivider;
import com.belvolix.blasttools.adapter.SpinnerArrayAdapter;
import com.belvolix.blasttools.location.LocationUtil;
import com.belvolix.blasttools.model.AuthorizedData;
import com.belvolix.blasttools.model.Project;
import com.belvolix.blasttools.toast.ToastUtils;
import com.belvolix.blasttools.utils.ConfigUtils;
import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import java.util.ArrayList;
import java.util.List;

import org.litepal.crud.DataSupport;

/**
 * dialog : blast project select
 */
public class BlastProjectSelectDialog extends BaseDialogFragment implements AdapterView.OnItemSelectedListener {
    private Spinner searchType;
    private EditText searchContent;
    private RecyclerView recyclerView;
    //是否为实际起爆
    private boolean isRealBlast;
    /**
     * Bound to the looper of the thread that constructs the fragment; delayed searches run there.
     */
    private Handler mHandler = new Handler();
    /**
     * One shared instance, so removeCallbacks can cancel a pending search before a new one is
     * posted.
     */
    private SearchTask mSearchTask = new SearchTask();

    private static BlastProjectSelectDialog mDialog;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.dialog_blast_project_select, container);
        searchType = view.findViewById(R.id.searchType);
        searchContent = view.findViewById(R.id.searchContent);
//searchType
        List<String> typeList = new ArrayList<>();
        // The order of these entries matches the switch indices 0 to 3 in setRecyclerView;
        // reordering one requires reordering the other.
        typeList.add("工程名称");
        typeList.add("合同编号");
        typeList.add("项目编号");
        typeList.add("起爆器编号");

        SpinnerArrayAdapter spinnerArrayAdapter = new SpinnerArrayAdapter(getActivity(), typeList);
        searchType.setPrompt("搜索内容:");
        searchType.setAdapter(spinnerArrayAdapter);

        searchType.setOnItemSelectedListener(this);
        searchContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // 先去掉查询消息
                mHandler.removeCallbacks(mSearchTask);
                // 延迟0.5秒发送消息
                mHandler.postDelayed(mSearchTask, 500);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        //recyclerView
        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(new RecyclerViewDivider(
                getActivity(), LinearLayoutManager.HORIZONTAL));
        // Initial fill, using the first search type and an empty search text.
        setRecyclerView();
        return view;
    }

    private void setRecyclerView() {
        List<Project> list;
        if (isRealBlast) {
            // LitePal fills the placeholder with the empty string, so only projects whose
            // authorizedJson is not empty match. In real-blast mode projects whose online column
            // is non-zero match too. The true flag asks LitePal to load associated data eagerly.
            list = DataSupport.where("authorizedJson !=? or online!=0", "").order("time desc").find(Project.class, true);
        } else {
            list = DataSupport.where("authorizedJson !=?", "").order("time desc").find(Project.class, true);
        }


        // The spinner position selects which project field the text is matched against.
        int type = searchType.getSelectedItemPosition();
        String content = searchContent.getText().toString();
        // With empty search text the full list is shown; otherwise matching uses String.contains,
        // which is case-sensitive, so "01" matches a project name such as "A-01".
        if (content.length() != 0) {
            List<Project> selectProjectList = new ArrayList<>();
            for (Project project : list) {
                String fieldValue = "";
                switch (type) {
                    case 0: {
                        fieldValue = project.getGcmc();
                        break;
                    }
                    case 1: {
                        fieldValue = project.getHtid();
                        break;
                    }
                    case 2: {
                        fieldValue = project.getXmbh();
                        break;
                    }
                    case 3: {
                        // The first blaster number containing the text is used. If none matches,
                        // fieldValue stays "" and the project is dropped, since "" never contains
                        // non-empty text.
                        for (String sbbh : project.getBlasterIdList()) {
                            if (sbbh.contains(content)) {
                                fieldValue = sbbh;
                                break;
                            }
                        }
                        break;
                    }
                }
                if (fieldValue.contains(content)) {
                    selectProjectList.add(project);
                }
            }
            list = selectProjectList;
        }
        // A new adapter is created on every rebuild, so item views always reflect the latest
        // query.
        recyclerView.setAdapter(new CommonAdapter<Project>
                (getActivity(), R.layout.dialog_blast_project_select_list_item, list) {

            @Override
            protected void convert(ViewHolder holder, final Project project, int position) {
                final AuthorizedData authorizedData = project.getAuthorizedData();
                // Online projects hide the time and detonator count and show the authorized circle
                // only when the radius is non-zero. Offline projects show the download time and
                // detonator count instead.
                if (project.isOnline()) {
                    holder.setText(R.id.model, "使用方式：在线");
                    holder.getView(R.id.time).setVisibility(View.GONE);
                    holder.getView(R.id.detCount).setVisibility(View.GONE);
                    if (project.getRadius() == 0) {
                        holder.getView(R.id.other).setVisibility(View.GONE);
                    } else {
                        holder.getView(R.id.other).setVisibility(View.VISIBLE);
                        holder.setText(R.id.other, "授权地点："
                                + project.getLongitude() + " , " + project.getLatitude()
                                + " 半径：" + project.getRadius() + "米");
                    }
                } else {
                    holder.setText(R.id.model, "使用方式：离线");
                    holder.getView(R.id.time).setVisibility(View.VISIBLE);
                    holder.getView(R.id.detCount).setVisibility(View.VISIBLE);
                    holder.setText(R.id.time, "下载时间：" + project.getTime());
                    // The detonator count is the size of the authorized detonator list.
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
                        // Outside real-blast mode a tap skips all checks and reports the project
                        // id directly.
                        if (isRealBlast) {
                            Location location = LocationUtil.getInstance().getLocation();
                            if (location == null) {
                                if (LocationUtil.getInstance().locationIsEnabled()) {
                                    //使用最后一次保存的定位（一天内有效）
                                    Location location_db = ConfigUtils.getLocationLatest();
                                    // A saved location is accepted when its timestamp is within 24
                                    // * 3600000 = 86,400,000 ms of now in either direction; for
                                    // example, 23 hours old is used and 25 hours old is rejected.
                                    if (location_db != null && Math.abs(System.currentTimeMillis() - location_db.getTime()) <= 24 * 3600000) {
                                        ToastUtils.warnL("定位失败,将使用最后一次定位数据");
                                        location = location_db;
                                    } else {
                                        ToastUtils.errorL("定位失败");
                                        return;
                                    }
                                } else {
                                    // With location services off, the user is offered the settings
                                    // screen and nothing is reported.
                                    mActivity.showAlert("定位功能未打开", "去设置", new IDialog.OnClickListener() {
                                        @Override
                                        public void onClick(IDialog dialog) {
                                            dialog.dismiss();
                                            LocationUtil.getInstance().showLocationSetting(getActivity());
                                        }
                                    });
                                    return;
                                }
                            }
                            if (project.isOnline()) {
                                // An online project with radius 0 has no area restriction, so any
                                // location is accepted.
                                if (project.getRadius() != 0) {
                                    //当前位置
                                    LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                                    //中心点
                                    LatLng center = new LatLng(project.getLatitudeDouble(),
                                            project.getLongitudeDouble());
                                    //准爆区域
                                    if (!LocationUtil.isInCircleArea(center, project.getRadius(), latLng)) {
                                        ToastUtils.errorL("当前地点不在准爆区域内!");
                                        return;
                                    }
                                }
                            } else {
                                //离线检测
                                String errorMsg = authorizedData.blastAreaAndTimeIsAuthorized(location.getLatitude(),
                                        location.getLongitude(), null);
                                if (errorMsg.length() != 0) {
                                    ToastUtils.errorL(errorMsg);
                                    return;
                                }

                            }
                            // Stored only after a location was obtained and passed the checks.
                            ConfigUtils.setLocationBlast(location);
                            ConfigUtils.setBlastProjectId(project.getId());
                        }
                        mListener.onDialogClick(BlastProjectSelectDialog.this,
                                project.getId());
                    }
                });
            }
        });
        // Also shown when a search leaves no matches, so each such rebuild shows the message
        // again.
        if (recyclerView.getAdapter().getItemCount() == 0) {
            ToastUtils.errorL("没有可用的爆破工程！");
        }

    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Only the search-type spinner triggers a rebuild here.
        switch (parent.getId()) {
            case R.id.searchType:
                setRecyclerView();
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    public void setRealBlast(boolean isRealBlast) {
        this.isRealBlast = isRealBlast;
    }

    private class SearchTask implements Runnable {
        @Override
        public void run() {
            setRecyclerView();
        }
    }

    /**
     * Dismisses any previous instance, then sets the mode and listener before showing, so
     * onCreateView queries with the right mode.
     */
    public static void show(Activity activity, boolean isRealBlast, DialogClickListener listener) {
        dismiss(mDialog);
        mDialog = new BlastProjectSelectDialog();
        mDialog.setRealBlast(isRealBlast);
        mDialog.setOnDialogClick(listener);
        mDialog.show(activity.getFragmentManager(), "");
    }
}
