/*
 * Hides the soft keyboard for whichever view of an activity has focus, and does nothing when the
 * activity, the focused view or the input method service is missing.
 */
package com.belvolix.blasttools.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * 隐藏软键盘
 */
public final class HideSoftInputUtils {

    private HideSoftInputUtils() {
    }

    /**
     * 隐藏activity当前焦点所在输入框的软键盘，没有焦点时什么也不做
     */
    public static void hide(Activity activity) {
        if (activity == null) {
            return;
        }
        View view = activity.getCurrentFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (view != null && imm != null) {
            // The focused view's window token identifies which window's keyboard to close. Flags 0
            // hides it whether it was opened implicitly or explicitly.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
