/*
 * Builds InputFilters that accept an edit only when all of the inserted text matches a
 * character-class pattern, and reject the whole insertion otherwise.
 */
package com.belvolix.blasttools.utils;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * 输入过滤器：含有不允许字符的输入（包括粘贴的整段文字）整段拒绝
 */
public final class InputFilterUtils {

    private InputFilterUtils() {
    }

    /**
     * 只允许数字
     */
    public static InputFilter digit() {
        return only("[0-9]*");
    }

    /**
     * 只允许英文字母和数字
     */
    public static InputFilter englishOrDigit() {
        return only("[A-Za-z0-9]*");
    }

    /**
     * 只允许英文字母、数字和汉字
     */
    public static InputFilter englishOrDigitOrZh() {
        return only("[A-Za-z0-9\u4e00-\u9fa5]*");
    }

    private static InputFilter only(final String regex) {
        return new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // null：接受输入；""：拒绝输入
                return source.subSequence(start, end).toString().matches(regex) ? null : "";
            }
        };
    }
}
