/*
 * Lists ChinaBlastOutside records for the current login name and one blastTaskId, most recently
 * modified first; an empty id means project mode, which changes the titles and labels. The add
 * menu item either picks a stored project name or asks for a new one. The new record is saved with
 * the same login name and id the query uses, so it appears in the list at once. Tapping a row
 * opens a bottom menu to delete the record or open it in ProjectOutsideEditActivity. A delete
 * posts a NotifyDataChangedEvent, which this activity itself receives between its EventBus
 * register in onCreate and unregister in onDestroy, and which rebuilds the list. When the
 * DetInnerConvert setting is on, the detonator count and the edit entry are hidden.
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

import com.blankj.utilcode.util.StringUtils;
import com.belvolix.blasttools.R;
import com.belvolix.blasttools.activity.BaseActivity;
import com.belvolix.blasttools.activity.ProjectOutsideEditActivity;
import com.belvolix.blasttools.adapter.RecyclerViewDivider;
import com.belvolix.blasttools.dialogfragment.BaseDialogFragment;
import com.belvolix.blasttools.dialogfragment.ChinaBlastProjectNameSelectDialog;
import com.belvolix.blasttools.dialogfragment.MultilineInputDialog;
import com.belvolix.blasttools.eventbus.NotifyDataChangedEvent;
import com.belvolix.blasttools.model.hxgc.ChinaBlastOutside;
import com.belvolix.blasttools.model.hxgc.ChinaBlastProjectName;
import com.belvolix.blasttools.utils.ConfigUtils;
import com.belvolix.blasttools.utils.InputFilterUtils;
import com.belvolix.blasttools.utils.TimeUtil;
import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.litepal.crud.DataSupport;

import sakura.bottommenulibrary.bottompopfragmentmenu.BottomMenuFragment;

public class ChinaBlastOutsideListActivity extends BaseActivity {
    /**
     * Sent as the event payload on delete; onMessageEvent reloads whatever the payload is.
     */
    private String TAG="ChinaBlastOutsideListActivity";

    private RecyclerView recyclerView;
    /**
     * Never null after onCreate. It is both the query filter and the value saved on new records,
     * so those records are found again under the same id.
     */
    private String blastTaskId;
    /**
     * Read once in onCreate, so a change to the setting shows only after the activity is
     * recreated.
     */
    private boolean mDetInnerConvert;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.only_recycler_view);
        // The guard matters because EventBus throws if the same subscriber is registered twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // May be null or empty when opened without a task; both count as project mode, kept as "".
        blastTaskId = StringUtils.null2Length0(getIntent().getStringExtra("blastTaskId"));
        if (StringUtils.isEmpty(blastTaskId)){
            setActionBar("爆破工程");
        }else {
            setActionBar("爆破任务");
        }

        mDetInnerConvert = ConfigUtils.getDetInnerConvert();
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new RecyclerViewDivider(this, LinearLayoutManager.HORIZONTAL));

        setRecyclerView();
    }

    private void setRecyclerView() {
        // Passing true to find loads the associated models eagerly; getOutsideList().size() below
        // depends on that to show the count. Rows are sorted by the stored modifyTime value,
        // newest first.
        List<ChinaBlastOutside> outsideList = DataSupport.where("loginName = ? and blastTaskId = ?", ConfigUtils.getLoginName(), blastTaskId).order("modifyTime desc").find(ChinaBlastOutside.class, true);

        // A new adapter is built on every call, so each refresh rebuilds every row from the
        // database.
        recyclerView.setAdapter(new CommonAdapter(ChinaBlastOutsideListActivity.this, R.layout.activity_china_blast_outside_item, outsideList) {
            @Override
            protected void convert(ViewHolder holder, Object o, int position) {
                final ChinaBlastOutside chinaBlastOutside = (ChinaBlastOutside) o;
                if (StringUtils.isEmpty(blastTaskId)){
                    ((TextView) holder.getView(R.id.taskNameLabel)).setText("爆破工程:");
                }else {
                    ((TextView) holder.getView(R.id.taskNameLabel)).setText("爆破任务:");
                }
                holder.setText(R.id.taskName, "" + chinaBlastOutside.getBlastTaskName());
                holder.setText(R.id.modifyTime, "" + chinaBlastOutside.getModifyTime());
                // mDetInnerConvert is fixed for the activity's lifetime, so every row takes the
                // same branch and a recycled holder never needs its hidden views shown again.
                if (mDetInnerConvert){
                    holder.getView(R.id.detCountLabel).setVisibility(View.GONE);
                    holder.getView(R.id.detCount).setVisibility(View.GONE);
                }else {
                    holder.setText(R.id.detCount, "" + chinaBlastOutside.getOutsideList().size());
                }

                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Repeat taps that isFastClick reports are dropped, so the menu cannot
                        // open twice.
                        if (isFastClick()) {
                            return;
                        }
                        List<String> menuList = new ArrayList<>();
                        menuList.add("删除");

                        if (!mDetInnerConvert){
                            menuList.add("录入管码");
                        }

                        showBottomMenu(menuList, new BottomMenuFragment.OnItemClickListener() {
                            @Override
                            public void onItemClick(TextView textView, int i) {
                                // Actions are chosen by the displayed menu text, so these case
                                // labels must match the strings added to menuList exactly.
                                String string = textView.getText().toString();
                                switch (string) {
                                    case "录入管码":
                                        // The type name and record id tell the edit screen which
                                        // record to load.
                                        ProjectOutsideEditActivity.actionStart(ChinaBlastOutsideListActivity.this, "ChinaBlastOutside", chinaBlastOutside.getId());
                                        break;
                                    case "删除":
                                        // The row's record is deleted, and the event posted next
                                        // makes this activity reload the list through
                                        // onMessageEvent.
                                        chinaBlastOutside.delete();
                                        EventBus.getDefault().post(new NotifyDataChangedEvent(TAG));
                                        break;
                                }
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Any NotifyDataChangedEvent received while registered, including this activity's own after a
     * delete, triggers a full reload. MAIN thread mode is what allows it to touch the
     * RecyclerView.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(NotifyDataChangedEvent event) {
        setRecyclerView();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_add, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A repeat tap is consumed and ignored rather than passed on.
        if (isFastClick()) {
            return true;
        }
        switch (item.getItemId()) {
            case R.id.add:
                // If project names are stored, the user picks one, and an empty pick falls back to
                // typing a new name. With no names stored, the name input opens directly.
                if (ChinaBlastProjectName.getCount() > 0){
                    ChinaBlastProjectNameSelectDialog.show(this, new BaseDialogFragment.DialogClickListener() {
                        @Override
                        public void onDialogClick(BaseDialogFragment dialogFragment, Object data) {
                            dialogFragment.dismiss();
                            String nameStr = (String) data;
                            if (StringUtils.isEmpty(nameStr)){
                                showNewProjectNameInput();
                            }else {
                                addNewChinaBlastOutside(nameStr);
                            }
                        }
                    });
                }else {
                    showNewProjectNameInput();
                }

                return true;
        }
        return false;
    }

    private void showNewProjectNameInput() {
        String title;
        if (StringUtils.isEmpty(blastTaskId)){
            title = "爆破工程";
        }else {
            title = "爆破任务";
        }
        // Input is capped at 20 characters and also passed through the InputFilterUtils filter.
        int length = 20;
        MultilineInputDialog.Builder(ChinaBlastOutsideListActivity.this)
                .setTitle(title)
                .setInput1("", "", String.format("输入%s名称", title), InputType.TYPE_CLASS_TEXT,
                        new InputFilter[]{
                                new InputFilter.LengthFilter(length),
                                InputFilterUtils.englishOrDigitOrZh()
                        })
                .setOnClickListener(new MultilineInputDialog.DialogClickListener() {
                    @Override
                    public void onDialogClick(DialogFragment dialogFragment, String blastTaskName, String input2, String input3, String input4) {
                        // An empty name returns before dismiss, so the dialog stays open for
                        // another try.
                        if (StringUtils.isEmpty(blastTaskName)) {
                            return;
                        }
                        dialogFragment.dismiss();

                        //保存并且刷新列表
                        addNewChinaBlastOutside(blastTaskName);
                    }
                }).show();
    }

    /**
     * Saves a record that matches the current list's login name and blastTaskId and records the
     * name for future picks. It then reloads the list directly instead of posting an event.
     */
    private void addNewChinaBlastOutside(String blastTaskName) {
        ChinaBlastOutside outside = new ChinaBlastOutside();
        outside.setLoginName(ConfigUtils.getLoginName());
        outside.setBlastTaskName(blastTaskName);
        outside.setBlastTaskId(blastTaskId);
        outside.setCreateTime(TimeUtil.getCurrentTimeStringHaveDivider());
        // The list is ordered by modifyTime, so a new record gets one from the start, equal to its
        // creation time.
        outside.setModifyTime(outside.getCreateTime());
        outside.save();

        ChinaBlastProjectName.addChinaBlastProjectName(blastTaskName);

        setRecyclerView();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Paired with the registration in onCreate, so a destroyed activity no longer receives
        // reload events.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * A null or empty blastTaskId opens the list in project mode.
     */
    public static void actionStart(Context context, String blastTaskId) {
        Intent intent = new Intent(context, ChinaBlastOutsideListActivity.class);
        intent.putExtra("blastTaskId", blastTaskId);
        context.startActivity(intent);
    }
}
