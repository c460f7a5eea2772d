/*
 * Shows the stored messages in a list, marks a message as read when it is tapped, and opens it in
 * MsgRecorderContentActivity. Each run of setRecyclerView fills a new adapter from
 * MsgRecorder.getMsgRecorderList(). Tapping an unread message saves its read flag, redraws the
 * list and posts a sticky MsgEvent. The activity subscribes to sticky MsgEvent from the end of
 * onCreate until onDestroy, and it rebuilds the adapter when an event carries an id.
 */
package com.belvolix.blasttools.activity.hxgc;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.belvolix.blasttools.R;
import com.belvolix.blasttools.activity.BaseActivity;
import com.belvolix.blasttools.adapter.RecyclerViewDivider;
import com.belvolix.blasttools.eventbus.MsgEvent;
import com.belvolix.blasttools.model.hxgc.MsgRecorder;
import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 最近消息列表页面
 */

public class MsgRecorderActivity extends BaseActivity {

    private final String TAG = "MsgRecorderActivity";

    private RecyclerView recyclerView;// 显示内容

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.only_recycler_view);
        setActionBar("最近消息");

        // 初始化RecyclerView
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // 设置分割线
        recyclerView.addItemDecoration(
                new RecyclerViewDivider(this, LinearLayoutManager.HORIZONTAL));

        // Fills the list from the stored messages; it needs the RecyclerView configured above.
        setRecyclerView();

        // 列表建好后再注册：粘性事件在注册时就送达
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    private void setRecyclerView() {
        // 设置适配器
        recyclerView.setAdapter(
                new CommonAdapter(this, R.layout.activity_msg_recorder_item, MsgRecorder.getMsgRecorderList()) {
                    // Binds one stored message: title and content are parsed as HTML, the date and
                    // unread marker are set, and a click listener is attached to the whole row.
                    @Override
                    protected void convert(ViewHolder holder, final Object item, int position) {
                        final MsgRecorder msgRecorder = (MsgRecorder) item;
                        holder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Only the first open changes anything. save() persists the read
                                // flag, notifyDataSetChanged() hides the unread marker, and the
                                // sticky MsgEvent reaches EventBus subscribers, including ones
                                // that register later. An already read message just opens.
                                if (!msgRecorder.isRead()) {
                                    msgRecorder.setRead(true);
                                    msgRecorder.save();
                                    notifyDataSetChanged();

                                    EventBus.getDefault().postSticky(new MsgEvent());
                                }
                                MsgRecorderContentActivity.actionStart(MsgRecorderActivity.this, msgRecorder.getId());
                            }
                        });
                        ((TextView) holder.getView(R.id.title)).setText(Html.fromHtml(msgRecorder.getTitle()));
                        // Shows only the first ten characters of the save time, so each stored
                        // save time must be at least ten characters long.
                        holder.setText(R.id.time, msgRecorder.getSaveTime().substring(0, 10));
                        ((TextView) holder.getView(R.id.content)).setText(Html.fromHtml(msgRecorder.getContent()));
                        // The status view is the unread marker, visible only while isRead() is
                        // false.
                        if (msgRecorder.isRead()) {
                            holder.getView(R.id.status).setVisibility(View.GONE);
                        } else {
                            holder.getView(R.id.status).setVisibility(View.VISIBLE);
                        }
                    }
                }
        );
    }

    // This method will be called when a MsgEvent is posted
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MsgEvent msgEvent) {
        // Only events with a non-null id reload the list; the rebuilt adapter picks up messages
        // saved since the last load.
        if (msgEvent.getId() != null) {
            setRecyclerView();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, so EventBus stops delivering to this destroyed
        // activity.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * 启动Activity
     */
    public static void actionStart(Context context) {
        Intent intent = new Intent(context, MsgRecorderActivity.class);
        context.startActivity(intent);
    }

}
