/*
 * Formats the current time in two fixed layouts and converts between them. A new SimpleDateFormat
 * is created per call, so no formatter is shared between threads.
 */
package com.belvolix.blasttools.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 时间字符串：yyyyMMddHHmmss 与 yyyy-MM-dd HH:mm:ss
 */
public final class TimeUtil {

    private TimeUtil() {
    }

    public static String getCurrentTimeString() {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA).format(new Date());
    }

    public static String getCurrentTimeStringHaveDivider() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
    }

    /**
     * 两种格式互相转换：带分隔符的去掉分隔符，14位数字的加上分隔符，其它原样返回
     */
    public static String convertTimeStringFormat(String time) {
        if (time == null) {
            return null;
        }
        // Any string containing a dash or a colon is taken as the divided layout and passed to
        // Utils.numberRetain.
        if (time.contains("-") || time.contains(":")) {
            return Utils.numberRetain(time);
        }
        // Only the length is checked, not the digits, so any other 14-character string is divided
        // as well. A 12-character string comes back unchanged.
        if (time.length() != 14) {
            return time;
        }
        return time.substring(0, 4) + "-" + time.substring(4, 6) + "-" + time.substring(6, 8) + " "
                + time.substring(8, 10) + ":" + time.substring(10, 12) + ":" + time.substring(12, 14);
    }
}
