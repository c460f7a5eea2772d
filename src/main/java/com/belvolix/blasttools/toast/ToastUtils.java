/*
 * Shows one coloured toast at a time, built from a rounded TextView, with the colour and optional
 * symbol chosen by which public method is called. init stores the context and two display options
 * in statics that every later toast reads. Each show cancels the toast still held before creating
 * the next one, so a new message replaces the old one at once.
 */
package com.belvolix.blasttools.toast;

import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.belvolix.blasttools.application.CustomApplication;

/**
 * 彩色提示：错误(红)、成功(绿)、信息(蓝)、警告(橙)；带L的显示时间长。
 * 新的提示会替换正在显示的提示。在主线程调用。
 */
public final class ToastUtils {
    private static final int ERROR = 0xFFD50000;
    private static final int SUCCESS = 0xFF388E3C;
    private static final int INFO = 0xFF3F51B5;
    private static final int WARN = 0xFFFFA900;

    private static Context sContext;
    private static boolean sShowIcon;
    private static boolean sCenter;
    private static Toast sToast;

    private ToastUtils() {
    }

    /**
     * 在第一次显示之前调用
     *
     * @param showIcon 文字前是否加上类型符号
     * @param center   是否显示在屏幕中间（否则在底部）
     */
    public static void init(Application application, boolean showIcon, boolean center) {
        sContext = application.getApplicationContext();
        sShowIcon = showIcon;
        sCenter = center;
    }

    public static void error(String msg) {
        show(msg, ERROR, "✖ ", Toast.LENGTH_SHORT);
    }

    public static void errorL(String msg) {
        show(msg, ERROR, "✖ ", Toast.LENGTH_LONG);
    }

    public static void success(String msg) {
        show(msg, SUCCESS, "✔ ", Toast.LENGTH_SHORT);
    }

    public static void successL(String msg) {
        show(msg, SUCCESS, "✔ ", Toast.LENGTH_LONG);
    }

    public static void info(String msg) {
        show(msg, INFO, "ℹ ", Toast.LENGTH_SHORT);
    }

    public static void infoL(String msg) {
        show(msg, INFO, "ℹ ", Toast.LENGTH_LONG);
    }

    public static void warn(String msg) {
        show(msg, WARN, "⚠ ", Toast.LENGTH_SHORT);
    }

    public static void warnL(String msg) {
        show(msg, WARN, "⚠ ", Toast.LENGTH_LONG);
    }

    /**
     * If init has not run yet, the context comes from CustomApplication and both display flags
     * keep their default of false.
     */
    private static void show(String msg, int colour, String icon, int duration) {
        Context context = sContext != null ? sContext : CustomApplication.getContext();
        if (sToast != null) {
            sToast.cancel();
        }
        // makeText only supplies the duration and a toast to configure; setView below replaces its
        // default view.
        sToast = Toast.makeText(context, msg, duration);

        TextView text = new TextView(context);
        text.setText(sShowIcon ? icon + msg : msg);
        text.setTextColor(Color.WHITE);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        // Sizes are given in dp and converted to pixels. At density 2.0 the padding is 32 px
        // sideways and 20 px vertically, and the corner radius is 16 px.
        float density = context.getResources().getDisplayMetrics().density;
        int padH = (int) (16 * density), padV = (int) (10 * density);
        text.setPadding(padH, padV, padH, padV);
        GradientDrawable background = new GradientDrawable();
        background.setColor(colour);
        background.setCornerRadius(8 * density);
        text.setBackground(background);
        sToast.setView(text);
        // Without this call, the toast keeps the system's default position.
        if (sCenter) {
            sToast.setGravity(Gravity.CENTER, 0, 0);
        }
        sToast.show();
    }
}
