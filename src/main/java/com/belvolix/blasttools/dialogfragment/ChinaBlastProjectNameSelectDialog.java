/*
 * Lists saved project names for the current login, newest modified first, and lets the user either
 * pick one or ask to add a new one. Both paths end in the same listener call. A row passes its
 * name as a String, while the add-new button passes null. Both paths are guarded by the base
 * class's fast-click check.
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

import com.belvolix.blasttools.R;
import com.belvolix.blasttools.adapter.RecyclerViewDivider;
import com.belvolix.blasttools.model.hxgc.ChinaBlastProjectName;
import com.belvolix.blasttools.utils.ConfigUtils;
import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import java.util.List;

import org.litepal.crud.DataSupport;

public class ChinaBlastProjectNameSelectDialog extends BaseDialogFragment implements View.OnClickListener {

    private static ChinaBlastProjectNameSelectDialog mDialog = null;

    private RecyclerView recyclerView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        Dialog dialog = getDialog();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.dialog_china_blast_project_name_select, container);

        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        recyclerView.addItemDecoration(new RecyclerViewDivider(mActivity, LinearLayoutManager.HORIZONTAL));
        setRecyclerView();
        view.findViewById(R.id.add_new).setOnClickListener(this);
        return view;
    }

    private void setRecyclerView() {
        // Eager loading of associated models, ordered by modifyTime descending so the most
        // recently changed names come first.
        List<ChinaBlastProjectName> projectNameList = DataSupport
                .where("loginName = ?", ConfigUtils.getLoginName())
                .order("modifyTime desc")
                .find(ChinaBlastProjectName.class, true);
        recyclerView.setAdapter(new CommonAdapter<ChinaBlastProjectName>(mActivity, R.layout.dialog_china_blast_project_name_select_item, projectNameList) {
            @Override
            protected void convert(ViewHolder holder, ChinaBlastProjectName item, int position) {
                // Kept in a final local so the click listener created below can use it.
                final ChinaBlastProjectName projectName = item;
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Drops repeated taps that come in quickly, so one selection reports once.
                        if (isFastClick()) {
                            return;
                        }
                        mListener.onDialogClick(ChinaBlastProjectNameSelectDialog.this, projectName.getName());
                    }
                });
                holder.setText(R.id.name, projectName.getName());
            }
        });
    }

    @Override
    public void onClick(View v) {
        // The same fast-click guard covers the add-new button, so a row tap followed quickly by
        // this button can be ignored.
        if (isFastClick()) {
            return;
        }
        int id = v.getId();
        if (id == R.id.add_new) {
            // Null tells the listener to create a new name rather than use an existing one.
            mListener.onDialogClick(ChinaBlastProjectNameSelectDialog.this, null);
        }
    }

    /**
     * Needs only the listener, because the list is always taken from the current login.
     */
    public static void show(Activity activity, DialogClickListener listener) {
        dismiss(mDialog);
        mDialog = new ChinaBlastProjectNameSelectDialog();
        mDialog.setOnDialogClick(listener);
        mDialog.show(activity.getFragmentManager(), "");
    }
}
