/*
 * Runs once at process start, before any activity. It stores the application context in a static
 * field for code without a Context, then initialises the utility, database, crash-reporting and
 * HTTP libraries in order. It also installs a global RxJava error handler. getContext and
 * getPackageInfo both rely on onCreate having run.
 */
package com.belvolix.blasttools.application;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.belvolix.blasttools.eventbus.RxJavaErrorEvent;

import org.greenrobot.eventbus.EventBus;
import org.litepal.LitePal;

import io.reactivex.exceptions.UndeliverableException;
import io.reactivex.functions.Consumer;
import io.reactivex.plugins.RxJavaPlugins;

/**
 * 应用入口：保存全局Context，初始化各个库
 */
public class CustomApplication extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        com.blankj.utilcode.util.Utils.init(this);
        LitePal.initialize(this);
        // Bugly：关于我们的检查更新（Beta.checkUpgrade）要先初始化
        com.tencent.bugly.Bugly.init(this, "00000000", false);
        // 全局OkGo客户端带cookie，登录会话在后续请求中保持
        com.lzy.okgo.OkGo.getInstance().setOkHttpClient(com.belvolix.blasttools.server.hxgc.ServerApi.getOkHttpClient());
        // 订阅取消后才抛出的错误（如爆破取消）交给EventBus
        RxJavaPlugins.setErrorHandler(new Consumer<Throwable>() {
            @Override
            public void accept(Throwable e) {
                // RxJava wraps errors that no subscriber can receive in UndeliverableException;
                // the cause is unwrapped so EventBus subscribers get the original error. Having a
                // handler also stops RxJava from passing these errors to the thread's
                // uncaught-exception handler, which would end the process.
                if (e instanceof UndeliverableException && e.getCause() != null) {
                    e = e.getCause();
                }
                EventBus.getDefault().post(new RxJavaErrorEvent(e));
            }
        });
    }

    public static Context getContext() {
        return context;
    }

    public static PackageInfo getPackageInfo() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // An empty PackageInfo is returned instead of null, so callers get a null versionName
            // and versionCode 0.
            return new PackageInfo();
        }
    }
}
