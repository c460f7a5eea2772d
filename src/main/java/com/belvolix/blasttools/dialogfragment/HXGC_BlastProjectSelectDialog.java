/*
 * Lists the current login's blast tasks that belong to a known project, newest first. Two optional
 * filters narrow the list: the project must lie within the task's radius of the current location,
 * and the current time must fall inside the task's start-end window. The two check boxes turn
 * these filters on and off, and each click rebuilds the list through setRecyclerView, which
 * resolves location and time and calls blastTaskFilt. A successful pull-to-refresh, which logs in
 * again through ServerUtils.loginAndDownload, also rebuilds the list. Tapping a row sends that
 * task's id to the listener; the dialog itself stays open.
 */
package com.belvolix.blasttools.dialogfragment;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;

import com.aspsine.swipetoloadlayout.OnRefreshListener;
import com.aspsine.swipetoloadlayout.SwipeToLoadLayout;
import com.baidu.mapapi.model.LatLng;
import com.belvolix.blasttools.CustomView.header.RefreshHeaderView;
import com.belvolix.blasttools.R;
import com.belvolix.blasttools.adapter.RecyclerViewDivider;
import com.belvolix.blasttools.location.LocationUtil;
import com.belvolix.blasttools.model.hxgc.BlastProject;
import com.belvolix.blasttools.model.hxgc.BlastTask;
import com.belvolix.blasttools.model.hxgc.LoginRecorder;
import com.belvolix.blasttools.server.ExceptionEngine;
import com.belvolix.blasttools.server.hxgc.ServerUtils;
import com.belvolix.blasttools.toast.ToastUtils;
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

public class HXGC_BlastProjectSelectDialog extends BaseDialogFragment
        implements OnRefreshListener, View.OnClickListener {

    private static HXGC_BlastProjectSelectDialog mDialog;
    private CheckBox mAddrCheckBox;
    private CheckBox mTimeCheckBox;
    private RecyclerView recyclerView;

    public HXGC_BlastProjectSelectDialog() {
        // Required empty public constructor
    }

    /**
     * Header of the swipe layout; onRefresh writes the success or failure text into it.
     */
    private RefreshHeaderView refreshHeaderView;
    private SwipeToLoadLayout swipeToLoadLayout;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.dialog_hxgc_blast_project_select, container);

        mAddrCheckBox = view.findViewById(R.id.addrCb);
        mTimeCheckBox = view.findViewById(R.id.timeCb);
        mAddrCheckBox.setOnClickListener(this);
        mTimeCheckBox.setOnClickListener(this);
        // The address filter starts on only when a location is already known; the time filter
        // always starts on.
        if (LocationUtil.getInstance().getLocation() != null) {
            mAddrCheckBox.setChecked(true);
        }
        // 默认时间过滤
        mTimeCheckBox.setChecked(true);

        swipeToLoadLayout = view.findViewById(R.id.swipeToLoadLayout);
        refreshHeaderView = view.findViewById(R.id.swipe_refresh_header);
        recyclerView = view.findViewById(R.id.swipe_target);
        //设置recyclerview显示的格式
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        //设置Item之间间隔样式
        recyclerView.addItemDecoration(new RecyclerViewDivider(getActivity(), LinearLayoutManager.HORIZONTAL));

        setRecyclerView();

        swipeToLoadLayout.setOnRefreshListener(this);
        return view;
    }

    private void setRecyclerView() {
        // 获取当前时间
        String now = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA).format(System.currentTimeMillis());
        Location location = LocationUtil.getInstance().getLocation();
        // If the address filter is on but there is no location, the box is unchecked and the
        // method returns. The list keeps its previous contents until the next click or refresh.
        if (location == null && mAddrCheckBox.isChecked()) {
            mAddrCheckBox.setChecked(false);
            ToastUtils.error("定位失败,不能进行地址过滤!");
            return;
        }
        // Null switches a filter off: a null location skips the radius test and a null time skips
        // the window test.
        blastTaskFilt(!mAddrCheckBox.isChecked() ? null : location, !mTimeCheckBox.isChecked() ? null : now);
    }

    private void blastTaskFilt(Location location, String now) {
        List<BlastTask> targetList = new ArrayList<>();
        LoginRecorder recorder = LoginRecorder.getCurrentLoginRecorder();
        // Collections.sort below reorders this list in place.
        List<BlastTask> blastTasks = recorder.getBlastTaskList();
        List<BlastProject> blastProjects = recorder.getBlastProjectList();

        // Newest tasks first
        Collections.sort(blastTasks, new Comparator<BlastTask>() {
            @Override
            public int compare(BlastTask blastTask, BlastTask blastTask2) {
                // The arguments are compared in reverse order, so tasks with a later createTime
                // come first.
                return blastTask2.getCreateTime().compareTo(blastTask.getCreateTime());
            }
        });

        for (BlastTask blastTask : blastTasks) {
            // A task is listed only if some project has a matching id. A task whose project is
            // missing never appears, whatever the filters.
            for (BlastProject blastProject : blastProjects) {
                if (!blastProject.getProjectId().equals(blastTask.getBlastProjectId())) {
                    continue;
                }
                //查询当前区域工程
                if (null != location) {
                    // Uses the project's coordinates as the centre, the task's radius as the
                    // limit, and the current position as the point tested.
                    if (!LocationUtil.isInCircleArea(new LatLng(blastProject.getLatitude(), blastProject.getLongitude()), blastTask.getRadius(), new LatLng(location.getLatitude(), location.getLongitude()))) {
                        continue;
                    }
                }
                if (null != now) {
                    // Both times pass through Utils.numberRetain before a string comparison with
                    // now. That comparison orders correctly only when both sides are digit strings
                    // of the same width and layout.
                    String startTime = Utils.numberRetain(blastTask.getStartTime());
                    String endTime = Utils.numberRetain(blastTask.getEndTime());
                    // Keeps a task when start is at or before now and end is at or after now, so
                    // both ends are inclusive.
                    if (startTime.compareTo(now) > 0 || endTime.compareTo(now) < 0) {
                        continue;
                    }
                }
                targetList.add(blastTask);
                // Stops at the first matching project, so each task is added at most once even if
                // several projects share the id.
                break;
            }
        }
        // Builds a new adapter on every call, replacing the previous list.
        recyclerView.setAdapter(new CommonAdapter(getActivity(), R.layout.dialog_hxgc_blast_project_select_item, targetList) {
            protected void convert(ViewHolder holder, Object item, int position) {
                // The listener is set inside convert, so it captures the item bound to this row,
                // and rebinding a recycled row replaces it.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        BlastTask blastTask = (BlastTask) item;
                        // Only the task id is passed; closing the dialog is left to the listener.
                        mListener.onDialogClick(HXGC_BlastProjectSelectDialog.this, blastTask.getBlastTaskId());
                    }
                });
                BlastTask blastTask = (BlastTask) item;
                holder.setText(R.id.projectName, blastTask.getProjectName());
                holder.setText(R.id.startTime, blastTask.getStartTime());
                holder.setText(R.id.endTime, blastTask.getEndTime());
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Either check box rebuilds the list using both boxes' current states.
        switch (v.getId()) {
            case R.id.addrCb:
            case R.id.timeCb:
                setRecyclerView();
                break;
        }
    }

    @Override
    public void onRefresh() {
        LoginRecorder loginRecorder = LoginRecorder.getCurrentLoginRecorder();
        // Logs in again with the stored user and password. The list is rebuilt only on completion,
        // from whatever the login recorder then holds.
        ServerUtils.loginAndDownload(loginRecorder.getUser(), loginRecorder.getPassword())
                .subscribe(new Observer<CompletableEmpty>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        // The subscription is handed to the base class's composite so it can be
                        // disposed along with the dialog's other subscriptions.
                        addCompositeDisposable(disposable);
                    }

                    @Override
                    public void onNext(CompletableEmpty completableEmpty) {
                    }

                    @Override
                    public void onComplete() {
                        setRecyclerView();
                        refreshHeaderView.setCompleteInfo("刷新成功");
                        // Stops the refresh indicator. The error path below does the same, so the
                        // spinner never stays stuck after either outcome.
                        swipeToLoadLayout.setRefreshing(false);
                    }

                    @Override
                    public void onError(Throwable e) {
                        refreshHeaderView.setCompleteInfo("数据加载失败");
                        ToastUtils.error(ExceptionEngine.getMessage(e));
                        // The list is not rebuilt on failure, so the previous rows stay visible.
                        swipeToLoadLayout.setRefreshing(false);
                    }
                });
    }

    public static void show(Activity activity, BaseDialogFragment.DialogClickListener listener){
        dismiss(mDialog);
        mDialog = new HXGC_BlastProjectSelectDialog();
        mDialog.setOnDialogClick(listener);
        mDialog.show(activity.getFragmentManager(),"");
    }
}
