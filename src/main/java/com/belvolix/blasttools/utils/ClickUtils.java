/*
 * Global double-tap guard. One timer is shared by every caller, so a tap on one screen can make a
 * tap on another screen within 500 ms count as fast.
 */
package com.belvolix.blasttools.utils;

import android.os.SystemClock;

/**
 * 防止重复点击：间隔不足 FAST_CLICK_TIME 的再次点击视为快速点击
 */
public final class ClickUtils {
    private static final long FAST_CLICK_TIME = 500;
    /**
     * 上一次有效点击的时间，只有不算快速点击时才更新
     */
    private static long sLastClickTime;
    private static boolean sClicked = false;

    private ClickUtils() {
    }

    /**
     * @param who 点击所在的界面（只用于调用方识别，计时全局共用）
     * @return true：快速点击，应忽略
     */
    public static synchronized boolean isFast(Object who) {
        long now = SystemClock.elapsedRealtime();
        // sClicked keeps the first call from being compared with the initial 0. Example: taps at
        // 1000, 1300 and 1600 ms return false, true, false, because 1600 is measured from 1000,
        // the last accepted tap.
        if (sClicked && now - sLastClickTime < FAST_CLICK_TIME) {
            return true;
        }
        sClicked = true;
        sLastClickTime = now;
        return false;
    }
}
