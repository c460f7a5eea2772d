/*
 * Lets the user pick a stored ChinaBlastOutside record for the current login and a given blast
 * task id, and reports the chosen record's id. An empty task id switches the title and row labels
 * to "project" wording, otherwise they say "task". The detonator inner-convert setting, read once
 * when the view is built, decides two things for every row: whether the detonator count is shown,
 * and whether a record with no detonators may be chosen. An empty result raises an alert whose
 * button closes both the alert and this dialog.
 */
package com.belvolix.blasttools.dialogfragment;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.blankj.utilcode.util.StringUtils;
import com.belvolix.blasttools.R;
import com.belvolix.blasttools.ZHDialog.IDialog;
import com.belvolix.blasttools.adapter.RecyclerViewDivider;
import com.belvolix.blasttools.model.hxgc.ChinaBlastOutside;
import com.belvolix.blasttools.utils.ConfigUtils;
import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import java.util.List;

import org.litepal.crud.DataSupport;

public class ChinaBlastOutsideSelectDialog extends BaseDialogFragment {

    private static ChinaBlastOutsideSelectDialog mDialog = null;

    private RecyclerView recyclerView;

    /**
     * Set through show(). Null or empty selects the project wording and the matching empty-list
     * message.
     */
    private String blastTaskId;

    private boolean mDetInnerConvert;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        Dialog dialog = getDialog();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        View view = inflater.inflate(R.layout.dialog_china_blast_outside_select, container);

        if (StringUtils.isEmpty(blastTaskId)) {
            ((TextView) view.findViewById(R.id.title)).setText("请选择爆破工程");
        } else {
            ((TextView) view.findViewById(R.id.title)).setText("请选择爆破任务");
        }

        // Read once per view creation and kept, so every row uses the same setting even if the
        // config changes while the dialog is open.
        mDetInnerConvert = ConfigUtils.getDetInnerConvert();

        recyclerView = view.findViewById(R.id.swipe_target);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(new RecyclerViewDivider(getActivity(), LinearLayoutManager.HORIZONTAL));
        setRecyclerView();
        return view;
    }

    private void setRecyclerView() {
        // Matches both login name and task id exactly, newest modifyTime first. Eager loading is
        // needed because the rows read getOutsideList().
        List<ChinaBlastOutside> chinaBlastOutsideList = DataSupport
                .where("loginName = ? and blastTaskId = ?", ConfigUtils.getLoginName(), blastTaskId)
                .order("modifyTime desc")
                .find(ChinaBlastOutside.class, true);
        // The adapter is still attached, with an empty list, behind the alert. Pressing the
        // alert's button dismisses the alert first and then this dialog.
        if (chinaBlastOutsideList.size() == 0) {
            String message = StringUtils.isEmpty(blastTaskId) ? "没有可选的爆破工程!" : "没有可选的爆破任务!";
            mActivity.showAlert(message, "确定", new IDialog.OnClickListener() {
                @Override
                public void onClick(IDialog iDialog) {
                    iDialog.dismiss();
                    dismiss();
                }
            });
        }
        recyclerView.setAdapter(new CommonAdapter<ChinaBlastOutside>(getActivity(), R.layout.activity_china_blast_outside_item, chinaBlastOutsideList) {
            @Override
            protected void convert(ViewHolder holder, final ChinaBlastOutside chinaBlastOutside, int position) {
                if (StringUtils.isEmpty(blastTaskId)) {
                    ((TextView) holder.getView(R.id.taskNameLabel)).setText("爆破工程:");
                } else {
                    ((TextView) holder.getView(R.id.taskNameLabel)).setText("爆破任务:");
                }
                holder.setText(R.id.taskName, "" + chinaBlastOutside.getBlastTaskName());
                holder.setText(R.id.modifyTime, "" + chinaBlastOutside.getModifyTime());
                // With inner conversion on, the count label and value are hidden. Otherwise the
                // count is the size of the outside list.
                if (mDetInnerConvert) {
                    holder.getView(R.id.detCountLabel).setVisibility(View.GONE);
                    holder.getView(R.id.detCount).setVisibility(View.GONE);
                } else {
                    holder.setText(R.id.detCount, "" + chinaBlastOutside.getOutsideList().size());
                }

                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Ignores rapid repeat taps, using the base class's isFastClick, so the
                        // listener is not triggered twice.
                        if (isFastClick()) {
                            return;
                        }
                        // Without inner conversion, a record must hold at least one detonator. For
                        // example, a record with 0 outside entries shows the alert and is not
                        // reported.
                        if (!mDetInnerConvert) {
                            if (chinaBlastOutside.getOutsideList().size() == 0) {
                                mActivity.showAlert("没有录入雷管", "确定", null);
                                return;
                            }
                        }
                        // Reports the record's database id.
                        mListener.onDialogClick(ChinaBlastOutsideSelectDialog.this, chinaBlastOutside.getId());
                    }
                });
            }
        });
    }

    public void setBlastTaskId(String blastTaskId) {
        this.blastTaskId = blastTaskId;
    }

    /**
     * Each call closes the previous instance and opens a new one scoped to the given task id.
     */
    public static void show(Activity activity, String blastTaskId, DialogClickListener listener) {
        dismiss(mDialog);
        mDialog = new ChinaBlastOutsideSelectDialog();
        mDialog.setBlastTaskId(blastTaskId);
        mDialog.setOnDialogClick(listener);
        mDialog.show(activity.getFragmentManager(), "");
    }
}
