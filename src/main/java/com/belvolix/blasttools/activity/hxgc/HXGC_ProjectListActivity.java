/*
 * Shows the current login's blast tasks, newest created first, keeping only tasks whose project is
 * known. Two optional filters apply: the device must be inside the task's radius around the
 * project's coordinates, and the current time must fall between the task's start and end. Each
 * checkbox click calls setRecyclerView, which reads the location and the current time and hands
 * null for any disabled filter to blastTaskFilter, which rebuilds the adapter. Pulling to refresh
 * logs in again with the stored credentials and downloads. On success it rebuilds the list the
 * same way; on failure it shows an error and keeps the old list. A row's menu opens the task's
 * authorized area and, when ChinaBlast connect is on and inner convert is off, its
 * ChinaBlastOutsideListActivity.
 */
package com.belvolix.blasttools.activity.hxgc;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.aspsine.swipetoloadlayout.OnRefreshListener;
import com.aspsine.swipetoloadlayout.SwipeToLoadLayout;
import com.baidu.mapapi.model.LatLng;
import com.belvolix.blasttools.CustomView.header.RefreshHeaderView;
import com.belvolix.blasttools.R;
import com.belvolix.blasttools.activity.BaseActivity;
import com.belvolix.blasttools.activity.ProjectAuthorizedAreaActivity;
import com.belvolix.blasttools.adapter.RecyclerViewDivider;
import com.belvolix.blasttools.location.LocationUtil;
import com.belvolix.blasttools.model.hxgc.BlastProject;
import com.belvolix.blasttools.model.hxgc.BlastTask;
import com.belvolix.blasttools.model.hxgc.LoginRecorder;
import com.belvolix.blasttools.server.ExceptionEngine;
import com.belvolix.blasttools.server.hxgc.ServerUtils;
import com.belvolix.blasttools.toast.ToastUtils;
import com.belvolix.blasttools.utils.ConfigUtils;
import com.belvolix.blasttools.utils.Utils;
import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.internal.operators.completable.CompletableEmpty;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import sakura.bottommenulibrary.bottompopfragmentmenu.BottomMenuFragment;

public class HXGC_ProjectListActivity extends BaseActivity implements OnRefreshListener, View.OnClickListener {

    private RecyclerView recyclerView;
    private SwipeToLoadLayout swipeToLoadLayout;
    private RefreshHeaderView refreshHeaderView;
    /**
     * Both settings are read once in onCreate and decide whether rows offer the "爆破任务" entry.
     */
    private boolean mChinaBlastConnectStatus;
    private boolean mDetInnerConvert;
    private CheckBox mAddrCheckBox;
    private CheckBox mTimeCheckBox;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hxgc_project_list);
        setActionBar("爆破工程");

        mChinaBlastConnectStatus = ConfigUtils.getChinaBlastConnectStatus();
        mDetInnerConvert = ConfigUtils.getDetInnerConvert();


        mAddrCheckBox = findViewById(R.id.addrCb);
        mTimeCheckBox = findViewById(R.id.timeCb);
        mAddrCheckBox.setOnClickListener(this);
        mTimeCheckBox.setOnClickListener(this);
        // The address filter starts on only if a location fix already exists; the time filter
        // always starts on.
        if (LocationUtil.getInstance().getLocation() != null){
            mAddrCheckBox.setChecked(true);
        }
        mTimeCheckBox.setChecked(true);

        swipeToLoadLayout = findViewById(R.id.swipeToLoadLayout);
        refreshHeaderView = findViewById(R.id.swipe_refresh_header);
        recyclerView = findViewById(R.id.swipe_target);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new RecyclerViewDivider(this, LinearLayoutManager.HORIZONTAL));

        setRecyclerView();

        swipeToLoadLayout.setOnRefreshListener(this);
    }

    private void setRecyclerView() {
        // Now is formatted as 14 digits, yyyyMMddHHmmss, and compared as text against the task
        // times.
        String dateStr = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA).format(System.currentTimeMillis());

        Location location = LocationUtil.getInstance().getLocation();
        // With the address filter on but no fix, the box is unchecked and the list is left
        // unchanged in this call. When the user has just checked the box, the shown list was
        // already unfiltered by address, so nothing is lost.
        if (location == null && mAddrCheckBox.isChecked()){
            mAddrCheckBox.setChecked(false);
            ToastUtils.error("定位失败,不能进行地址过滤!");
            return;
        }
        blastTaskFilter(mAddrCheckBox.isChecked()? location: null, mTimeCheckBox.isChecked()? dateStr : null);
    }

    /**
     * A null location or date disables that filter. The task list from LoginRecorder is sorted in
     * place before filtering.
     */
    private void blastTaskFilter(Location location, String date){
        List<BlastTask> filteredList = new ArrayList<>();

        LoginRecorder loginRecorder = LoginRecorder.getCurrentLoginRecorder();

        List<BlastTask> blastTaskList = loginRecorder.getBlastTaskList();
        List<BlastProject> blastProjectList = loginRecorder.getBlastProjectList();

        //先排序
        Collections.sort(blastTaskList, new Comparator<BlastTask>() {
            @Override
            public int compare(BlastTask blastTask, BlastTask t1) {
                // t1 is compared against blastTask, which reverses the order and sorts by the
                // createTime string with the newest first.
                return t1.getCreateTime().compareTo(blastTask.getCreateTime());
            }
        });

        //在过滤
        for (BlastTask blastTask: blastTaskList){
            // A task is kept only if a project with its blastProjectId passes both filters.
            // continue moves on to the next project, and break after adding keeps each task from
            // being added more than once.
            for (BlastProject blastProject: blastProjectList){
                if (blastProject.getProjectId().equals(blastTask.getBlastProjectId())){
                    //先判断区域
                    if (location != null && !LocationUtil.isInCircleArea(new LatLng(blastProject.getLatitude(), blastProject.getLongitude()), blastTask.getRadius(), new LatLng(location.getLatitude(), location.getLongitude()))){
                        continue;
                    }
                    //再判断时间
                    if (date != null){
                        String startDate = Utils.numberRetain(blastTask.getStartTime());
                        String endDate = Utils.numberRetain(blastTask.getEndTime());
                        // A task is dropped if its start sorts after now or its end sorts before
                        // now; a start or end equal to now still counts as inside.
                        if (startDate.compareTo(date) > 0||endDate.compareTo(date) < 0){
                            continue;
                        }
                    }

                    //最後添加
                    filteredList.add(blastTask);
                    break;
                }
            }
        }

        // A new adapter over filteredList replaces the old one each time, so an empty result shows
        // an empty list.
        recyclerView.setAdapter(new CommonAdapter(HXGC_ProjectListActivity.this, R.layout.activity_hxgc_project_list_item, filteredList) {
            @Override
            protected void convert(ViewHolder holder, Object o, int position) {
                final BlastTask blastTask = (BlastTask) o;

                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (isFastClick()) {
                            return;
                        }

                        List<String> menuList = new ArrayList<>();
                        menuList.add("授权区域");
                        // The task entry appears only when ChinaBlast connect is on and inner
                        // convert is off.
                        if (mChinaBlastConnectStatus && !mDetInnerConvert){
                            menuList.add("爆破任务");
                        }
                        showBottomMenu(menuList, new BottomMenuFragment.OnItemClickListener() {
                            @Override
                            public void onItemClick(TextView textView, int i) {
                                String string = textView.getText().toString();
                                switch (string) {
                                    case "授权区域":
                                        // The authorized-area screen takes the local record id,
                                        // while the task entry below passes getBlastTaskId, the
                                        // key ChinaBlastOutsideListActivity filters on.
                                        ProjectAuthorizedAreaActivity.actionStart(HXGC_ProjectListActivity.this, blastTask.getId());
                                        break;
                                    case "爆破任务":
                                        ChinaBlastOutsideListActivity.actionStart(HXGC_ProjectListActivity.this, blastTask.getBlastTaskId());
                                        break;
                                }
                            }
                        });
                    }
                });

                // Rows show the raw start and end strings, not the digit strings used for
                // filtering.
                holder.setText(R.id.projectName, blastTask.getProjectName());
                holder.setText(R.id.startTime, blastTask.getStartTime());
                holder.setText(R.id.endTime, blastTask.getEndTime());
            }
        });
    }

    @Override
    public void onClick(View view) {
        // A CheckBox toggles before its click listener runs, so setRecyclerView already sees the
        // new checked state.
        switch (view.getId()){
            case R.id.addrCb:
            case R.id.timeCb:
                setRecyclerView();
                break;

        }
    }

    @Override
    public void onRefresh() {
        // Logs in again with the current login record's stored user and password.
        LoginRecorder loginRecorder = LoginRecorder.getCurrentLoginRecorder();
        ServerUtils.loginAndDownload(loginRecorder.getUser(), loginRecorder.getPassword()).subscribe(new Observer<CompletableEmpty>() {
            @Override
            public void onSubscribe(Disposable disposable) {
                addCompositeDisposable(disposable);
            }

            @Override
            public void onNext(CompletableEmpty completableEmpty) {

            }

            @Override
            public void onError(Throwable e) {
                // On failure the old list stays; the header and toast report the error and the
                // refresh spinner is stopped.
                refreshHeaderView.setCompleteInfo("数据加载失败");
                ToastUtils.error(ExceptionEngine.getMessage(e));
                swipeToLoadLayout.setRefreshing(false);
            }

            @Override
            public void onComplete() {
                // Rebuilds from LoginRecorder.getCurrentLoginRecorder() with the current filter
                // state; the spinner is stopped on both the success and the failure path.
                setRecyclerView();
                refreshHeaderView.setCompleteInfo("刷新成功");
                swipeToLoadLayout.setRefreshing(false);
            }
        });
    }

    public static void actionStart(Context context) {
        Intent intent = new Intent(context, HXGC_ProjectListActivity.class);
        context.startActivity(intent);
    }
}
