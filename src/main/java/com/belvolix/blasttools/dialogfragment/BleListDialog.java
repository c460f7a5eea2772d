/*
 * Lists Bluetooth LE scan results and lets the user pick a device or ask for a new scan. Both
 * actions go through the same listener. A tapped row passes its BleDevice, while the scan button
 * passes null, so the listener must tell the two apart by null. The dialog cannot be cancelled by
 * an outside tap. The back key closes it and also finishes the host activity.
 */
package com.belvolix.blasttools.dialogfragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.clj.fastble.data.BleDevice;
import com.belvolix.blasttools.R;
import com.belvolix.blasttools.adapter.RecyclerViewDivider;
import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import java.util.List;

public class BleListDialog extends BaseDialogFragment implements View.OnClickListener {

    private static BleListDialog mDialog = null;

    private RecyclerView recyclerView;

    /**
     * The adapter is built over this same list object, so the list must be set through show()
     * before the view is created.
     */
    private List<BleDevice> mScanResultList;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Dialog dialog = getDialog();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.dialog_ble_list, container);
        view.findViewById(R.id.scan).setOnClickListener(this);
        recyclerView = view.findViewById(R.id.recyclerView);
        setRecyclerView();
        return view;
    }

    private void setRecyclerView() {
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(new RecyclerViewDivider(getActivity(), LinearLayoutManager.HORIZONTAL));
        recyclerView.setAdapter(new CommonAdapter<BleDevice>(getActivity(), R.layout.dialog_ble_list_item, mScanResultList) {
            @Override
            protected void convert(ViewHolder holder, final BleDevice bleDevice, int position) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Passes the static instance set by show(), which is this dialog as long
                        // as no later show() has replaced it.
                        mListener.onDialogClick(mDialog, bleDevice);
                    }
                });
                // Devices that report no name show an empty label instead of "null".
                holder.setText(R.id.deviceName, bleDevice.getName() == null ? "" : bleDevice.getName());
                holder.setText(R.id.deviceAddr, bleDevice.getMac());
                // RSSI is shown as a plain integer string.
                holder.setText(R.id.rssi, bleDevice.getRssi() + "");
            }
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.scan) {
            // Null stands for "scan again", as opposed to a chosen device.
            mListener.onDialogClick(mDialog, null);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Outside taps are ignored, so the user can leave the dialog only by picking a device,
        // pressing scan, or pressing back.
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back closes the dialog and finishes the activity behind it. Returning true
                // consumes the key. Every other key returns false and keeps its normal handling.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dismiss();
                    getActivity().finish();
                    return true;
                } else {
                    return false;
                }
            }
        });
    }

    public void setScanResultList(List<BleDevice> scanResultList) {
        mScanResultList = scanResultList;
    }

    /**
     * Replaces any earlier instance and shows a new one over the given scan results.
     */
    public static void show(Activity activity, List<BleDevice> scanResultList, DialogClickListener listener) {
        dismiss(mDialog);
        mDialog = new BleListDialog();
        mDialog.setScanResultList(scanResultList);
        mDialog.setOnDialogClick(listener);
        mDialog.show(activity.getFragmentManager(), "");
    }
}
