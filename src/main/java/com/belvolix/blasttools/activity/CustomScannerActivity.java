/*
 * Full-screen barcode scanner built on CaptureManager and DecoratedBarcodeView from the ZXing
 * embedded library, with a torch toggle and a button for manual code entry. onCreate wires up the
 * view and starts decoding, and the lifecycle and key overrides forward each event to
 * CaptureManager or to the view, which the scanner needs in order to run its camera. The torch
 * button reads isLightOn, which only the TorchListener callbacks change, so the button label
 * follows the torch's reported state.
 */
package com.belvolix.blasttools.activity;

import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.belvolix.blasttools.R;
import com.belvolix.blasttools.utils.Utils;
import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.lang.reflect.Field;

/**
 * 需等待扫描的activity
 * 可设置扫描范围等
 * 可开启闪光灯
 * 可手动输入管码
 */

public class CustomScannerActivity extends BaseActivity implements DecoratedBarcodeView.TorchListener, View.OnClickListener {
    private String TAG = "CustomScannerActivity";
    private DecoratedBarcodeView mDBV;
    private CaptureManager captureManager;
    private Button switchLight;
    private boolean isLightOn = false;//是否是开灯模式
    /**
     * Result code for a manual-entry request; it is set with no data intent and differs from the
     * result codes CaptureManager sets after a scan.
     */
    public static int RESULT_CODE = 200;//手动输入管码的ResultCode

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_scan);
        switchLight = findViewById(R.id.btn_switch);
        mDBV = findViewById(R.id.dbv_custom);
        mDBV.setTorchListener(CustomScannerActivity.this);
        // The torch button is hidden on devices that have no camera flash.
        if(!hasFlash()) {
            switchLight.setVisibility(View.GONE);
        }
        captureManager = new CaptureManager(this, mDBV);
        // The intent's scan options and any saved state configure the capture before decode starts
        // scanning.
        captureManager.initializeFromIntent(getIntent(), savedInstanceState);
        captureManager.decode();

        switchLight.setOnClickListener(this);
        findViewById(R.id.btn_input).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_switch:
                // isLightOn is not flipped here; onTorchOn or onTorchOff updates it when the view
                // reports the change.
                if (isLightOn) {
                    mDBV.setTorchOff();
                } else {
                    mDBV.setTorchOn();
                }
                break;
            case R.id.btn_input:
                setResult(RESULT_CODE);
                finish();
                break;
        }
    }

    /**
     * 在布局文件中设置扫码框的大小没用，
     * 所以通过反射修改扫码框的位置及大小
     * 单位为dp
     * @param top_margin
     * @param height
     */
    private void setBarcodeView(int top_margin, int height) {
        try {
            // Reads the private barcodeView field of the decorated view, then the framingRect
            // declared on its superclass, and moves that rectangle; any reflection failure is
            // swallowed and leaves the frame unchanged.
            Field field = mDBV.getClass().getDeclaredField("barcodeView");
            field.setAccessible(true);
            Object obView = field.get(mDBV);
            Field rect = field.getType().getSuperclass().getDeclaredField("framingRect");
            rect.setAccessible(true);
            Rect framingRect = (Rect) rect.get(obView);

            //dp转换为像素值
            framingRect.top = Utils.dipTopx(this, top_margin);
            // Only top and bottom are changed; left and right keep the library's values.
            framingRect.bottom = framingRect.top + Utils.dipTopx(this, height);

            rect.set(obView, framingRect);
        }
        catch (Exception ex) {
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        captureManager.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        captureManager.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        captureManager.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only CaptureManager's own state is saved; BaseActivity saves none of the activity's.
        captureManager.onSaveInstanceState(outState);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The scanner view gets the key first, and only keys it does not consume fall through to
        // the default handling.
        return (mDBV.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event));
    }

    @Override
    public void onTorchOn() {
        switchLight.setText("关闭手电筒");
        isLightOn = true;
    }

    @Override
    public void onTorchOff() {
        switchLight.setText("打开手电筒");
        isLightOn = false;
    }

    /**
     * 检测当前机型是否有闪灯
     * @return
     */
    private boolean hasFlash(){
        return getApplicationContext().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }
}
