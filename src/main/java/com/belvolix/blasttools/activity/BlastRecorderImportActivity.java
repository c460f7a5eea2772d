/*
 * Imports a blast record from a Bluetooth-connected blasting device and saves it. The flow lists
 * the device's record file names, downloads one chosen file in chunks into a local .txt file and
 * parses it into a BlastRecorder. It then has the user choose a project or task, checks detonator
 * authorization and saves the record. mTaskStage is the shared state that tells bleIsReady which
 * step to run, so every caller sets it before bleStart. Device and network work runs in RxJava
 * observables on a new thread with results handled on the main thread. Failures arrive as
 * CustomException, whose code picks the dialog showErrorInfo shows.
 */
package com.belvolix.blasttools.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.WindowManager;

import com.baidu.mapapi.model.LatLng;
import com.blankj.utilcode.constant.TimeConstants;
import com.blankj.utilcode.util.FileIOUtils;
import com.blankj.utilcode.util.FileUtils;
import com.belvolix.blasttools.R;
import com.belvolix.blasttools.ZHDialog.IDialog;
import com.belvolix.blasttools.adapter.RecyclerViewDivider;
import com.belvolix.blasttools.dialogfragment.BaseDialogFragment;
import com.belvolix.blasttools.dialogfragment.BlastRecorderImportProjectSelectDialog;
import com.belvolix.blasttools.dialogfragment.ChinaBlastOutsideSelectDialog;
import com.belvolix.blasttools.dialogfragment.HXGC_BlastLoginDialog;
import com.belvolix.blasttools.dialogfragment.HXGC_BlastProjectSelectDialog;
import com.belvolix.blasttools.dialogfragment.PersonnelSelectDialog;
import com.belvolix.blasttools.eventbus.DetUnauthorizedEvent;
import com.belvolix.blasttools.eventbus.NotifyDataChangedEvent;
import com.belvolix.blasttools.location.LocationUtil;
import com.belvolix.blasttools.model.AuthorizedData;
import com.belvolix.blasttools.model.BlastRecorder;
import com.belvolix.blasttools.model.BlastRecorderFileAnalysis;
import com.belvolix.blasttools.model.BlastRecorderSubDevice;
import com.belvolix.blasttools.model.DetInfo;
import com.belvolix.blasttools.model.Personnel;
import com.belvolix.blasttools.model.Project;
import com.belvolix.blasttools.model.hxgc.BlastTask;
import com.belvolix.blasttools.model.hxgc.ChinaBlastOutside;
import com.belvolix.blasttools.protocol.BlasterCmdUtils;
import com.belvolix.blasttools.server.ExceptionEngine;
import com.belvolix.blasttools.server.ServerApiDL;
import com.belvolix.blasttools.toast.ToastUtils;
import com.belvolix.blasttools.utils.BleUtils;
import com.belvolix.blasttools.utils.ConfigUtils;
import com.belvolix.blasttools.utils.CustomException;
import com.belvolix.blasttools.utils.DetUtil;
import com.belvolix.blasttools.utils.FilePathUtils;
import com.belvolix.blasttools.utils.ImageUtils;
import com.belvolix.blasttools.utils.RegexpUtil;
import com.belvolix.blasttools.utils.TimeUtil;
import com.belvolix.blasttools.utils.Utils;
import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

// 导入爆破记录
public class BlastRecorderImportActivity extends BleBaseActivity {
    /**
     * Request code passed to startActivityForResult for the blaster photo and matched again in
     * onActivityResult.
     */
    private final int IMAGE_CAPTURE_REQ_CODE = 0;
    /**
     * Step that bleIsReady runs once Bluetooth is ready. It starts at listing files, becomes
     * IMPORT_FILE when a row is confirmed and DET_AUTHORIZED when authorization begins.
     * showErrorInfo also reads it to decide how a retry restarts.
     */
    private TaskStage mTaskStage = TaskStage.IMPORT_FILE_LIST;

    private RecyclerView recyclerView;

    // 导入文件列表
    public List<String> fileList = new ArrayList<>();

    // 工程信息
    private Project project;

    // 需要导入的爆破记录信息
    private BlastRecorder blastRecorder;

    /**
     * Record name as the device reported it, without extension. It is sent back to the device in
     * the size, data and status commands.
     */
    private String fileName;
    /**
     * Local copy of the record: FilePathUtils.getPathRoot() + "/" + fileName + ".txt". The
     * download appends to it and the parser reads it afterwards.
     */
    private String fullFileName;

    // 平台连接状态持久化变量
    private boolean mHXGCConnectStatus;
    /**
     * These flags are read once in onCreate and used by detAuthorizedStart and
     * detAuthorizedForHXGC. The project-selection dialogs instead read ConfigUtils again at the
     * moment they run.
     */
    private boolean mNeedProjectStatus;
    private boolean mChinaBlastConnectStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.only_recycler_view);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setActionBar("导入爆破记录");
        BleUtils.clearBleDevice();

        // 持久化数据
        mHXGCConnectStatus = ConfigUtils.getHXGCConnectStatus();
        mNeedProjectStatus = ConfigUtils.getNeedProjectStatus();
        mChinaBlastConnectStatus = ConfigUtils.getChinaBlastConnectStatus();


        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // With mTaskStage still IMPORT_FILE_LIST, the first ready connection lists the device's
        // record files.
        attemptStartScanBle();
    }

    /**
     * Called from importFilesListStart's onComplete, after importFilesList has filled fileList, so
     * the adapter binds to the complete list.
     */
    private void setRecyclerView() {
        recyclerView.addItemDecoration(new RecyclerViewDivider(this, LinearLayoutManager.HORIZONTAL));
        // The adapter is backed by fileList itself, and each item is a record name string.
        recyclerView.setAdapter(new CommonAdapter(this, R.layout.activity_blast_recorder_import_item, fileList) {
            @Override
            protected void convert(ViewHolder holder, Object o, int position) {

                // Confirming a row stores its name, derives the local path and switches to
                // IMPORT_FILE. It then calls bleStart so that bleIsReady downloads that file.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showAlert("提示", "是否要导入该条爆破记录?", "取消", new IDialog.OnClickListener() {
                            @Override
                            public void onClick(IDialog dialog) {
                                dialog.dismiss();
                            }
                        }, "导入", new IDialog.OnClickListener() {
                            @Override
                            public void onClick(IDialog dialog) {
                                dialog.dismiss();
                                fileName = (String) o;
                                fullFileName = FilePathUtils.getPathRoot() + "/" + fileName + ".txt";
                                mTaskStage = TaskStage.IMPORT_FILE;
                                bleStart();
                            }
                        });
                    }
                });
                // The name is read as twelve timestamp digits behind a "20" century prefix, so
                // "AABBCCDDEEFF" is shown as "20AA-BB-CC DD:EE:FF". A name shorter than twelve
                // characters makes substring throw.
                String time = "20" + o;
                time = time.substring(0, 4) + "-" + time.substring(4, 6) + "-" + time.substring(6, 8) + " " + time.substring(8, 10) + ":" + time.substring(10, 12) + ":" + time.substring(12, 14);
                // Row numbers are 1-based, from the adapter position.
                holder.setText(R.id.index, String.valueOf(position + 1));
                holder.setText(R.id.time, time);

            }

        });
    }

    @Override
    protected void bleIsReady() {
        // Runs the step for the current stage. This is why the row click and the retry paths set
        // mTaskStage before they call bleStart.
        switch (mTaskStage) {
            case IMPORT_FILE_LIST:
                importFilesListStart();
                break;
            case IMPORT_FILE:
                importFileStart();
                break;
            case DET_AUTHORIZED:
                detAuthorizedStart();
                break;
            default:
                break;
        }
    }

    @Override
    protected void showBleError(String error) {
        // Cancel closes the activity. Retry calls bleStart again, so the same stage runs once the
        // connection is ready.
        showAlert("蓝牙异常", error, "取消", new IDialog.OnClickListener() {
            @Override
            public void onClick(IDialog dialog) {
                dialog.dismiss();
                finish();
            }
        }, "重试", new IDialog.OnClickListener() {
            @Override
            public void onClick(IDialog dialog) {
                dialog.dismiss();
                bleStart();
            }
        });
    }

    /**
     * Routes an error to one of three dialogs. CustomException code 1 offers a retry, and code 2
     * during DET_AUTHORIZED opens the unauthorized-detonator list. Every other error only closes
     * the activity.
     */
    private void showErrorInfo(Throwable throwable) {
        if (throwable instanceof CustomException) {
            CustomException exception = (CustomException) throwable;
            // Code 1 is thrown by detAuthorizedForDL when the online authorization request fails,
            // so retrying can succeed.
            if (exception.code == 1) {
                showAlert(ExceptionEngine.getMessage(throwable), "取消", new IDialog.OnClickListener() {
                    @Override
                    public void onClick(IDialog dialog) {
                        dialog.dismiss();
                        finish();
                    }
                }, "重试", new IDialog.OnClickListener() {
                    @Override
                    public void onClick(IDialog dialog) {
                        dialog.dismiss();
                        // During authorization the record is already downloaded and parsed, so
                        // only detAuthorizedStart reruns. Earlier stages reconnect through
                        // bleStart and redo their step.
                        if (mTaskStage == TaskStage.DET_AUTHORIZED) {
                            detAuthorizedStart();
                        } else {
                            bleStart();
                        }

                    }
                });
                return;
            } else if (exception.code == 2 && mTaskStage == TaskStage.DET_AUTHORIZED) {
                // 直接断开蓝牙, 不走异步操作
                activeDisconnectBle();
                // Bluetooth is disconnected first, synchronously, because the activity finishes
                // after the user opens the list.
                showAlert(ExceptionEngine.getMessage(throwable), "查看", new IDialog.OnClickListener() {
                    @Override
                    public void onClick(IDialog dialog) {
                        dialog.dismiss();
                        // A sticky post keeps the event for DetUnAuthorizedListActivity to receive
                        // after it starts. The event carries the unauthorized list, the blaster ID
                        // and the project's online flag.
                        EventBus.getDefault().postSticky(new DetUnauthorizedEvent(mDetUnauthorizedList, blastRecorder.getBlasterId(), project.isOnline()));
                        DetUnAuthorizedListActivity.actionStart(BlastRecorderImportActivity.this);
                        finish();
                    }
                });
                return;
            }
        }
        // Covers code 0, code 2 outside authorization and any non-CustomException. The message is
        // shown and the activity closes on confirm.
        showAlert(ExceptionEngine.getMessage(throwable), "确定", new IDialog.OnClickListener() {
            @Override
            public void onClick(IDialog dialog) {
                dialog.dismiss();
                finish();
            }
        });
    }

    /**
     * Runs importFilesList on a new thread. On completion it builds the list, sets the subtitle
     * and prompts the user to pick a file, and any thrown exception goes to showErrorInfo.
     */
    private void importFilesListStart() {
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                importFilesList();
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<String>() {
            @Override
            public void onSubscribe(Disposable d) {
                addCompositeDisposable(d);
                showLoading("准备导入爆破记录文件列表");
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
                // Only reached when at least one name was read, because importFilesList throws
                // when the device reports zero records.
                setRecyclerView();
                setActionBarSubTitle("选择需要导入的爆破记录");
                showAlert("请选择对应的爆破记录文件!", "确定", new IDialog.OnClickListener() {
                    @Override
                    public void onClick(IDialog dialog) {
                        dialog.dismiss();
                    }
                });
            }
        });

    }

    /**
     * Runs importFile on a new thread and branches on the parsed blast type. Type 0 shows a
     * summary and then project selection. Any other type, including type 3 which importFile
     * already saved, goes straight to waitExit.
     */
    private void importFileStart() {
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                importFile();
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<String>() {
            @Override
            public void onSubscribe(Disposable d) {
                addCompositeDisposable(d);
                // The maximum is 100 because importFile reports progress as a percentage.
                showProgress("正在导入爆破记录", 100);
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
                closeDialog();
                if (blastRecorder.getBlastType() == 0) {
                    StringBuffer stringBuffer = new StringBuffer();
                    stringBuffer.append(String.format("注册雷管:%d", blastRecorder.getRegDetCount()));
                    stringBuffer.append(String.format("<br>错误雷管:%d", blastRecorder.getErrorDetCount()));
                    stringBuffer.append(String.format("<br>起爆时间:%s", blastRecorder.getBlastTime()));
                    // The location is printed longitude first, then latitude, with six decimals.
                    stringBuffer.append(String.format("<br>起爆地点:%.6f,%.6f", blastRecorder.getLongitudeDouble(), blastRecorder.getLatitudeDouble()));
                    stringBuffer.append("<br>请选择对应的工程");
                    showAlert(stringBuffer.toString(), "取消", new IDialog.OnClickListener() {
                        @Override
                        public void onClick(IDialog dialog) {
                            dialog.dismiss();
                        }
                    }, "确定", new IDialog.OnClickListener() {
                        @Override
                        public void onClick(IDialog dialog) {
                            dialog.dismiss();
                            showBlastRecorderImportProjectSelectDialog();
                        }
                    });
                } else {
                    waitExit();
                }
            }
        });
    }

    /**
     * Queries the device in this order: version, usage type, set time, record count, then names in
     * batches of up to ten. Any unexpected reply throws a code-0 CustomException, which closes the
     * activity.
     */
    private void importFilesList() throws CustomException {
        // 获取版本信息
        String[] result = bleSendAndWaitReceiver(BlasterCmdUtils.getVersion());

        // The first four characters of the version reply are the device type code. Only the four
        // host and gateway codes below are accepted.
        String deviceType = result[0].substring(0, 4);
        String version = result[0].split("_")[2];

        switch (deviceType) {
            case "AE01":  // 主机
            case "AE02":  // 主机
            case "AG01":  // 网关
            case "AG02":  // 网关
                result = bleSendAndWaitReceiver(BlasterCmdUtils.getDeviceUsagesType());
                // A usage type of 1 is rejected with the message that a slave device cannot import
                // records.
                if (1 == Integer.parseInt(result[1])) {
                    throw new CustomException("从机不能导入爆破记录!", 0);
                }
                // 设置设备时间
                result = bleSendAndWaitReceiver(BlasterCmdUtils.setDeviceTime());
                // The device clock must be set successfully (reply "1") before the listing
                // continues.
                if (!result[0].equals("1")) {
                    throw new CustomException("校准设备时间失败", 0);
                }

                // Cleared so that a retry through bleStart does not append the names a second
                // time.
                fileList.clear();
                // 获取爆破记录文件个数
                result = bleSendAndWaitReceiver(BlasterCmdUtils.getBlastRecorderNumber());
                int fileNumber = Integer.parseInt(result[0]);
                // A count of zero is an error, so the list UI is never built empty.
                if (fileNumber == 0) {
                    throw new CustomException("没有爆破记录文件!", 0);
                }

                int readFileCount = 0;
                // 文件名称读取个数
                int count = 10;
                showProgress("正在导入爆破记录文件列表", fileNumber);
                while (readFileCount < fileNumber) {
                    // The last batch is shortened to what remains. For example, 23 files are read
                    // as 10, 10 and 3, and progress reports 10, 20 and 23.
                    if (readFileCount + 10 > fileNumber) {
                        count = fileNumber - readFileCount;
                    }
                    result = bleSendAndWaitReceiver(BlasterCmdUtils.getBlastRecorderFileName(readFileCount, count));
                    // The reply starts with status "1", and the names follow in result[1] through
                    // result[count].
                    if (!result[0].equals("1")) {
                        throw new CustomException("读取失败!", 0);
                    }
                    for (int i = 0; i < count; i++) {
                        fileList.add(result[i + 1]);
                    }
                    readFileCount += count;
                    showProgress(readFileCount);
                }

                break;
            default:
                throw new CustomException("不支持的设备类型!", 0);
        }
    }

    private void importFile() throws CustomException {
        // fileName comes from the device, so the canonical path of fullFileName must lie inside
        // the storage root. A name that resolves outside it, for example through "..", is
        // rejected.
        if (!isInsideFolder(new File(FilePathUtils.getPathRoot() + "/"), new File(fullFileName))) {
            throw new CustomException("爆破记录文件名无效!", 0);
        }
        String[] result = bleSendAndWaitReceiver(BlasterCmdUtils.getBlastRecorderFileSize(fileName));
        // Status "4" means the device has no such record, and any status other than "1" is treated
        // as a communication error. On success result[1] holds the file size in bytes.
        if (result[0].equals("4")) {
            throw new CustomException("没有指定的爆破记录!", 0);
        }
        if (!result[0].equals("1")) {
            throw new CustomException("通信错误!", 0);
        }

        int fileSize = Integer.parseInt(result[1]);

        showProgress("正在导入爆破记录", 100);
        // The length already on disk is the resume offset, so a retry continues the download. For
        // example, with 200 of 250 bytes saved, only one 50-byte request is sent.
        if (!FileUtils.isFile(fullFileName)) {
            FileUtils.createOrExistsFile(fullFileName);
        }
        // 从已保存的文件长度处继续读取
        int readFileSize = (int) FileUtils.getFileLength(fullFileName);

        while (readFileSize < fileSize) {
            // 文件内容读取个数
            int count = 100;
            // Chunks are at most 100 bytes. For example, 250 bytes are read as 100, 100 and 50,
            // and progress goes to 40, 80 and 100.
            if (readFileSize + 100 > fileSize) {
                count = fileSize - readFileSize;
            }

            byte[] data = bleSendAndWaitReceiverCmdContent(BlasterCmdUtils.getBlastRecorderFileData(fileName, readFileSize, count)).getData();
            // 首先判断是否上传成功
            if (data[0] != 0x31 || data[1] != 0x0D) {
                throw new CustomException("导入爆破记录失败", 0);
            }
            // 其次保存内容数据
            byte[] content = new byte[count];
            System.arraycopy(data, 2, content, 0, count);
            // Each chunk is appended, so chunks must be written in offset order to rebuild the
            // file.
            if (!FileIOUtils.writeFileFromBytesByChannel(fullFileName, content, true, true)) {
                throw new CustomException("数据保存失败!", 0);
            }
            readFileSize += count;
            showProgress((int) ((float) readFileSize / fileSize * 100.0F));
        }
        showProgress(100);

        // Parsing starts only after the whole file is on disk, including any bytes saved by an
        // earlier attempt.
        BlastRecorderFileAnalysis finalFile = new BlastRecorderFileAnalysis(FileIOUtils.readFile2BytesByChannel(fullFileName));

        HashMap<String, Object> fileMap = finalFile.getBlastInfo();

        blastRecorder = BlastRecorder.getBlastRecorderFromFile(fileMap);

        // The time is turned into the compact digit form so that string comparison orders times.
        // Anything earlier than the fixed cutoff is replaced with the current time.
        String blastTime = TimeUtil.convertTimeStringFormat(blastRecorder.getBlastTime());
        if (blastTime.compareTo("20200101000000") < 0) {
            blastRecorder.setBlastTime(TimeUtil.getCurrentTimeStringHaveDivider());
        }

        // Records with an 11-character blaster ID starting with "F36" are rejected if they use
        // HX02 and report every detonator as offline.
        if (blastRecorder.getBlasterId().length() == 11 && blastRecorder.getBlasterId().startsWith("F36")) {
            if (blastRecorder.isUseHX02() && blastRecorder.isDetAllOffline()) {
                throw new CustomException("所有雷管都是未连接，禁止导入!", 0);
            }
        }

        // 爆破预警
        if (blastRecorder.getBlastType() == 3) {
            // Type 3 records carry lists of permitted and forbidden circles in fileMap. The
            // current position must be strictly inside at least one permitted circle and inside no
            // forbidden circle. An empty permitted list always fails.
            List<HashMap<String, String>> blastAreas = (List<HashMap<String, String>>) fileMap.get("准爆区域");
            List<HashMap<String, String>> forbiddenAreas = (List<HashMap<String, String>>) fileMap.get("禁爆区域");

            // The live location is used first, with the last saved location as a fallback. If
            // neither exists the import fails.
            Location location = LocationUtil.getInstance().getLocation();
            if (null == location) location = ConfigUtils.getLocationLatest();
            if (null == location) {
                throw new CustomException("没有获取到当前位置!", 0);
            }
            LatLng currentLatLng = new LatLng(location.getLatitude(), location.getLongitude());

            boolean match = false;
            for (HashMap<String, String> map : blastAreas) {
                LatLng blastAreasLatLng = new LatLng(Double.parseDouble(map.get("准爆区纬度")), Double.parseDouble(map.get("准爆区经度")));
                double radius = Double.parseDouble(map.get("准爆区半径"));
                if (LocationUtil.getLatLngDistance(currentLatLng, blastAreasLatLng) < radius) {
                    match = true;
                    break;
                }
            }

            boolean forbidden = false;
            // 准爆区域验证通过后判断是否在禁爆区域
            if (match) {
                for (HashMap<String, String> map : forbiddenAreas) {
                    LatLng forbiddenLatLng = new LatLng(Double.parseDouble(map.get("禁爆区纬度")), Double.parseDouble(map.get("禁爆区经度")));
                    double radius = Double.parseDouble(map.get("禁爆区半径"));
                    if (LocationUtil.getLatLngDistance(currentLatLng, forbiddenLatLng) < radius) {
                        forbidden = true;
                        break;
                    }
                }
                // If the check passes, the device is told the record was handled, the record is
                // saved here, and the return skips the coordinate fill below.
                if (!forbidden) {
                    bleSendAndWaitReceiverCmdContent(BlasterCmdUtils.setBlastRecorderStatus(fileName));
                    blastRecorder.save();
                    return;
                }
            }
            // Reached both when no permitted circle matched and when a forbidden circle matched;
            // both cases give the same message.
            throw new CustomException("当前位置不在准爆区域, 禁止导入爆破记录!", 0);
        }

        // Both coordinates below 1.0 count as no recorded position, so a record holding 0.0, 0.0
        // gets the phone's location instead.
        if (blastRecorder.getLatitudeDouble() < 1.0 && blastRecorder.getLongitudeDouble() < 1.0) {
            Location location = LocationUtil.getInstance().getLocation();
            // 采用其它办法定位
            if (null == location) {
                // With location services off the import is rejected. Otherwise the saved location
                // is accepted only if its time is within one day (TimeConstants.DAY milliseconds)
                // of now, in either direction.
                if (!LocationUtil.getInstance().locationIsEnabled()) {
                    throw new CustomException("定位功能未打开, 禁止导入爆破记录!", 0);
                } else {
                    location = ConfigUtils.getLocationLatest();
                    // 超过1天数据无效
                    if (null == location || Math.abs(System.currentTimeMillis() - location.getTime()) > TimeConstants.DAY) {
                        throw new CustomException("定位失败!", 0);
                    }
                }
            }
            // The coordinates are stored as strings built by concatenation.
            blastRecorder.setLongitude(location.getLongitude() + "");
            blastRecorder.setLatitude(location.getLatitude() + "");
        }
    }

    /**
     * 选择工程
     */
    private void showBlastRecorderImportProjectSelectDialog() {
        // 清除爆破参数
        MainActivity.removeHXGCBlastParam();
        // Without the HXGC connection, the local project list is used. With it, the task-list path
        // or the outside-code path is chosen by getNeedProjectStatus().
        if (ConfigUtils.getHXGCConnectStatus()) {
            if (ConfigUtils.getNeedProjectStatus()) {
                showHXGC_BlastProjectSelectDialog();
            } else {
                showChinaBlastOutsideSelectDialog();
            }
        } else {
            showBlastProjectSelectDialog();
        }
    }

    /**
     * Local-project path. The chosen project sets the blast type (1 if online, 2 if offline) and
     * copies its identifiers into the record. The blaster is then chosen and authorization starts.
     */
    private void showBlastProjectSelectDialog() {
        BlastRecorderImportProjectSelectDialog.show(this, blastRecorder, new BaseDialogFragment.DialogClickListener() {
            @Override
            public void onDialogClick(BaseDialogFragment dialogFragment, Object object) {
                dialogFragment.dismiss();
                // The dialog returns the project's integer ID.
                project = Project.getProject((Integer) object);
                if (project.isOnline()) {
                    blastRecorder.setBlastType(1);
                } else {
                    blastRecorder.setBlastType(2);
                }
                blastRecorder.setProjectName(project.getGcmc());
                blastRecorder.setCompanyCode(project.getCompanyCode());
                blastRecorder.setHtid(project.getHtid());
                blastRecorder.setXmbh(project.getXmbh());

                int count = Personnel.getAllPersonnelCount();
                // With no personnel the flow stops at a toast. With several, the user picks one
                // first. With exactly one, the current personnel is used directly.
                if (count == 0) {
                    ToastUtils.errorL("请设置爆破员!");
                    return;
                } else if (count > 1) {
                    PersonnelSelectDialog.show(BlastRecorderImportActivity.this, new BaseDialogFragment.DialogClickListener() {
                        @Override
                        public void onDialogClick(BaseDialogFragment dialogFragment, Object object) {
                            dialogFragment.dismiss();

                            // After the selection dialog closes, the operator's name and ID card
                            // are read from Personnel.getCurrentPersonnel().
                            Personnel personnel = Personnel.getCurrentPersonnel();
                            blastRecorder.setOperatorName(personnel.getName());
                            blastRecorder.setIdentityCard(personnel.getIdentityCard());
                            detAuthorizedStart();
                        }
                    });
                } else {
                    Personnel personnel = Personnel.getCurrentPersonnel();
                    blastRecorder.setOperatorName(personnel.getName());
                    blastRecorder.setIdentityCard(personnel.getIdentityCard());
                    detAuthorizedStart();
                }
            }
        });
    }

    /**
     * Stores the chosen task ID for detAuthorizedForHXGC. If the other platform is connected and
     * inner conversion is off, the outside-code list is chosen next; otherwise the flow goes to
     * login.
     */
    private void showHXGC_BlastProjectSelectDialog() {
        HXGC_BlastProjectSelectDialog.show(BlastRecorderImportActivity.this, new BaseDialogFragment.DialogClickListener() {
            @Override
            public void onDialogClick(BaseDialogFragment dialogFragment, Object object) {
                dialogFragment.dismiss();
                String blastTaskId = (String) object;
                ConfigUtils.setHXGCBlastTaskId(blastTaskId);
                // 如果连接了爆破管理平台, 并且不支持内转外, 那么需要重新选择一下管码数据
                if (ConfigUtils.getChinaBlastConnectStatus() && !ConfigUtils.getDetInnerConvert()) {
                    showChinaBlastOutsideSelectDialog();
                } else {
                    showHXGC_BlastLoginDialog();
                }
            }
        });
    }

    private void showChinaBlastOutsideSelectDialog() {
        // Passes the task ID currently stored in ConfigUtils. The selected outside-code record's
        // ID is stored for detAuthorizedForHXGC.
        ChinaBlastOutsideSelectDialog.show(this, ConfigUtils.getHXGCBlastTaskId(), new BaseDialogFragment.DialogClickListener() {
            @Override
            public void onDialogClick(BaseDialogFragment dialogFragment, Object object) {
                dialogFragment.dismiss();
                ConfigUtils.setChinaBlastOutsideId((Integer) object);
                showHXGC_BlastLoginDialog();
            }
        });
    }

    private void showHXGC_BlastLoginDialog() {
        HXGC_BlastLoginDialog.show(this, new BaseDialogFragment.DialogClickListener() {
            @Override
            public void onDialogClick(BaseDialogFragment dialogFragment, Object object) {
                dialogFragment.dismiss();
                // The photo step follows only if MainActivity's area and time check passes;
                // otherwise the flow stops after login.
                if (MainActivity.HXGC_blastAreaAndTimeVerify()) {
                    showOpenImageCaptureDialog();
                }
            }
        });
    }

    /**
     * Asks for a blaster photo and opens the camera. The shot is written to a fixed file in the
     * external cache, which HXGC_compressBlasterImage later processes.
     */
    public void showOpenImageCaptureDialog() {
        showAlert("验证通过", "要求<font color=#FF0000><big>拍摄爆破员头像</big></font><br>请爆破员自觉对准镜头!", "取消", null, "确定", new IDialog.OnClickListener() {
            @Override
            public void onClick(IDialog dialog) {
                // The file is deleted and recreated so that an earlier photo cannot be processed
                // in place of a new one.
                File bmpFile = new File(getExternalCacheDir(), "BlastUser.jpg");
                try {
                    if (bmpFile.exists()) {
                        bmpFile.delete();
                    }
                    bmpFile.createNewFile();
                } catch (Exception e) {
                }

                Uri uri;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    uri = FileProvider.getUriForFile(BlastRecorderImportActivity.this, "com.belvolix.blasttools.fileProvider", bmpFile);
                } else {
                    uri = Uri.fromFile(bmpFile);
                }

                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // These extras are camera hints outside the standard capture contract, so a camera
                // app may ignore them.
                intent.putExtra("android.intent.extras.CAMERA_FACING", 1);
                intent.putExtra("camerasensortype", 2);
                intent.putExtra("autofocus", true);// 自动对焦
                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                startActivityForResult(intent, IMAGE_CAPTURE_REQ_CODE);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case IMAGE_CAPTURE_REQ_CODE:
                // Only a successful capture continues the chain. A cancelled capture leaves the
                // record unauthorized and unsaved.
                if (resultCode == Activity.RESULT_OK) {
                    HXGC_compressBlasterImage();
                }
                break;
            default:
                break;
        }
    }

    // 压缩爆破员头像照片
    private void HXGC_compressBlasterImage() {
        // On a new thread the photo is corrected for mirroring and rotation, scaled to 480x640 and
        // compressed at quality 30. It is then copied to BlastUserImage.bin in the storage root,
        // which detAuthorizedForHXGC reads, and the cache file is removed.
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(@NonNull ObservableEmitter<String> emitter) throws Exception {
                String blastUserImagePath = getExternalCacheDir() + "/BlastUser.jpg";
                int degree = ImageUtils.readPictureDegree(blastUserImagePath);
                // Each correction is written back to the same path, so the next decode starts from
                // the corrected image.
                if (ImageUtils.isHorizontalMirror(blastUserImagePath)) {
                    Bitmap bitmap = ImageUtils.imageHorizontalMirror(BitmapFactory.decodeFile(blastUserImagePath));
                    ImageUtils.saveJpeg(bitmap, blastUserImagePath);
                }
                if (0 != degree) {
                    Bitmap bitmap = BitmapFactory.decodeFile(blastUserImagePath);
                    ImageUtils.saveJpeg(ImageUtils.rotateBitmap(degree, bitmap), blastUserImagePath);
                }

                // The bitmap is decoded into memory before the file is deleted, so
                // compressAndGenImage writes a fresh file at the same path.
                Bitmap bitmap = BitmapFactory.decodeFile(blastUserImagePath);
                // 先删除
                File file = new File(blastUserImagePath);
                file.delete();

                bitmap = ImageUtils.ratio(bitmap, 480, 640);
                bitmap = ImageUtils.zoomBitmap(bitmap, 480, 640);

                // 压缩并生成图片
                ImageUtils.compressAndGenImage(bitmap, blastUserImagePath, 30);
                if (!FileUtils.copy(blastUserImagePath, FilePathUtils.getPathRoot() + "/BlastUserImage.bin")) {
                    throw new CustomException("数据保存失败,请检查是否有相应权限!");
                }
                file = new File(blastUserImagePath);
                file.delete();

                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<String>() {
            @Override
            public void onSubscribe(@NonNull Disposable d) {
                addCompositeDisposable(d);
                // 在主线程处理一些操作, 比如Loading等
                showLoading("正在压缩图片,请稍等");
            }

            @Override
            public void onNext(@NonNull String s) {
                // 处理数据, 指的是Observable发送来的数据
            }

            @Override
            public void onError(@NonNull Throwable e) {
                // 错误事件
                closeDialog();
                // A failure here only shows a toast, and authorization does not start.
                ToastUtils.error(ExceptionEngine.getMessage(e));
            }

            @Override
            public void onComplete() {
                // 完成事件
                detAuthorizedStart();
            }
        });
    }

    /**
     * 雷管授权验证, 完成后向设备回传爆破记录状态并保存爆破记录
     */
    private void detAuthorizedStart() {
        // The stage is set before any work, so a code-1 retry in showErrorInfo reruns only this
        // method and skips the Bluetooth steps.
        mTaskStage = TaskStage.DET_AUTHORIZED;
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                // Uses the HXGC flag cached in onCreate to choose the checks.
                if (mHXGCConnectStatus) {
                    detAuthorizedForHXGC();
                } else {
                    detAuthorizedForDL();
                }
                // A failed status reply to the device is only logged, and the record is still
                // saved.
                try {
                    bleSendAndWaitReceiverCmdContent(BlasterCmdUtils.setBlastRecorderStatus(fileName));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                blastRecorder.save();
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<String>() {
            @Override
            public void onSubscribe(Disposable d) {
                addCompositeDisposable(d);
                showLoading("正在授权验证");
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
                // waitExit is reached only after the record has been saved.
                closeDialog();
                waitExit();
            }
        });

    }

    /**
     * Authorizes detonators for the local-project path. Online projects send each sub-device's
     * UIDs to the server. Offline projects match each detonator against the project's stored
     * AuthorizedData. Every rejected detonator is added to mDetUnauthorizedList, and a non-empty
     * list ends the method with a code-2 CustomException.
     */
    private void detAuthorizedForDL() throws CustomException {
        // Read up front but used only by the offline branch.
        AuthorizedData authorizedData = project.getAuthorizedData();

        // Cleared so that a retried authorization does not keep entries from the last run.
        mDetUnauthorizedList.clear();

        if (project.isOnline()) {
            for (int sIndex = 0; sIndex < blastRecorder.getSubDeviceList().size(); sIndex++) {
                BlastRecorderSubDevice subDevice = blastRecorder.getSubDeviceList().get(sIndex);
                // Sub-devices with no registered detonators are not sent to the server.
                if (0 == subDevice.getRegDetCount()) continue;

                // 在线雷管授权, 上传UID码
                HashMap<String, Object> result = ServerApiDL.detAuthorizedOnline(project, blastRecorder.getBlasterId(), blastRecorder.getLongitudeDouble(), blastRecorder.getLatitudeDouble(), subDevice.getUidStrForDL());
                // A failed request or missing data throws code 1, so the user is offered a retry.
                if (!(boolean) result.get("结果")) {
                    throw new CustomException("申请授权数据失败:" + result.get("错误信息"), 1);
                }
                AuthorizedData authorizedDataOnline = (AuthorizedData) result.get("授权数据");
                if (null == authorizedDataOnline) {
                    throw new CustomException("申请授权数据失败", 1);
                }

                String cwxxString = authorizedDataOnline.getCwxxString();
                // Any message other than "成功" aborts with code 0. If it mentions 起爆位置, the
                // record's coordinates are appended with five decimals.
                if (!cwxxString.equals("成功")) {
                    if (cwxxString.contains("起爆位置")) {
                        cwxxString += String.format("<br>起爆位置：%.5f, %.5f", blastRecorder.getLongitudeDouble(), blastRecorder.getLatitudeDouble());
                    }
                    throw new CustomException(cwxxString, 0);
                }

                List<AuthorizedData.LgsBean.LgBean> errorLgList = authorizedDataOnline.getErrorLgsButUsed();
                // With a non-empty error list, the matching detonators go into the unauthorized
                // list. Otherwise each detonator takes its outside code from the reply, or an
                // empty string if that code is not valid.
                if (errorLgList.size() != 0) {
                    for (DetInfo detInfo : subDevice.getDetInfos()) {
                        for (AuthorizedData.LgsBean.LgBean lgBean : errorLgList) {
                            if (lgBean.getUid().equals(detInfo.getUid())) {
                                HashMap<String, String> map = new HashMap<>();
                                map.put("内码", detInfo.getInner());
                                map.put("UID码", detInfo.getUid());
                                // The hole label carries the sub-device index, so one hole number
                                // can be told apart across sub-devices.
                                map.put("孔号", holeNameDetailed(sIndex, detInfo.getHole()));
                                map.put("原因", AuthorizedData.getDetGzmcwxxString(lgBean.getGzmcwxx()));
                                mDetUnauthorizedList.add(map);
                                break;
                            }
                        }
                    }
                } else {
                    for (DetInfo detInfo : subDevice.getDetInfos()) {
                        for (AuthorizedData.LgsBean.LgBean lgBean : authorizedDataOnline.getLgs().getLg()) {
                            if (lgBean.getUid().equals(detInfo.getUid())) {
                                if (RegexpUtil.isValidDetOutsideCode(lgBean.getFbh())) {
                                    detInfo.setOutside(lgBean.getFbh());
                                } else {
                                    detInfo.setOutside("");
                                }
                                break;
                            }
                        }
                    }
                }
            }
        } else {
            for (int sIndex = 0; sIndex < blastRecorder.getSubDeviceList().size(); sIndex++) {
                BlastRecorderSubDevice subDevice = blastRecorder.getSubDeviceList().get(sIndex);
                for (DetInfo detInfo : subDevice.getDetInfos()) {
                    HashMap<String, String> map = new HashMap<>();
                    // 根据内码得到UID, 防止UID错误
                    String uid = DetUtil.innerCode2UID(detInfo.getInner());
                    map.put("内码", detInfo.getInner());
                    map.put("UID码", uid);
                    map.put("孔号", holeNameDetailed(sIndex, detInfo.getHole()));
                    // The lookup uses the UID derived from the inner code, not the UID stored in
                    // the record.
                    AuthorizedData.LgsBean.LgBean lgBean = authorizedData.findLgBeanFromUid(uid);
                    // 根据UID查找授权信息
                    if (null == lgBean) {
                        map.put("原因", "雷管没有授权");
                        mDetUnauthorizedList.add(map);
                        continue;
                    } else if (!("0".equals(lgBean.getGzmcwxx()) || "2".equals(lgBean.getGzmcwxx()))) {
                        map.put("原因", AuthorizedData.getDetGzmcwxxString(lgBean.getGzmcwxx()));
                        mDetUnauthorizedList.add(map);
                        continue;
                    } else if (!AuthorizedData.lgYxqConfirm(lgBean, null)) {
                        map.put("原因", "不在有效期内" + lgBean.getYxq());
                        mDetUnauthorizedList.add(map);
                        continue;
                    }
                    // An accepted detonator's UID and outside code are overwritten from the
                    // matched entry.
                    detInfo.setUid(lgBean.getUid());
                    detInfo.setOutside(lgBean.getFbh());
                }
            }
        }

        // Code 2 makes showErrorInfo open the unauthorized list instead of a retry.
        if (mDetUnauthorizedList.size() != 0) {
            throw new CustomException(String.format("无法导入爆破记录:有%d发未授权雷管", mDetUnauthorizedList.size()), 2);
        }
    }

    /**
     * Fills the record for the HXGC path: task ID and project name, blaster photo, user auth ID,
     * and outside code and UID for each detonator. When the other platform is connected, it then
     * checks the outside codes either for valid conversion or against the chosen outside-code
     * list.
     */
    private void detAuthorizedForHXGC() throws CustomException {
        if (mNeedProjectStatus) {
            // With the task step, the stored task supplies the task ID and project name. Without
            // it, the task ID is empty and the name comes from the chosen outside-code record.
            BlastTask blastTask = BlastTask.getBlastTask(ConfigUtils.getHXGCBlastTaskId());
            blastRecorder.setBlastTaskId(blastTask.getBlastTaskId());
            blastRecorder.setProjectName(blastTask.getProjectName());
        } else {
            ChinaBlastOutside chinaBlastOutside =
                    ChinaBlastOutside.getChinaBlastOutside(ConfigUtils.getChinaBlastOutsideId());
            blastRecorder.setBlastTaskId("");
            blastRecorder.setProjectName(chinaBlastOutside.getBlastTaskName());
        }
        // Reads the photo bytes that HXGC_compressBlasterImage wrote.
        blastRecorder.setBlastUserImage(FileIOUtils.readFile2BytesByChannel(FilePathUtils.getPathRoot() + "/BlastUserImage.bin"));
        blastRecorder.setDkeyId(ConfigUtils.getHXGCUserAuthId());

        // 首先在爆破记录里获取所有的内码
        for (int sIndex = 0; sIndex < blastRecorder.getSubDeviceList().size(); sIndex++) {
            for (DetInfo detInfo : blastRecorder.getSubDeviceList().get(sIndex).getDetInfos()) {
                // Every detonator's outside code and UID are derived from its inner code,
                // replacing whatever the file held.
                detInfo.setOutside(DetUtil.getOutside(detInfo.getInner()));
                detInfo.setUid(DetUtil.innerCode2UID(detInfo.getInner()));
            }
        }

        // 只有当连接了爆破管理之后才需要后续的处理
        if (mChinaBlastConnectStatus) {
            // 支持内转外的时候
            if (ConfigUtils.getDetInnerConvert()) {
                for (int sIndex = 0; sIndex < blastRecorder.getSubDeviceList().size(); sIndex++) {
                    for (DetInfo detInfo : blastRecorder.getSubDeviceList().get(sIndex).getDetInfos()) {
                        // With inner conversion on, every derived outside code must be valid. The
                        // first invalid one throws, with its hole label and inner code.
                        if (!RegexpUtil.isValidDetOutsideCode(detInfo.getOutside())) {
                            throw new CustomException(String.format("%s,内码：%s,无法转换成管码!", holeNameDetailed(sIndex, detInfo.getHole()), detInfo.getInner()), 0);
                        }
                    }
                }
            }
            // 不支持内转外, 进行管码匹配
            else {
                // A negative stored ID means no outside-code list was chosen.
                if (ConfigUtils.getChinaBlastOutsideId() < 0) {
                    throw new CustomException("没有选择管码数据！", 0);
                }

                ChinaBlastOutside chinaBlastOutside =
                        ChinaBlastOutside.getChinaBlastOutside(ConfigUtils.getChinaBlastOutsideId());

                if (null == chinaBlastOutside) {
                    throw new CustomException("需要重新选择管码数据！", 0);
                }

                // 首先判断个数是否正确
                if (blastRecorder.getRegDetCount() != chinaBlastOutside.getOutsideList().size()) {
                    throw new CustomException("注册雷管数量与管码数据不一致！", 0);
                }
                blastRecorder.setChinaBlastOutsides(chinaBlastOutside.getOutsideList());

                // 然后判断获取的管码是否在范围内
                for (int sIndex = 0; sIndex < blastRecorder.getSubDeviceList().size(); sIndex++) {
                    for (DetInfo detInfo : blastRecorder.getSubDeviceList().get(sIndex).getDetInfos()) {
                        String outside = detInfo.getOutside();
                        // Invalid outside codes are skipped here. Every valid one must appear in
                        // the chosen list.
                        if (!RegexpUtil.isValidDetOutsideCode(outside)) {
                            continue;
                        }
                        if (!blastRecorder.getChinaBlastOutsides().contains(outside)) {
                            throw new CustomException(String.format("%s, 管码：%s,没有包含在管码列表中!", holeNameDetailed(sIndex, detInfo.getHole()), outside), 0);
                        }
                    }
                }
            }
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the prefix test. A separator is
     * appended to the base so that, for example, "/a/bc/x" does not pass for base "/a/b". An
     * IOException counts as outside.
     */
    private static boolean isInsideFolder(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            if (!basePath.endsWith(File.separator)) {
                basePath += File.separator;
            }
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Builds the hole label used in error messages. An empty sub-device list means the record came
     * from a host and gets only the hole number. Otherwise the first four characters of the
     * record's version choose between the gateway label and the slave label.
     */
    private String holeNameDetailed(int sIndex, String hole) {
        String holeName;
        // 主机的情况
        if (blastRecorder.getSubDeviceList().size() == 0) {
            holeName = "孔号:" + hole;
        } else {
            String deviceVersion = blastRecorder.getVersion().substring(0, 4);
            switch (deviceVersion) {
                case "AG01":
                case "AG02":
                    // Gateways label sub-devices A-Z, then a-z from sIndex 26, as an int (0 gives 65,
                    // 26 gives 97) passed to Utils.intToString. Other devices use "从机:" with a
                    // 1-based index.
                    holeName = "表号:" + Utils.intToString(sIndex < 26 ? sIndex + 'A' : sIndex - 26 + 'a') + "," + "孔号:" + hole;
                    break;
                default:
                    holeName = "从机:" + (sIndex + 1) + "," + "孔号:" + hole;
                    break;
            }
        }
        return holeName;
    }

    private void waitExit() {
        // Posts a data-changed event tagged with this class's simple name.
        EventBus.getDefault().post(new NotifyDataChangedEvent(getClass().getSimpleName()));

        StringBuffer stringBuffer = new StringBuffer();

        stringBuffer.append(String.format("起爆时间:%s", blastRecorder.getBlastTime()));
        stringBuffer.append(String.format("<br>雷管数量:%d", blastRecorder.getRegDetCount()));
        stringBuffer.append("<br>本条爆破记录已经导入成功!");
        // "结束" closes the activity. "继续" only dismisses the dialog and leaves the file list in
        // place, and tapping a row again starts a new download.
        showAlert(stringBuffer.toString(), "结束", new IDialog.OnClickListener() {
            @Override
            public void onClick(IDialog dialog) {
                dialog.dismiss();
                finish();
            }
        }, "继续", new IDialog.OnClickListener() {
            @Override
            public void onClick(IDialog dialog) {
                dialog.dismiss();
            }
        });
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disconnects and clears the Bluetooth devices when the activity is destroyed.
        BleUtils.disconnectAllDevice();
        BleUtils.clearBleDevice();
    }

    /**
     * 任务阶段
     */
    private enum TaskStage {
        /**
         * The order is IMPORT_FILE_LIST, then IMPORT_FILE, then DET_AUTHORIZED.
         */
        IMPORT_FILE_LIST,
        IMPORT_FILE,
        DET_AUTHORIZED
    }

    /**
     * Static launcher, started from the given activity.
     */
    public static void actionStart(Activity activity) {
        activity.startActivity(new Intent(activity, BlastRecorderImportActivity.class));
    }

    // 未授权雷管列表
    private List<HashMap<String, String>> mDetUnauthorizedList = new ArrayList<>();
}
