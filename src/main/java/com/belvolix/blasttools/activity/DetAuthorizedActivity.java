/*
 * Shows one project's offline authorization data as an expandable list, lets the user delete
 * entries, and downloads the data to a blaster over Bluetooth LE. The project is looked up through
 * the "position" extra. listViewDataChanged fills gData and iData, which the adapter is built on,
 * and the delete action edits those lists and the project together on a worker thread. The
 * download has two stages held in mTaskStage, and bleIsReady runs the step for the current stage.
 * READ_ID checks the device model, mode and ID, then createFile builds a binary file and a GBK
 * text file, switches to SEND_FILE and calls bleStart again so startSendToBlaster can stream both
 * files in 128-byte chunks, with progress kept in sendEndBytes.
 */
package com.belvolix.blasttools.activity;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ExpandableListView;

import com.blankj.utilcode.util.FileIOUtils;
import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.StringUtils;
import com.belvolix.blasttools.R;
import com.belvolix.blasttools.ZHDialog.IDialog;
import com.belvolix.blasttools.adapter.DetAuthorizedExpandableListAdapter;
import com.belvolix.blasttools.adapter.DetAuthorizedExpandableListItem;
import com.belvolix.blasttools.dialogfragment.BaseDialogFragment;
import com.belvolix.blasttools.dialogfragment.PersonnelSelectDialog;
import com.belvolix.blasttools.eventbus.NotifyDataChangedEvent;
import com.belvolix.blasttools.location.LocationUtil;
import com.belvolix.blasttools.model.AuthorizedData;
import com.belvolix.blasttools.model.Personnel;
import com.belvolix.blasttools.model.Project;
import com.belvolix.blasttools.protocol.BlasterCmdUtils;
import com.belvolix.blasttools.protocol.Crc16;
import com.belvolix.blasttools.server.ExceptionEngine;
import com.belvolix.blasttools.toast.ToastUtils;
import com.belvolix.blasttools.utils.ConfigUtils;
import com.belvolix.blasttools.utils.CustomException;
import com.belvolix.blasttools.utils.FilePathUtils;
import com.blankj.utilcode.util.GsonUtils;
import com.belvolix.blasttools.utils.TimeUtil;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

// 下发离线授权数据到起爆器
public class DetAuthorizedActivity extends BleBaseActivity {

    /**
     * Group titles in display order; iData is kept parallel, so iData.get(i) holds the rows of the
     * group titled gData.get(i), and the delete loop relies on that pairing.
     */
    private ArrayList<String> gData = new ArrayList<>();
    private ArrayList<ArrayList<DetAuthorizedExpandableListItem>> iData = new ArrayList<>();
    private ExpandableListView listView;
    /**
     * Index handed to Project.getProject everywhere; defaults to 0 when the extra is missing.
     */
    private int mPosition;

    /**
     * Chooses what bleIsReady does: check the device first, then send the prepared files.
     */
    private enum TaskStage {
        READ_ID,
        SEND_FILE,
    }

    /**
     * Bytes already acknowledged across file 1 followed by file 2, so offsets inside file 2 are
     * sendEndBytes - fileLen1. downloadToBlaster and createFile reset it, but the retry buttons
     * only call bleStart, so a retry during SEND_FILE resumes from the last acknowledged chunk.
     */
    private int sendEndBytes = 0;
    /**
     * Set by readBlasterId once the device ID is found in the project's list; createFile uses it
     * for factory filtering and the name lookup, and sendToBlaster compares it against a fresh
     * read before sending.
     */
    private String sendBlasterID;
    private TaskStage mTaskStage = TaskStage.READ_ID;
    /**
     * True while rows show selection checkboxes; onPrepareOptionsMenu picks the menu set from it.
     */
    private boolean mCheckBoxVisible = false;
    /**
     * Both paths are set in createFile and read back in sendToBlaster to get lengths and contents.
     */
    private String filePath1; // 授权文件1(UID及有效期)
    private String filePath2; // 授权文件2(工程及区域信息)

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_det_authorized);
        this.setActionBarTitle("申请日期");
        mPosition = getIntent().getIntExtra("position", 0);
        // The root directory must exist before createFile writes the two authorization files
        // there.
        FileUtils.createOrExistsDir(FilePathUtils.getPathRoot());

        setListView();
    }

    private void setListView() {
        listView = findViewById(R.id.listView);
        listView.setGroupIndicator(null); // 不显示左侧默认的工具区域
        // The lists are filled before the adapter is created, so it starts with the current data.
        listViewDataChanged();
        listView.setAdapter(new DetAuthorizedExpandableListAdapter(gData, iData, this));
    }

    private void listViewDataChanged() {
        // When the project has no authorized data, this method only shows a toast and returns,
        // leaving the lists and subtitle as they were. Otherwise groups are added only when
        // non-empty, so a title's index varies, and the delete action therefore tells groups apart
        // by title, not by position.
        Project project = Project.getProject(mPosition);
        AuthorizedData data = project.getAuthorizedData();
        if (data == null) {
            ToastUtils.error("没有授权信息");
            return;
        }

        setActionBarSubTitle(project.getAuthorizedData().getSqrq());

        // Cleared before rebuilding so repeated calls don't duplicate groups.
        gData.clear();
        iData.clear();

        // 1.异常箱条码
        if (project.getXtmErrorList().size() != 0) {
            gData.add("异常箱条码");
            ArrayList<DetAuthorizedExpandableListItem> subData = new ArrayList<>();
            for (String code : project.getXtmErrorList()) {
                subData.add(new DetAuthorizedExpandableListItem(code, false));
            }
            // Plain String ordering is lexicographic, so for example "B10" sorts before "B9".
            Collections.sort(subData, new Comparator<DetAuthorizedExpandableListItem>() {
                @Override
                public int compare(DetAuthorizedExpandableListItem o1, DetAuthorizedExpandableListItem o2) {
                    String e1 = (String) o1.getData();
                    String e2 = (String) o2.getData();
                    return e1.compareTo(e2);
                }
            });
            iData.add(subData);
        }

        // 2.异常盒条码
        if (project.getHtmErrorList().size() != 0) {
            gData.add("异常盒条码");
            ArrayList<DetAuthorizedExpandableListItem> subData = new ArrayList<>();
            for (String code : project.getHtmErrorList()) {
                subData.add(new DetAuthorizedExpandableListItem(code, false));
            }
            Collections.sort(subData, new Comparator<DetAuthorizedExpandableListItem>() {
                @Override
                public int compare(DetAuthorizedExpandableListItem o1, DetAuthorizedExpandableListItem o2) {
                    String e1 = (String) o1.getData();
                    String e2 = (String) o2.getData();
                    return e1.compareTo(e2);
                }
            });
            iData.add(subData);
        }

        // 3.异常管壳码
        // 3.1 工作码错误信息不为0的雷管
        ArrayList<DetAuthorizedExpandableListItem> subDataError_wxyq = new ArrayList<>();
        // Any getGzmcwxx value other than the string "0", including null, puts the LgBean in the
        // error group.
        for (AuthorizedData.LgsBean.LgBean bean : data.getLgs().getLg()) {
            if ("0".equals(bean.getGzmcwxx())) {
                continue;
            }
            subDataError_wxyq.add(new DetAuthorizedExpandableListItem(bean, false));
        }
        // Sorted by getFbh lexicographically, like the code groups above.
        Collections.sort(subDataError_wxyq, new Comparator<DetAuthorizedExpandableListItem>() {
            @Override
            public int compare(DetAuthorizedExpandableListItem o1, DetAuthorizedExpandableListItem o2) {
                AuthorizedData.LgsBean.LgBean e1 = (AuthorizedData.LgsBean.LgBean) o1.getData();
                AuthorizedData.LgsBean.LgBean e2 = (AuthorizedData.LgsBean.LgBean) o2.getData();
                return e1.getFbh().compareTo(e2.getFbh());
            }
        });

        if (subDataError_wxyq.size() != 0) {
            gData.add("异常管壳码");
            iData.add(subDataError_wxyq);
        }

        // 3.2 其它正常管
        ArrayList<DetAuthorizedExpandableListItem> subDataNormal = new ArrayList<>();
        // Takes exactly the beans skipped by the previous loop, so each LgBean appears in one of
        // the two groups.
        for (AuthorizedData.LgsBean.LgBean bean : data.getLgs().getLg()) {
            if ("0".equals(bean.getGzmcwxx())) {
                subDataNormal.add(new DetAuthorizedExpandableListItem(bean, false));
            }
        }
        Collections.sort(subDataNormal, new Comparator<DetAuthorizedExpandableListItem>() {
            @Override
            public int compare(DetAuthorizedExpandableListItem o1, DetAuthorizedExpandableListItem o2) {
                AuthorizedData.LgsBean.LgBean e1 = (AuthorizedData.LgsBean.LgBean) o1.getData();
                AuthorizedData.LgsBean.LgBean e2 = (AuthorizedData.LgsBean.LgBean) o2.getData();
                return e1.getFbh().compareTo(e2.getFbh());
            }
        });
        if (subDataNormal.size() != 0) {
            gData.add("管壳码");
            iData.add(subDataNormal);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_det_authorized, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // In edit mode only cancel and delete are shown. Otherwise blastArea and downloadToBlaster
        // are shown, plus edit unless the user type is 0, and every other item is hidden and
        // disabled.
        if (mCheckBoxVisible) {
            for (int index = 0; index < menu.size(); index++) {
                int menuId = menu.getItem(index).getItemId();
                if (menuId == R.id.cancel || menuId == R.id.delete) {
                    menu.getItem(index).setVisible(true);
                    menu.getItem(index).setEnabled(true);
                } else {
                    menu.getItem(index).setVisible(false);
                    menu.getItem(index).setEnabled(false);
                }
            }
        } else {
            for (int index = 0; index < menu.size(); index++) {
                int menuId = menu.getItem(index).getItemId();
                if (menuId == R.id.blastArea || menuId == R.id.downloadToBlaster) {
                    menu.getItem(index).setVisible(true);
                    menu.getItem(index).setEnabled(true);
                } else if (menuId == R.id.edit) {
                    // 用户类型为0时不显示"编辑"按钮，不允许删除数据
                    if (ConfigUtils.getUserType() == 0) {
                        menu.getItem(index).setVisible(false);
                        menu.getItem(index).setEnabled(false);
                    } else {
                        menu.getItem(index).setVisible(true);
                        menu.getItem(index).setEnabled(true);
                    }
                } else {
                    menu.getItem(index).setVisible(false);
                    menu.getItem(index).setEnabled(false);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning true marks a rapid repeat tap as handled, so it does nothing.
        if (isFastClick()) {
            return true;
        }

        DetAuthorizedExpandableListAdapter adapter = (DetAuthorizedExpandableListAdapter) listView.getExpandableListAdapter();
        switch (item.getItemId()) {
            case R.id.blastArea:
                ProjectAuthorizedAreaActivity.actionStart(this, mPosition);
                return true;
            case R.id.edit:
                // Edit mode needs at least one group to select from.
                if (gData.size() == 0) {
                    ToastUtils.error("没有数据，无法编辑");
                    return true;
                }
                this.supportInvalidateOptionsMenu(); // UI更新
                if (mCheckBoxVisible) {
                    mCheckBoxVisible = false;
                } else {
                    mCheckBoxVisible = true;
                    // 将所有checkbox设置为未选中
                    for (ArrayList<DetAuthorizedExpandableListItem> subData : iData) {
                        for (DetAuthorizedExpandableListItem bean : subData) {
                            bean.setEdit(false);
                        }
                    }
                }
                adapter.editStatusChanged();
                return true;
            case R.id.delete:
                // Runs on a new thread and emits only completion. The project and its authorized
                // data are both changed, then saved once at the end.
                Observable.create(new ObservableOnSubscribe<Boolean>() {
                    @Override
                    public void subscribe(ObservableEmitter<Boolean> e) throws Exception {
                        Project project = Project.getProject(mPosition);
                        AuthorizedData oldData = project.getAuthorizedData();
                        // Groups and rows are walked from the end, so removing the current entry
                        // never shifts an entry that hasn't been visited yet.
                        for (int index = gData.size() - 1; index >= 0; index--) {
                            ArrayList<DetAuthorizedExpandableListItem> subData = iData.get(index);
                            for (int subIndex = subData.size() - 1; subIndex >= 0; subIndex--) {
                                DetAuthorizedExpandableListItem bean = subData.get(subIndex);
                                // isEdit is the row's selected state in edit mode.
                                if (bean.isEdit()) {
                                    // 进行删除操作
                                    String group = gData.get(index);
                                    // The two string groups remove the first equal code from the
                                    // project's list; both LgBean groups go through
                                    // authorizedDataRemoveLgBean, which edits oldData.
                                    if (group.equals("异常箱条码")) {
                                        project.getXtmErrorList().remove((String) bean.getData());
                                    } else if (group.equals("异常盒条码")) {
                                        project.getHtmErrorList().remove((String) bean.getData());
                                    } else if (group.equals("异常管壳码")) {
                                        authorizedDataRemoveLgBean(oldData, (AuthorizedData.LgsBean.LgBean) bean.getData());
                                    } else if (group.equals("管壳码")) {
                                        authorizedDataRemoveLgBean(oldData, (AuthorizedData.LgsBean.LgBean) bean.getData());
                                    }

                                    // Also drop the row from the displayed list so the group can
                                    // be checked for emptiness below.
                                    subData.remove(bean);
                                }
                            }

                            // 这组数据源已经清空，删除大分组
                            if (subData.size() == 0) {
                                // Removing the title and its row list together keeps gData and
                                // iData aligned.
                                gData.remove(index);
                                iData.remove(subData);
                            }
                        }

                        // 没有雷管时清除项目的授权数据
                        if (oldData.getLgs().getLg().size() == 0) {
                            // With no LgBean left, the project's whole authorization is cleared
                            // instead of saving an empty list.
                            project.clearAuthorized();
                        } else {
                            // 更新数据库中的json序列化
                            String json = GsonUtils.toJson(oldData);
                            // Writes the edited oldData back as JSON, because
                            // project.getAuthorizedData is read from that stored form.
                            project.setAuthorizedJson(json);
                        }
                        project.save();
                        e.onComplete();
                    }
                }).subscribeOn(Schedulers.newThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Observer<Boolean>() {
                            @Override
                            public void onSubscribe(Disposable d) {
                                addCompositeDisposable(d);
                                // The disposable is registered with the base class, and a loading
                                // dialog covers the work until onError or onComplete closes it.
                                showLoading("正在处理，请稍等...");
                            }

                            @Override
                            public void onNext(Boolean aBoolean) {

                            }

                            @Override
                            public void onError(Throwable e) {
                                // On failure, the loading dialog closes and edit mode ends before
                                // the error message is shown.
                                closeDialog();
                                exitEdit();
                                ToastUtils.error(ExceptionEngine.getMessage(e));
                            }

                            @Override
                            public void onComplete() {
                                closeDialog();
                                // Posts an event naming this screen so subscribers elsewhere can
                                // refresh their views of the project.
                                EventBus.getDefault().post(new NotifyDataChangedEvent("DetAuthorizedActivity"));
                                // The project is fetched again; if its stored authorized JSON is
                                // now empty, nothing is left to show and the screen closes,
                                // otherwise only edit mode ends.
                                Project project = Project.getProject(mPosition);
                                if (StringUtils.isEmpty(project.getAuthorizedJson())) {
                                    finish();
                                } else {
                                    exitEdit();
                                }
                            }
                        });
                return true;
            case R.id.cancel:
                exitEdit();
                return true;
            case R.id.downloadToBlaster:
                // With more than one personnel record, the user picks one in a dialog before the
                // download starts. With exactly one, the download starts at once, and with none an
                // error is shown. createFile later reads Personnel.getCurrentPersonnel.
                int personnelCount = Personnel.getAllPersonnelCount();
                if (personnelCount > 1) {
                    PersonnelSelectDialog.show(DetAuthorizedActivity.this, new BaseDialogFragment.DialogClickListener() {
                        @Override
                        public void onDialogClick(BaseDialogFragment dialogFragment, Object extend) {
                            dialogFragment.dismiss();
                            downloadToBlaster();
                        }
                    });
                } else if (personnelCount == 0) {
                    ToastUtils.error("请设置爆破员身份证号");
                } else {
                    downloadToBlaster();
                }
                return true;
            default:
        }
        return false;
    }

    // 从授权json数据中删除管对象数据
    private boolean authorizedDataRemoveLgBean(AuthorizedData data, AuthorizedData.LgsBean.LgBean lgBean) {
        // A bean matches only when fbh, uid, yxq and gzm are all equal. Only the first match is
        // removed, and the method returns right away, so the for-each loop never continues over
        // the list it just changed.
        if (data == null || lgBean == null) {
            return false;
        }
        List<AuthorizedData.LgsBean.LgBean> beans = data.getLgs().getLg();
        for (AuthorizedData.LgsBean.LgBean bean : beans) {
            if (lgBean.getFbh().equals(bean.getFbh()) && lgBean.getUid().equals(bean.getUid())
                    && lgBean.getYxq().equals(bean.getYxq()) && lgBean.getGzm().equals(bean.getGzm())) {
                beans.remove(bean);
                return true;
            }
        }
        return false;
    }

    // 退出编辑状态
    private void exitEdit() {
        // Selection flags are left as they are here; they are reset the next time edit mode
        // starts.
        mCheckBoxVisible = false;
        DetAuthorizedActivity.this.supportInvalidateOptionsMenu();
        DetAuthorizedExpandableListAdapter adapter = (DetAuthorizedExpandableListAdapter) listView.getExpandableListAdapter();
        adapter.editStatusChanged();
    }

    // 下载授权数据到起爆器
    private void downloadToBlaster() {
        // Each download starts from device checks and an empty progress count.
        sendEndBytes = 0;
        mTaskStage = TaskStage.READ_ID;
        bleStart();
    }

    @Override
    protected void showBleError(final String errorMsg) {
        // Cancel disconnects and closes the screen. Retry calls bleStart again with mTaskStage and
        // sendEndBytes unchanged.
        showAlert("蓝牙异常", errorMsg, "取消", new IDialog.OnClickListener() {
            @Override
            public void onClick(IDialog dialog) {
                dialog.dismiss();
                DetAuthorizedActivity.this.activeDisconnectBle();
                DetAuthorizedActivity.this.finish();
            }
        }, "重试", new IDialog.OnClickListener() {
            @Override
            public void onClick(IDialog dialog) {
                dialog.dismiss();
                bleStart();
            }
        });
    }

    @Override
    protected void bleIsReady() {
        switch (mTaskStage) {
            case READ_ID:
                readBlasterId();
                break;
            case SEND_FILE:
                startSendToBlaster();
                break;
        }

    }

    // 读取起爆器ID并判断是否可以继续操作
    private void readBlasterId() {
        // Works on a new thread with blocking request and reply calls. Any CustomException thrown
        // here has code 0, so showErrorInfo shows it with a single OK button. The model is the
        // first four characters of the version reply, and the version is its third
        // underscore-separated field.
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> e) throws Exception {
                String[] rxBytes = bleSendAndWaitReceiver(BlasterCmdUtils.getVersion());
                String model = rxBytes[0].substring(0, 4);
                String version = rxBytes[0].split("_")[2];
                // Only these four model codes pass; every other code is rejected.
                switch (model) {
                    case "AE01":
                    case "AG01":
                    case "AE02":
                    case "AG02":
                        rxBytes = bleSendAndWaitReceiver(BlasterCmdUtils.getDeviceUsagesType());
                        // Field 0 of the usage-type reply must parse to 2 and field 1 must not be
                        // 1, otherwise the matching message is thrown; a non-numeric field makes
                        // parseInt throw, which also ends in onError.
                        if (2 != Integer.parseInt(rxBytes[0])) {
                            throw new CustomException("该功能仅支持脱机(离线起爆)版起爆器!", 0);
                        }
                        if (1 == Integer.parseInt(rxBytes[1])) {
                            throw new CustomException("从机不能同步授权数据!", 0);
                        }
                        // 设置时间
                        rxBytes = bleSendAndWaitReceiver(BlasterCmdUtils.setDeviceTime());
                        // The device acknowledges the time command with "1"; any other reply
                        // aborts.
                        if (!rxBytes[0].equals("1")) {
                            throw new CustomException("校准设备时间失败", 0);
                        }
                        break;
                    default:
                        throw new CustomException("不支持的设备类型!", 0);
                }

                // 获取起爆器ID判断是否与该项目匹配
                Project project = Project.getProject(mPosition);
                rxBytes = bleSendAndWaitReceiver(BlasterCmdUtils.getId());
                // An empty reply means the device has no ID. An ID missing from the project's list
                // is reported with both values and their lengths, and the message shows only the
                // first entry of the list.
                if (rxBytes.length == 0) {
                    throw new CustomException("起爆器编号未设置", 0);
                } else if (project.getBlasterIdList().indexOf(rxBytes[0]) < 0) {
                    String tmpID = project.getBlasterIdList().get(0);
                    String errMsg = String.format("起爆器编号与授权编号不相符!\n起爆器编号(长度%d):%s\n授权编号(长度%d):%s",
                            rxBytes[0].length(), rxBytes[0], tmpID.length(), tmpID);
                    throw new CustomException(errMsg, 0);
                }
                sendBlasterID = rxBytes[0]; // 保存起爆器ID，发送的时候要用它
                e.onComplete();
            }
        }).subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        addCompositeDisposable(d);
                        showLoading("请稍等...");
                    }

                    @Override
                    public void onNext(String s) {

                    }

                    @Override
                    public void onError(Throwable e) {
                        showErrorInfo(e);
                    }

                    @Override
                    public void onComplete() {
                        // createFile runs on the main thread after the loading dialog closes.
                        closeDialog();
                        createFile();
                    }
                });
    }

    // 创建发送的文件
    private void createFile() {
        // Each guard below shows a toast and returns, leaving mTaskStage at READ_ID, so no send
        // starts.
        Project project = Project.getProject(mPosition);
        AuthorizedData data = project.getAuthorizedData();
        if (data == null) {
            ToastUtils.error("没有授权信息!");
            return;
        }
        if (Personnel.getAllPersonnelCount() == 0) {
            ToastUtils.error("请设置爆破员身份证号!");
            return;
        }
        if (project.getCompanyCode() == null || project.getCompanyCode().length() == 0) {
            ToastUtils.error("请设置单位代码,并重新下载离线数据!");
            return;
        }
        if (data.getZbqys().getZbqy().size() == 0) {
            ToastUtils.error("没有设置准爆区域!");
            return;
        }

        // 过滤掉与起爆器工厂编码不一致的管壳
        List<AuthorizedData.LgsBean.LgBean> filterList = new ArrayList<>();

        // The pattern matches an 11-character ID: "F", two digits, then eight letters or digits.
        // For example, "F12ABCD5678" yields the factory code "12", and any LgBean whose fbh does
        // not start with "12" is dropped.
        if (sendBlasterID.matches("^F[0-9]{2}[0-9A-Za-z]{8}$")) {
            // 认为该起爆器为完整的起爆器编号，带有工厂编码
            // 该起爆器下载数据需要过滤掉"非本地工厂"生产的管壳
            String blasterFactoryCode = sendBlasterID.substring(1, 3);
            for (AuthorizedData.LgsBean.LgBean bean : data.getLgs().getLg()) {
                String fbh = bean.getFbh().substring(0, 2);
                if (!fbh.equals(blasterFactoryCode)) {
                    filterList.add(bean);
                }
            }
        }
        // The beans are collected first and removed afterwards, because removing inside the
        // for-each over the same list would break the iteration. They are removed from this
        // in-memory data, which the rest of the method uses.
        if (filterList.size() > 0) {
            for (AuthorizedData.LgsBean.LgBean bean : filterList) {
                data.getLgs().getLg().remove(bean);
            }
        }

        // 1.0 判断是否有可用雷管(工作码错误信息为0或2且有UID的雷管)
        List<AuthorizedData.LgsBean.LgBean> hasUidBoomlist = new ArrayList<>();
        // A bean is usable when getGzmcwxx is "0" or "2" and its uid is not the empty string.
        for (AuthorizedData.LgsBean.LgBean bean : data.getLgs().getLg()) {
            if ("0".equals(bean.getGzmcwxx()) || "2".equals(bean.getGzmcwxx())) {
                if (!"".equals(bean.getUid())) {
                    hasUidBoomlist.add(bean);
                }
            }
        }
        if (hasUidBoomlist.size() == 0) {
            ToastUtils.error("没有可用雷管!");
            return;
        }

        // 1.1 判断是否在授权的准爆区域并且时间段在有效期
        Location location = LocationUtil.getInstance().getLocation();
        if (location == null) {
            if (!LocationUtil.getInstance().locationIsEnabled()) {
                showAlert("定位功能未打开", "去设置", new IDialog.OnClickListener() {
                    @Override
                    public void onClick(IDialog dialog) {
                        dialog.dismiss();
                        LocationUtil.getInstance().showLocationSetting(DetAuthorizedActivity.this);
                    }
                });
                return;
            }

            // 获取最后一次定位数据
            Location lastKnowLocation = ConfigUtils.getLocationLatest();
            if (lastKnowLocation == null) {
                ToastUtils.errorL("定位失败");
                return;
            }
            // 使用24小时内的定位
            long LAST_DATA_TIME_DIFF = 24 * 60 * 60 * 1000; // 24小时
            if (Math.abs(System.currentTimeMillis() - lastKnowLocation.getTime()) > LAST_DATA_TIME_DIFF) {
                ToastUtils.errorL("定位失败");
                return;
            }
            ToastUtils.warnL("定位失败,将使用最后一次定位数据");
            location = lastKnowLocation;
        }
        // A non-empty result is the reason the point or the current time is not authorized, and it
        // is shown as is.
        String msg = data.blastAreaAndTimeIsAuthorized(location.getLatitude(), location.getLongitude(), null);
        if (msg.length() != 0) {
            ToastUtils.error(msg);
            return;
        }

        // 1.2 按照UID长度及内容进行升序排序
        Collections.sort(hasUidBoomlist, new Comparator<AuthorizedData.LgsBean.LgBean>() {
            @Override
            public int compare(AuthorizedData.LgsBean.LgBean o1, AuthorizedData.LgsBean.LgBean o2) {
                if (o1.getUid().length() < o2.getUid().length()) {
                    return -1;
                } else if (o1.getUid().length() > o2.getUid().length()) {
                    return 1;
                } else {
                    return o1.getUid().compareTo(o2.getUid());
                }
            }
        });

        // 1.3 按照UID长度生成分组
        List<DetUidCount> uidGroups = new ArrayList<>();
        // A run-length pass over the sorted list, where each new length starts a group. uidLen is
        // the UID length plus 6, which equals the size of one record written below (one byte per
        // UID char plus six time bytes). For example, UID lengths 8, 8 and 10 give groups {14, 2}
        // and {16, 1}.
        for (AuthorizedData.LgsBean.LgBean bean : hasUidBoomlist) {
            int uidLen = bean.getUid().length() + 6;
            if (uidGroups.size() == 0) {
                DetUidCount add = new DetUidCount();
                add.uidLen = uidLen;
                add.count = 1;
                uidGroups.add(add);
            } else if (uidGroups.get(uidGroups.size() - 1).uidLen == uidLen) {
                uidGroups.get(uidGroups.size() - 1).count++;
            } else {
                DetUidCount add = new DetUidCount();
                add.uidLen = uidLen;
                add.count = 1;
                uidGroups.add(add);
            }
        }
        // The header format allows at most 10 groups, so more distinct UID lengths are rejected.
        if (uidGroups.size() > 10) {
            ToastUtils.errorL("UID码种类太多");
            return;
        }
        // The header is either [0, record length, total high, total low] or [1, group count, total
        // high, total low] followed by [record length, count high, count low] for each group. For
        // example, 300 beans with 8-char UIDs give [0, 14, 1, 44], since 300 >> 8 = 1 and 300 &
        // 0xFF = 44. Counts are two bytes, so only values up to 65535 fit.
        List<Integer> txFile1 = new ArrayList<>();
        if (uidGroups.size() == 1) {
            txFile1.add(0);
            txFile1.add(hasUidBoomlist.get(0).getUid().length() + 6);
            txFile1.add(hasUidBoomlist.size() >> 8);
            txFile1.add(hasUidBoomlist.size() & 0xFF);
        } else {
            txFile1.add(1);
            txFile1.add(uidGroups.size());
            txFile1.add(hasUidBoomlist.size() >> 8);
            txFile1.add(hasUidBoomlist.size() & 0xFF);
            for (DetUidCount uidCount : uidGroups) {
                txFile1.add(uidCount.uidLen);
                txFile1.add(uidCount.count >> 8);
                txFile1.add(uidCount.count & 0xFF);
            }
        }
        // Records follow in the sorted order that the group counts describe.
        for (AuthorizedData.LgsBean.LgBean bean : hasUidBoomlist) {
            // 组装UID
            String uid = bean.getUid();
            char[] uidBytes = uid.toCharArray();
            for (char item : uidBytes) {
                txFile1.add((int) item);
            }

            // 组装有效时间
            if ("".equals(bean.getYxq()) || "2".equals(bean.getGzmcwxx())) {
                txFile1.add(50);
                for(short tmp = 0; tmp < 5; tmp++) {
                    txFile1.add(0);
                }
            } else {
                // After the separators are stripped, exactly 14 digits are required. Pairs from
                // index 2 give the two-digit year, then month, day, hour, minute and second, one
                // byte each. A bad length stops the whole method before any file is written.
                String yxqStr = bean.getYxq().replace("-", "").replace(":", "").replace(" ", "");
                if (yxqStr.length() != 14) {
                    ToastUtils.error("有效期数据格式错误");
                    return;
                }
                txFile1.add(Integer.parseInt(yxqStr.substring(2, 4))); // 年
                txFile1.add(Integer.parseInt(yxqStr.substring(4, 6))); // 月
                txFile1.add(Integer.parseInt(yxqStr.substring(6, 8))); // 日
                txFile1.add(Integer.parseInt(yxqStr.substring(8, 10))); // 时
                txFile1.add(Integer.parseInt(yxqStr.substring(10, 12))); // 分
                txFile1.add(Integer.parseInt(yxqStr.substring(12, 14))); // 秒
            }
        }
        // Only the low 8 bits of each value are kept, so each UID char is written as its low byte.
        byte[] bytes1 = new byte[txFile1.size()];
        for (int index = 0; index < txFile1.size(); index++) {
            bytes1[index] = (byte) (txFile1.get(index) & 0xFF);
        }
        // 保存授权文件1
        filePath1 = String.format("%s/%s", FilePathUtils.getPathRoot(), "授权文件1.bin");
        // Any old file is deleted, then a new one is written without appending, so the file holds
        // only this run's bytes.
        if (FileUtils.isFileExists(filePath1)) {
            FileUtils.delete(filePath1);
        }
        boolean saveSuccess = FileIOUtils.writeFileFromBytesByStream(filePath1, bytes1, false);
        if (!saveSuccess) {
            ToastUtils.error("保存文件失败!");
            return;
        }


        // 组装文件2
        StringBuffer sb = new StringBuffer();
        sb.append(String.format("[文件1校验]=%s", Crc16.getCRC16Int(bytes1)));
        sb.append("\n");
        sb.append(String.format("[工程名称]=%s", project.getGcmc()));
        sb.append("\n");
        // The name comes from the same index as sendBlasterID in the ID list, so the name and ID
        // lists must stay parallel.
        sb.append(String.format("[起爆器名称]=%s", project.getBlasterNameList().get(project.getBlasterIdList().indexOf(sendBlasterID))));
        sb.append("\n");
        sb.append(String.format("[起爆器编号]=%s", sendBlasterID));
        sb.append("\n");
        sb.append(String.format("[项目编号]=%s", project.getXmbh()));
        sb.append("\n");
        sb.append(String.format("[合同编号]=%s", project.getHtid()));
        sb.append("\n");
        // The record chosen in PersonnelSelectDialog, or the only one.
        Personnel personnel = Personnel.getCurrentPersonnel();
        sb.append(String.format("[爆破员]=%s", personnel.getName()));
        sb.append("\n");
        sb.append(String.format("[身份证号]=%s", personnel.getIdentityCard()));
        sb.append("\n");
        sb.append(String.format("[单位代码]=%s", project.getCompanyCode()));
        sb.append("\n");
        // The patterns pad to 5 integer digits for longitude and 4 for latitude, each with 4
        // decimals, so a converted 12.5 prints as "00012.5000".
        DecimalFormat lonDf = new DecimalFormat("00000.0000");
        sb.append(String.format("[下载点经度]=%sE", lonDf.format(LocationUtil.getLongitudeConvertForBlaster(location.getLongitude()))));
        sb.append("\n");
        DecimalFormat latDf = new DecimalFormat("0000.0000");
        sb.append(String.format("[下载点纬度]=%sN", latDf.format(LocationUtil.getLongitudeConvertForBlaster(location.getLatitude()))));
        sb.append("\n");
        sb.append(String.format("[下载时间]=%s", TimeUtil.getCurrentTimeString()));
        sb.append("\n");
        sb.append(String.format("[准爆区个数]=%d", data.getZbqys().getZbqy().size()));
        sb.append("\n");
        // Zones are numbered from 1 in the keys; the counter is reset before the forbidden zones.
        int index = 0;
        for (AuthorizedData.ZbqysBean.ZbqyBean zbqy : data.getZbqys().getZbqy()) {
            index += 1;
            sb.append(String.format("[准爆区%d名称]=%s", index, zbqy.getZbqymc()));
            sb.append("\n");
            sb.append(String.format("[准爆区%d经度]=%s", index, zbqy.getZbqyjd()));
            sb.append("\n");
            sb.append(String.format("[准爆区%d纬度]=%s", index, zbqy.getZbqywd()));
            sb.append("\n");
            sb.append(String.format("[准爆区%d半径]=%s", index, zbqy.getZbqybj()));
            sb.append("\n");
            String start = zbqy.getZbqssj();
            // A null value, or the text "null" in any case, is written as an empty value.
            if (start == null || start.toUpperCase().equals("NULL")) { // 会返回一个null字符串
                start = "";
            }
            sb.append(String.format("[准爆区%d起始时间]=%s", index, start));
            sb.append("\n");
            String end = zbqy.getZbjzsj();
            if (end == null || end.toUpperCase().equals("NULL")) {
                end = "";
            }
            sb.append(String.format("[准爆区%d截止时间]=%s", index, end));
            sb.append("\n");
        }
        // Forbidden zones use the same layout as the allowed zones, without a name line.
        sb.append(String.format("[禁爆区个数]=%d", data.getJbqys().getJbqy().size()));
        sb.append("\n");
        index = 0;
        for (AuthorizedData.JbqysBean.JbqyBean jbqy : data.getJbqys().getJbqy()) {
            index += 1;
            sb.append(String.format("[禁爆区%d经度]=%s", index, jbqy.getJbqyjd()));
            sb.append("\n");
            sb.append(String.format("[禁爆区%d纬度]=%s", index, jbqy.getJbqywd()));
            sb.append("\n");
            sb.append(String.format("[禁爆区%d半径]=%s", index, jbqy.getJbqybj()));
            sb.append("\n");
            String start = jbqy.getJbqssj();
            if (start == null || start.toUpperCase().equals("NULL")) { // 会返回一个null字符串
                start = "";
            }
            sb.append(String.format("[禁爆区%d起始时间]=%s", index, start));
            sb.append("\n");
            String end = jbqy.getJbjzsj();
            if (end == null || end.toUpperCase().equals("NULL")) {
                end = "";
            }
            sb.append(String.format("[禁爆区%d截止时间]=%s", index, end));
            sb.append("\n");
        }
        byte[] bytes2;
        try {
            // The text is encoded as GBK, and an encoding failure stops the method before file 2
            // is saved.
            bytes2 = sb.toString().getBytes("gbk");
        } catch (Exception e) {
            ToastUtils.error("字符编码转换失败" + e.getMessage());
            return;
        }
        filePath2 = String.format("%s/%s", FilePathUtils.getPathRoot(), "授权文件2.txt");
        if (FileUtils.isFileExists(filePath2)) {
            FileUtils.delete(filePath2);
        }
        saveSuccess = FileIOUtils.writeFileFromBytesByStream(filePath2, bytes2, false);
        if (!saveSuccess) {
            ToastUtils.error("保存文件失败!");
            return;
        }
        // Progress restarts at zero, and the next bleIsReady call will send the files instead of
        // checking the device again.
        sendEndBytes = 0;
        mTaskStage = TaskStage.SEND_FILE;
        bleStart();
    }


    // 开始发送文件
    private void startSendToBlaster() {
        // The whole transfer runs on a new thread; errors go to showErrorInfo, where retry calls
        // bleStart with the progress kept.
        Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> e) throws Exception {
                sendToBlaster(e);
            }
        }).subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Boolean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        addCompositeDisposable(d);
                        // A progress dialog with maximum 100; sendToBlaster updates it as a
                        // percentage of both files together.
                        showProgress("正在同步数据", 100);
                    }

                    @Override
                    public void onNext(Boolean aBoolean) {

                    }

                    @Override
                    public void onError(Throwable e) {
                        showErrorInfo(e);
                    }

                    @Override
                    public void onComplete() {
                        // After success the link is closed and only an acknowledgement dialog
                        // remains.
                        activeDisconnectBle();
                        showAlert("授权数据已经同步到起爆器!", "确定", new IDialog.OnClickListener() {
                            @Override
                            public void onClick(IDialog dialog) {
                                dialog.dismiss();
                            }
                        });
                    }
                });
    }

    /**
     * One run of equal-length UIDs: uidLen is the record size in file 1 (UID length + 6), and
     * count is how many records have it.
     */
    private class DetUidCount {
        public int uidLen;
        public int count;
    }

    private void sendToBlaster(final ObservableEmitter<Boolean> e) throws CustomException {
        // 1.0 获取起爆器ID判断与授权是否匹配
        String[] rxBytes = bleSendAndWaitReceiver(BlasterCmdUtils.getId());
        if (rxBytes.length == 0) {
            throw new CustomException("起爆器编号未设置", 0);
        } else if (!sendBlasterID.equals(rxBytes[0])) {
            throw new CustomException("设备编号不一致", 0);
        }

        int fileLen1 = (int) FileUtils.getFileLength(filePath1);
        int fileLen2 = (int) FileUtils.getFileLength(filePath2);
        // A count that already covers both files means a finished transfer, so a new send starts
        // over.
        if (sendEndBytes >= fileLen1 + fileLen2) {
            sendEndBytes = 0;
        }
        // Percentage of the combined length; for example, 428 of 600 bytes gives 71.
        showProgress((int) (sendEndBytes / (float) (fileLen1 + fileLen2) * 100));
        // Sends file 1 as packets, each a 4-byte big-endian offset followed by up to 128 data
        // bytes. For example, a 300-byte file goes as offsets 0, 128 and 256 with 128, 128 and 44
        // bytes. After the last chunk, the same command is sent with 0xFFFF and an empty payload.
        if (sendEndBytes < fileLen1) {
            byte[] file = FileIOUtils.readFile2BytesByStream(filePath1);
            int sendLen = 128;
            while (sendEndBytes < file.length) {
                if (file.length - sendEndBytes < sendLen) {
                    sendLen = file.length - sendEndBytes;
                }
                byte[] buffer = new byte[sendLen + 4];
                buffer[0] = (byte) (sendEndBytes >> 24 & 0xFF);
                buffer[1] = (byte) (sendEndBytes >> 16 & 0xFF);
                buffer[2] = (byte) (sendEndBytes >> 8 & 0xFF);
                buffer[3] = (byte) (sendEndBytes & 0xFF);
                System.arraycopy(file, sendEndBytes, buffer, 4, buffer.length - 4);
                rxBytes = bleSendAndWaitReceiver(BlasterCmdUtils.setAccreditFile1ForDL(0, buffer));
                // Every packet must be answered with "1"; sendEndBytes only grows after a good
                // answer, so a retry resends the chunk that failed.
                if (!rxBytes[0].equals("1")) {
                    throw new CustomException("文件发送异常!", 0);
                }
                if (sendEndBytes + sendLen >= file.length) {
                    // 如果是最后一包数据，则再发送“完成包”
                    rxBytes = bleSendAndWaitReceiver(BlasterCmdUtils.setAccreditFile1ForDL(0xFFFF, new byte[0]));
                    if (!rxBytes[0].equals("1")) {
                        throw new CustomException("文件发送异常!", 0);
                    }
                }
                sendEndBytes += sendLen;
                showProgress((int) (sendEndBytes / (float) (fileLen1 + fileLen2) * 100));
            }
        }

        // The same scheme for file 2, with offsets relative to its start; for example, with
        // fileLen1 = 300 and sendEndBytes = 428, the next packet carries offset 128.
        if (sendEndBytes - fileLen1 < fileLen2) {
            byte[] file = FileIOUtils.readFile2BytesByStream(filePath2);
            int sendLen = 128;
            while (sendEndBytes - fileLen1 < file.length) {
                if (file.length - (sendEndBytes - fileLen1) < sendLen) {
                    sendLen = file.length - (sendEndBytes - fileLen1);
                }
                byte[] buffer = new byte[sendLen + 4];
                buffer[0] = (byte) ((sendEndBytes - fileLen1) >> 24 & 0xFF);
                buffer[1] = (byte) ((sendEndBytes - fileLen1) >> 16 & 0xFF);
                buffer[2] = (byte) ((sendEndBytes - fileLen1) >> 8 & 0xFF);
                buffer[3] = (byte) ((sendEndBytes - fileLen1) & 0xFF);
                System.arraycopy(file, sendEndBytes - fileLen1, buffer, 4, buffer.length - 4);
                rxBytes = bleSendAndWaitReceiver(BlasterCmdUtils.setAccreditFile2ForDL(0, buffer));
                if (!rxBytes[0].equals("1")) {
                    throw new CustomException("文件发送异常!", 0);
                }
                if (sendEndBytes - fileLen1 + sendLen >= file.length) {
                    // 如果是最后一包数据，则再发送“完成包”
                    rxBytes = bleSendAndWaitReceiver(BlasterCmdUtils.setAccreditFile2ForDL(0xFFFF, new byte[0]));
                    if (!rxBytes[0].equals("1")) {
                        throw new CustomException("文件发送异常!", 0);
                    }
                }
                sendEndBytes += sendLen;
                showProgress((int) (sendEndBytes / (float) (fileLen1 + fileLen2) * 100));
            }
            // Completion is only emitted from this branch, after file 2's last chunk and its
            // closing packet.
            showProgress(100);
            e.onNext(true);
            e.onComplete();
        }
    }

    private void showErrorInfo(Throwable e) {
        // Only a CustomException with code 1 gets a retry button, which calls bleStart with the
        // stage and progress unchanged. Every other error, including the code 0 ones thrown here,
        // gets a single button that disconnects.
        if (e instanceof CustomException) {
            if (((CustomException) e).code == 1) {
                showAlert(ExceptionEngine.getMessage(e), "取消", new IDialog.OnClickListener() {
                    @Override
                    public void onClick(IDialog dialog) {
                        dialog.dismiss();
                        DetAuthorizedActivity.this.activeDisconnectBle();
                    }
                }, "重试", new IDialog.OnClickListener() {
                    @Override
                    public void onClick(IDialog dialog) {
                        dialog.dismiss();
                        bleStart();
                    }
                });
                return;
            }
        }
        showAlert(ExceptionEngine.getMessage(e), "确定", new IDialog.OnClickListener() {
            @Override
            public void onClick(IDialog dialog) {
                dialog.dismiss();
                DetAuthorizedActivity.this.activeDisconnectBle();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Whatever stage the download is in, leaving the screen closes the BLE link.
        activeDisconnectBle(); // 注销工作，关闭连接，释放资源
    }

    /**
     * Callers pass the project index, which this screen reads back as the "position" extra.
     */
    public static void actionStart(Context context, int position) {
        Intent intent = new Intent(context, DetAuthorizedActivity.class);
        intent.putExtra("position", position);
        context.startActivity(intent);
    }
}
