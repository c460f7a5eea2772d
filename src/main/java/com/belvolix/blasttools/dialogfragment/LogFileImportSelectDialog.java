/*
 * Lists log file names in a title-less dialog and hands the tapped name to the listener; there is
 * no confirm button, so tapping a row is the selection. The static show() dismisses the instance
 * held in mDialog, creates a new one, stores the list and attaches the listener before showing it.
 * That order matters because onCreateView builds the adapter from the list already set. Each time
 * the dialog starts, a separate alert on the activity prompts the user to pick a file.
 */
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
import com.belvolix.blasttools.ZHDialog.IDialog;
import com.belvolix.blasttools.adapter.RecyclerViewDivider;
import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import java.util.List;

/**
 * 单选数据----没有确定按钮
 */

public class LogFileImportSelectDialog extends BaseDialogFragment {
    private RecyclerView recyclerView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.only_recycler_view, container);
        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        recyclerView.addItemDecoration(new RecyclerViewDivider(mActivity, LinearLayoutManager.HORIZONTAL));
        setRecyclerView();
        return view;
    }

    /**
     * List handed to the adapter when the view is created; setRecyclerView reads it only once, so
     * it must be set before the dialog is shown.
     */
    private List<String> fileList;

    private void setRecyclerView() {
        recyclerView.setAdapter(new CommonAdapter<String>(mActivity, R.layout.dialog_log_file_import_select_item, fileList) {
            @Override
            protected void convert(ViewHolder holder, final String fileName, int position) {
                holder.setText(R.id.fileName, "日志文件：" + fileName);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reports through the static mDialog rather than this; they are the same
                        // object while this dialog is the most recent one created by show().
                        mListener.onDialogClick(mDialog, fileName);
                    }
                });
            }
        });
    }


    @Override
    public void onStart() {
        super.onStart();

        // Runs on every onStart, so the prompt can appear again each time the dialog becomes
        // visible, not only on first display.
        mActivity.showAlert("请选择要导入的日志文件!", "确定", new IDialog.OnClickListener() {
            @Override
            public void onClick(IDialog dialog) {
                dialog.dismiss();
            }
        });
    }

    private static LogFileImportSelectDialog mDialog;

    private void setFileList(List<String> fileList) {
        this.fileList = fileList;
    }

    public static void show(Activity mActivity, List<String> fileList, DialogClickListener dialogClick) {
        dismiss(mDialog);
        mDialog = new LogFileImportSelectDialog();
        mDialog.setFileList(fileList);
        mDialog.setOnDialogClick(dialogClick);//加载监听
        mDialog.show(mActivity.getFragmentManager(), "");
    }
}
