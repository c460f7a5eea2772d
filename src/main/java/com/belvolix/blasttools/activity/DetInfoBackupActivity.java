/*
 * Lists detonator-data backups stored in the local LitePal database and moves them between the
 * phone and a blaster device over Bluetooth. Importing asks the device for its version, sets its
 * time, reads its registered detonators in batches of at most five using a byte layout chosen by
 * the version prefix, and saves them as a new backup. Exporting reloads a chosen backup, checks it
 * against the device version, wipes the device after an optional overwrite prompt, writes the
 * records back in the matching layout and then sends a save command. Both tasks run on a new
 * RxJava thread with results delivered on the main thread. They share the mDetInfoBackup field and
 * the mTaskStage flag, which is set before each bleStart call here and read by bleIsReady to pick
 * the task; failures end in showErrorInfo.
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
import com.belvolix.blasttools.ZHDialog.IDialog;
import com.belvolix.blasttools.adapter.RecyclerViewDivider;
import com.belvolix.blasttools.model.DetInfo;
import com.belvolix.blasttools.model.DetInfoBackup;
import com.belvolix.blasttools.protocol.BlasterCmdUtils;
import com.belvolix.blasttools.protocol.CmdContent;
import com.belvolix.blasttools.server.ExceptionEngine;
import com.belvolix.blasttools.toast.ToastUtils;
import com.belvolix.blasttools.utils.CustomException;
import com.belvolix.blasttools.utils.Utils;
import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.litepal.crud.DataSupport;

import sakura.bottommenulibrary.bottompopfragmentmenu.BottomMenuFragment;

/**
 * Relies on BleBaseActivity for the connection and dialog helpers used throughout (bleStart,
 * bleSendAndWaitReceiver, activeDisconnectBle, showAlert, showProgress).
 */
public class DetInfoBackupActivity extends BleBaseActivity {

    private RecyclerView recyclerView;

    private enum TaskStage{
        IMPORT_DATA,
        EXPORT_DATA
    }

    /**
     * Defaults to import; it is set to EXPORT_DATA only from a list item's menu, and back to
     * IMPORT_DATA from the add action. The retry buttons in showBleError and showErrorInfo call
     * bleStart without touching it, so a retry repeats whichever task was last chosen.
     */
    private TaskStage mTaskStage = TaskStage.IMPORT_DATA;

    /**
     * Holds the backup being built during import, or the one chosen for export or delete. The list
     * click sets it on the main thread and the worker threads of importData and exportData replace
     * it, so it refers to whatever task touched it last.
     */
    private DetInfoBackup mDetInfoBackup;
    /**
     * Answer of showDeleteConfirm: 0 while waiting, 1 for overwrite, 2 for cancel. volatile makes
     * the UI-thread write visible to the worker thread that polls it.
     */
    private volatile int waitSelect = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.only_recycler_view);
        setActionBar("数据备份");
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new RecyclerViewDivider(this,0));
        // The list is built once here; reloads after a delete, an import or an error dialog
        // rebuild the whole adapter.
        setRecyclerView();
    }

    /**
     * Replaces the adapter with a fresh query on every call instead of updating the old one, so
     * any database change shows once this runs. The query sorts by the time text descending;
     * importData writes the zero-padded yyyy-MM-dd HH:mm:ss form, so for those rows text order
     * matches time order, newest first.
     */
    private void setRecyclerView(){
        recyclerView.setAdapter(new CommonAdapter<DetInfoBackup>(DetInfoBackupActivity.this,R.layout.activity_det_info_backup_item,
                DataSupport.order("time desc").find(DetInfoBackup.class)) {
            @Override
            protected void convert(ViewHolder holder, final DetInfoBackup detInfoBackup, int position) {
                holder.setText(R.id.time, "备份时间：" + detInfoBackup.getTime());
                holder.setText(R.id.detType, "雷管类型：" + DetInfoBackup.getDetTypeStr(detInfoBackup.getDeviceVerision(), detInfoBackup.getDetType()));
                holder.setText(R.id.detCount, "雷管数量：" + detInfoBackup.getRegDetCount());
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (isFastClick()) {
                            return;
                        }
                        // Remembered here so the menu and confirm callbacks, and later exportData,
                        // act on the tapped backup.
                        mDetInfoBackup = detInfoBackup;
                        List<String> strList = new ArrayList<>();
                        strList.add("导出数据");
                        strList.add("删除数据");
                        showBottomMenu(strList, new BottomMenuFragment.OnItemClickListener() {
                            @Override
                            public void onItemClick(TextView textView, int position) {
                                // Position 0 is the first string added (export), position 1 the
                                // second (delete).
                                switch (position) {
                                    case 0:
                                        mTaskStage = TaskStage.EXPORT_DATA;
                                        // Export needs the device, so it goes through the
                                        // Bluetooth start path; the delete below is purely local.
                                        bleStart();
                                        break;
                                    case 1:
                                        showAlert("确认删除?", "取消", new IDialog.OnClickListener() {
                                            @Override
                                            public void onClick(IDialog dialog) {
                                                dialog.dismiss();
                                            }
                                        }, "确认", new IDialog.OnClickListener() {
                                            @Override
                                            public void onClick(IDialog dialog) {
                                                dialog.dismiss();
                                                // Deletes the row and rebuilds the list; no device
                                                // connection is opened.
                                                mDetInfoBackup.delete();
                                                ToastUtils.success("已删除");
                                                setRecyclerView();
                                            }
                                        });
                                        break;
                                }
                            }
                        });
                    }
                });
            }
        });
        // Runs right after the adapter is set, so the empty-list toast appears on start and after
        // any reload that finds no backups.
        if (recyclerView.getAdapter().getItemCount() == 0){
            ToastUtils.infoL("没有数据");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_add, menu);
        return true;
    }

    @Override
    protected void bleIsReady() {
        // Dispatches on the stage stored by whichever caller last invoked bleStart.
        switch (mTaskStage){
            case IMPORT_DATA:
                importData();
                break;
            case EXPORT_DATA:
                exportData();
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (isFastClick()) {
            return true;
        }
        if (item.getItemId() == R.id.add) {
            mTaskStage = TaskStage.IMPORT_DATA;
            bleStart();
            return true;
        }
        return false;
    }

    /**
     * Runs the whole import inside subscribe on a new thread; success completes the observable and
     * any thrown exception, CustomException or otherwise, reaches onError.
     */
    private void importData(){
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> e) throws Exception {
                // Starts from a new, cleared backup each time, so a retry after a failure never
                // mixes in records from the failed attempt.
                mDetInfoBackup = new DetInfoBackup();
                mDetInfoBackup.clear();
                // version[0] decides both whether the device is accepted and which parser runs; a
                // reply shorter than four characters makes substring throw, which reaches onError
                // like any other failure.
                String[] version = bleSendAndWaitReceiver(BlasterCmdUtils.getVersion());
                mDetInfoBackup.setDeviceVerision(version[0]);
                switch (version[0].substring(0,4)){
                    case "AG01":
                    case "AE01":
                    case "AE02":
                    case "AG02":
                        // Any reply other than "1" aborts with code 0, so the error dialog offers
                        // only a single button.
                        String[] ret = bleSendAndWaitReceiver(BlasterCmdUtils.setDeviceTime());
                        if (!ret[0].equals("1")) {
                            throw new CustomException("校准设备时间失败!", 0);
                        }
                        // Reply field 0 is the registered count and field 2 the detonator type; a
                        // non-numeric field throws NumberFormatException, reported through
                        // onError.
                        String[] detCountStr = bleSendAndWaitReceiver(BlasterCmdUtils.getSubDeviceDetCount());
                        mDetInfoBackup.setRegDetCount(Integer.parseInt(detCountStr[0]));
                        mDetInfoBackup.setDetType(Integer.parseInt(detCountStr[2]));
                        switch (mDetInfoBackup.getDeviceVerision().substring(0, 4)) {
                            case "AG01":
                                importDataFromBlasterForAG01();
                                break;
                            case "AE01":
                            case "AG02":
                                importDataFromBlasterForAE01();
                                break;
                            case "AE02":
                                importDataFromBlasterForAE02();
                                break;
                            default:
                                throw new CustomException("不支持的软件版本：" + mDetInfoBackup.getDeviceVerision(), 0);
                        }
                        // The stamp uses the phone clock after the read finishes, in the fixed
                        // format that setRecyclerView's text ordering relies on.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
                        mDetInfoBackup.setTime(sdf.format(System.currentTimeMillis()));
                        // Records are saved before the backup row; if either save throws,
                        // onComplete is not reached and the error dialog is shown instead.
                        DataSupport.saveAll(mDetInfoBackup.getDetInfoList());
                        mDetInfoBackup.saveThrows();
                        e.onComplete();
                        break;
                    default:
                        throw new CustomException("设备类型错误!", 0);
                }
            }
        }).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<String>() {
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
                // The list reloads here on success; on failure it is reloaded from the error
                // dialog's button instead.
                activeDisconnectBle();
                setRecyclerView();
                closeDialog();
                ToastUtils.success("数据导入成功");
            }
        });
    }

    /**
     * Reads the registered detonators in batches of at most five, each reply being two leading
     * values followed by 15 values per detonator, then fetches the hole-number table. With 12
     * registered the requests are (0,5), (5,5), (10,2), and the last reply must hold 2*15+2 = 32
     * values.
     */
    private void importDataFromBlasterForAG01() throws CustomException {
        // A zero count is an error rather than an empty backup, so an import with no registered
        // detonators saves nothing.
        if (mDetInfoBackup.getRegDetCount() == 0) {
            throw new CustomException("没有注册雷管!", 0);
        }
        showProgress("数据导入中", mDetInfoBackup.getRegDetCount());
        // Clearing makes size() the read offset: the loop uses the list length as the next start
        // index, so each appended record advances it.
        mDetInfoBackup.getDetInfoList().clear();
        while (mDetInfoBackup.getDetInfoList().size() < mDetInfoBackup.getRegDetCount()) {
            int detCount = 5;
            int start = mDetInfoBackup.getDetInfoList().size();
            if (start + detCount > mDetInfoBackup.getRegDetCount()) {
                detCount = mDetInfoBackup.getRegDetCount() - start;
            }
            CmdContent content = bleSendAndWaitReceiverCmdContent(BlasterCmdUtils.getDetInfoByHex(start, detCount));
            int[] ints = Utils.byteArraysToIntArrays(content.getData());
            // A length mismatch, or first two values other than 49 and 13, aborts the whole import
            // before anything is saved.
            if (ints.length != detCount * 15 + 2 || ints[0] != 49 || ints[1] != 13) {
                throw new CustomException("读取数量超出范围", 0);
            }
            for (int i = 0; i < detCount; i++) {
                int[] unitDet = Arrays.copyOfRange(ints, i * 15 + 2, (i + 1) * 15 + 2);
                DetInfo detInfo = new DetInfo();
                // The inner code is the first 12 hex characters, i.e. the unit's first 6 values;
                // the AG01 export copies exactly 6 bytes back.
                detInfo.setInner(Utils.bytesToHexString(Utils.intArraysToByteArrays(unitDet)).substring(0,12));
                // The hole text is a 16-bit big-endian number from values 6-7 plus a sub-index
                // from value 8, e.g. 0x01,0x02,0x03 gives "258-3".
                detInfo.setHole(String.format("%d-%d",(unitDet[6]<<8) + unitDet[7], unitDet[8]));
                // Frequency is 24-bit big-endian from values 9-11, e.g. 0x01,0x02,0x03 gives
                // 66051; delay is 16-bit from 12-13 and status is value 14.
                detInfo.setFreq((unitDet[9]<<16) + (unitDet[10]<<8) + unitDet[11]);
                detInfo.setDelay((unitDet[12]<<8) + unitDet[13]);
                detInfo.setStatus(unitDet[14]);
                mDetInfoBackup.getDetInfoList().add(detInfo);
            }
            showProgress(mDetInfoBackup.getDetInfoList().size());
        }
        // The table is stored value by value in reply order, so the export can narrow each back to
        // a byte in the same order.
        CmdContent content = bleSendAndWaitReceiverCmdContent(BlasterCmdUtils.getDetHoleNumber());
        List<Integer> holeNumberList = new ArrayList<>();
        for (int i = 0; i < content.getData().length; i++) {
            holeNumberList.add((int) content.getData()[i]);
        }
        mDetInfoBackup.setHoleNumberList(holeNumberList);
    }

    /**
     * Same batch loop as the AG01 reader but with 17-value units: the 8-byte inner code (16 hex
     * characters) moves every later field two places right, e.g. hole from values 8-10 and status
     * at 16. Used for both AE01 and AG02 devices.
     */
    private void importDataFromBlasterForAE01() throws CustomException {
        if (mDetInfoBackup.getRegDetCount() == 0) {
            throw new CustomException("没有注册雷管!", 0);
        }
        showProgress("数据导入中", mDetInfoBackup.getRegDetCount());
        mDetInfoBackup.getDetInfoList().clear();
        while (mDetInfoBackup.getDetInfoList().size() < mDetInfoBackup.getRegDetCount()) {
            int detCount = 5;
            int start = mDetInfoBackup.getDetInfoList().size();
            if (start + detCount > mDetInfoBackup.getRegDetCount()) {
                detCount = mDetInfoBackup.getRegDetCount() - start;
            }
            CmdContent content = bleSendAndWaitReceiverCmdContent(BlasterCmdUtils.getDetInfoByHex(start, detCount));
            int[] ints = Utils.byteArraysToIntArrays(content.getData());
            if (ints.length != detCount * 17 + 2 || ints[0] != 49 || ints[1] != 13) {
                throw new CustomException("读取数量超出范围", 0);
            }
            for (int i = 0; i < detCount; i++) {
                int[] unitDet = Arrays.copyOfRange(ints, i * 17 + 2, (i + 1) * 17 + 2);
                DetInfo detInfo = new DetInfo();
                detInfo.setInner(Utils.bytesToHexString(Utils.intArraysToByteArrays(unitDet)).substring(0, 16));
                detInfo.setHole(String.format("%d-%d", (unitDet[8] << 8) + unitDet[9], unitDet[10]));
                detInfo.setFreq((unitDet[11] << 16) + (unitDet[12] << 8) + unitDet[13]);
                detInfo.setDelay((unitDet[14] << 8) + unitDet[15]);
                detInfo.setStatus(unitDet[16]);
                mDetInfoBackup.getDetInfoList().add(detInfo);
            }
            showProgress(mDetInfoBackup.getDetInfoList().size());
        }
        CmdContent content = bleSendAndWaitReceiverCmdContent(BlasterCmdUtils.getDetHoleNumber());
        List<Integer> holeNumberList = new ArrayList<>();
        for (int i = 0; i < content.getData().length; i++) {
            holeNumberList.add((int) content.getData()[i]);
        }
        mDetInfoBackup.setHoleNumberList(holeNumberList);
    }

    /**
     * Probes one record to choose the layout, then reads in batches of five. With 20-value units
     * the hole is area-hole-position, a fixed 400 records are read regardless of the registered
     * count, and no hole-number table is fetched; with 18-value units the registered count is used
     * and the table is read as for the other versions.
     */
    private void importDataFromBlasterForAE02() throws CustomException {
        if (mDetInfoBackup.getRegDetCount() == 0) {
            throw new CustomException("没有注册雷管!", 0);
        }
        int detUnitCount = 0;
        int totalDetCount = 0;
        // 由第一发雷管的应答长度判断每发雷管的数据长度：20 字节（区-孔-位）或 18 字节
        CmdContent content = bleSendAndWaitReceiverCmdContent(BlasterCmdUtils.getDetInfoByHex(0, 1));
        int[] ints = Utils.byteArraysToIntArrays(content.getData());
        // 22 is one 20-value unit plus the two leading values; 20 is one 18-value unit plus two.
        if (ints.length == 22 && ints[0] == 49 && ints[1] == 13) {
            detUnitCount = 20;
            // 400 records means 80 batch requests of five.
            totalDetCount = 400;
        } else if (ints.length == 20 && ints[0] == 49 && ints[1] == 13) {
            detUnitCount = 18;
            totalDetCount = mDetInfoBackup.getRegDetCount();
        } else {
            throw new CustomException("返回数据异常", 0);
        }

        showProgress("数据导入中", totalDetCount);
        mDetInfoBackup.getDetInfoList().clear();
        while (mDetInfoBackup.getDetInfoList().size() < totalDetCount) {
            int detCount = 5;
            int start = mDetInfoBackup.getDetInfoList().size();
            if (start + detCount > totalDetCount) {
                detCount = totalDetCount - start;
            }
            content = bleSendAndWaitReceiverCmdContent(BlasterCmdUtils.getDetInfoByHex(start, detCount));
            ints = Utils.byteArraysToIntArrays(content.getData());
            // Each batch re-checks its length against the layout chosen by the probe, so a reply
            // in the other layout fails the import.
            if (detUnitCount == 20 && ints.length == detCount * detUnitCount + 2 && ints[0] == 49 && ints[1] == 13) {
                for (int i = 0; i < detCount; i++) {
                    int[] unitDet = Arrays.copyOfRange(ints, i * detUnitCount + 2, (i + 1) * detUnitCount + 2);
                    DetInfo detInfo = new DetInfo();
                    detInfo.setInner(Utils.bytesToHexString(Utils.intArraysToByteArrays(unitDet)).substring(0, 16));
                    // Area is 16-bit from values 8-9, hole 16-bit from 10-11 and position value
                    // 12, e.g. 0,1,0,2,3 gives "1-2-3".
                    detInfo.setHole(String.format("%d-%d-%d", (unitDet[8] << 8) + unitDet[9], (unitDet[10] << 8) + unitDet[11], unitDet[12]));
                    detInfo.setFreq((unitDet[13] << 16) + (unitDet[14] << 8) + unitDet[15]);
                    // Delay is 24-bit big-endian in tenths, e.g. 0x00,0x01,0xF4 = 500 gives 50.0;
                    // the AE02 export multiplies by 10 to restore the count.
                    detInfo.setDelay(((unitDet[16] << 16) + (unitDet[17] << 8) + unitDet[18]) / 10.0);
                    detInfo.setStatus(unitDet[19]);
                    mDetInfoBackup.getDetInfoList().add(detInfo);
                }
            } else if (detUnitCount == 18 && ints.length == detCount * detUnitCount + 2 && ints[0] == 49 && ints[1] == 13) {
                for (int i = 0; i < detCount; i++) {
                    int[] unitDet = Arrays.copyOfRange(ints, i * detUnitCount + 2, (i + 1) * detUnitCount + 2);
                    DetInfo detInfo = new DetInfo();
                    detInfo.setInner(Utils.bytesToHexString(Utils.intArraysToByteArrays(unitDet)).substring(0, 16));
                    detInfo.setHole(String.format("%d-%d", (unitDet[8] << 8) + unitDet[9], unitDet[10]));
                    detInfo.setFreq((unitDet[11] << 16) + (unitDet[12] << 8) + unitDet[13]);
                    detInfo.setDelay(((unitDet[14] << 16) + (unitDet[15] << 8) + unitDet[16]) / 10.0);
                    detInfo.setStatus(unitDet[17]);
                    mDetInfoBackup.getDetInfoList().add(detInfo);
                }
            } else {
                throw new CustomException("读取数量超出范围", 0);
            }
            showProgress(mDetInfoBackup.getDetInfoList().size());
        }
        if (detUnitCount != 20) {
            List<Integer> holeNumberList = new ArrayList<>();
            content = bleSendAndWaitReceiverCmdContent(BlasterCmdUtils.getDetHoleNumber());
            for (int i = 0; i < content.getData().length; i++) {
                holeNumberList.add((int) content.getData()[i]);
            }
            mDetInfoBackup.setHoleNumberList(holeNumberList);
        } else {
            // A null table marks the 20-value layout; exportDataToBlasterForAE02 tests exactly
            // this null to pick its write layout and to skip sending hole numbers.
            mDetInfoBackup.setHoleNumberList(null);
        }
    }

    /**
     * Writes the selected backup to the connected device: version check, time set, optional
     * overwrite prompt, wipe, per-version write, then a save command. Wipe and save failures carry
     * code 1, so showErrorInfo offers a retry for them.
     */
    private void exportData(){
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> e) throws Exception {
                // LitePal's eager flag also loads the backup's associated detonator records, which
                // the writers below read.
                mDetInfoBackup = DataSupport.find(DetInfoBackup.class,mDetInfoBackup.getId(),true);
                String[] ret = bleSendAndWaitReceiver(BlasterCmdUtils.getVersion());
                String version = ret[0];
                // A rejected version stops the export after only the version query has been sent.
                if (!mDetInfoBackup.detInfoFormatIsPass(version)) { //版本验证
                    throw new CustomException("设备类型不同", 0);
                }
                ret = bleSendAndWaitReceiver(BlasterCmdUtils.setDeviceTime());
                if (!ret[0].equals("1")) {
                    throw new CustomException("校准设备时间失败", 0);
                }
                ret = bleSendAndWaitReceiver(BlasterCmdUtils.getSubDeviceDetCount());
                // Only a device that already holds detonators triggers the prompt; cancel throws
                // code 2, which showErrorInfo handles like any non-1 code with a single button.
                if (Integer.parseInt(ret[0]) != 0){
                    if (!showDeleteConfirm()) {
                        throw new CustomException("已经取消",2);
                    }
                }
                // The wipe runs even when the device reported zero detonators.
                ret = bleSendAndWaitReceiver(BlasterCmdUtils.setDeviceDeleteAllDetInfo());
                if (!ret[0].equals("1")) {
                    throw new CustomException("设备删除数据失败", 1);
                }
                // Dispatch uses the live device version, not the stored one; the stored version
                // only appears in the error text.
                switch (version.substring(0,4)){
                    case "AE01":
                    case "AG02":
                        exportDataToBlasterForAE01();
                        break;
                    case "AG01":
                        exportDataToBlasterForAG01();
                        break;
                    case "AE02":
                        exportDataToBlasterForAE02();
                        break;
                    default:
                        throw new CustomException("不支持的软件版本：" + mDetInfoBackup.getDeviceVerision(), 0);
                }
                // Any batch failure throws before this point, so the save command is sent only
                // after every batch was answered with "1".
                ret = bleSendAndWaitReceiver(BlasterCmdUtils.setDeviceSaveDetInfo());
                if (!ret[0].equals("1")) {
                    throw new CustomException("设备保存数据失败", 1);
                }
                e.onComplete();
            }
        }).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<String>() {
            @Override
            public void onSubscribe(Disposable d) {
                addCompositeDisposable(d);
                showLoading("正在导出数据");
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
                // Unlike import, success does not reload the list because the database is
                // unchanged.
                activeDisconnectBle();
                closeDialog();
                ToastUtils.success("数据导出成功");
            }
        });
    }

    /**
     * Sends the hole-number table first, then the records in batches of at most five, each batch
     * being a 3-byte header (start index high, low, count) followed by 15 bytes per detonator in
     * the order the AG01 reader parses. The record count comes from the backup's registered count,
     * and records are taken from the list by index.
     */
    private void exportDataToBlasterForAG01() throws CustomException {
        showLoading("正在导出数据");
        // The payload is the text "0\r", the table length, "\r", then the raw table; ISO-8859-1
        // maps each byte to exactly one char in the range 0-255.
        String holeNumberStr = String.format("0\r%d\r", mDetInfoBackup.getHoleNumberList().size());
        byte[] holeNumberByteArray = new byte[mDetInfoBackup.getHoleNumberList().size()];
        for (int i = 0; i < mDetInfoBackup.getHoleNumberList().size(); i++) {
            // Narrowing keeps the low 8 bits of each stored value.
            holeNumberByteArray[i] = (byte) (int) mDetInfoBackup.getHoleNumberList().get(i);
        }
        String[] ret = bleSendAndWaitReceiver(BlasterCmdUtils.setDetHoleNumber(holeNumberStr + new String(holeNumberByteArray, StandardCharsets.ISO_8859_1)));
        if (!ret[0].equals("1")) {
            throw new CustomException("导出数据失败", 0);
        }
        showProgress("正在导出数据", mDetInfoBackup.getRegDetCount());
        // size is assigned inside the body before i += size runs; e.g. 12 records send (0,5),
        // (5,5), (10,2).
        for (int i = 0,size; i < mDetInfoBackup.getRegDetCount(); i += size) {
            int maxSize = 5;
            if (i + maxSize > mDetInfoBackup.getRegDetCount()) {
                maxSize = mDetInfoBackup.getRegDetCount() - i;
            }
            size = maxSize;
            byte[] bytes = new byte[3 + size * 15];
            int j = 0;
            // The start index takes two bytes, e.g. i = 300 gives 0x01, 0x2C; the count fits one
            // byte because it is at most 5.
            bytes[j++] = (byte) (i >> 8 & 0xff);
            bytes[j++] = (byte) (i & 0xff);
            bytes[j++] = (byte) (size & 0xff);
            for (int k = 0; k < size; k++) {
                DetInfo detInfo = mDetInfoBackup.getDetInfoList().get(i + k);
                byte[] innerBytes = Utils.hexStringToBytes(detInfo.getInner());
                // Copies only the first 6 bytes of the inner code, matching the 12 hex characters
                // the reader kept.
                System.arraycopy(innerBytes, 0, bytes, j, 6);
                j += 6;
                bytes[j++] = (byte) (detInfo.getHoleName() >> 8 & 0xff);
                bytes[j++] = (byte) (detInfo.getHoleName() & 0xff);
                bytes[j++] = (byte) (detInfo.getHoleInside() & 0xff);
                bytes[j++] = (byte) (detInfo.getFreq() >> 16 & 0xff);
                bytes[j++] = (byte) (detInfo.getFreq() >> 8 & 0xff);
                bytes[j++] = (byte) (detInfo.getFreq() & 0xff);
                // Delay is truncated to an int and sent as 16 bits, matching the reader's two-byte
                // field.
                int delay = (int) detInfo.getDelay();
                bytes[j++] = (byte) (delay >> 8 & 0xff);
                bytes[j++] = (byte) (delay & 0xff);
                bytes[j++] = (byte) (detInfo.getStatus() & 0xff);
            }
            ret = bleSendAndWaitReceiver(BlasterCmdUtils.setDetInfoByHex(bytes));
            if (!ret[0].equals("1")) {
                throw new CustomException("导出数据失败", 0);
            }
            showProgress(i + size);
        }
    }

    /**
     * Same sequence as the AG01 writer but with 17-byte records whose 8-byte inner code precedes
     * the same hole, frequency, delay and status fields. Serves AE01 and AG02 devices, mirroring
     * the AE01 reader.
     */
    private void exportDataToBlasterForAE01() throws CustomException {
        showLoading("正在导出数据");
        String holeNumberStr = String.format("0\r%d\r", mDetInfoBackup.getHoleNumberList().size());
        byte[] holeNumberByteArray = new byte[mDetInfoBackup.getHoleNumberList().size()];
        for (int i = 0; i < mDetInfoBackup.getHoleNumberList().size(); i++) {
            holeNumberByteArray[i] = (byte) (int) mDetInfoBackup.getHoleNumberList().get(i);
        }
        String[] ret = bleSendAndWaitReceiver(BlasterCmdUtils.setDetHoleNumber(holeNumberStr + new String(holeNumberByteArray, StandardCharsets.ISO_8859_1)));
        if (!ret[0].equals("1")) {
            throw new CustomException("导出数据失败", 0);
        }
        showProgress("正在导出数据", mDetInfoBackup.getRegDetCount());
        for (int i = 0,size; i < mDetInfoBackup.getRegDetCount(); i += size) {
            int maxSize = 5;
            if (i + maxSize > mDetInfoBackup.getRegDetCount()) {
                maxSize = mDetInfoBackup.getRegDetCount() - i;
            }
            size = maxSize;
            // A full batch is 3 + 5*17 = 88 bytes.
            byte[] bytes = new byte[3 + size * 17];
            int j = 0;
            bytes[j++] = (byte) (i >> 8 & 0xff);
            bytes[j++] = (byte) (i & 0xff);
            bytes[j++] = (byte) (size & 0xff);
            for (int k = 0; k < size; k++) {
                DetInfo detInfo = mDetInfoBackup.getDetInfoList().get(i + k);
                byte[] innerBytes = Utils.hexStringToBytes(detInfo.getInner());
                System.arraycopy(innerBytes, 0, bytes, j, 8);
                j += 8;
                bytes[j++] = (byte) (detInfo.getHoleName() >> 8 & 0xff);
                bytes[j++] = (byte) (detInfo.getHoleName() & 0xff);
                bytes[j++] = (byte) (detInfo.getHoleInside() & 0xff);
                bytes[j++] = (byte) (detInfo.getFreq() >> 16 & 0xff);
                bytes[j++] = (byte) (detInfo.getFreq() >> 8 & 0xff);
                bytes[j++] = (byte) (detInfo.getFreq() & 0xff);
                int delay = (int) detInfo.getDelay();
                bytes[j++] = (byte) (delay >> 8 & 0xff);
                bytes[j++] = (byte) (delay & 0xff);
                bytes[j++] = (byte) (detInfo.getStatus() & 0xff);
            }
            ret = bleSendAndWaitReceiver(BlasterCmdUtils.setDetInfoByHex(bytes));
            if (!ret[0].equals("1")) {
                throw new CustomException("导出数据失败", 0);
            }
            showProgress(i + size);
        }
    }

    /**
     * Chooses the layout from the stored hole-number table: null means the 20-byte
     * area-hole-position layout with no table sent; otherwise the table is sent first and 18-byte
     * records follow.
     */
    private void exportDataToBlasterForAE02() throws CustomException {
        String[] ret;
        if (mDetInfoBackup.getHoleNumberList() != null) {
            showLoading("正在导出数据");
            String holeNumberStr = String.format("0\r%d\r", mDetInfoBackup.getHoleNumberList().size());
            byte[] holeNumberByteArray = new byte[mDetInfoBackup.getHoleNumberList().size()];
            for (int i = 0; i < mDetInfoBackup.getHoleNumberList().size(); i++) {
                holeNumberByteArray[i] = (byte) (int) mDetInfoBackup.getHoleNumberList().get(i);
            }
            ret = bleSendAndWaitReceiver(BlasterCmdUtils.setDetHoleNumber(holeNumberStr + new String(holeNumberByteArray, StandardCharsets.ISO_8859_1)));
            if (!ret[0].equals("1")) {
                throw new CustomException("导出数据失败，返回值"+ret[0], 0);
            }
        }

        // Unlike the other writers this counts the list itself, so the fixed 400 records of the
        // 20-byte layout are written back in full.
        int dataSize = mDetInfoBackup.getDetInfoList().size();
        showProgress("正在导出数据",dataSize);
        for (int i = 0,size; i < dataSize; i += size) {
            int maxSize = 5;
            if (i + maxSize > dataSize) {
                maxSize = dataSize - i;
            }
            size = maxSize;
            if (mDetInfoBackup.getHoleNumberList() == null) {
                byte[] bytes = new byte[3 + size * 20];
                int j = 0;
                bytes[j++] = (byte) (i >> 8 & 0xff);
                bytes[j++] = (byte) (i & 0xff);
                bytes[j++] = (byte) (size & 0xff);
                for (int k = 0; k < size; k++) {
                    DetInfo detInfo = mDetInfoBackup.getDetInfoList().get(i + k);
                    byte[] innerBytes = Utils.hexStringToBytes(detInfo.getInner());
                    System.arraycopy(innerBytes, 0, bytes, j, 8);
                    j += 8;
                    // Area and hole are 16-bit and position 8-bit, at the offsets the reader
                    // parses from values 8-12.
                    bytes[j++] = (byte) (detInfo.getTagArea() >> 8 & 0xff);
                    bytes[j++] = (byte) (detInfo.getTagArea() & 0xff);
                    bytes[j++] = (byte) (detInfo.getTagHole() >> 8 & 0xff);
                    bytes[j++] = (byte) (detInfo.getTagHole() & 0xff);
                    bytes[j++] = (byte) (detInfo.getTagPos() & 0xff);
                    bytes[j++] = (byte) (detInfo.getFreq() >> 16 & 0xff);
                    bytes[j++] = (byte) (detInfo.getFreq() >> 8 & 0xff);
                    bytes[j++] = (byte) (detInfo.getFreq() & 0xff);
                    // Delay goes out in tenths as 24 bits, e.g. 50.0 becomes 500 = 0x00,0x01,0xF4.
                    int delay = (int) (detInfo.getDelay() * 10);
                    bytes[j++] = (byte) (delay >> 16 & 0xff);
                    bytes[j++] = (byte) (delay >> 8 & 0xff);
                    bytes[j++] = (byte) (delay & 0xff);
                    bytes[j++] = (byte) (detInfo.getStatus() & 0xff);
                }
                ret = bleSendAndWaitReceiver(BlasterCmdUtils.setDetInfoByHex(bytes));
                if (!ret[0].equals("1")) {
                    throw new CustomException("导出数据失败,返回值"+ret[0], 0);
                }
            } else {
                // A full batch is 3 + 5*18 = 93 bytes.
                byte[] bytes = new byte[3 + size * 18];
                int j = 0;
                bytes[j++] = (byte) (i >> 8 & 0xff);
                bytes[j++] = (byte) (i & 0xff);
                bytes[j++] = (byte) (size & 0xff);
                for (int k = 0; k < size; k++) {
                    DetInfo detInfo = mDetInfoBackup.getDetInfoList().get(i + k);
                    byte[] innerBytes = Utils.hexStringToBytes(detInfo.getInner());
                    System.arraycopy(innerBytes, 0, bytes, j, 8);
                    j += 8;
                    bytes[j++] = (byte) (detInfo.getHoleName() >> 8 & 0xff);
                    bytes[j++] = (byte) (detInfo.getHoleName() & 0xff);
                    bytes[j++] = (byte) (detInfo.getHoleInside() & 0xff);
                    bytes[j++] = (byte) (detInfo.getFreq() >> 16 & 0xff);
                    bytes[j++] = (byte) (detInfo.getFreq() >> 8 & 0xff);
                    bytes[j++] = (byte) (detInfo.getFreq() & 0xff);
                    int delay = (int) (detInfo.getDelay() * 10);
                    bytes[j++] = (byte) (delay >> 16 & 0xff);
                    bytes[j++] = (byte) (delay >> 8 & 0xff);
                    bytes[j++] = (byte) (delay & 0xff);
                    bytes[j++] = (byte) (detInfo.getStatus() & 0xff);
                }
                ret = bleSendAndWaitReceiver(BlasterCmdUtils.setDetInfoByHex(bytes));
                if (!ret[0].equals("1")) {
                    throw new CustomException("导出数据失败，返回值"+ret[0], 0);
                }
            }
            // Progress counts records sent and ends at dataSize.
            showProgress(i + size);
        }
    }

    /**
     * Must be called off the main thread. It posts the dialog to the UI thread and busy-waits in 1
     * ms sleeps until a button sets waitSelect (or the screen is destroyed, which counts as cancel),
     * so calling it on the main thread would block the dialog from ever showing.
     */
    private boolean showDeleteConfirm(){
        // Reset before posting so an earlier answer cannot end the wait early.
        waitSelect = 0;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showAlert("提示", "确认覆盖设备数据?", "取消", new IDialog.OnClickListener() {
                    @Override
                    public void onClick(IDialog dialog) {
                        dialog.dismiss();
                        waitSelect = 2;
                    }
                }, "覆盖", new IDialog.OnClickListener() {
                    @Override
                    public void onClick(IDialog dialog) {
                        dialog.dismiss();
                        waitSelect = 1;
                        // The loading text is set on the UI thread before the worker resumes
                        // writing.
                        showLoading("正在导出");
                    }
                });
            }
        });
        while (waitSelect == 0 && !isDestroyed()){
            Utils.sleep(1L);
        }
        return waitSelect == 1;
    }

    @Override
    protected void showBleError(String errInfo) {
        showAlert("蓝牙异常",errInfo,"取消", new IDialog.OnClickListener() {
            @Override
            public void onClick(IDialog dialog) {
                dialog.dismiss();
                activeDisconnectBle();
            }
        },"重试", new IDialog.OnClickListener() {
            @Override
            public void onClick(IDialog dialog) {
                dialog.dismiss();
                bleStart();
            }
        });
    }

    /**
     * Code 1 (device wipe or save failure in exportData) gets cancel and retry; every other error,
     * including the code 2 user cancel and exceptions that are not CustomException, gets a single
     * button. Both dismissing buttons disconnect and reload the list, and retry keeps mTaskStage.
     */
    private void showErrorInfo(Throwable e){
        if (e instanceof CustomException && ((CustomException)e).code == 1) {
            showAlert(ExceptionEngine.getMessage(e), "取消", new IDialog.OnClickListener() {
                @Override
                public void onClick(IDialog dialog) {
                    dialog.dismiss();
                    activeDisconnectBle();
                    setRecyclerView();
                }
            }, "重试", new IDialog.OnClickListener() {
                @Override
                public void onClick(IDialog dialog) {
                    dialog.dismiss();
                    bleStart();
                }
            });
        } else {
            showAlert(ExceptionEngine.getMessage(e), "确定", new IDialog.OnClickListener() {
                @Override
                public void onClick(IDialog dialog) {
                    dialog.dismiss();
                    activeDisconnectBle();
                    setRecyclerView();
                }
            });
        }
    }

    /**
     * Launches the screen with no extras; it loads its backups from the database itself.
     */
    public static void actionStart(Context context){
        context.startActivity(new Intent(context,DetInfoBackupActivity.class));
    }

}
