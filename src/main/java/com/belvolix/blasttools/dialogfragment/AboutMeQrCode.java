/*
 * Dialog showing a QR code that encodes a market link built from this app's package name. show
 * dismisses the instance kept in the static field before creating a new one, so only the latest
 * one stays open. The bitmap is generated synchronously in onCreateView, sized to 60% of the
 * screen width.
 */
package com.belvolix.blasttools.dialogfragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.belvolix.blasttools.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.journeyapps.barcodescanner.BarcodeEncoder;

/**
 * "关于我们"的二维码：本软件在应用市场的下载地址。点击对话框外关闭
 */
public class AboutMeQrCode extends BaseDialogFragment {

    private static AboutMeQrCode mDialog;

    public AboutMeQrCode() {
        // Required empty public constructor
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.dialog_about_me_qrcode, container);
        String content = "market://details?id=" + mActivity.getPackageName();
        // e.g. a 1080 px wide screen gives a 648 px square QR bitmap.
        int size = (int) (mActivity.getResources().getDisplayMetrics().widthPixels * 0.6);
        // If encoding fails, the image view is left without a bitmap and the dialog still shows.
        try {
            ((ImageView) view.findViewById(R.id.qrcode_image))
                    .setImageBitmap(new BarcodeEncoder().encodeBitmap(content, BarcodeFormat.QR_CODE, size, size));
        } catch (WriterException e) {
        }
        return view;
    }

    /**
     * @param listener 不使用，可以为null
     */
    public static void show(Activity activity, BaseDialogFragment.DialogClickListener listener) {
        dismiss(mDialog);
        mDialog = new AboutMeQrCode();
        mDialog.setOnDialogClick(listener);
        mDialog.show(activity.getFragmentManager(), "");
    }
}
