/*
 * Format checks for user input, each made by a full-string regular expression: detonator shell
 * codes, letters and digits, digits only, calendar dates and dotted IPv4 addresses.
 */
package com.belvolix.blasttools.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * 正则校验，null一律返回false
 */
public final class RegexpUtil {

    private RegexpUtil() {
    }

    /**
     * 13位管壳码：厂家2位 + 年1位 + 月2位 + 日2位 + 特征码1位 + 盒号3位(第1位可为字母) + 流水号2位
     */
    public static boolean isValidDetOutsideCode(String code) {
        // The month must be 01 to 12 and the day 01 to 31, whatever the month. Example:
        // "5310415A00123" splits into 531, 04, 15, A, 0 and 0123, and passes.
        return code != null && code.matches("^\\d{3}(0[1-9]|1[0-2])(0[1-9]|[12]\\d|3[01])[0-9A-Za-z][0-9A-Za-z]\\d{4}$");
    }

    public static boolean isEnglishOrDigit(String s) {
        return s != null && s.matches("^[A-Za-z0-9]+$");
    }

    public static boolean isNumeric(String s) {
        return s != null && s.matches("^[0-9]+$");
    }

    /**
     * yyyy-MM-dd格式的真实日期
     */
    public static boolean isValidDate(String s) {
        if (s == null || !s.matches("^\\d{4}-\\d{2}-\\d{2}$")) {
            return false;
        }
        // Non-lenient parsing rejects dates that the pattern lets through, such as February 30 or
        // month 13.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        format.setLenient(false);
        try {
            format.parse(s);
            return true;
        } catch (ParseException e) {
            return false;
        }
    }

    public static boolean isValidStringIp(String s) {
        // Each of the four parts must be 0 to 255 without leading zeros, so a part like 256 or 01
        // fails.
        return s != null && s.matches("^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$");
    }
}
