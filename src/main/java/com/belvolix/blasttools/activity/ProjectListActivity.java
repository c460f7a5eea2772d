/*
 * Shows the locally stored blasting projects in a list, filtered by a search field whose type
 * comes from a spinner. It lets the user create, edit, delete and inspect projects, and download
 * offline authorization data. Every refresh goes through setRecyclerView: it reloads all projects
 * from LitePal, filters them by the current spinner position and text, and installs a new adapter.
 * That method is triggered by typing (debounced through a Handler), by spinner changes, by dialog
 * callbacks, by download results and by NotifyDataChangedEvent posts on the EventBus.
 */
package com.belvolix.blasttools.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.blankj.utilcode.util.StringUtils;
import com.belvolix.blasttools.R;
import com.belvolix.blasttools.ZHDialog.IDialog;
import com.belvolix.blasttools.adapter.RecyclerViewDivider;
import com.belvolix.blasttools.adapter.SpinnerArrayAdapter;
import com.belvolix.blasttools.dialogfragment.BaseDialogFragment;
import com.belvolix.blasttools.dialogfragment.ProjectInfoInputDialog;
import com.belvolix.blasttools.eventbus.NotifyDataChangedEvent;
import com.belvolix.blasttools.model.Device;
import com.belvolix.blasttools.model.Project;
import com.belvolix.blasttools.server.ExceptionEngine;
import com.belvolix.blasttools.server.ServerApiDL;
import com.belvolix.blasttools.toast.ToastUtils;
import com.belvolix.blasttools.utils.ConfigUtils;
import com.blankj.utilcode.util.VibrateUtils;
import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.litepal.crud.DataSupport;

import sakura.bottommenulibrary.bottompopfragmentmenu.BottomMenuFragment;

/**
 * 爆破工程列表界面
 */
public class ProjectListActivity extends BaseActivity implements AdapterView.OnItemSelectedListener{
    /**
     * Built on the main thread with the activity, so posted search tasks run on the UI thread and
     * can touch views.
     */
    private Handler mHandler = new Handler();
    /**
     * A single reused instance, so removeCallbacks can cancel the search that is already pending
     * before a new one is posted.
     */
    private SearchTask mSearchTask = new SearchTask();
    private Spinner searchType;
    private EditText searchContent;
    private RecyclerView recyclerView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_project_list);
        setActionBar("爆破工程");
        // The isRegistered guard avoids registering twice, which EventBus rejects with an
        // exception.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
        // 初始化控件
        searchType = findViewById(R.id.searchType);
        searchContent = findViewById(R.id.searchContent);
        // 初始化搜索查询类型
        List<String> spinnerList = new ArrayList<>();
        // The order of these four entries must match the case indexes 0 to 3 in setRecyclerView;
        // inserting or reordering an entry changes which field each position searches.
        spinnerList.add("工程名称");
        spinnerList.add("合同编号");
        spinnerList.add("项目编号");
        spinnerList.add("起爆器编号");
        SpinnerArrayAdapter spinnerAdapter = new SpinnerArrayAdapter(this, spinnerList);
        searchType.setPrompt("搜索内容:");
        searchType.setAdapter(spinnerAdapter);
        // Changing the search type refreshes the list at once with the existing text.
        searchType.setOnItemSelectedListener(this);
        // 给编辑框文字变化添加监听器
        searchContent.addTextChangedListener(new TextWatcher() {
            // Although this fires before the edit is applied, the task runs 500 ms later and reads
            // the field then, so it sees the new text. Each keystroke pushes the search back, so
            // fast typing causes one refresh.
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // 延迟500毫秒执行搜索任务
                mHandler.removeCallbacks(mSearchTask);
                mHandler.postDelayed(mSearchTask, 500);
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new RecyclerViewDivider(this,
                LinearLayoutManager.HORIZONTAL));
        // The first fill happens here; later fills come only from the triggers listed above.
        setRecyclerView();
    }

    /**
     * 搜索列表数据
     */
    private class SearchTask implements Runnable {

        /**
         * Runs on the main thread via mHandler and simply rebuilds the list from the database.
         */
        @Override
        public void run() {
            setRecyclerView();
        }
    }

    /**
     * 显示recycler view
     */
    private void setRecyclerView(){
        // 设置适配器
        List<Project> list = DataSupport.order("time desc").find(Project.class);
        // Each call re-queries every Project, newest time first, and filters in memory. The
        // spinner position picks the field, and matching is a case-sensitive substring test.
        int searchNum = searchType.getSelectedItemPosition();
        String text = searchContent.getText().toString();
        // Empty search text skips filtering, so the full sorted list is shown.
        if (text.length()!=0){
            List<Project> projectList = new ArrayList<>();
            for (Project project:list) {
                String content;
                switch(searchNum){
                    case 0:
                        content = project.getGcmc();
                        break;
                    case 1:
                        content = project.getHtid();
                        break;
                    case 2:
                        content = project.getXmbh();
                        break;
                    case 3:
                        // A project matches if any of its blaster IDs contains the text. For
                        // example, with text "12" and IDs ["A12","B7"], content becomes "A12" and
                        // the project is kept. With no hit, content stays "" and fails the test
                        // because the text is non-empty.
                        content = "";
                        for (String blastCode:project.getBlasterIdList()){
                            if (blastCode.contains(text)){
                                content = blastCode;
                                break;
                            }
                        }
                        break;
                    default:
                        content = "";
                        break;
                }
                // Filtering keeps the database order, so results stay newest first.
                if (content.contains(text))projectList.add(project);
            }
            list = projectList;
        }

        // A fresh adapter is created on every refresh instead of updating data, so scroll position
        // is not kept across refreshes.
        CommonAdapter adapter = new CommonAdapter<Project>(this,
                R.layout.activity_project_list_item, list) {
            @Override
            protected void convert(ViewHolder holder,final Project project, final int position) {


                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A repeated tap that isFastClick flags is ignored, so the bottom menu is
                        // not opened twice.
                        if (isFastClick())
                            return;
                        List<String> menuList = new ArrayList<>();
                        menuList.add("删除工程");
                        menuList.add("编辑工程");
                        // The ID-list entry only appears with two or more blaster IDs; with one,
                        // the card's blasterId line already shows it.
                        if (project.getBlasterIdList().size() > 1)
                            menuList.add("起爆器编号");
                        // Offline-only entries: manual code entry when no file serial number
                        // exists, viewing when authorized JSON is stored, and downloading as
                        // described below.
                        if (!project.isOnline()) { // 如果是离线数据
                            if (StringUtils.isEmpty(project.getFileSN())){
                                menuList.add("录入管码");
                            }
                            if (!StringUtils.isEmpty(project.getAuthorizedJson())){
                                menuList.add("查看授权数据");
                            }
                            if (!project.detIsEmpty()) {
                                // Downloading is offered only when detonators exist and either the
                                // file serial number or the file path is still empty.
                                if (StringUtils.isEmpty(project.getFileSN()) || StringUtils.isEmpty(project.getFilePath()))
                                    menuList.add("下载授权数据");
                            }
                        }
                        showBottomMenu(menuList, new BottomMenuFragment.OnItemClickListener() {
                            @Override
                            public void onItemClick(TextView textView, int index) {
                                // The project is read back from whichever adapter is attached now,
                                // at the position bound when the item was drawn.
                                final Project clickedProject = ((CommonAdapter<Project>)recyclerView.getAdapter()).getDatas().get(position);
                                switch (textView.getText().toString()){
                                    case "删除工程":
                                        showAlert("确认删除?", "取消", (dialog)->{
                                            dialog.dismiss();
                                        }, "确认", (dialog)->{
                                            dialog.dismiss();
                                            // Deletion happens only after confirmation, and the
                                            // list is reloaded so the removed row disappears.
                                            clickedProject.delete();
                                            ToastUtils.successL("已经删除");
                                            setRecyclerView();
                                        });
                                        break;
                                    case "编辑工程":
                                        showProjectInfoInputDialog(clickedProject.getId());
                                        break;
                                    case "录入管码":
                                        ProjectOutsideEditActivity.actionStart(
                                                ProjectListActivity.this,"Project",clickedProject.getId());
                                        break;
                                    case "查看授权数据":
                                        DetAuthorizedActivity.actionStart(ProjectListActivity.this,clickedProject.getId());
                                        break;
                                    case "下载授权数据":
                                        // Downloading is refused outright when the detonator
                                        // factory codes differ; no server call is made.
                                        if (!clickedProject.detFactoryCodeIsSame()){
                                            showAlert("输入的雷管工厂代码不相同！", "确定", (dialog)->{
                                                dialog.dismiss();
                                            });
                                            return;
                                        }
                                        // The warning is passed as HTML markup for a red font and
                                        // must be confirmed before the download starts.
                                        showAlert("提示", "<font color = #ff0000>下载前请务必确认单位代码、管码是否正确！否则会产生预警，导致锁卡！</font>", "不下载",(dialog)->{
                                            dialog.dismiss();
                                        },"下载", (dialog)->{
                                            dialog.dismiss();
                                            detAuthorizedOffline(clickedProject);
                                        });
                                        break;
                                    case "起爆器编号":
                                        // Builds the string from the blaster IDs with a trailing
                                        // space after each one. For IDs ["A1","B2"] it becomes the
                                        // prefix plus "A1 B2 " before deleteCharAt trims the last
                                        // space.
                                        StringBuffer stringBuffer = new StringBuffer();
                                        stringBuffer.append(  "起爆器编号：");
                                        for (String blasterCode:clickedProject.getBlasterIdList()){
                                            stringBuffer.append(blasterCode + " ");
                                        }
                                        showAlert(stringBuffer.deleteCharAt(stringBuffer.length() -1).toString(), "确定", (dialog)->{
                                            dialog.dismiss();
                                        });
                                        break;
                                }
                            }
                        });
                    }
                });
                // 复用的条目可能被隐藏过，先恢复显示
                holder.getView(R.id.other).setVisibility(View.VISIBLE);
                // Online projects show the authorized coordinates and radius. A radius of 0 hides
                // that line entirely.
                if (project.isOnline()){//如果在线
                    holder.setText(R.id.model, "使用方式：在线");
                    if (project.getRadius() == 0){
                        holder.getView(R.id.other).setVisibility(View.GONE);
                    }
                    else {
                        holder.setText(R.id.other,  "授权经纬度："+project.getLongitude() + " , "
                                + project.getLatitude() + " 半径："+project.getRadius()+"米");
                    }

                }else{
                    holder.setText(R.id.model, "使用方式：离线");
                    if (StringUtils.isEmpty(project.getFileSN()))
                        holder.getView(R.id.other).setVisibility(View.GONE);
                    else {

                        // For offline projects with a serial number, an empty file path labels the
                        // data as downloaded ciphertext; otherwise it is labeled as imported.
                        if (StringUtils.isEmpty(project.getFilePath()))
                            holder.setText(R.id.other, "文件序列号："+project.getFileSN()+"(密文下载)");
                        else
                            holder.setText(R.id.other, "文件序列号："+project.getFileSN()+"(密文导入)");
                    }
                }
                holder.setText(R.id.time,  "编辑时间："+project.getTime());
                holder.setText(R.id.gcmc,  "工程名称："+project.getGcmc());
                // The empty check on each optional field shows a "not set" placeholder instead of
                // an empty value.
                if (StringUtils.isEmpty(project.getHtid()))
                    holder.setText(R.id.htid,  "合同编号："+"未设置");
                else
                    holder.setText(R.id.htid,  "合同编号："+project.getHtid());
                if (StringUtils.isEmpty(project.getXmbh()))
                    holder.setText(R.id.xmbh,  "项目编号："+"未设置");
                else
                    holder.setText(R.id.xmbh,  "项目编号："+project.getXmbh());
                holder.setText(R.id.blasterName,  "起爆器名称："+project.getBlasterNameListStr());
                holder.setText(R.id.blasterId,  "起爆器编号："+project.getBlasterIdListStr());
                if (StringUtils.isEmpty(project.getCompanyCode()))
                    holder.setText(R.id.companyCode,  "单位代码："+"未设置");
                else
                    holder.setText(R.id.companyCode,  "单位代码："+project.getCompanyCode());
            }
        };
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The listener is shared through the activity, so the view id limits refreshes to the
        // search spinner.
        switch(parent.getId()){
            case R.id.searchType:
                setRecyclerView();
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * 显示工程编辑编辑界面
     * @param id id
     */
    private void showProjectInfoInputDialog(int id){
        // Whatever the dialog returns, the list is reloaded afterward to reflect a saved or edited
        // project.
        ProjectInfoInputDialog.show(this, id, new BaseDialogFragment.DialogClickListener() {
            @Override
            public void onDialogClick(BaseDialogFragment dialog, Object o) {
                setRecyclerView();
            }
        });
    }

    /**
     * 下载授权数据
     * @param project 爆破工程
     */
    private void detAuthorizedOffline(Project project) {
        // Requests authorization for the project using its first blaster ID. The work runs on the
        // IO scheduler and results are delivered on the main thread so views can be updated.
        ServerApiDL.detAuthorizedOffline(project,project.getBlasterIdList().get(0)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Integer>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // The subscription is handed to addCompositeDisposable, and the loading
                        // dialog opens as soon as the request starts.
                        addCompositeDisposable(d);
                        showLoading("离线数据下载中");
                    }
                    @Override
                    public void onNext(Integer projectId) {
                        // The emitted integer is used as a project id to open the authorization
                        // viewer after refreshing the list.
                        setRecyclerView();
                        DetAuthorizedActivity.actionStart(ProjectListActivity.this,projectId);
                    }
                    @Override
                    public void onError(Throwable e) {
                        // Failure closes the loading dialog, refreshes the list and shows the
                        // message produced by ExceptionEngine.
                        closeDialog();
                        setRecyclerView();
                        ToastUtils.errorL(ExceptionEngine.getMessage(e));
                    }
                    @Override
                    public void onComplete() {
                        closeDialog();
                        // The download still counts as done when haveBlastArea is false; only the
                        // toast differs, and a 1000 ms vibration confirms full success.
                        if (project.haveBlastArea()){
                            ToastUtils.successL("下载成功");
                            VibrateUtils.vibrate(1000);
                        }
                        else {
                            ToastUtils.errorL("下载成功,未设置准爆区域!");
                        }
                        setRecyclerView();
                    }
                });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_add, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        if (isFastClick())
            return true;
        switch (item.getItemId()){
            case R.id.add:
                // With no saved blasters the user may skip and still reach the project dialog, or
                // go to blaster management instead.
                if (Device.getAllBlasterCount() == 0) {
                    showAlert("还未添加常用起爆器，是否添加?", "暂不", (dialog) -> {
                        dialog.dismiss();
                        // The dialog is given -1 instead of an existing project's id, as on the
                        // direct path below.
                        showProjectInfoInputDialog(-1);
                    }, "添加", (dialog) -> {
                        dialog.dismiss();
                        BlasterManageActivity.actionStart(this);
                    });
                }
                else{
                    showProjectInfoInputDialog(-1);
                }
                return true;
        }
        return false;
    }

    /**
     * 数据变动时调用
     * @param event 数据变动
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(NotifyDataChangedEvent event) {
        // Runs on the main thread because of ThreadMode.MAIN, so it can rebuild the adapter
        // directly.
        setRecyclerView();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The check runs in onStart, so it repeats each time the activity becomes visible,
        // including after returning from the settings screen with the code still empty.
        if (ConfigUtils.getCompanyCode().length() == 0){
            showAlert("请输入单位代码!", "暂不设置",
                    (dialog)->{
                dialog.dismiss();
                // Declining to set a company code closes this screen.
                this.finish();
            }, "去设置", (dialog)->{
                dialog.dismiss();
                SystemSettingActivity.actionStart(this);
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering here stops events from being delivered to a destroyed activity.
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
    }


    /**
     * Convenience launcher that needs no extras; the list always starts with an empty search.
     */
    public static void actionStart(Context context){
        Intent intent = new Intent(context, ProjectListActivity.class);
        context.startActivity(intent);
    }

}
