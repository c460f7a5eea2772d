/*
 * Runs one authorize-and-fire session with a blasting device over BLE, then saves the blast record
 * and uploads it. When BLE is ready, bleIsReady runs blastProcess on a new thread. That thread
 * configures the device, reads every detonator, checks authorization and polls the blast status
 * until firing completes, sending ProgressUpdate items to the UI thread. The worker writes
 * mBlastRecorder, mBlastStatus, mCancelAllow and mAuthorizedEnd, and UI callbacks read them.
 * Cancel disposes the worker; a matching RxJavaErrorEvent then switches mTaskStage and restarts
 * BLE so the cancel command is sent. On completion, onComplete picks the HXGC upload or the DL
 * upload, which may be followed by a ChinaBlast report.
 */
package com.belvolix.blasttools.activity;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.blankj.utilcode.util.FileIOUtils;
import com.blankj.utilcode.util.StringUtils;
import com.belvolix.blasttools.R;
import com.belvolix.blasttools.ZHDialog.IDialog;
import com.belvolix.blasttools.eventbus.DetUnauthorizedEvent;
import com.belvolix.blasttools.eventbus.RxJavaErrorEvent;
import com.belvolix.blasttools.location.LocationUtil;
import com.belvolix.blasttools.model.AuthorizedData;
import com.belvolix.blasttools.model.BlastRecorder;
import com.belvolix.blasttools.model.BlastRecorderSubDevice;
import com.belvolix.blasttools.model.DetInfo;
import com.belvolix.blasttools.model.Personnel;
import com.belvolix.blasttools.model.Project;
import com.belvolix.blasttools.model.hxgc.BlastChinaSimpleLoginRecorder;
import com.belvolix.blasttools.model.hxgc.BlastTask;
import com.belvolix.blasttools.model.hxgc.ChinaBlastOutside;
import com.belvolix.blasttools.model.hxgc.DeviceVersionLatest;
import com.belvolix.blasttools.model.hxgc.LoginRecorder;
import com.belvolix.blasttools.protocol.BlasterCmdUtils;
import com.belvolix.blasttools.protocol.ChinaBlastUtils;
import com.belvolix.blasttools.protocol.CmdContent;
import com.belvolix.blasttools.server.ExceptionEngine;
import com.belvolix.blasttools.server.SearchOutsideOrUidResult;
import com.belvolix.blasttools.server.ServerApiChinaBlast;
import com.belvolix.blasttools.server.ServerApiDL;
import com.belvolix.blasttools.server.hxgc.DataResult;
import com.belvolix.blasttools.server.hxgc.ServerApi;
import com.belvolix.blasttools.utils.BleUtils;
import com.belvolix.blasttools.utils.ConfigUtils;
import com.belvolix.blasttools.utils.CustomException;
import com.belvolix.blasttools.utils.DetUtil;
import com.belvolix.blasttools.utils.FilePathUtils;
import com.belvolix.blasttools.utils.RegexpUtil;
import com.belvolix.blasttools.utils.TimeUtil;
import com.belvolix.blasttools.utils.Utils;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Relies on inherited helpers such as bleSendAndWaitReceiver, bleStart, showAlert, showLoading and
 * addCompositeDisposable. Every device exchange goes through the blocking bleSendAndWaitReceiver,
 * so these calls must stay on the worker thread.
 */
public class BlastActivity extends BleBaseActivity implements View.OnClickListener{
    private String TAG = BlastActivity.class.getSimpleName();
    private Project mProject;
    private BlastRecorder mBlastRecorder;
    /**
     * Last status read from the device. Values 0 to 7 index the labels in getBlastStatusString,
     * and 255 means the device is not, or no longer, in the blast flow.
     */
    private int mBlastStatus = 0;    //起爆状态
    /**
     * Set in blastProcess from the device usage reply; any other value is rejected there.
     */
    private int mUsageType; //设备工作类型，0=单台，2=带从机
    /**
     * Forced to 1 for a single device, so readAllDetUid fills exactly one sub-device entry in that
     * mode.
     */
    private int mSubDeviceCount;    //从机数量
    private String mSoftwareVer;
    /**
     * Starts true and is cleared once the status reaches 6 or 7. Every ProgressUpdate carries it,
     * and onNext uses it to show or hide the cancel button.
     */
    private boolean mCancelAllow=true;
    /**
     * Set only by the cancel button. onMessageEvent requires it, so an error that arrives without
     * a user cancel does not send the cancel command.
     */
    private boolean blastProcessCancel = false;
    private TaskStage mTaskStage;
    /**
     * One map per rejected detonator, with keys 内码, UID码, 孔号 and 原因. It is cleared and rebuilt on
     * each detAuthorizedForDL call and passed on through a sticky DetUnauthorizedEvent.
     */
    private List<HashMap<String, String>> mDetUnauthorizedList = new ArrayList<>();
    /**
     * Set after the first authorization attempt, whether it passes or fails. Later status polls
     * then skip re-reading detonators and re-checking authorization.
     */
    private boolean mAuthorizedEnd=false;
    /**
     * The three connection flags below are read once in onCreate and then select the branches of
     * the blast, authorization and upload paths.
     */
    private boolean mHXGCConnectStatus;
    private boolean mNeedProjectStatus;
    private boolean mChinaBlastConnectStatus;

    /**
     * Chooses what bleIsReady does each time BLE becomes ready: run the blast session, or send the
     * cancel command.
     */
    private enum TaskStage {
        BLAST_PROCESS,
        BLAST_PROCESS_CANCEL
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blast);
        // The worker polls the device for the whole session, so the screen is kept on.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);   //保持亮屏
        setActionBar("授权起爆");
        mBlastRecorder = new BlastRecorder();
        // Register only once, so a second register call cannot fail; onDestroy unregisters the
        // same way.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        mHXGCConnectStatus = ConfigUtils.getHXGCConnectStatus();
        mNeedProjectStatus = ConfigUtils.getNeedProjectStatus();
        mChinaBlastConnectStatus = ConfigUtils.getChinaBlastConnectStatus();
        mTaskStage = TaskStage.BLAST_PROCESS;
        findViewById(R.id.cancel).setOnClickListener(this);
        mBlastRecorder.setId(-1);
        // In HXGC mode the record carries the user image read from BlastUserImage.bin under the
        // app root path, and the HXGC auth id as its Dkey id.
        if (mHXGCConnectStatus) {
            mBlastRecorder.setBlastUserImage(FileIOUtils.readFile2BytesByChannel(FilePathUtils.getPathRoot() + "/BlastUserImage.bin"));
            mBlastRecorder.setDkeyId(ConfigUtils.getHXGCUserAuthId());
        }
        // Starts the BLE scan; the session itself begins in bleIsReady once the device is ready.
        attemptStartScanBle();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel:
                // Cancel acts only during the blast stage. Clearing the composite disposables
                // disposes the worker subscription, and the rest of the cancel happens in
                // onMessageEvent.
                if (mTaskStage == TaskStage.BLAST_PROCESS) {
                    blastProcessCancel = true;
                    clearCompositeDisposable();
                }
                break;
            default:
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(RxJavaErrorEvent event) {
        switch (mTaskStage) {
            case BLAST_PROCESS:
                // Only a user-requested cancel whose error message contains the unsubscribe text
                // moves to the cancel stage. bleStart then brings the link back, and bleIsReady
                // calls blastProcessCancelStart.
                if (blastProcessCancel && event.getThrowable().getMessage().contains("已经取消订阅")) {
                    mTaskStage = TaskStage.BLAST_PROCESS_CANCEL;
                    bleStart();
                }
                break;
        }
    }

    @Override
    protected void bleIsReady() {
        // bleStart can be called again from retry buttons, so this dispatch runs once per
        // (re)connection and follows the current stage.
        switch (mTaskStage) {
            case BLAST_PROCESS:
                blastProcessStart();
                break;
            case BLAST_PROCESS_CANCEL:
                blastProcessCancelStart();
                break;
        }
    }

    /**
     * Turns a failure into a dialog by CustomException code. Code 1 (an online authorization
     * request failed) offers retry through bleStart, which reruns the whole session;
     * mAuthorizedEnd is still false at that point, so authorization is tried again. Code 2
     * (unauthorized detonators) opens the rejection list. Any other error, or a
     * non-CustomException, just finishes.
     */
    private void showErrorInfo(Throwable throwable) {
        if (throwable instanceof CustomException) {
            int code = ((CustomException) throwable).code;
            if (code == 1) {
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
                        bleStart();
                    }
                });
            } else if (code == 2) {
                // Code 2 is thrown only by detAuthorizedForDL, so mProject is set when this branch
                // runs. BLE is dropped before the list screen opens.
                activeDisconnectBle();
                showAlert(ExceptionEngine.getMessage(throwable), "查看", new IDialog.OnClickListener() {
                    @Override
                    public void onClick(IDialog dialog) {
                        dialog.dismiss();
                        // Posted sticky so DetUnAuthorizedListActivity, started on the next line,
                        // still receives it after it subscribes.
                        EventBus.getDefault().postSticky(new DetUnauthorizedEvent(mDetUnauthorizedList,
                                mBlastRecorder.getBlasterId(), mProject.isOnline()));
                        DetUnAuthorizedListActivity.actionStart(BlastActivity.this);
                        finish();
                    }
                });
            } else {
                showAlert(ExceptionEngine.getMessage(throwable), "确定", new IDialog.OnClickListener() {
                    @Override
                    public void onClick(IDialog dialog) {
                        dialog.dismiss();
                        finish();
                    }
                });
            }
        } else {
            showAlert(ExceptionEngine.getMessage(throwable), "确定", new IDialog.OnClickListener() {
                @Override
                public void onClick(IDialog dialog) {
                    dialog.dismiss();
                    finish();
                }
            });
        }
    }

    /**
     * Wraps blastProcess in an Observable: device work runs on a new thread, and each
     * ProgressUpdate, the error or completion is handled on the main thread.
     */
    private void blastProcessStart() {
        Observable.create(new ObservableOnSubscribe<ProgressUpdate>() {
            @Override
            public void subscribe(ObservableEmitter<ProgressUpdate> emitter) throws Exception {
                blastProcess(emitter);
            }
        }).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<ProgressUpdate>() {
            @Override
            public void onSubscribe(Disposable d) {
                // Adding the disposable lets the cancel button, through clearCompositeDisposable,
                // dispose this subscription.
                addCompositeDisposable(d);
                closeDialog();
            }

            @Override
            public void onNext(ProgressUpdate value) {
                ((TextView) findViewById(value.getResourceId())).setText(value.getTextStr());
                if (value.isCancelAllow()) {
                    findViewById(R.id.cancel).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.cancel).setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(Throwable e) {
                showErrorInfo(e);
            }

            @Override
            public void onComplete() {
                //上传相关的，完成后是否自动上报。
                if (ConfigUtils.getAutoSendToDL()){
                    // Asks before uploading when every registered detonator is in error. For
                    // example, 10 registered and 10 errors asks; 10 and 3 uploads at once. A count
                    // of 0 never gets here, because blastProcess throws on zero registered.
                    if (mBlastRecorder.getRegDetCount() == mBlastRecorder.getErrorDetCount()) {
                        showAlert("上报", "雷管全部错误，是否上报?", "不上报", new IDialog.OnClickListener() {
                            @Override
                            public void onClick(IDialog dialog) {
                                dialog.dismiss();
                                // Declining the upload drops BLE, and the user is told to switch
                                // the device off.
                                activeDisconnectBle();
                                showAlert("已经取消上报,请关闭设备!", "确定", new IDialog.OnClickListener() {
                                    @Override
                                    public void onClick(IDialog dialog) {
                                        dialog.dismiss();
                                        finish();
                                    }
                                });
                            }
                        }, "上报", new IDialog.OnClickListener() {
                            @Override
                            public void onClick(IDialog dialog) {
                                dialog.dismiss();
                                uploadRecorder();
                            }
                        });
                    } else {
                        uploadRecorder();
                    }
                } else {
                    // Auto-upload is off, so the record stays saved locally and the user is told
                    // to report it manually.
                    showAlert("起爆结束，请关闭设备并手动上报起爆记录！", "确定", new IDialog.OnClickListener() {
                        @Override
                        public void onClick(IDialog dialog) {
                            dialog.dismiss();
                            finish();
                        }
                    });
                }
            }
        });
    }

    /**
     * The blast session, run in order on the worker thread. It fills the record header, checks the
     * firmware family and blaster id, syncs the server address and clock, checks the device state,
     * authorizes, writes auth info, polls until firing completes, then collects post-blast data
     * and saves. Each step blocks on one BLE exchange. Any check that fails throws
     * CustomException, code 0 unless noted, which reaches showErrorInfo through onError.
     */
    private void blastProcess(ObservableEmitter<ProgressUpdate> emitter) throws CustomException {
        // Stays null in the HXGC branch. The identity card source further down checks the HXGC
        // flag again before using it.
        Personnel personnel=null;
        if (mHXGCConnectStatus) {
            mBlastRecorder.setBlastType(0);   //上报方式，0为HXGC上报，1为在线上报，2为离线上报
            if (mNeedProjectStatus) {
                // With a project required, the task id and project name come from the configured
                // BlastTask.
                BlastTask blastTask = BlastTask.getBlastTask(ConfigUtils.getHXGCBlastTaskId());
                mBlastRecorder.setBlastTaskId(blastTask.getBlastTaskId());
                mBlastRecorder.setProjectName(blastTask.getProjectName());
            } else {
                // Without a project, a selected outside-code dataset must still exist; its name
                // becomes the project name and the task id is left empty.
                ChinaBlastOutside chinaBlastOutside = ChinaBlastOutside.getChinaBlastOutside(ConfigUtils.getChinaBlastOutsideId());
                if (chinaBlastOutside == null) {
                    throw new CustomException("需要重新选择管码数据！",0);
                }
                mBlastRecorder.setBlastTaskId("");
                mBlastRecorder.setProjectName(chinaBlastOutside.getBlastTaskName());
            }
        } else {
            // DL mode copies project and operator identity into the record; the blast type depends
            // on whether the project is online.
            mProject = Project.getProject(ConfigUtils.getBlastProjectId());
            if (mProject.isOnline()) {
                mBlastRecorder.setBlastType(1);   //在线上报
            } else {
                mBlastRecorder.setBlastType(2);   //离线上报
            }
            mBlastRecorder.setProjectName(mProject.getGcmc());
            mBlastRecorder.setXmbh(mProject.getXmbh());
            mBlastRecorder.setHtid(mProject.getHtid());
            personnel = Personnel.getCurrentPersonnel();
            mBlastRecorder.setOperatorName(personnel.getName());   //现场操作人
            mBlastRecorder.setIdentityCard(personnel.getIdentityCard());   //身份证号
            mBlastRecorder.setCompanyCode(mProject.getCompanyCode());
        }
        // The stored blast location is written into the record as text; it is read again below for
        // the auth info command.
        mBlastRecorder.setLongitude(ConfigUtils.getLocationBlast().getLongitude() + "");
        mBlastRecorder.setLatitude(ConfigUtils.getLocationBlast().getLatitude() + "");
        String[] strResult = bleSendAndWaitReceiver(BlasterCmdUtils.getVersion());
        mSoftwareVer = strResult[0];
        mBlastRecorder.setVersion(mSoftwareVer);
        // Only the AE01, AE02, AG01 and AG02 families are accepted. Later parsing depends on these
        // prefixes: AE01 cuts the inner code, AE02 scales the delay, and AG names sub-devices by
        // letter.
        switch (mSoftwareVer.substring(0, 4)) {
            case "AE01":
            case "AE02":
            case "AG01":
            case "AG02":
                break;
            default:
                throw new CustomException("不支持的设备类型!",0);
        }
        // 起爆器编号
        strResult = bleSendAndWaitReceiver(BlasterCmdUtils.getId());
        // An empty reply means the device has no blaster id set.
        if (strResult.length==0){
            throw new CustomException("起爆器编号未设置",0);
        }
        mBlastRecorder.setBlasterId(strResult[0]);
        // 设置服务器IP端口
        strResult = bleSendAndWaitReceiver(BlasterCmdUtils.getServerParam());
        //IP地址或端口号不同时重新设置
        String serverIP;//服务器IP地址
        int serverPort;//服务器端口
        // Ids starting with F24 use the gh server resources, and all others use the hxgc ones. The
        // device reports its IP as a number, which Utils.ipLongToString turns into text for
        // comparison. The device is rewritten only when the IP or the port differs, and a reply of
        // "1" means success.
        if (mBlastRecorder.getBlasterId().startsWith("F24")) {
            serverIP = getResources().getString(R.string.gh_server_ip);
            serverPort = Integer.parseInt(getResources().getString(R.string.gh_server_port));
        } else {
            serverIP = getResources().getString(R.string.hxgc_server_ip);
            serverPort = Integer.parseInt(getResources().getString(R.string.hxgc_server_port));
        }
        if (!serverIP.equals(Utils.ipLongToString(Long.parseLong(strResult[0]))) ||
                serverPort != Integer.parseInt(strResult[1])
                ) {
            if (!bleSendAndWaitReceiver(BlasterCmdUtils.setServerParam(serverIP, serverPort, TimeUtil.getCurrentTimeString()))[0].equals("1")) {
                throw new CustomException("设置IP地址失败!",0);
            }
        }
        //校准时间
        if (!bleSendAndWaitReceiver(BlasterCmdUtils.setDeviceTime())[0].equals("1")) {
            throw new CustomException("校准设备时间失败!",0);
        }

        // 检查固件是否有新版本
        if (DeviceVersionLatest.haveNewVersion(mSoftwareVer)) {
            showDeviceUpdateConfirm();
        }
        // 获取起爆器编号
        strResult = bleSendAndWaitReceiver(BlasterCmdUtils.getId());
        if (!mHXGCConnectStatus) {
            // DL only. An empty blaster list is allowed only for online projects; otherwise the id
            // must be in the list. The mismatch message shows the lengths of the device id and the
            // first listed id, to expose hidden characters. Finally the id must contain only
            // letters and digits.
            if (mProject.getBlasterIdList().size() < 1) {
                if (!mProject.isOnline()) {
                    throw new CustomException("爆破工程未设置起爆器编号",0);
                }
            } else if (mProject.getBlasterIdList().indexOf(strResult[0]) < 0) {
                String message=String.format("起爆器编号与授权编号不相符!<br>起爆器编号(长度%d):%s<br>授权编号(长度%d):%s",
                        strResult[0].length(),strResult[0],
                        mProject.getBlasterIdList().get(0).length(),mProject.getBlasterIdList().get(0));
                throw new CustomException(message,0);
            }
            if (!RegexpUtil.isEnglishOrDigit(strResult[0])) {
                String message=String.format("起爆器编号有特殊字符!<br>起爆器编号(长度%d):%s",strResult[0].length(),strResult[0]);
                throw new CustomException(message,0);
            }
        }
        //获取起爆状态
        mBlastStatus = Integer.parseInt(bleSendAndWaitReceiver(BlasterCmdUtils.getBlastStatus())[0]);
        if (mBlastStatus == 255) {
            throw new CustomException("起爆器没有进入起爆流程界面!",0);
        }
        //获取设备工作状态信息以及从机数量
        strResult = bleSendAndWaitReceiver(BlasterCmdUtils.getDeviceUsagesType());
        // Field 1 of the reply is the usage type and field 2 the sub-device count.
        mUsageType = Integer.parseInt(strResult[1]);
        mSubDeviceCount = Integer.parseInt(strResult[2]);
        // Case 0 falls through into case 2 after forcing the count to 1, so both accepted types
        // end at the same break.
        switch (mUsageType) {
            case 0:
                mSubDeviceCount = 1;
            case 2:
                break;
            default:
                throw new CustomException("不支持的设备类型!",0);
        }
        // 获取授权状态
        int authStatus = Integer.parseInt(bleSendAndWaitReceiver(BlasterCmdUtils.getDeviceAuthStatus())[0]);
        if (authStatus == 48) {
            throw new CustomException("设备已经终止授权!",0);
        }
        // 带从机时，状态小于4则设置起爆器等待UID验证
        if (mUsageType == 2) {
            mBlastStatus = Integer.parseInt(bleSendAndWaitReceiver(BlasterCmdUtils.getBlastStatusAndDetCount(authStatus))[1]);
            if (mBlastStatus < 4) {
                bleSendAndWaitReceiver(BlasterCmdUtils.setBlasterWaitUidVerify());
            }
        }
        // The first status read also reads the detonators and runs authorization, when the status
        // allows it, before the auth info is written.
        readBlastStatus(emitter);
        // Builds the auth info command. The fields are the last 8 characters of the identity card,
        // the HXGC task id, "1", longitude with "E", latitude with "N" and the GPS time, each
        // ended by "\r". Coordinates pass through the blaster conversions and four decimals, so a
        // converted 1234.56789 is sent as "1234.5679". An 18-character identity card keeps only
        // its final 8.
        Location location = ConfigUtils.getLocationBlast();
        double latitude = LocationUtil.getLatitudeConvertForBlaster(location.getLatitude());
        double longitude = LocationUtil.getLongitudeConvertForBlaster(location.getLongitude());
        String gpsTime = LocationUtil.getGpsTime(location.getTime());
        DecimalFormat df = new DecimalFormat("0.0000");
        String identityCard;
        if (ConfigUtils.getHXGCConnectStatus()){
            identityCard = ConfigUtils.getHXGCUserAuthId();
        } else {
            identityCard = personnel.getIdentityCard();
        }
        if (identityCard.length()>8){
            identityCard = identityCard.substring(identityCard.length()-8);
        }
        String cmd =identityCard+"\r"+ConfigUtils.getHXGCBlastTaskId()+"\r1\r" + df.format(longitude) + "E\r" + df.format(latitude) + "N\r" + gpsTime +  "\r";
        if (!bleSendAndWaitReceiver(BlasterCmdUtils.setAuthInfo(cmd))[0].equals("1")) {
            throw new CustomException("设置授权信息失败!",0);
        }
        // Dots grow by one per poll up to ten. On the eleventh pass the length becomes 11 and is
        // reset, so that update shows no dots.
        String dot = "";
        while (true) {
            dot = dot + ".";
            if (dot.length() > 10) {
                dot = "";
            }
            // Each pass re-reads the status and counts; detonator reading and authorization run
            // only until mAuthorizedEnd is set.
            readBlastStatus(emitter);
            emitter.onNext(new ProgressUpdate(R.id.blastStatus, getBlastStatusString(mBlastStatus) + dot, mCancelAllow));
            // Status 0 polls again at once, 2 to 5 wait 50 ms, 6 (firing) stops cancel and waits,
            // 7 (fired) sends a final update and leaves the loop, and 255 means the device
            // abandoned the flow. Status 1 or any other value ends the session with a device
            // error.
            if (mBlastStatus == 0) {
                // 状态0时立即重新读取
                continue;
            } else if (mBlastStatus == 255) {
                throw new CustomException("起爆器已经取消起爆流程!",0);
            } else if (mBlastStatus >= 2 && mBlastStatus <= 5) {
                Utils.sleep(50);
            } else if (mBlastStatus == 6) {
                mCancelAllow = false;
                Utils.sleep(50);
            } else if (mBlastStatus == 7) {
                mCancelAllow = false;
                emitter.onNext(new ProgressUpdate(R.id.blastStatus, getBlastStatusString(mBlastStatus), mCancelAllow));
                break;
            } else {
                throw new CustomException("设备出现错误!",0);
            }
        }
        // Zero registered detonators after firing means this blast was already finished before
        // this session.
        if (mBlastRecorder.getRegDetCount() == 0) {
            throw new CustomException("已经起爆结束!",0);
        }
        // Upload status 49 means the device already marks this blast data as uploaded, so the same
        // blast is not saved twice.
        int blastDataUploadStatus = Integer.parseInt(bleSendAndWaitReceiver(BlasterCmdUtils.getBlastDataUploadStatus())[0]);
        if (blastDataUploadStatus == 49) {
            throw new CustomException("起爆数据已经上传!",0);
        }
        //读取雷管测试状态
        getDetStatus();
        //步进电压，测试电压，电流信息
        getBlastStepVoltageAndCurrentInfo();
        String[] blastTime = bleSendAndWaitReceiver(BlasterCmdUtils.getBlastTime());
        mBlastRecorder.setBlastTime(TimeUtil.convertTimeStringFormat(blastTime[0]));
        // For 11-character blaster ids starting with F36, the record is refused when it uses HX02
        // and every detonator is offline.
        if (mBlastRecorder.getBlasterId().length() == 11 && mBlastRecorder.getBlasterId().startsWith("F36")) {
            if (mBlastRecorder.isUseHX02() && mBlastRecorder.isDetAllOffline()) {
                throw new CustomException("所有雷管都是未连接，禁止上报!",0);
            }
        }

        // Save first, then delete the outside dataset, then mark the data uploaded on the device.
        // The device flag is set only after the record is stored locally.
        saveBlastRecorder();    //保存数据
        deleteChinaBlastOutside();  //删除管码数据。
        //设置起爆数据已上传
        bleSendAndWaitReceiver(BlasterCmdUtils.setBlastDataUploadSucceed());
        emitter.onComplete();
    }

    /**
     * Sends only the cancel command on a new thread. The loading dialog stays up until success or
     * failure replaces it with an alert.
     */
    private void blastProcessCancelStart() {
        Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> emitter) throws Exception {
                bleSendAndWaitReceiver(BlasterCmdUtils.setBlastProgressCancel());
                emitter.onNext(true);
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Boolean>() {
            @Override
            public void onSubscribe(Disposable d) {
                showLoading("正在终止授权");
                addCompositeDisposable(d);
            }

            @Override
            public void onNext(Boolean value) {
            }

            @Override
            public void onError(Throwable e) {
                showAlert("终止授权失败!", "确定", new IDialog.OnClickListener() {
                    @Override
                    public void onClick(IDialog dialog) {
                        dialog.dismiss();
                        finish();
                    }
                }, "重试", new IDialog.OnClickListener() {
                    @Override
                    public void onClick(IDialog dialog) {
                        dialog.dismiss();
                        // Retry restarts BLE; the stage is still BLAST_PROCESS_CANCEL, so
                        // bleIsReady sends the cancel command again.
                        bleStart();
                    }
                });
            }

            @Override
            public void onComplete() {
                showAlert("终止授权成功!", "确定", new IDialog.OnClickListener() {
                    @Override
                    public void onClick(IDialog dialog) {
                        dialog.dismiss();
                        finish();
                    }
                });
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Unregisters from EventBus and tears down every BLE device connection when the screen is
        // destroyed.
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        BleUtils.disconnectAllDevice();
        BleUtils.clearBleDevice();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is swallowed so the session cannot be left halfway; the screen is left only through
        // dialog buttons that call finish.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    public static void actionStart(Context context) {
        Intent intent = new Intent(context, BlastActivity.class);
        context.startActivity(intent);
    }

    /**
     * 读取起爆状态和雷管总数
     */
    private void readBlastStatus(ObservableEmitter<ProgressUpdate> emitter) throws CustomException {
        // The auth status is read fresh each time because the status command takes it as a
        // parameter. Reply field 1 is the status, 2 the registered count and 3 the error count.
        String[] strResult;
        int authStatus = Integer.parseInt(bleSendAndWaitReceiver(BlasterCmdUtils.getDeviceAuthStatus())[0]);
        strResult = bleSendAndWaitReceiver(BlasterCmdUtils.getBlastStatusAndDetCount(authStatus));
        mBlastStatus = Integer.parseInt(strResult[1]);
        // Single device: the registered count is always taken, and the error count only once the
        // status is non-zero. Multiple devices: counts are taken from status 3 on, and before that
        // the UI shows "----".
        if (mUsageType==0){
            mBlastRecorder.setRegDetCount(Integer.parseInt(strResult[2]));
            emitter.onNext(new ProgressUpdate(R.id.regDet, "注册雷管:" + strResult[2], mCancelAllow));
            if (mBlastStatus != 0) {
                emitter.onNext(new ProgressUpdate(R.id.errorDet, "错误雷管:" + strResult[3], mCancelAllow));
                mBlastRecorder.setErrorDetCount(Integer.parseInt(strResult[3]));
            }
            readAllDetUid(emitter);
        } else {
            if (mBlastStatus >= 3) {
                emitter.onNext(new ProgressUpdate(R.id.regDet, "注册雷管:" + strResult[2], mCancelAllow));
                emitter.onNext(new ProgressUpdate(R.id.errorDet, "错误雷管:" + strResult[3], mCancelAllow));
                mBlastRecorder.setRegDetCount(Integer.parseInt(strResult[2]));
                mBlastRecorder.setErrorDetCount(Integer.parseInt(strResult[3]));
                readAllDetUid(emitter);
            } else {
                emitter.onNext(new ProgressUpdate(R.id.regDet, "注册雷管:----", mCancelAllow));
                emitter.onNext(new ProgressUpdate(R.id.errorDet, "错误雷管:----", mCancelAllow));
            }
        }
    }

    //读取所有雷管数据，授权完成后跳过
    private void readAllDetUid(ObservableEmitter<ProgressUpdate> emitter) throws CustomException {
        // Called on every status poll. It returns at once after authorization, and otherwise
        // resumes from the detonators already stored, so partial reads are not repeated.
        if (mAuthorizedEnd) {
            return;
        }

        String[] strResult;
        // Seeds the first sub-device entry. The last entry in the list is always the one being
        // filled.
        if (mBlastRecorder.getSubDeviceList().size() == 0) {
            mBlastRecorder.getSubDeviceList().add(new BlastRecorderSubDevice());
        }
        //逐台读取从机雷管数据
        while (mBlastRecorder.getSubDeviceList().size() <= mSubDeviceCount) {
            BlastRecorderSubDevice subDevice = mBlastRecorder.getSubDeviceList().get(mBlastRecorder.getSubDeviceList().size() - 1);
            if (mUsageType == 0) {
                subDevice.setRegDetCount(mBlastRecorder.getRegDetCount());
            } else {
                //A-Z 0x41-0x5A , a-z 0x61 - 0x7a
                byte name = 'A';
                // AG firmware names sub-devices by letter from the list size: size 1 gives 'A', 26
                // gives 'Z', 27 gives 'a' and 52 gives 'z'; larger sizes keep 'A'. Other firmware
                // sends the 1-based number itself.
                switch (mSoftwareVer.substring(0, 2)) {
                    case "AG":
                        if (mBlastRecorder.getSubDeviceList().size() <= 26) {
                            name = (byte) (mBlastRecorder.getSubDeviceList().size() - 1 + 'A');
                        } else if (mBlastRecorder.getSubDeviceList().size() <= 52) {
                            name = (byte) (mBlastRecorder.getSubDeviceList().size() - 1 - 26 + 'a');
                        }
                        break;
                    default:
                        name = (byte) mBlastRecorder.getSubDeviceList().size();
                        break;
                }
                // Selects the sub-device by name, then asks for its registered detonator count; a
                // reply other than "1" means the name is out of range.
                strResult = bleSendAndWaitReceiver(BlasterCmdUtils.setSubDeviceName(name));
                if (!strResult[0].equals("1")) {
                    throw new CustomException("读取从机编号超出范围!",0);
                }
                //获取该从机雷管总数
                strResult = bleSendAndWaitReceiver(BlasterCmdUtils.getSubDeviceDetCount());
                subDevice.setRegDetCount(Integer.parseInt(strResult[0]));
            }
            // Reads in batches of at most five. For 12 registered, the requests are start 0 count
            // 5, start 5 count 5 and start 10 count 2.
            while (subDevice.getDetInfos().size() < subDevice.getRegDetCount()) {
                int startIndex = subDevice.getDetInfos().size();
                int readCount;
                if (startIndex + 5 > subDevice.getRegDetCount()) {
                    readCount = subDevice.getRegDetCount() - startIndex;
                } else {
                    readCount = 5;
                }
                strResult = bleSendAndWaitReceiver(BlasterCmdUtils.getDetInfo(startIndex, readCount));
                if (!strResult[0].equals("1")) {
                    throw new CustomException( "读取数量超出范围",0);
                }
                // The reply has a leading result field, then one group per detonator. A length of
                // exactly readCount*7+1 means 7 fields each: inner code, three hole parts,
                // frequency, delay in tenths and status. Any other length is read as 6 fields each
                // with a two-part hole. For example, 5 detonators give 36 or 31 fields.
                if (strResult.length == readCount * 7 + 1) {
                    for (int i = 0; i < (strResult.length - 1) / 7; i++) {
                        DetInfo detInfo = new DetInfo();
                        detInfo.init();
                        int index = i * 7 + 1;
                        detInfo.setInner(strResult[index]);
                        detInfo.setHole(strResult[index + 1] + "-" + strResult[index + 2] + "-" + strResult[index + 3]);
                        detInfo.setFreq(Integer.parseInt(strResult[index + 4]));
                        // Delay arrives in tenths, so 125 is stored as 12.5.
                        detInfo.setDelay(Integer.parseInt(strResult[index + 5]) / 10.0);
                        if (mUsageType == 2) {
                            detInfo.setStatus(Integer.parseInt(strResult[index + 6]));
                        } else {
                            // Single devices get status -1 here; getDetStatus fills in real values
                            // after firing.
                            detInfo.setStatus(-1);
                        }
                        subDevice.getDetInfos().add(detInfo);
                    }
                } else {
                    for (int i = 0; i < (strResult.length - 1) / 6; i++) {
                        DetInfo detInfo = new DetInfo();
                        detInfo.init();
                        int index = i * 6 + 1;
                        String innerCode = strResult[index];
                        // AE01 inner codes are cut to their first 12 characters. AE02 delays are
                        // in tenths, and other firmware sends the delay as is.
                        if (mBlastRecorder.getVersion().startsWith("AE01")) {
                            innerCode = innerCode.substring(0, 12);
                        }
                        detInfo.setInner(innerCode);
                        detInfo.setHole(strResult[index + 1] + "-" + strResult[index + 2]);
                        detInfo.setFreq(Integer.parseInt(strResult[index + 3]));
                        if (mBlastRecorder.getVersion().startsWith("AE02")) {
                            detInfo.setDelay(Integer.parseInt(strResult[index + 4]) / 10.0);
                        } else {
                            detInfo.setDelay(Integer.parseInt(strResult[index + 4]));
                        }
                        if (mUsageType == 2) {
                            detInfo.setStatus(Integer.parseInt(strResult[index + 5]));
                        } else {
                            detInfo.setStatus(-1);
                        }
                        subDevice.getDetInfos().add(detInfo);
                    }
                }
                if (mUsageType == 0) {
                    emitter.onNext(new ProgressUpdate(R.id.info, String.format("已经读取%d发雷管数据", subDevice.getDetInfos().size()), mCancelAllow));
                } else {
                    emitter.onNext(new ProgressUpdate(R.id.info, String.format("从机%d已经读取%d发雷管数据",
                            mBlastRecorder.getSubDeviceList().size(), subDevice.getDetInfos().size()), mCancelAllow));
                }
            }
            // Once a sub-device is full, the loop stops if it was the last expected one; otherwise
            // the next empty entry is appended.
            if (subDevice.getDetInfos().size() == subDevice.getRegDetCount()) {
                if (mBlastRecorder.getSubDeviceList().size() >= mSubDeviceCount) {
                    break;
                } else {
                    mBlastRecorder.getSubDeviceList().add(new BlastRecorderSubDevice());
                }
            }
        }
        // Authorization follows only after every sub-device is fully read.
        if (mHXGCConnectStatus) {
            detAuthorizedForHXGC();
        } else {
            detAuthorizedForDL(emitter);
        }
    }

    /**
     * DL authorization. An online project asks the server per sub-device; an offline project
     * checks each UID against the project's stored authorization data. Rejected detonators go into
     * mDetUnauthorizedList. A failed online request throws code 1 so the user can retry. A
     * non-success server answer throws code 0 after cancelling a multi-device blaster.
     */
    private void detAuthorizedForDL(ObservableEmitter<ProgressUpdate> emitter) throws CustomException {
        AuthorizedData authorizedData = mProject.getAuthorizedData();
        emitter.onNext(new ProgressUpdate(R.id.info, "正在验证授权数据...", mCancelAllow));
        mDetUnauthorizedList.clear();
        if (mProject.isOnline()) {
            // Outside code and UID are derived from every inner code before any request, because
            // the request sends each sub-device's UID string.
            for (int i = 0; i < mBlastRecorder.getSubDeviceList().size(); i++) {
                for (DetInfo detInfo : mBlastRecorder.getSubDeviceList().get(i).getDetInfos()) {
                    detInfo.setOutside(DetUtil.getOutside(detInfo.getInner()));
                    detInfo.setUid(DetUtil.innerCode2UID(detInfo.getInner()));
                }
            }
            for (int i = 0; i < mBlastRecorder.getSubDeviceList().size(); i++) {
                BlastRecorderSubDevice subDevice = mBlastRecorder.getSubDeviceList().get(i);
                // Sub-devices with no registered detonators are not sent to the server.
                if (subDevice.getRegDetCount() == 0) {
                    continue;
                }
                HashMap<String,Object> result = ServerApiDL.detAuthorizedOnline(mProject, mBlastRecorder.getBlasterId(), mBlastRecorder.getLongitudeDouble(),mBlastRecorder.getLatitudeDouble(), subDevice.getUidStrForDL());
                if (!(boolean) result.get("结果")) {
                    throw new CustomException("申请授权数据失败:"+result.get("错误信息"),1);
                } else {
                    AuthorizedData authorizedDataOnline = (AuthorizedData) result.get("授权数据");
                    if (authorizedDataOnline == null) {
                        throw new CustomException("申请授权数据失败",1);
                    } else {
                        String cwxx = authorizedDataOnline.getCwxxString();
                        if (!cwxx.equals("成功")) {
                            if (mUsageType == 2) {
                                //取消授权(修改授权状态)
                                bleSendAndWaitReceiver(BlasterCmdUtils.setBlastProgressCancel());
                            }
                            // For a position-related error, the current coordinates are appended
                            // with five decimals so the user can compare them.
                            if (cwxx.contains("起爆位置")){
                                cwxx+=String.format("\n当前位置：%.5f, %.5f",mBlastRecorder.getLongitudeDouble(),mBlastRecorder.getLatitudeDouble());
                            }
                            throw new CustomException(cwxx,0);
                        }
                        // When the answer lists faulty detonators, each matching local UID is
                        // recorded with its hole label and the decoded reason. Otherwise the
                        // server's fbh value, when present, replaces the derived outside code.
                        List<AuthorizedData.LgsBean.LgBean> gzmcList = authorizedDataOnline.getErrorLgsButUsed();
                        if (gzmcList.size() != 0) {
                            for (DetInfo detInfo : subDevice.getDetInfos()) {
                                for (AuthorizedData.LgsBean.LgBean gzmc : gzmcList) {
                                    if (gzmc.getUid().equals(detInfo.getUid())) {
                                        HashMap<String, String> detInfoItem = new HashMap<>();
                                        detInfoItem.put("内码", detInfo.getInner());
                                        detInfoItem.put("UID码", detInfo.getUid());
                                        detInfoItem.put("孔号", holeNameDetailed(i, detInfo.getHole()));
                                        detInfoItem.put("原因", AuthorizedData.getDetGzmcwxxString(gzmc.getGzmcwxx()));
                                        mDetUnauthorizedList.add(detInfoItem);
                                        break;
                                    }
                                }
                            }
                        } else {
                            for (DetInfo detInfo : subDevice.getDetInfos()) {
                                for (AuthorizedData.LgsBean.LgBean lgBean : authorizedDataOnline.getLgs().getLg()) {
                                    if (lgBean.getUid().equals(detInfo.getUid())){
                                        if (lgBean.getFbh()!=null){
                                            detInfo.setOutside(lgBean.getFbh());
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } else {
            // Offline check, in order: the UID must be found, its gzmcwxx must be "0" or "2", and
            // its validity period must pass. The first failure records the reason and skips the
            // rest for that detonator.
            for (int i = 0; i < mBlastRecorder.getSubDeviceList().size(); i++) {
                for (DetInfo detInfo : mBlastRecorder.getSubDeviceList().get(i).getDetInfos()) {
                    HashMap<String, String> detInfoItem = new HashMap<>();
                    String uid = DetUtil.innerCode2UID(detInfo.getInner());
                    detInfoItem.put("内码", detInfo.getInner());
                    detInfoItem.put("UID码", uid);
                    detInfoItem.put("孔号", holeNameDetailed(i, detInfo.getHole()));
                    AuthorizedData.LgsBean.LgBean lgBean = authorizedData.findLgBeanFromUid(uid);
                    if (lgBean == null) {
                        detInfoItem.put("原因", "请确认该发雷管是否已下载");
                        mDetUnauthorizedList.add(detInfoItem);
                        continue;
                    }

                    if (!("0".equals(lgBean.getGzmcwxx()) || "2".equals(lgBean.getGzmcwxx()))) {
                        detInfoItem.put("原因", AuthorizedData.getDetGzmcwxxString(lgBean.getGzmcwxx()));
                        mDetUnauthorizedList.add(detInfoItem);
                        continue;
                    }
                    if (!AuthorizedData.lgYxqConfirm(lgBean, null)) {
                        detInfoItem.put("原因", "不在有效期内" + lgBean.getYxq());
                        mDetUnauthorizedList.add(detInfoItem);
                        continue;
                    }
                    // Only detonators that pass take their UID and outside code from the stored
                    // authorization data.
                    detInfo.setUid(lgBean.getUid());
                    detInfo.setOutside(lgBean.getFbh());
                }
            }
        }

        // Both outcomes set mAuthorizedEnd. Success tells a multi-device blaster that UID
        // verification is done. Failure cancels it and throws code 2, which sends showErrorInfo to
        // the list screen.
        if (mDetUnauthorizedList.size() == 0) {
            if (mUsageType == 2) {
                //更改授权状态
                bleSendAndWaitReceiver(BlasterCmdUtils.setBlasterUidVerifyEnd());
            }
            mAuthorizedEnd = true;
            emitter.onNext(new ProgressUpdate(R.id.info, "所有雷管都经过授权", mCancelAllow));
        } else {
            if (mUsageType == 2) {
                //取消授权(修改授权状态)
                bleSendAndWaitReceiver(BlasterCmdUtils.setBlastProgressCancel());
            }
            mAuthorizedEnd = true;
            throw new CustomException(String.format("有%d发未授权雷管", mDetUnauthorizedList.size()),2);
        }
    }

    /**
     * HXGC authorization is done locally, with no server request. Outside code and UID are derived
     * from each inner code. When ChinaBlast is on, the outside codes are also checked against
     * either the conversion rule or the selected outside-code dataset, and a multi-device blaster
     * is then told that UID verification is done.
     */
    private void detAuthorizedForHXGC() throws CustomException {
        if (mAuthorizedEnd) {
            return;
        }
        //计算管码和UID
        for (int i = 0; i < mBlastRecorder.getSubDeviceList().size(); i++) {
            for (DetInfo detInfo : mBlastRecorder.getSubDeviceList().get(i).getDetInfos()) {
                detInfo.setOutside(DetUtil.getOutside(detInfo.getInner()));
                detInfo.setUid(DetUtil.innerCode2UID(detInfo.getInner()));
            }
        }

        //管码设置
        if (mChinaBlastConnectStatus){
            // In conversion mode every derived outside code must be valid, and the error names the
            // hole and inner code of the first failure.
            if (ConfigUtils.getDetInnerConvert()){ //内码转管码
                for (int i = 0; i < mBlastRecorder.getSubDeviceList().size(); i++) {
                    for (DetInfo detInfo : mBlastRecorder.getSubDeviceList().get(i).getDetInfos()) {
                        if (!RegexpUtil.isValidDetOutsideCode(detInfo.getOutside())) {
                            throw new CustomException(String.format("%s,内码：%s,无法转换成管码!",
                                    holeNameDetailed(i, detInfo.getHole()), detInfo.getInner()),0);
                        }
                    }
                }
            } else {    //读取管码数据
                if (ConfigUtils.getChinaBlastOutsideId() < 0) {
                    throw new CustomException("没有选择管码数据！",0);
                }
                ChinaBlastOutside chinaBlastOutside = ChinaBlastOutside.getChinaBlastOutside(ConfigUtils.getChinaBlastOutsideId());
                if (chinaBlastOutside == null) {
                    throw new CustomException("需要重新选择管码数据！",0);
                }
                // The total registered count must equal the dataset size; 20 registered against 19
                // codes stops the session. Outside codes that fail validation are skipped, and
                // every valid one must appear in the dataset.
                if (mBlastRecorder.getRegDetCount() != chinaBlastOutside.getOutsideList().size()) {
                    throw new CustomException("注册雷管数量与管码数据不一致！",0);
                }
                mBlastRecorder.setChinaBlastOutsides(chinaBlastOutside.getOutsideList());
                String detOutside;
                for (int i = 0; i < mBlastRecorder.getSubDeviceList().size(); i++) {
                    for (DetInfo detInfo : mBlastRecorder.getSubDeviceList().get(i).getDetInfos()) {
                        detOutside=detInfo.getOutside();
                        if (!RegexpUtil.isValidDetOutsideCode(detOutside)) {
                            continue;
                        }
                        if (!mBlastRecorder.getChinaBlastOutsides().contains(detOutside)){
                            throw new CustomException(String.format("%s, 管码：%s,没有包含在管码列表中!",
                                    holeNameDetailed(i, detInfo.getHole()), detOutside),0);
                        }
                    }
                }
            }
        }

        if (mUsageType == 2) {
            //更改授权状态
            bleSendAndWaitReceiver(BlasterCmdUtils.setBlasterUidVerifyEnd());
        }
        mAuthorizedEnd = true;
    }

    /**
     * Single devices only. Statuses are read in batches of 50, one byte per detonator, masked to 0
     * to 255. For 120 detonators the batches are start 0 count 50, start 50 count 50 and start 100
     * count 20. The loop indexes detInfos up to the registered count, so readAllDetUid must have
     * filled them.
     */
    private void getDetStatus() throws CustomException {
        if (mUsageType != 0) {
            //仅单台设备读取雷管状态
            return;
        }

        CmdContent cmdContent;
        BlastRecorderSubDevice subDevice = mBlastRecorder.getSubDeviceList().get(0);
        for (int i = 0; i < subDevice.getRegDetCount();) {
            int startIndex = i;
            int count = 50;
            if (i + count > subDevice.getRegDetCount()) {
                count = subDevice.getRegDetCount() - i;
            }
            i += count;
            cmdContent = bleSendAndWaitReceiverCmdContent(BlasterCmdUtils.getDetStatus(startIndex, count));
            for (int j = 0; j < count; j++) {
                subDevice.getDetInfos().get(startIndex + j).setStatus(cmdContent.getData()[j] & 0xff);
            }
        }
    }

    /**
     * Records each sub-device's id, firmware and seven voltage and current readings. A single
     * device reuses the blaster's id and version. Multiple devices are selected by name first,
     * using the same letter or number scheme as readAllDetUid: index 0 is 'A' on AG, or 1
     * otherwise.
     */
    private void getBlastStepVoltageAndCurrentInfo() throws CustomException {
        for (int i = 0; i < mBlastRecorder.getSubDeviceList().size(); i++) {
            BlastRecorderSubDevice subDevice = mBlastRecorder.getSubDeviceList().get(i);
            if (mUsageType == 0) {
                subDevice.setDeviceId(mBlastRecorder.getBlasterId());
                subDevice.setSoftwareVer(mBlastRecorder.getVersion());
            } else {
                byte name = 0x41;
                switch (mSoftwareVer.substring(0, 2)) {
                    case "AG":
                        if (i < 26) {
                            name = (byte) (i + 0x41);
                        } else if (i < 52) {
                            name = (byte) (i + 0x61 - 26);
                        } else {
                            name = 0x41;
                        }
                        break;
                    default:
                        name = (byte) (i + 1);
                        break;
                }
                String[] strResult = bleSendAndWaitReceiver(BlasterCmdUtils.setSubDeviceName(name));
                if (!strResult[0].equals("1")) {
                    throw new CustomException("读取从机编号超出范围!",0);
                }
                strResult = bleSendAndWaitReceiver(BlasterCmdUtils.getSubDeviceVersionAndId());
                subDevice.setSoftwareVer(strResult[0]);
                // A reply holding only the version leaves the sub-device id empty.
                if (strResult.length < 2) {
                    subDevice.setDeviceId("");
                } else {
                    subDevice.setDeviceId(strResult[1]);
                }
            }
            //获取测试电压和充电电压信息
            String[] strResult = bleSendAndWaitReceiver(BlasterCmdUtils.getBlastVoltageAndCurrentInfo());
            subDevice.setVoltageAfterTest(Integer.parseInt(strResult[0]));
            subDevice.setCurrentAfterTest(Integer.parseInt(strResult[1]));
            subDevice.setVoltageAfterChange(Integer.parseInt(strResult[2]));
            subDevice.setCurrentAfterChange(Integer.parseInt(strResult[3]));
            subDevice.setVoltageBeforeBlast(Integer.parseInt(strResult[4]));
            subDevice.setCurrentBeforeBlast(Integer.parseInt(strResult[5]));
            subDevice.setCurrentLeak(Integer.parseInt(strResult[6]));
        }
    }

    /**
     * Builds the hole label used in error messages. A single device with hole "3-4" gives "孔号3-4".
     * A multi-device index 2 on non-AG firmware gives "从机:3,孔号:3-4".
     */
    private String holeNameDetailed(int index, String hole) {
        String name;
        // A hole with three dash-separated parts, such as "1-2-3", is labelled as a number, and
        // two parts as a hole. Multi-device labels add the table (AG firmware: A-Z, then a-z, as the
        // sub-devices are named) or 1-based sub-device number.
        if (hole.split("-").length > 2) {
            name = "编号";
        } else {
            name = "孔号";
        }
        if (mUsageType == 0) {
            name += hole;
        } else {
            switch (mSoftwareVer.substring(0, 4)) {
                case "AG01":
                case "AG02":
                    name = String.format("表号:%s,%s:%s", Utils.intToString(index < 26 ? index + 'A' : index - 26 + 'a'), name, hole);
                    break;
                default:
                    name = String.format("从机:%d,%s:%s", index + 1, name, hole);
                    break;
            }
        }
        return name;
    }

    /**
     * Skipped when no detonators are registered; otherwise the modify time is stamped before
     * saving.
     */
    private void saveBlastRecorder() {
        if (mBlastRecorder.getRegDetCount()>0){
            mBlastRecorder.setModifyTime(TimeUtil.getCurrentTimeStringHaveDivider());
            mBlastRecorder.save();
        }
    }

    /**
     * Removes the selected outside-code dataset after a saved blast. A negative id or a missing
     * dataset leaves nothing to delete.
     */
    private void deleteChinaBlastOutside() {
        int id = ConfigUtils.getChinaBlastOutsideId();
        if (id < 0) {
            return;
        }
        ChinaBlastOutside chinaBlastOutside = ChinaBlastOutside.getChinaBlastOutside(id);
        if (chinaBlastOutside == null) {
            return;
        }
        chinaBlastOutside.delete();
    }

    /**
     * Message from the worker to the UI thread: the TextView id to update, its new text, and
     * whether cancel may still be shown.
     */
    public static class ProgressUpdate {
        private int mResourceId;
        private String mTextStr;
        private boolean mCancelAllow;

        public ProgressUpdate(int resourceId, String textStr, boolean cancelAllow) {
            this.mResourceId = resourceId;
            this.mTextStr = textStr;
            this.mCancelAllow = cancelAllow;
        }

        public int getResourceId() {
            return mResourceId;
        }

        public String getTextStr() {
            return mTextStr;
        }

        public boolean isCancelAllow() {
            return mCancelAllow;
        }
    }

    /**
     * Dispatches by the HXGC flag; retry buttons call this again, so a retry also takes the right
     * path.
     */
    private void uploadRecorder() {
        if (mHXGCConnectStatus) {
            uploadRecorderToHXGC();
        } else {
            uploadRecorderForDL();
        }
    }

    /**
     * On server success, the returned verify string is stored, the record is marked uploaded and
     * saved, and then the ChinaBlast report runs when enabled.
     */
    private void uploadRecorderForDL() {
        ServerApiDL.uploadBlastRecorder(mBlastRecorder).map(new Function<String, Boolean> (){
            @Override
            public Boolean apply(String uploadVerify) throws Exception {
                mBlastRecorder.setUploadVerify(uploadVerify);
                mBlastRecorder.setUploaded(true);
                mBlastRecorder.saveThrows();
                return true;
            }
        }).subscribe(new Observer<Boolean>() {
            @Override
            public void onSubscribe(Disposable d) {
                addCompositeDisposable(d);
                showLoading("数据上报中");

            }

            @Override
            public void onNext(Boolean value) {
            }

            @Override
            public void onError(Throwable e) {
                showAlert(ExceptionEngine.getMessage(e), "以后再上报", new IDialog.OnClickListener() {
                    @Override
                    public void onClick(IDialog dialog) {
                        dialog.dismiss();
                        finish();
                    }
                }, "重试", new IDialog.OnClickListener() {
                    @Override
                    public void onClick(IDialog dialog) {
                        dialog.dismiss();
                        uploadRecorder();
                    }
                });
            }

            @Override
            public void onComplete() {
                closeDialog();
                if (ConfigUtils.getChinaBlastConnectStatus()) {
                    uploadRecorderForChinaBlastAttempt();
                } else {
                    showAlert("数据上报成功, 请关闭设备", "确定", new IDialog.OnClickListener() {
                        @Override
                        public void onClick(IDialog dialog) {
                            dialog.dismiss();
                            finish();
                        }
                    });
                }

            }
        });
    }

    /**
     * When the record yields no ChinaBlastUtils, outside codes are first looked up on the server
     * by the UIDs whose outside code is empty. The result is merged into the record before the
     * upload is tried.
     */
    private void uploadRecorderForChinaBlastAttempt() {

        if (mBlastRecorder.getChinaBlastUtils() == null) {
            ServerApi.getOutsideFromUid(mBlastRecorder.getUidListForOutsideEmpty(),
                    mBlastRecorder.getBlasterId()).subscribe(new Observer<SearchOutsideOrUidResult>() {
                @Override
                public void onSubscribe(Disposable d) {
                    addCompositeDisposable(d);
                    showLoading("查询管码...");
                }

                @Override
                public void onNext(SearchOutsideOrUidResult value) {
                    mBlastRecorder.outsideUpdate(value);
                    // uploadRecorderForChinaBlast checks again, so codes still unknown after the
                    // lookup end in an alert instead of an upload.
                    uploadRecorderForChinaBlast();
                }

                @Override
                public void onError(Throwable e) {
                    closeDialog();
                    showAlert(ExceptionEngine.getMessage(e), "以后再上报", new IDialog.OnClickListener() {
                        @Override
                        public void onClick(IDialog dialog) {
                            dialog.dismiss();
                            finish();
                        }
                    }, "重试", new IDialog.OnClickListener() {
                        @Override
                        public void onClick(IDialog dialog) {
                            dialog.dismiss();
                            uploadRecorderForChinaBlastAttempt();
                        }
                    });
                }

                @Override
                public void onComplete() {
                }
            });
        } else {
            uploadRecorderForChinaBlast();
        }

    }

    /**
     * Stops with an alert when the record still cannot build its ChinaBlast data. Otherwise it
     * sends on a new thread, and on success marks the record and saves it.
     */
    private void uploadRecorderForChinaBlast() {
        ChinaBlastUtils utils = mBlastRecorder.getChinaBlastUtils();
        if (utils == null) {
            showAlert("有未知的管壳码，无法上报中爆网", "确定", new IDialog.OnClickListener() {
                @Override
                public void onClick(IDialog dialog) {
                    dialog.dismiss();
                    finish();
                }
            });
            return;
        }
        ServerApiChinaBlast.sendToChinaBlast(utils).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Boolean> () {
            @Override
            public void onSubscribe(Disposable d) {
                addCompositeDisposable(d);
                showLoading("上报中爆网...");
            }

            @Override
            public void onNext(Boolean value) {
            }

            @Override
            public void onError(Throwable e) {
                closeDialog();
                showAlert(ExceptionEngine.getMessage(e), "以后再上报", new IDialog.OnClickListener() {
                    @Override
                    public void onClick(IDialog dialog) {
                        dialog.dismiss();
                        finish();
                    }
                }, "重试", new IDialog.OnClickListener() {
                    @Override
                    public void onClick(IDialog dialog) {
                        dialog.dismiss();
                        uploadRecorderForChinaBlast();
                    }
                });
            }

            @Override
            public void onComplete() {
                mBlastRecorder.setUploadedChinaBlast(true);
                mBlastRecorder.saveThrows();
                closeDialog();
                showAlert("数据上报成功, 请关闭设备", "确定", new IDialog.OnClickListener() {
                    @Override
                    public void onClick(IDialog dialog) {
                        dialog.dismiss();
                        finish();
                    }
                });
            }
        });
    }

    private void uploadRecorderToHXGC() {
        // With ChinaBlast enabled, upload is refused while the record cannot build its ChinaBlast
        // data.
        if (mChinaBlastConnectStatus && mBlastRecorder.getChinaBlastUtils() == null) {
            showAlert("有未知的管壳码，无法上报中爆网", "确定", null);
            return;
        }
        Observable<Boolean> observable;
        // The login call depends on the project mode; the upload starts once the login observable
        // emits, through flatMap.
        if (mNeedProjectStatus) {
            LoginRecorder loginRecorder = LoginRecorder.getCurrentLoginRecorder();
            observable = ServerApi.loginReturnBoolean(loginRecorder.getUser(), loginRecorder.getPassword());
        } else {
            BlastChinaSimpleLoginRecorder loginRecorder = BlastChinaSimpleLoginRecorder.getCurrentLoginRecorder();
            observable = ServerApi.loginBlastChinaSimpleReturnBoolean(loginRecorder.getUserName(), loginRecorder.getPassword());
        }
        observable.flatMap(new Function<Boolean, ObservableSource<DataResult>>() {
            @Override
            public ObservableSource<DataResult> apply(Boolean ok) throws Exception {
                String json = mBlastRecorder.getBlastDataJsonStringForHXGC();
                return ServerApi.uploadBlastRecord(json);
            }
        }).subscribe(new Observer<DataResult>() {
            @Override
            public void onSubscribe(Disposable d) {
                addCompositeDisposable(d);
                showLoading("数据上报中");
            }

            @Override
            public void onNext(DataResult value) {
            }

            @Override
            public void onError(Throwable e) {
                closeDialog();
                showAlert(ExceptionEngine.getMessage(e), "以后再上报", new IDialog.OnClickListener() {
                    @Override
                    public void onClick(IDialog dialog) {
                        dialog.dismiss();
                        finish();
                    }
                }, "重试", new IDialog.OnClickListener() {
                    @Override
                    public void onClick(IDialog dialog) {
                        dialog.dismiss();
                        uploadRecorderToHXGC();
                    }
                });
            }

            @Override
            public void onComplete() {
                // The HXGC uploaded flag is set and saved only after the upload completes.
                closeDialog();
                mBlastRecorder.setUploadedHXGC(true);
                mBlastRecorder.saveMeOnly();
                showAlert("数据上报成功, 请关闭设备", "确定", new IDialog.OnClickListener() {
                    @Override
                    public void onClick(IDialog dialog) {
                        dialog.dismiss();
                        finish();
                    }
                });
            }
        });
    }

    /**
     * 设备固件版本更新提示，等待用户确认
     */
    private volatile int waitSelect = 0;

    /**
     * Called from the worker thread. The firmware notice is shown on the UI thread, with update
     * notes added when the latest version carries content.
     */
    private boolean showDeviceUpdateConfirm() {
        // Reset before the dialog is posted, so an earlier acknowledgement cannot end this wait
        // early.
        waitSelect = 0;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DeviceVersionLatest deviceVersionLatest = DeviceVersionLatest.getDeviceVersionLatest(mSoftwareVer.substring(0, 4));
                String message;
                if (StringUtils.isEmpty(deviceVersionLatest.getContent())) {
                    message = "发现新版本起爆器固件，请及时更新！";
                } else {
                    message = "发现新版本起爆器固件，请及时更新！更新内容:<br>" + deviceVersionLatest.getContent();
                }
                showAlert("发现新版本", message,
                        "知道了",new IDialog.OnClickListener() {
                            @Override
                            public void onClick(IDialog dialog) {
                                dialog.dismiss();
                                waitSelect = 1;
                            }
                        });
            }
        });
        // Runs on the blast worker thread and blocks it, checking every 1 ms until the dialog is
        // acknowledged on the UI thread or the screen is destroyed. waitSelect is volatile so that
        // write is seen here. Calling this on the main thread would never return, because the
        // dialog could not run. Only 1 is ever stored, so the result is true unless the screen
        // was destroyed first.
        while (waitSelect == 0 && !isDestroyed()) {
            Utils.sleep(1);
        }
        if (waitSelect == 1) {
            return true;    //去更新
        } else {
            return false;   //忽略更新
        }
    }

    /**
     * Maps a status to its label: 5 gives "起爆状态:等待起爆", and any value of 8 or more, such as 255,
     * gives "起爆状态:未知".
     */
    private String getBlastStatusString(int status) {
        String statusString="";
        String[] stringArr={"准备开始雷管测试","出现错误","正在进行雷管测试","等待充电","正在网路充电","等待起爆","正在起爆","起爆完成"};
        if (status>= stringArr.length){
            statusString="未知";
        } else {
            statusString=stringArr[status];
        }
        return "起爆状态:"+statusString;
    }

    private boolean isInterfaceLatest(String softwareVer) {
        return true;
    }
}
