/*
 * Lists the log files in the folder from FilePathUtils.getPathForLog(), imports new ones from a
 * connected device, and uploads a chosen file to the server. Importing has two stages kept in
 * mTaskStage, and bleIsReady uses it to pick the job. The list stage fills fileList with the
 * device's file names. After the user picks one, the file stage downloads it into temp.txt and
 * renames it so the list can show it. fileName is shared state: it holds the device log name
 * during import and a local file path during upload. Device work runs on a new thread, and its
 * results are handled on the main thread.
 */
package com.belvolix.blasttools.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.blankj.utilcode.util.FileIOUtils;
import com.blankj.utilcode.util.FileUtils;
import com.belvolix.blasttools.R;
import com.belvolix.blasttools.ZHDialog.IDialog;
import com.belvolix.blasttools.adapter.RecyclerViewDivider;
import com.belvolix.blasttools.application.CustomApplication;
import com.belvolix.blasttools.dialogfragment.BaseDialogFragment;
import com.belvolix.blasttools.dialogfragment.LogFileImportSelectDialog;
import com.belvolix.blasttools.protocol.BlasterCmdUtils;
import com.belvolix.blasttools.server.ExceptionEngine;
import com.belvolix.blasttools.server.hxgc.DataResult;
import com.belvolix.blasttools.server.hxgc.ServerApi;
import com.belvolix.blasttools.toast.ToastUtils;
import com.belvolix.blasttools.utils.CustomException;
import com.belvolix.blasttools.utils.FilePathUtils;
import com.belvolix.blasttools.utils.TimeUtil;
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
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import sakura.bottommenulibrary.bottompopfragmentmenu.BottomMenuFragment;

public class LogActivity extends BleBaseActivity {

    /**
     * Holds the device log name while a file is imported, or the local path of a listed file while
     * it is uploaded. It is set just before each of those steps starts.
     */
    private String fileName;
    private RecyclerView recyclerView;

    //阶段
    private TaskStage mTaskStage = TaskStage.IMPORT_LOG_FILE_LIST;

    //Log文件列表
    private List<String> fileList = new ArrayList<>();

    /**
     * 通过文件名设置文件过滤
     */
    private FileFilter logFileFilter = new FileFilter() {
        @Override
        public boolean accept(File file) {
            // The name is lowercased first, so the test ignores case. An accepted name has exactly
            // four underscore parts: "log", an id with no underscore (possibly empty), a
            // six-character name, and an 18-character last part, which is the 14-character time
            // string plus ".txt". temp.txt and any other file are left out.
            String name = file.getName().toLowerCase();
            if (name.startsWith("log_") && name.endsWith(".txt")) {
                String[] split = name.split("_");
                if (split.length == 4 && split[0].length() == 3 && split[2].length() == 6
                        && split[3].length() == 18) {
                    return true;
                }
            }
            return false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.only_recycler_view);
        setActionBar("上报日志");

        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(LogActivity.this));
        recyclerView
                .addItemDecoration(new RecyclerViewDivider(this, LinearLayoutManager.HORIZONTAL));

        // The folder is created if needed, so setRecyclerView always has a directory to list.
        FileUtils.createOrExistsDir(FilePathUtils.getPathForLog());
        setRecyclerView();
    }

    /**
     * Rebuilds the whole list from disk and sets a new adapter each time. Callers run it again
     * after deleting or importing a file.
     */
    private void setRecyclerView() {
        List<File> logFiles = FileUtils.listFilesInDirWithFilter(FilePathUtils.getPathForLog(),
                logFileFilter);

        //数据排序
        Collections.sort(logFiles, new Comparator<File>() {
            @Override
            public int compare(File o1, File o2) {
                // Sorts by the last underscore part in descending string order, so the larger time
                // string comes first. The filter guarantees that index 3 exists.
                String[] split1 = o1.getName().split("_");
                String[] split2 = o2.getName().split("_");
                return split2[3].compareTo(split1[3]);
            }
        });
        recyclerView.setAdapter(new CommonAdapter(LogActivity.this, R.layout.activity_log_item, logFiles) {
            @Override
            protected void convert(ViewHolder holder, Object o, int position) {
                final File file = (File) o;

                // Shows part 1 as the id and part 2 as the name. For the time it uses the first 14
                // characters of part 3, which is the time string without ".txt", reformatted by
                // TimeUtil.
                String[] split = file.getName().split("_");
                holder.setText(R.id.id, split[1]);
                holder.setText(R.id.fileName, split[2]);
                holder.setText(R.id.time, TimeUtil
                        .convertTimeStringFormat(split[3].substring(0, 14)));

                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Menu positions 0, 1 and 2 map to delete, view and upload in the switch
                        // below.
                        List<String> menuList = new ArrayList<>();
                        menuList.add("删除");
                        menuList.add("查看");
                        menuList.add("上报");

                        showBottomMenu(menuList, new BottomMenuFragment.OnItemClickListener() {
                            @Override
                            public void onItemClick(TextView textView, int position) {
                                if (isFastClick()) return;

                                switch (position) {
                                    case 0:
                                        showAlert("确认删除？", "取消", null, "确认",
                                                new IDialog.OnClickListener() {
                                                    @Override
                                                    public void onClick(IDialog dialog) {
                                                        dialog.dismiss();
                                                        // Runs only after the user confirms. The file is
                                                        // removed and the list is read again from the
                                                        // folder.
                                                        file.delete();
                                                        setRecyclerView();
                                                    }
                                                });
                                        break;
                                    case 1:
                                        try {
                                            // startActivity throws ActivityNotFoundException when
                                            // no app can show the intent; the message is shown as
                                            // a toast instead of crashing the screen.
                                            startActivity(getTextFileIntent(file.getPath()));
                                        } catch (Exception e) {
                                            ToastUtils.error(e.getMessage());
                                        }
                                        break;
                                    case 2:
                                        // Upload reads fileName as a path, so the full local path
                                        // is stored here rather than a device log name.
                                        fileName = file.getPath();
                                        uploadLogFileStart();
                                        break;
                                }
                            }
                        });
                    }
                });
            }
        });
        // An empty folder only produces a hint toast; the empty adapter stays in place.
        if (recyclerView.getAdapter().getItemCount() == 0) {
            ToastUtils.info("还没有导入日志文件");
        }
    }


    /**
     * Builds a view intent for a plain-text file, choosing the Uri form by Android version.
     */
    private Intent getTextFileIntent(String path) {
        File file = new File(path);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        Uri contentUri;
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            contentUri = FileProvider.getUriForFile(this,
                    "com.belvolix.blasttools.fileProvider", file);
        } else {
            contentUri = Uri.fromFile(file);
        }
        // Lets the viewing app read the content Uri without holding a storage permission of its
        // own.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(contentUri, "text/plain");
        return intent;
    }

    @Override
    protected void showBleError(String msg) {
        showAlert("蓝牙异常", msg, "取消", new IDialog.OnClickListener() {
            @Override
            public void onClick(IDialog dialog) {
                dialog.dismiss();
                activeDisconnectBle();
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
        // mTaskStage decides the job. The add menu sets it to the list stage, and picking a name
        // in the dialog sets it to the file stage.
        switch (mTaskStage) {
            case IMPORT_LOG_FILE_LIST:
                importFilesListStart();
                break;
            case IMPORT_LOG_FILE:
                importFileStart();
                break;
        }
    }

    //错误处理
    private void showErrorInfo(Throwable e) {
        // Only a CustomException with code 1 offers a retry, which calls bleStart with the current
        // stage. Every CustomException thrown in this class uses code 0, so those and all other
        // errors get one button that disconnects.
        if (e instanceof CustomException && ((CustomException) e).code == 1) {
            showAlert(ExceptionEngine.getMessage(e), "取消", new IDialog.OnClickListener() {
                @Override
                public void onClick(IDialog dialog) {
                    dialog.dismiss();
                    activeDisconnectBle();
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
                }
            });
        }
    }

    /**
     * 导入LOG文件列表
     */
    private void importFilesListStart() {
        // importFilesList runs on a new thread. Any exception it throws, including CustomException
        // and NumberFormatException, reaches onError on the main thread. Nothing here calls
        // onNext, so progress comes from the showProgress calls inside importFilesList.
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(final ObservableEmitter<String> emitter) throws Exception {
                importFilesList();
                emitter.onComplete();
            }
        })
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        addCompositeDisposable(d);
                        showLoading("准备导入日志文件列表");
                    }

                    @Override
                    public void onNext(String string) {
                        showLoading(string);
                    }

                    @Override
                    public void onError(Throwable e) {
                        showErrorInfo(e);
                    }

                    @Override
                    public void onComplete() {
                        LogFileImportSelectDialog.show(LogActivity.this, fileList, new BaseDialogFragment.DialogClickListener() {
                            @Override
                            public void onDialogClick(BaseDialogFragment dialogFragment, Object object) {
                                dialogFragment.dismiss();
                                // importFile resumes from the current length of temp.txt, so
                                // deleting it here makes a newly chosen file start at byte 0. A
                                // retry after an error skips this step and continues the partial
                                // download.
                                FileUtils.delete(FilePathUtils.getPathForLog() + "/temp.txt");
                                fileName = ((String) object);
                                // The stage is switched before bleStart so that bleIsReady runs
                                // the file download next.
                                mTaskStage = TaskStage.IMPORT_LOG_FILE;
                                bleStart();
                            }
                        });
                    }
                });
    }

    /**
     * 导入文件
     */
    private void importFileStart() {
        // Same thread setup as the list stage. The bar has 100 steps because importFile reports
        // progress in percent.
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(final ObservableEmitter<String> emitter) throws Exception {
                importFile();
                emitter.onComplete();
            }
        })
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        addCompositeDisposable(d);
                        showProgress("正在导入日志文件", 100);
                    }

                    @Override
                    public void onNext(String string) {
                        showLoading(string);
                    }

                    @Override
                    public void onError(Throwable e) {
                        showErrorInfo(e);
                    }

                    @Override
                    public void onComplete() {
                        // On success the connection is closed and the list is rebuilt, so the
                        // renamed file appears if logFileFilter accepts it.
                        closeDialog();
                        activeDisconnectBle();
                        setRecyclerView();
                    }
                });
    }

    /**
     * 导入文件列表
     *
     * @throws CustomException
     */
    private void importFilesList() throws CustomException {
        //校准设备时间
        String[] recvData = bleSendAndWaitReceiver(BlasterCmdUtils.setDeviceTime());
        // The device clock is set first; a reply whose first field is not "1" stops the import.
        if (!recvData[0].equals("1")) {
            throw new CustomException("校准设备时间失败", 0);
        }

        recvData = bleSendAndWaitReceiver(BlasterCmdUtils.getVersion());
        // The third underscore field of the version reply must parse to an integer of at least
        // 200315. A reply with fewer fields throws ArrayIndexOutOfBoundsException, and a
        // non-numeric field throws NumberFormatException; both reach onError.
        String[] splitVersion = recvData[0].split("_");
        if (Integer.parseInt(splitVersion[2]) < 200315) {
            throw new CustomException("该固件版本暂不支持此功能!", 0);
        }

        // fileList is cleared before the count is read, so names from an earlier import do not
        // remain in the dialog.
        fileList.clear();
        //获取日志文件数量
        recvData = bleSendAndWaitReceiver(BlasterCmdUtils.getLogFileNumber());
        //列表文件数量
        int fileNumber = Integer.parseInt(recvData[0]);

        // A count of zero ends with an error, so the selection dialog never opens empty.
        if (fileNumber == 0) {
            throw new CustomException("没有日志文件!", 0);
        }

        int readFileCount, count;
        showProgress("正在导入日志文件列表", fileNumber);

        readFileCount = 0;//已经读取了多少条
        // Names are fetched at most 10 per request; for example, 23 files take requests of 10, 10
        // and 3. Each reply holds the status in field 0 and the names in fields 1 to count.
        while (readFileCount < fileNumber) {

            if (readFileCount + 10 > fileNumber) {
                count = fileNumber - readFileCount;
            } else {
                count = 10;
            }
            // Asks for count names starting at index readFileCount.
            recvData = bleSendAndWaitReceiver(BlasterCmdUtils.getLogFileName(readFileCount, count));
            if (!recvData[0].equals("1")) {
                throw new CustomException("读取失败!", 0);
            }

            for (int i = 0; i < count; i++) {
                fileList.add(recvData[i + 1]);
            }
            readFileCount = readFileCount + count;
            // Progress counts files, matching the maximum of fileNumber given to showProgress
            // above.
            showProgress(readFileCount);
        }
    }

    /**
     * Downloads the device log named fileName into temp.txt, then renames it to
     * log_<id>_<fileName>_<time>.txt. The result only appears in the list if logFileFilter accepts
     * it. That requires fileName to be six characters, the time string to be 14 characters, and no
     * underscore in the id or fileName. An empty id reply gives an empty id part.
     */
    private void importFile() throws CustomException, IOException {
        String[] recvData = bleSendAndWaitReceiver(BlasterCmdUtils.getLogFileSize(fileName));

        // Status "4" means the device has no file with that name, and any status other than "1"
        // counts as a communication error. The size comes from field 1.
        if (recvData[0].equals("4")) {
            throw new CustomException("没有指定的日志文件!", 0);
        } else if (!recvData[0].equals("1")) {
            throw new CustomException("通信错误!", 0);
        }

        int fileSize = Integer.parseInt(recvData[1]);
        showProgress("正在导入日志文件", 100);

        // temp.txt is kept between attempts, and its existing length counts as bytes already
        // downloaded.
        File tempFile = new File(FilePathUtils.getPathForLog(), "temp.txt");
        if (!tempFile.exists()) {
            tempFile.createNewFile();
        }

        int readSize, currentReadSize = (int) FileUtils.getLength(tempFile);
        // Data is requested in chunks of at most 80 bytes starting at currentReadSize. For
        // example, a 200-byte file with an empty temp.txt is read as 80, 80 and 40 bytes. A size
        // of 0 skips the loop and an empty file is renamed.
        while (currentReadSize < fileSize) {
            if (currentReadSize + 80 > fileSize) {
                readSize = fileSize - currentReadSize;
            } else {
                readSize = 80;
            }

            final byte[] recvCustomData =
                    bleSendAndWaitReceiverCmdContent(BlasterCmdUtils.getLogFileData(
                            fileName, currentReadSize, readSize)).getData();

            //数据判断
            if (recvCustomData[0] != 49
                    || recvCustomData[1] != 13) {
                throw new CustomException("导入日志文件失败", 0);
            }

            // A reply must begin with the bytes 49 and 13 to pass the check above. The payload
            // starts at index 2, and only readSize bytes of it are appended.
            byte[] fileData = new byte[readSize];
            System.arraycopy(recvCustomData, 2, fileData, 0, readSize);

            //保存数据
            if (!FileIOUtils.writeFileFromBytesByChannel(tempFile, fileData, true, true)) {
                throw new CustomException("数据保存失败!", 0);
            }
            currentReadSize = currentReadSize + readSize;
            // The percent is truncated, so 160 of 200 bytes gives 80.
            showProgress((int) ((((float) currentReadSize / fileSize) * 100)));
        }

        //获取ID
        recvData = bleSendAndWaitReceiver(BlasterCmdUtils.getId());
        //重命名
        FileUtils.rename(tempFile, String.format("log_%s_%s_%s.txt",
                recvData.length > 0 ? recvData[0] : "", fileName, TimeUtil.getCurrentTimeString()));
        showProgress(100);
    }

    /**
     * 上传日志文件
     */
    private void uploadLogFileStart() {
        // fileName holds a local path here. The name is split the same way logFileFilter checked
        // it, and ".txt" is added back to the log name part.
        File uploadFile = new File(fileName);
        String[] split = uploadFile.getName().split("_");

        // For a name such as log_7_abc123_<time>.txt, deviceId is "7" and logName is "abc123.txt".
        String deviceId = split[1];
        String logName = split[2] + ".txt";
        // The version sent is "APP_V" followed by the installed versionName.
        String appVersion = "APP_V" + CustomApplication.getPackageInfo().versionName;

        ServerApi.uploadLogFile(deviceId, appVersion, "", logName, uploadFile)
                .subscribe(new Observer<DataResult>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
                        addCompositeDisposable(d);
                        showLoading("上传中");
                    }

                    @Override
                    public void onNext(@NonNull DataResult dataResult) {
                        // A reply whose isSuccess is false still completes normally; only the
                        // toast differs.
                        if (dataResult.isSuccess()) {
                            ToastUtils.success("上传成功!");
                        } else {
                            ToastUtils.error("失败!");
                        }
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        showAlert(ExceptionEngine.getMessage(e), "确定", null);
                    }

                    @Override
                    public void onComplete() {
                        closeDialog();
                    }
                });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The add item starts the import flow in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.menu_add, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A repeat tap that comes too fast is still reported as handled, so nothing else acts on
        // it.
        if (isFastClick()) {
            return true;
        }
        int id = item.getItemId();
        if (id == R.id.add) {
            // Each import starts at the list stage, even if an earlier run stopped in the file
            // stage.
            mTaskStage = TaskStage.IMPORT_LOG_FILE_LIST;
            bleStart();
            return true;
        }
        return false;
    }

    public static void actionStart(Context context) {
        Intent intent = new Intent(context, LogActivity.class);
        context.startActivity(intent);
    }

    /**
     * The two import stages that bleIsReady chooses between.
     */
    private enum TaskStage {
        IMPORT_LOG_FILE_LIST,
        IMPORT_LOG_FILE;
    }
}
