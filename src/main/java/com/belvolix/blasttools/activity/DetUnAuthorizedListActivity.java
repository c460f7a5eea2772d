/*
 * Lists detonators that failed authorization, fed by a sticky DetUnauthorizedEvent that is
 * delivered on the main thread. Registering in onCreate makes EventBus hand over the last posted
 * event right away. In offline mode the list is shown directly. In online mode each UID whose
 * derived outside code fails validation is collected once and sent to the server, and the list is
 * drawn only after the reply or an error. The adapter then fills any missing outside code from the
 * stored server result, falling back to 未知.
 */
package com.belvolix.blasttools.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.blankj.utilcode.util.LogUtils;
import com.belvolix.blasttools.R;
import com.belvolix.blasttools.adapter.RecyclerViewDivider;
import com.belvolix.blasttools.eventbus.DetUnauthorizedEvent;
import com.belvolix.blasttools.server.SearchOutsideOrUidResult;
import com.belvolix.blasttools.server.hxgc.ServerApi;
import com.belvolix.blasttools.utils.DetUtil;
import com.belvolix.blasttools.utils.RegexpUtil;
import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 未授权雷管列表
 * 如果是在线授权,同时查询管码
 */

public class DetUnAuthorizedListActivity extends BaseActivity {
    private RecyclerView recyclerView;
    /**
     * Holds the latest event; the server callbacks read its list, so a reply renders whichever
     * event arrived last.
     */
    private DetUnauthorizedEvent mDetUnauthorizedEvent;
    //当前uid查询出的管码
    private SearchOutsideOrUidResult mSearchOutsideOrUidResult = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.only_recycler_view);
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new RecyclerViewDivider(this, LinearLayoutManager.HORIZONTAL));
        // Registering the same subscriber twice makes EventBus throw, hence the guard; onDestroy
        // mirrors it when unregistering.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Subscribe (sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(DetUnauthorizedEvent detUnauthorizedEvent) {
        LogUtils.w();
        mDetUnauthorizedEvent = detUnauthorizedEvent;
        // The previous lookup is discarded so that codes fetched for an earlier event are not used
        // when this one is drawn directly.
        mSearchOutsideOrUidResult = null;

        if(detUnauthorizedEvent.isOnline()){
            setActionBar("未授权雷管(在线授权)");
            List<String> uids = new ArrayList<>();
            //取出没有有效管码的UID
            for(HashMap<String, String> map : detUnauthorizedEvent.getDetUnauthorizedList()) {
                // A row needs the server only when DetUtil.getOutside cannot derive a valid code
                // from its UID and inner code; the contains check sends each UID once, even if
                // several rows share it.
                if ( !RegexpUtil.isValidDetOutsideCode(DetUtil.getOutside(map.get("UID码"), map.get("内码"))) ) {
                    if(!uids.contains(map.get("UID码")))
                        uids.add(map.get("UID码"));
                }
            }
            if(uids.size() > 0)
                //去获取管码
                getOutsideFromUid(uids, detUnauthorizedEvent.getBlasterId());
            else
                //无需查询管码,未授权列表直接显示
                setRecyclerView(detUnauthorizedEvent.getDetUnauthorizedList());
        }
        else {
            setActionBar("未授权雷管(离线授权)");
            setRecyclerView(detUnauthorizedEvent.getDetUnauthorizedList());
        }
    }

    private void setRecyclerView(List<HashMap<String, String>> detList) {
        // The subtitle counts rows, not distinct UIDs: three rows give 共:3发.
        setActionBarSubTitle(String.format("共:%d发", detList.size()));
        recyclerView.setAdapter(new CommonAdapter<HashMap<String, String>>(this, R.layout.activity_det_un_authorized_list_item, detList) {
            @Override
            protected void convert(ViewHolder holder, HashMap<String, String> item, int position) {
                holder.setText(R.id.holeName, item.get("孔号"));
                String inner = item.get("内码");
                String uid = item.get("UID码");
                String outside = DetUtil.getOutside(uid, inner);
                // A locally derived code is kept only if it has exactly 13 characters; otherwise
                // the server result, if any, is searched by UID.
                if(outside == null || outside.length() != 13 ) {
                    outside = "未知";
                    //去uid表中取对应的管码
                    if(null != mSearchOutsideOrUidResult) {
                        for(SearchOutsideOrUidResult.DataBean dataBean : mSearchOutsideOrUidResult.getData()) {
                            if(uid.equals(dataBean.getUid())){
                                if(RegexpUtil.isValidDetOutsideCode(dataBean.getOut_code()))
                                    outside = dataBean.getOut_code();
                                // The search stops at the first matching UID even when its code is
                                // invalid, so that row stays 未知.
                                break;
                            }
                        }
                    }
                }
                holder.setText(R.id.outside, "管码："+outside);
                holder.setText(R.id.inner, "内码："+inner);
                holder.setText(R.id.uid, "UID码："+uid);
                holder.setText(R.id.other, item.get("原因"));
            }
        });
    }

    //查询UID对应的管码
    private void getOutsideFromUid(List<String> uids, String blasterId) {
        ServerApi.getOutsideFromUid(uids, blasterId)
                .subscribe(new Observer<SearchOutsideOrUidResult>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // The subscription is handed to the base class's disposables before the
                        // loading dialog appears.
                        addCompositeDisposable(d);
                        showLoading("查询管码...");
                    }

                    @Override
                    public void onNext(SearchOutsideOrUidResult searchOutsideOrUidResult) {
                        closeDialog();
                        mSearchOutsideOrUidResult = searchOutsideOrUidResult;
                        // The whole list is rebuilt with a new adapter, so every row rereads
                        // mSearchOutsideOrUidResult.
                        setRecyclerView(mDetUnauthorizedEvent.getDetUnauthorizedList());
                    }

                    @Override
                    public void onError(Throwable e) {
                        // On error the lookup stays null, so rows without a local code show 未知.
                        closeDialog();
                        //失败了也要显示
                        setRecyclerView(mDetUnauthorizedEvent.getDetUnauthorizedList());
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Only opens the screen; the rows arrive separately, as a DetUnauthorizedEvent.
     */
    public static void actionStart(Context context) {
        Intent intent = new Intent(context, DetUnAuthorizedListActivity.class);
        context.startActivity(intent);
    }
}
