/*
 * Shows the SMS notification contacts for the current login, newest first, and lets the user add
 * or delete them. Every server action first calls ServerApi.loginBlastChinaSimpleReturnBoolean
 * with the stored user name and password, then flatMaps into the real request. Add and delete
 * chain one more getUserPhones call, so the screen is always rebuilt from the list the server
 * returns rather than edited locally. Each chain registers its Disposable through
 * addCompositeDisposable and pairs showLoading with closeDialog. Whatever list arrives goes to
 * setRecyclerView, which installs a fresh adapter whose rows open a delete menu.
 */
package com.belvolix.blasttools.activity.hxgc;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.aspsine.swipetoloadlayout.OnRefreshListener;
import com.aspsine.swipetoloadlayout.SwipeToLoadLayout;
import com.blankj.utilcode.util.StringUtils;
import com.belvolix.blasttools.CustomView.header.RefreshHeaderView;
import com.belvolix.blasttools.R;
import com.belvolix.blasttools.activity.BaseActivity;
import com.belvolix.blasttools.adapter.RecyclerViewDivider;
import com.belvolix.blasttools.adapter.SmsNotifyItem;
import com.belvolix.blasttools.dialogfragment.MultilineInputDialog;
import com.belvolix.blasttools.model.hxgc.BlastChinaSimpleLoginRecorder;
import com.belvolix.blasttools.server.ExceptionEngine;
import com.belvolix.blasttools.server.hxgc.DataResult;
import com.belvolix.blasttools.server.hxgc.ServerApi;
import com.belvolix.blasttools.toast.ToastUtils;
import com.belvolix.blasttools.utils.InputFilterUtils;
import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import sakura.bottommenulibrary.bottompopfragmentmenu.BottomMenuFragment;

/**
 * Implements OnRefreshListener so a pull on the SwipeToLoadLayout header calls onRefresh, which
 * reloads through the same path that onCreate uses.
 */
public class SmsNotifyActivity extends BaseActivity implements OnRefreshListener {
    private String TAG = SmsNotifyActivity.class.getSimpleName();
    /**
     * Its isRefreshing() state decides whether a load shows the loading dialog, and whether
     * results are reported in the header or as a toast.
     */
    private SwipeToLoadLayout swipeToLoadLayout;
    private RefreshHeaderView refreshHeaderView;
    private RecyclerView recyclerView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sms_notify);
        setActionBar("短信通知");
        swipeToLoadLayout = findViewById(R.id.swipeToLoadLayout);
        refreshHeaderView = findViewById(R.id.swipe_refresh_header);
        recyclerView = findViewById(R.id.swipe_target);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new RecyclerViewDivider(
                this, LinearLayoutManager.HORIZONTAL));
        swipeToLoadLayout.setOnRefreshListener(this);
        // Initial load; no swipe is in progress yet, so the loading dialog is shown.
        getCurrentUserPhoneList();
    }
    /**
     * An empty list only adds a warning toast: the adapter is still replaced below, so rows shown
     * before disappear, for example after deleting the last contact.
     */
    private void setRecyclerView(List<SmsNotifyItem> list) {
        if (list != null && list.size() == 0) {
            ToastUtils.warn("没有设置短信通知人");
        } else {
            // newest first
            Collections.sort(list, new Comparator<SmsNotifyItem>() {
                @Override
                public int compare(SmsNotifyItem o1, SmsNotifyItem o2) {
                    return o2.getCreateTime().compareTo(o1.getCreateTime());
                }
            });
        }
        // A new CommonAdapter is installed on every call, replacing the previous one rather than
        // updating it.
        recyclerView.setAdapter(new CommonAdapter<SmsNotifyItem>(this,R.layout.activity_sms_notify_item,list) {

            @Override
            protected void convert(ViewHolder holder, final SmsNotifyItem item, int position) {
                // The listener is set on each bind, and the final item it captures makes the menu
                // act on the row currently bound to this holder.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        List<String> list = new ArrayList<>();
                        list.add("删除");
                        // The menu holds a single entry, so onItemClick deletes without checking
                        // id.
                        showBottomMenu(list, new BottomMenuFragment.OnItemClickListener() {
                            @Override
                            public void onItemClick(TextView textView, int id) {
                                // Passes this row's getUserId value, which deleteUserPhone
                                // receives, not the logged-in recorder's user id.
                                currentUserPhoneListDelete(item.getUserId());
                            }
                        });
                    }
                });
                holder.setText(R.id.name,"姓名："+item.getName());
                holder.setText(R.id.phone,"手机："+item.getPhone());
            }
        });
    }



    @Override
    public void onRefresh() {
        getCurrentUserPhoneList();
    }

    /**
     * Called from onCreate and onRefresh; the list comes from getUserPhones for the recorder's
     * user id.
     */
    private void getCurrentUserPhoneList(){
        final BlastChinaSimpleLoginRecorder blastChinaSimpleLoginRecorder=
                BlastChinaSimpleLoginRecorder.getCurrentLoginRecorder();
        // The Boolean emitted by the login is ignored by the flatMap: any emission moves on to
        // getUserPhones, and only an error ends the chain early through onError.
        ServerApi.loginBlastChinaSimpleReturnBoolean(
                blastChinaSimpleLoginRecorder.getUserName(),
                blastChinaSimpleLoginRecorder.getPassword())
                .flatMap(new Function<Boolean, ObservableSource<List<SmsNotifyItem>>>() {
                    @Override
                    public ObservableSource<List<SmsNotifyItem>> apply(Boolean aBoolean) throws Exception {
                        return ServerApi.getUserPhones(blastChinaSimpleLoginRecorder.getUserId());
                    }
                })
        .subscribe(new Observer<List<SmsNotifyItem>>() {
            @Override
            public void onSubscribe(Disposable d) {
                // During a swipe refresh the header already shows progress. The loading dialog is
                // shown only for a non-swipe load.
                addCompositeDisposable(d);
                if (!swipeToLoadLayout.isRefreshing()) {
                    showLoading("正在获取短信通知人列表");
                }
            }

            @Override
            public void onNext(List<SmsNotifyItem> smsNotifyItems) {
                setRecyclerView(smsNotifyItems);
            }

            @Override
            public void onError(Throwable e) {
                // closeDialog runs even when no loading dialog was shown, as during a swipe
                // refresh.
                closeDialog();
                // For a swipe refresh the error text goes into the header and the refresh is
                // ended; otherwise it is shown as a toast.
                if (swipeToLoadLayout.isRefreshing()) {
                    refreshHeaderView.setCompleteInfo(ExceptionEngine.getMessage(e));
                    swipeToLoadLayout.setRefreshing(false);
                } else {
                    ToastUtils.error(ExceptionEngine.getMessage(e));
                }
            }

            @Override
            public void onComplete() {
                closeDialog();
                // On success only a swipe refresh needs extra work: a success text in the header
                // and ending the refresh animation.
                if (swipeToLoadLayout.isRefreshing()) {
                    refreshHeaderView.setCompleteInfo("刷新成功");
                    swipeToLoadLayout.setRefreshing(false);
                }
            }
        });

    }
    /**
     * Runs login, addUserPhone and getUserPhones in sequence; a failure at any step skips the
     * later steps, keeps the current rows and shows the error as a toast.
     */
    private void currentUserPhoneListAdd(final DialogFragment dialog,final String name,final String phone){
        final BlastChinaSimpleLoginRecorder blastChinaSimpleLoginRecorder=
                BlastChinaSimpleLoginRecorder.getCurrentLoginRecorder();
        ServerApi.loginBlastChinaSimpleReturnBoolean(
                blastChinaSimpleLoginRecorder.getUserName(),
                blastChinaSimpleLoginRecorder.getPassword())
                .flatMap(new Function<Boolean, ObservableSource<DataResult>>() {
                    @Override
                    public ObservableSource<DataResult> apply(Boolean aBoolean) throws Exception {
                        return ServerApi.addUserPhone(blastChinaSimpleLoginRecorder.getUserId(),name,phone);
                    }
                })
        .flatMap(new Function<DataResult, ObservableSource<List<SmsNotifyItem>>>() {
            @Override
            public ObservableSource<List<SmsNotifyItem>> apply(DataResult dataResult) throws Exception {
                return ServerApi.getUserPhones(blastChinaSimpleLoginRecorder.getUserId());
            }
        })
        .subscribe(new Observer<List<SmsNotifyItem>>() {
            @Override
            public void onSubscribe(Disposable d) {
                addCompositeDisposable(d);
                // Always shows the loading dialog, because an add starts from the input dialog,
                // not from a swipe.
                showLoading("正在添加");
            }

            @Override
            public void onNext(List<SmsNotifyItem> smsNotifyItems) {
                setRecyclerView(smsNotifyItems);

            }

            @Override
            public void onError(Throwable e) {
                closeDialog();
                ToastUtils.error(ExceptionEngine.getMessage(e));
            }

            @Override
            public void onComplete() {
                // dialog is the input dialog that collected name and phone.
                dialog.dismiss();
                closeDialog();
            }
        });

    }
    /**
     * Same three-step chain as the add, with deleteUserPhone(userId) in the middle; the refreshed
     * list drops the deleted row.
     */
    private void currentUserPhoneListDelete(final String userId){
        final BlastChinaSimpleLoginRecorder blastChinaSimpleLoginRecorder=
                BlastChinaSimpleLoginRecorder.getCurrentLoginRecorder();
        ServerApi.loginBlastChinaSimpleReturnBoolean(
                blastChinaSimpleLoginRecorder.getUserName(),
                blastChinaSimpleLoginRecorder.getPassword())
                .flatMap(new Function<Boolean, ObservableSource<DataResult>>() {
                    @Override
                    public ObservableSource<DataResult> apply(Boolean aBoolean) throws Exception {
                        return ServerApi.deleteUserPhone(userId);
                    }
                })
                .flatMap(new Function<DataResult, ObservableSource<List<SmsNotifyItem>>>() {
                    @Override
                    public ObservableSource<List<SmsNotifyItem>> apply(DataResult dataResult) throws Exception {
                        return ServerApi.getUserPhones(blastChinaSimpleLoginRecorder.getUserId());
                    }
                })

                .subscribe(new Observer<List<SmsNotifyItem>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        addCompositeDisposable(d);
                        showLoading("正在删除");
                    }

                    @Override
                    public void onNext(List<SmsNotifyItem> smsNotifyItems) {
                        setRecyclerView(smsNotifyItems);
                    }

                    @Override
                    public void onError(Throwable e) {
                        closeDialog();
                        ToastUtils.error(ExceptionEngine.getMessage(e));
                    }

                    @Override
                    public void onComplete() {
                        closeDialog();
                    }
                });
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates menu_add, whose add item is handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.menu_add,menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true only for the add item; false lets the framework handle other items.
        switch (item.getItemId()){
            case R.id.add:
                MultilineInputDialog.Builder(this)
                        .setTitle("添加短信通知")
                        .setInput1("姓&#8195;名",new InputFilter[]{new InputFilter.LengthFilter(10), InputFilterUtils.englishOrDigitOrZh()})
                        .setInput2("手机号","","",InputType.TYPE_CLASS_NUMBER,
                                new InputFilter[]{new InputFilter.LengthFilter(11)})
                        .setOnClickListener(new MultilineInputDialog.DialogClickListener() {
                            @Override
                            public void onDialogClick(DialogFragment dialog, String name, String phone, String input3, String input4) {
                                // Checks run in order, and a failure leaves the dialog open. The
                                // name must be non-empty, and the phone must be exactly 11
                                // characters, so a 10-digit entry is rejected with an error toast.
                                if(StringUtils.isEmpty(name)){
                                    ToastUtils.error("请输入姓名");
                                    return;
                                }
                                if(!StringUtils.isEmpty(phone)&&phone.length()==11){
                                    // The input dialog is dismissed before the request starts; the
                                    // same dialog is passed on and dismissed again in onComplete.
                                    dialog.dismiss();
                                    currentUserPhoneListAdd(dialog,name,phone);

                                }else {
                                    ToastUtils.error("请输入11位手机号");
                                }

                            }
                        })
                        .show();
                return true;
            default:
                break;
        }

        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Starts this activity from any Context with an Intent that carries no extras.
     */
    public static void actionStart(Context context) {
        Intent intent = new Intent(context, SmsNotifyActivity.class);
        context.startActivity(intent);
    }
}
