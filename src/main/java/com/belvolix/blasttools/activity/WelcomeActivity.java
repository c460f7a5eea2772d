/*
 * Shows a splash screen, asks for five runtime permissions that are not yet granted, and moves on
 * only once every one of them is granted. The permission result handler asks again for permissions
 * the user refused but can still be asked about. If the system will not prompt again, it shows an
 * error and exits the app. Meanwhile waitEnd, on a background thread, waits three seconds and then
 * polls getPermissions until the list is empty. Then, on the main thread, it opens LoginActivity
 * or MainActivity depending on the stored HXGC connect flag, and closes the splash.
 */
package com.belvolix.blasttools.activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import com.blankj.utilcode.util.AppUtils;
import com.belvolix.blasttools.R;
import com.belvolix.blasttools.activity.hxgc.LoginActivity;
import com.belvolix.blasttools.toast.ToastUtils;
import com.belvolix.blasttools.utils.ConfigUtils;
import com.belvolix.blasttools.utils.Utils;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;

public class WelcomeActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_welcome);
        // Set up before the permission flow starts, because onRequestPermissionsResult may call
        // ToastUtils.errorL.
        ToastUtils.init(getApplication(), false, false);

        // 请求权限
        applyPermissions();

        // 等待结束
        waitEnd();
    }

    /**
     * Checks each of the five permissions live and returns those still denied, in a fixed order;
     * an empty list means all are granted. For example, with only the camera denied it returns
     * [CAMERA]. Because it re-checks on every call, waitEnd's polling notices grants made in the
     * system dialog.
     */
    private ArrayList<String> getPermissions() {
        ArrayList<String> permissionList = new ArrayList<>();
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.READ_PHONE_STATE);
        }
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.CAMERA);
        }
        return permissionList;
    }

    /**
     * Does nothing when nothing is missing, so a returning user with every permission sees no
     * dialog.
     */
    private void applyPermissions() {
        ArrayList<String> permissionList = getPermissions();
        if (permissionList.size() > 0) {
            ActivityCompat.requestPermissions(this, permissionList.toArray(
                    new String[permissionList.size()]), 100);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 100 must match the request code used in applyPermissions and in the re-request below.
        if (requestCode == 100) {
            ArrayList<String> again = new ArrayList<>();
            // grantResults lines up with permissions by index; if the dialog is interrupted both
            // arrays are empty and nothing is re-requested.
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    // The rationale check is true when the user refused but may still be asked, so
                    // those permissions are requested again, all in one request (only one runs at
                    // a time). When it is false the system will not prompt again, so the app exits.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                        again.add(permissions[i]);
                    } else {
                        ToastUtils.errorL("权限被禁用, 软件无法使用！请在权限管理中修改。");
                        AppUtils.exitApp();
                    }
                }
            }
            if (again.size() > 0) {
                ActivityCompat.requestPermissions(this, again.toArray(new String[again.size()]), 100);
            }
        }
    }

    /**
     * The Observable never emits an item; it only completes, and completion is what triggers
     * navigation.
     */
    private void waitEnd() {
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(@NonNull ObservableEmitter<String> observableEmitter) throws Exception {
                // The first three seconds are the minimum time on screen, even when every
                // permission is already granted.
                Utils.sleep(3000);
                // Polls every 100 ms and leaves only when getPermissions is empty, so navigation
                // waits for the user to grant all five.
                while (true) {
                    Utils.sleep(100);
                    if (getPermissions().size() == 0) {
                        break;
                    }
                }
                observableEmitter.onComplete();
            }
        }).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<String>() {
            @Override
            public void onSubscribe(@NonNull Disposable disposable) {
                addCompositeDisposable(disposable);
            }

            @Override
            public void onNext(@NonNull String s) {

            }

            @Override
            public void onError(@NonNull Throwable e) {

            }

            @Override
            public void onComplete() {
                // A connected HXGC setup goes to login. Otherwise the login name is cleared to "",
                // so records saved later under ConfigUtils.getLoginName() are stored and found
                // under that empty name.
                if (ConfigUtils.getHXGCConnectStatus()) {
                    LoginActivity.actionStart(WelcomeActivity.this);
                    // finish removes the splash from the back stack, so Back from the next screen
                    // does not return here.
                    finish();
                    return;
                } else {
                    ConfigUtils.setLoginName("");
                    MainActivity.actionStart(WelcomeActivity.this);
                    finish();
                }

            }
        });
    }
}
