package com.belvolix.blasttools.dialogfragment;

import android.app.Activity;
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
import com.belvolix.blasttools.model.Personnel;
import com.belvolix.blasttools.utils.ConfigUtils;
import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import org.litepal.crud.DataSupport;

/**
 * Lists every stored Personnel record, newest first by its time column, in a title-less dialog.
 * Tapping a row stores that record's id through ConfigUtils and then notifies the listener with a
 * null value. The static show() dismisses the previous instance held in mDialog before creating
 * and showing a new one.
 */
public class PersonnelSelectDialog extends BaseDialogFragment {
    private RecyclerView recyclerView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.dialog_personnel_select, container);

        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        recyclerView.addItemDecoration(new RecyclerViewDivider(mActivity, LinearLayoutManager.HORIZONTAL));
        setRecyclerView();

        return view;
    }

    private void setRecyclerView() {
        // The query runs once, when the view is created, so records added while the dialog is open
        // do not appear until it is shown again.
        recyclerView.setAdapter(new CommonAdapter<Personnel>(mActivity, R.layout.dialog_personnel_select_item,
                DataSupport.order("time desc").find(Personnel.class)) {
            @Override
            protected void convert(ViewHolder holder, final Personnel personnel, int position) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The id is stored before the callback, so the listener can read the new
                        // selection from ConfigUtils.
                        ConfigUtils.setPersonnelId(personnel.getId());
                        mListener.onDialogClick(PersonnelSelectDialog.this, null);
                    }
                });

                // Name and ID number are the only fields bound to each row.
                holder.setText(R.id.name, personnel.getName());
                holder.setText(R.id.identityCard, personnel.getIdentityCard());
            }
        });
    }

    private static PersonnelSelectDialog mDialog;

    /**
     * No data is passed in; the list always comes from the database query in setRecyclerView.
     */
    public static void show(Activity mActivity, DialogClickListener dialogClick) {
        dismiss(mDialog);
        mDialog = new PersonnelSelectDialog();
        mDialog.setOnDialogClick(dialogClick);//加载监听
        mDialog.show(mActivity.getFragmentManager(), "");
    }
}
