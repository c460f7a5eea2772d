/*
 * Lets the user view, add and delete the 13-character detonator outside codes stored on either a
 * Project or a ChinaBlastOutside record, chosen by the className and id extras that actionStart
 * puts on the intent. setRecyclerView reloads the record's code list into allOutsides, sorts it
 * and builds a fresh adapter. Barcode scanning, the manual input dialog, BLE import from a blaster
 * and bulk delete each reload the record, change its list, save it and then call setRecyclerView
 * again. mCheckBoxVisible switches between browse and edit mode, and it drives both the row
 * checkboxes and the menu that onPrepareOptionsMenu inflates. A Project save is preceded by
 * clearAuthorized, while a ChinaBlastOutside save stamps its modify time first.
 */
package com.belvolix.blasttools.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.belvolix.blasttools.R;
import com.belvolix.blasttools.ZHDialog.IDialog;
import com.belvolix.blasttools.adapter.RecyclerViewDivider;
import com.belvolix.blasttools.dialogfragment.BaseDialogFragment;
import com.belvolix.blasttools.dialogfragment.ProjectOutsideManualInputDialog;
import com.belvolix.blasttools.eventbus.NotifyDataChangedEvent;
import com.belvolix.blasttools.model.Project;
import com.belvolix.blasttools.model.hxgc.ChinaBlastOutside;
import com.belvolix.blasttools.protocol.BlasterCmdUtils;
import com.belvolix.blasttools.protocol.DetBoxCode;
import com.belvolix.blasttools.protocol.DetBoxPackCode;
import com.belvolix.blasttools.server.ExceptionEngine;
import com.belvolix.blasttools.toast.ToastUtils;
import com.belvolix.blasttools.utils.CustomException;
import com.belvolix.blasttools.utils.DetUtil;
import com.belvolix.blasttools.utils.RegexpUtil;
import com.belvolix.blasttools.utils.TimeUtil;
import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class ProjectOutsideEditActivity extends BleBaseActivity {

    /**
     * Database id of the edited record; a missing extra gives 0. Together with mClassName it picks
     * which loader the other methods call.
     */
    private int mId;
    /**
     * Expected to be "Project" or "ChinaBlastOutside"; each method compares it by string equality,
     * and setRecyclerView leaves allOutsides as it was for any other value.
     */
    private String mClassName;
    private RecyclerView recyclerView;
    /**
     * Rows bound to the adapter, rebuilt from the record on each setRecyclerView call; each row
     * holds a code plus its selection flag for bulk delete.
     */
    private List<EditItem> allOutsides = new ArrayList<>();
    /**
     * True while in edit mode: row checkboxes are visible and menu_project_outside_edit_2 replaces
     * menu_project_outside_edit_1.
     */
    private boolean mCheckBoxVisible = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.only_recycler_view);
        setActionBar("录入管码");
        Intent intent = getIntent();
        mId = intent.getIntExtra("id",0);
        mClassName = intent.getStringExtra("className");
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new RecyclerViewDivider(
                this,LinearLayoutManager.HORIZONTAL));
        // Loads the record and creates the first adapter; the layout manager and divider are set
        // before this because setRecyclerView only swaps adapters.
        setRecyclerView();
    }

    /**
     * Reloads the codes from storage instead of trusting allOutsides, so every caller sees the
     * saved state. New EditItems start unselected, so a reload also drops any checkbox selection.
     */
    private void setRecyclerView(){
        if ("Project".equals(mClassName)){
            Project project = Project.getProject(mId);
            // Subtitle shows how many codes the record holds, taken from the stored list before
            // sorting.
            setActionBarSubTitle(String.format("已录入%d发",project.getFbhList().size()));
            // Cleared before refilling so repeated reloads don't duplicate rows.
            allOutsides.clear();
            for (String outside : project.getFbhList()){
                allOutsides.add(new EditItem(outside,false));
            }
        }else if ("ChinaBlastOutside".equals(mClassName)){
            ChinaBlastOutside chinaBlastOutside = ChinaBlastOutside.getChinaBlastOutside(mId);
            setActionBarSubTitle(String.format("已录入%d发",chinaBlastOutside.getOutsideList().size()));
            allOutsides.clear();
            for (String outside : chinaBlastOutside.getOutsideList()){
                allOutsides.add(new EditItem(outside,false));
            }
        }
        // Plain String ordering, so codes sort character by character, e.g. "12..." comes before
        // "34...".
        Collections.sort(allOutsides, new Comparator<EditItem>() {
            @Override
            public int compare(EditItem a, EditItem b) {
                return a.getOutside().compareTo(b.getOutside());
            }
        });
        // A new adapter is attached on every reload rather than notifying the old one, because
        // allOutsides was rebuilt.
        recyclerView.setAdapter(new CommonAdapter<EditItem>(
                this, R.layout.activity_project_outside_edit_item, allOutsides) {
            @Override
            protected void convert(ViewHolder holder, final EditItem o, int position) {
                // Shows characters 0 to 7 as plain text and characters 8 to 12 in large blue
                // through Html.fromHtml; every code must have at least 13 characters, e.g. a
                // 13-character code splits into 8 plain and 5 highlighted.
                String s = o.getOutside().substring(0,8) + String.format(
                    "<font color = #0000FF><big>%s</big></font>",
                        o.getOutside().substring(8,13));
                ((TextView)holder.getView(R.id.outside)).setText(Html.fromHtml(s));
                ((CheckBox)holder.getView(R.id.edit)).setChecked(o.isStatus());
                if (mCheckBoxVisible)
                    holder.getView(R.id.edit).setVisibility(View.VISIBLE);
                else
                    holder.getView(R.id.edit).setVisibility(View.GONE);
                // Rebound on every convert so the listener always updates the EditItem of the row
                // currently shown; that flag is what the ok action reads when deleting.
                holder.getView(R.id.edit).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        o.setStatus(((CheckBox)view).isChecked());
                    }
                });
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Initial browse-mode menu; onPrepareOptionsMenu replaces it according to the mode.
        getMenuInflater().inflate(R.menu.menu_project_outside_edit_1, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Cleared first so the two menu resources never stack; rebuilt after each
        // supportInvalidateOptionsMenu call.
        menu.clear();
        if(mCheckBoxVisible) {
            getMenuInflater().inflate(R.menu.menu_project_outside_edit_2, menu);
        }else {
            getMenuInflater().inflate(R.menu.menu_project_outside_edit_1, menu);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shared by cancel and by both outcomes of the ok action, so edit mode ends whether the delete
     * succeeded or failed.
     */
    private void exitEdit(){
        mCheckBoxVisible = false;
        for (EditItem item : allOutsides){
            // Selections are reset here, so re-entering edit mode starts with nothing checked.
            item.setStatus(false);
        }
        supportInvalidateOptionsMenu();
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    /**
     * The dialog hands back a List<String> of codes, which are merged into the stored list on a
     * background thread.
     */
    private void showManualInputDialog(){
        ProjectOutsideManualInputDialog.show(this,
                new BaseDialogFragment.DialogClickListener() {
                    @Override
                    public void onDialogClick(BaseDialogFragment dialog, Object data) {
                        // Must be non-empty, since its first entry is read for the factory check
                        // below.
                        final List<String> list = (List<String>)data;
                        Observable.create(new ObservableOnSubscribe<String>() {
                            @Override
                            public void subscribe(ObservableEmitter<String> e) throws Exception {
                                Project project = null;
                                ChinaBlastOutside chinaBlastOutside = null;
                                List<String> outsideList = null;
                                if ("Project".equals(mClassName)){
                                    project = Project.getProject(mId);
                                    outsideList = project.getFbhList();
                                }else if ("ChinaBlastOutside".equals(mClassName)){
                                    chinaBlastOutside = ChinaBlastOutside.getChinaBlastOutside(mId);
                                    outsideList = chinaBlastOutside.getOutsideList();
                                }
                                // Only the first input code is compared with the first stored
                                // code; e.g. input starting "12" against stored "34" emits a
                                // warning and completes without saving anything.
                                if (outsideList.size() > 0){
                                    //如果不是空的，就检查第一发的工厂码是否一致
                                    if (!list.get(0).substring(0,2).equals(outsideList.get(0).substring(0,2))) {
                                        // onComplete still runs afterwards, so the list is redrawn
                                        // unchanged.
                                        e.onNext("工厂代码不一致");
                                        e.onComplete();
                                        return;
                                    }
                                }
                                // Duplicates are reported one by one and skipped, while the
                                // remaining codes are still appended.
                                for (String outside : list) {
                                    if (outsideList.contains(outside)) {
                                        e.onNext("重复添加管壳码:" + outside);
                                    }else {
                                        outsideList.add(outside);
                                    }
                                }
                                if (project != null){
                                    project.clearAuthorized();
                                    project.save();
                                }else if (chinaBlastOutside != null){
                                    chinaBlastOutside.setModifyTime(TimeUtil.getCurrentTimeStringHaveDivider());
                                    chinaBlastOutside.save();
                                }
                                // Completes without onNext when every code was new, so no warning
                                // toast appears.
                                e.onComplete();
                            }
                        }).subscribeOn(Schedulers.newThread())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Observer<String>() {
                                    @Override
                                    public void onSubscribe(Disposable d) {
                                        // Registered with the base class so the work can be
                                        // disposed along with the activity.
                                        addCompositeDisposable(d);
                                        showLoading("正在保存");
                                    }

                                    @Override
                                    public void onNext(String s) {
                                        // Each emitted warning becomes a toast on the main thread.
                                        ToastUtils.warnL(s);
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        closeDialog();
                                        ToastUtils.errorL(e.getMessage());
                                    }

                                    @Override
                                    public void onComplete() {
                                        closeDialog();
                                        // Reloads from storage so the new codes appear sorted.
                                        setRecyclerView();
                                    }
                                });
                    }
                });
    }

    private void startScan() {
        // Accepts CODE_128 and QR_CODE; scanning runs in CustomScannerActivity, and the result
        // comes back through onActivityResult.
        List<String> formatList = Collections.unmodifiableList(
                Arrays.asList("CODE_128", "QR_CODE"));
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setDesiredBarcodeFormats(formatList);
        integrator.setPrompt("将盒条码放入框内");
        integrator.setOrientationLocked(false);
        integrator.setCaptureActivity(CustomScannerActivity.class);
        integrator.initiateScan();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == IntentIntegrator.REQUEST_CODE) {
            // A RESULT_CODE result from CustomScannerActivity is sent to the manual input dialog
            // instead of being parsed as a barcode.
            if (resultCode == CustomScannerActivity.RESULT_CODE){
                showManualInputDialog();
                return;
            }
            IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            if (result == null){
                return;
            }
            String strResult = result.getContents();
            if (strResult == null){
                return;
            }
            // Anything shorter than one outside code is rejected before the record is even loaded.
            if (strResult.length() < 13){
                ToastUtils.errorL("无法解析: " + strResult);
                return;
            }

            Project project = null;
            ChinaBlastOutside chinaBlastOutside = null;
            List<String> outsideList = null;
            if ("Project".equals(mClassName)){
                project = Project.getProject(mId);
                outsideList = project.getFbhList();
            }else if ("ChinaBlastOutside".equals(mClassName)){
                chinaBlastOutside = ChinaBlastOutside.getChinaBlastOutside(mId);
                outsideList = chinaBlastOutside.getOutsideList();
            }

            // An 18-character scan has its last character dropped and is tried as a 17-character
            // DetBoxPackCode; either way only an error toast follows and nothing is added.
            if (strResult.length() - 1 == 17){
                strResult = strResult.substring(0,strResult.length() - 1);
                DetBoxPackCode boxPackCode = new DetBoxPackCode(strResult);
                if (boxPackCode.isSuccess()){
                    ToastUtils.errorL("京安丹灵不支持通过箱号下载数据");
                }else {
                    ToastUtils.errorL("无法解析: " + strResult);
                }
            }else if (strResult.length() - 1 == 18){
                strResult = strResult.substring(0,strResult.length() - 1);
                DetBoxCode boxCode = new DetBoxCode(strResult);
                if (boxCode.isSuccess()){
                    ToastUtils.successL("盒条码:" + strResult);
                    List<String> boxOutsideList = boxCode.getOutsideList();
                    // Every code in the box is validated before any is added, so one invalid code
                    // rejects the whole box.
                    for (String outside: boxOutsideList){
                        if (!RegexpUtil.isValidDetOutsideCode(outside)) {
                            ToastUtils.errorL("错误的盒条码:" + strResult);
                            return;
                        }
                    }
                    // Same factory check as manual input: the box's first code against the first
                    // stored code.
                    if (outsideList.size() > 0){
                        //如果不是空的，就检查第一发的工厂码是否一致
                        if (!boxOutsideList.get(0).substring(0,2).equals(outsideList.get(0).substring(0,2))) {
                            ToastUtils.errorL("工厂代码不一致:" + strResult);
                            return;
                        }
                    }
                    // Duplicates get a warning each while new codes are appended; the record is
                    // then saved even if all were duplicates.
                    for (String outside : boxOutsideList) {
                        if (outsideList.contains(outside)) {
                            ToastUtils.warnL("重复添加管壳码:" + outside);
                        }else {
                            outsideList.add(outside);
                        }
                    }
                    if (project != null){
                        project.clearAuthorized();
                        project.save();
                    }else if (chinaBlastOutside != null){
                        chinaBlastOutside.setModifyTime(TimeUtil.getCurrentTimeStringHaveDivider());
                        chinaBlastOutside.save();
                    }

                    setRecyclerView();
                }else {
                    // Shows the raw scan contents, including the dropped last character.
                    ToastUtils.errorL("不是有效的盒条码: " + result.getContents());
                }
            }else if (strResult.length() == 13){
                if (RegexpUtil.isValidDetOutsideCode(strResult)){
                    // Duplicate check comes before the factory check, so a duplicate never reaches
                    // the mismatch error.
                    if (outsideList.contains(strResult)) {
                        ToastUtils.warnL("重复的管壳码:" + strResult);
                    } else {
                        if (outsideList.size() > 0){
                            //如果不是空的，就检查第一发的工厂码是否一致
                            if (!strResult.substring(0,2).equals(outsideList.get(0).substring(0,2))) {
                                ToastUtils.errorL("工厂代码不一致:" + strResult);
                                return;
                            }
                        }
                        // Saved right after appending, and the list is then reloaded and redrawn.
                        outsideList.add(strResult);
                        if (project != null){
                            project.clearAuthorized();
                            project.save();
                        }else if (chinaBlastOutside != null){
                            chinaBlastOutside.setModifyTime(TimeUtil.getCurrentTimeStringHaveDivider());
                            chinaBlastOutside.save();
                        }
                        setRecyclerView();
                    }
                }else {
                    ToastUtils.errorL("不是有效的管壳码: " + result.getContents());
                }
            }else {
                // Reached for lengths 14 to 17 and 20 or more.
                ToastUtils.errorL("无法解析: " + result.getContents());
            }
        } else {
            // Non-scan results go to the base class, which may handle its own requests.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Rapid repeated taps are consumed and ignored.
        if (isFastClick())
            return true;
        boolean select  = false;
        switch (item.getItemId()){
            case R.id.all:
                // Select-all toggles: if any row is unchecked all become checked, otherwise all
                // are cleared; e.g. 3 rows with 1 unchecked become all checked, and the next tap
                // clears them. With no rows select stays false and nothing changes.
                if (mCheckBoxVisible) {
                    for (EditItem item1: allOutsides){
                        if (!item1.isStatus()) {
                            select = true;
                            break;
                        }
                    }
                    for (EditItem item1: allOutsides){
                        item1.setStatus(select);
                    }
                    recyclerView.getAdapter().notifyDataSetChanged();
                }
                return true;
            case R.id.importData:
                // Starts the BLE connection; the actual import runs later from bleIsReady.
                attemptStartScanBle();
                return true;
            case R.id.scan:
                startScan();
                return true;
            case R.id.manualInput:
                showManualInputDialog();
                return true;
            case R.id.edit:
                // Edit mode is refused when there are no rows, since there would be nothing to
                // select.
                if (recyclerView.getAdapter().getItemCount() == 0){
                    ToastUtils.errorL("没有数据，无法编辑");
                    return true;
                }
                // Requests a menu rebuild so onPrepareOptionsMenu shows the menu for the new mode.
                supportInvalidateOptionsMenu();
                if (mCheckBoxVisible) {
                    mCheckBoxVisible = false;
                } else {
                    mCheckBoxVisible = true;
                }
                recyclerView.getAdapter().notifyDataSetChanged();
                return true;
            case R.id.ok:
                // Deletes the selected codes from the stored record on a background thread.
                Observable.create(new ObservableOnSubscribe<Boolean>() {
                    @Override
                    public void subscribe(ObservableEmitter<Boolean> e) throws Exception {
                        Project project = null;
                        ChinaBlastOutside chinaBlastOutside = null;
                        List<String> outsideList = null;
                        if ("Project".equals(mClassName)){
                            project = Project.getProject(mId);
                            outsideList = project.getFbhList();
                        }else if ("ChinaBlastOutside".equals(mClassName)){
                            chinaBlastOutside = ChinaBlastOutside.getChinaBlastOutside(mId);
                            outsideList = chinaBlastOutside.getOutsideList();
                        }

                        // Walks backwards so removing an entry doesn't shift the indexes still to
                        // be visited. Each selected code is removed from both the stored list and
                        // allOutsides.
                        for (int i=allOutsides.size() - 1;i>=0;i--) {
                            if (allOutsides.get(i).isStatus()) {
                                outsideList.remove(allOutsides.get(i).getOutside());
                                allOutsides.remove(allOutsides.get(i));
                            }
                        }
                        // The record is saved even when nothing was selected, so clearAuthorized
                        // or the modify time still applies.
                        if (project != null){
                            project.clearAuthorized();
                            project.save();
                        }else if (chinaBlastOutside != null){
                            chinaBlastOutside.setModifyTime(TimeUtil.getCurrentTimeStringHaveDivider());
                            chinaBlastOutside.save();
                        }

                        e.onComplete();
                    }
                }).subscribeOn(Schedulers.newThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Observer<Boolean>() {
                            @Override
                            public void onSubscribe(Disposable d) {
                                addCompositeDisposable(d);
                                showLoading("正在处理，请稍等...");
                            }

                            @Override
                            public void onNext(Boolean b) {
                            }

                            @Override
                            public void onError(Throwable e) {
                                closeDialog();
                                // Leaves edit mode on failure as well, then shows the message from
                                // ExceptionEngine.
                                exitEdit();
                                ToastUtils.error(ExceptionEngine.getMessage(e));
                            }

                            @Override
                            public void onComplete() {
                                closeDialog();
                                exitEdit();
                                // Reload after exitEdit so the rows reflect the saved list.
                                setRecyclerView();
                            }
                        });
                return true;
            case R.id.cancel:
                exitEdit();
                return true;
        }
        // Unhandled ids report the menu event as not consumed.
        return false;
    }

    @Override
    protected void bleIsReady() {
        importData();
    }

    private void importData() {
        // Runs the device exchange on a new thread in a fixed order: read version, set device
        // time, read the count, then fetch records. Each step waits for its reply before sending
        // the next.
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> e) throws Exception {
                String[] reply = bleSendAndWaitReceiver(BlasterCmdUtils.getVersion());
                // Continues only when the first reply field starts with AE02 or AG02; any other
                // value throws CustomException with code 0.
                switch (reply[0].substring(0, 4)) {
                    case "AE02":
                    case "AG02":
                        break;
                    default:
                        throw new CustomException("不支持的设备类型",0);
                }
                reply = bleSendAndWaitReceiver(BlasterCmdUtils.setDeviceTime());
                // The first reply field must be "1" for the time setting to count as successful.
                if (!reply[0].equals("1"))
                    throw new CustomException("校准设备时间失败",0);
                reply = bleSendAndWaitReceiver(BlasterCmdUtils.getSubDeviceDetCount());
                // A non-numeric reply makes parseInt throw, which reaches onError like any other
                // failure.
                int count = Integer.parseInt(reply[0]);
                importDataFromBlaster(count);
                e.onComplete();
            }
        }).subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        addCompositeDisposable(d);
                        showLoading("数据导入中");
                    }

                    @Override
                    public void onNext(String s) {
                        showLoading(s);
                    }

                    @Override
                    public void onError(Throwable e) {
                        showErrorInfo(e);
                    }

                    @Override
                    public void onComplete() {
                        // Disconnects after success; on failure, disconnecting is left to the
                        // dialog in showErrorInfo.
                        activeDisconnectBle();
                        setRecyclerView();
                        closeDialog();
                        ToastUtils.success("数据导入成功");
                    }
                });
    }

    /**
     * CustomException code 1 gets a cancel or retry choice, where retry reconnects through
     * attemptStartScanBle. Any other error gets one button that also disconnects.
     */
    private void showErrorInfo(Throwable e){
        if (e instanceof CustomException){
            if (((CustomException) e).code == 1){
                showAlert(ExceptionEngine.getMessage(e), "取消", new IDialog.OnClickListener() {
                    @Override
                    public void onClick(IDialog dialog) {
                        dialog.dismiss();
                    }
                }, "重试", new IDialog.OnClickListener() {
                    @Override
                    public void onClick(IDialog dialog) {
                        dialog.dismiss();
                        attemptStartScanBle();
                    }
                });
                return;
            }
        }
        showAlert(ExceptionEngine.getMessage(e), "确定", new IDialog.OnClickListener() {
            @Override
            public void onClick(IDialog dialog) {
                dialog.dismiss();
                activeDisconnectBle();
            }
        });
    }

    /**
     * Called from importData's background thread. Records are read in batches of five; e.g. 12
     * registered detonators are read as (0,5), (5,5), (10,2).
     */
    private void importDataFromBlaster(int blasterDetCount) throws CustomException {
        Project project = null;
        ChinaBlastOutside chinaBlastOutside = null;
        List<String> outsideList = null;
        if ("Project".equals(mClassName)){
            project = Project.getProject(mId);
            outsideList = project.getFbhList();
        }else if ("ChinaBlastOutside".equals(mClassName)){
            chinaBlastOutside = ChinaBlastOutside.getChinaBlastOutside(mId);
            outsideList = chinaBlastOutside.getOutsideList();
        }
        // Zero detonators throws before the progress display is shown.
        if (blasterDetCount == 0) {
            throw new CustomException("没有注册雷管!",0);
        }
        showProgress("数据导入中", blasterDetCount);
        int count = 0;
        int packCount = 5;
        while (count < blasterDetCount) {
            String[] reply;
            // Shrinks the final batch so the request never passes the device's count.
            if (count + packCount > blasterDetCount) {
                packCount = blasterDetCount - count;
            }
            reply = bleSendAndWaitReceiver(BlasterCmdUtils.getDetInfo(count, packCount));
            // The first reply field is a status flag; anything but "1" aborts the import.
            if (!reply[0].equals("1")) {
                throw new CustomException("读取数量超出范围",0);
            }
            // 每发雷管的记录为 7 个字段或 6 个字段
            if (reply.length == 7 * packCount + 1) {
                for (int d = 0; d < (reply.length - 1) / 7; d++) {
                    String det = reply[d * 7 + 1];
                    // Only 12- or 16-character inner codes are accepted; any other length stops
                    // the whole import.
                    if (det.length() != 12 && det.length() != 16)
                        throw new CustomException(String.format("内码长度错误(%s)", det),0);
                    // The inner code is converted by DetUtil.getOutside and must pass the same
                    // check as scanned codes.
                    String strOutSide = DetUtil.getOutside(det);
                    if (!RegexpUtil.isValidDetOutsideCode(strOutSide)) {
                        throw new CustomException("内码不能转换成管码：" + det,0);
                    }
                    // Duplicates are skipped silently here, unlike the scan and manual paths,
                    // which warn.
                    if (!outsideList.contains(strOutSide)) {
                        outsideList.add(strOutSide);
                    }
                }
            } else {
                for (int d = 0; d < (reply.length - 1) / 6; d++) {
                    String det = reply[d * 6 + 1];
                    if (det.length() != 12 && det.length() != 16){
                        throw new CustomException(String.format("内码长度错误(%s)", det),0);
                    }
                    String strOutSide = DetUtil.getOutside(det);
                    if (!RegexpUtil.isValidDetOutsideCode(strOutSide)) {
                        throw new CustomException("内码不能转换成管码：" + det,0);
                    }
                    if (!outsideList.contains(strOutSide)) {
                        outsideList.add(strOutSide);
                    }
                }
            }
            // Progress advances by the batch just read, e.g. 5, 10, then 12.
            count += packCount;
            showProgress(count);
        }
        // Saved only after all batches succeed; an exception in a later batch leaves the record
        // unsaved.
        if (project != null){
            project.clearAuthorized();
            project.save();
        }else if (chinaBlastOutside != null){
            chinaBlastOutside.setModifyTime(TimeUtil.getCurrentTimeStringHaveDivider());
            chinaBlastOutside.save();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Posted after super.onDestroy with this class's simple name, so subscribers can tell
        // which screen changed data.
        EventBus.getDefault().post(new NotifyDataChangedEvent(getClass().getSimpleName()));
    }

    /**
     * Row model: the outside code plus whether its checkbox is selected for deletion.
     */
    private class EditItem{
        private String outside;
        private boolean status;

        public EditItem(String outside, boolean status) {
            this.outside = outside;
            this.status = status;
        }

        public String getOutside() {
            return outside;
        }

        public void setOutside(String outside) {
            this.outside = outside;
        }

        public boolean isStatus() {
            return status;
        }

        public void setStatus(boolean status) {
            this.status = status;
        }
    }

    /**
     * className must be "Project" or "ChinaBlastOutside" for the screen to load a record; id is
     * that record's database id.
     */
    public static void actionStart(Context context, String className, int id){
        Intent intent = new Intent(context, ProjectOutsideEditActivity.class);
        intent.putExtra("id",id);
        intent.putExtra("className", className);
        context.startActivity(intent);
    }
}
