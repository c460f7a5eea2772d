/*
 * A TextView used as a count badge: setBadgeCount hides it for counts of zero or below, shows the
 * number for 1 to 99, and shows the text "99+" above 99.
 */
package com.belvolix.blasttools.CustomView.BadgeTextView;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 角标数字：0时隐藏，大于99显示"99+"
 */
public class BadgeTextView extends TextView {

    public BadgeTextView(Context context) {
        super(context);
    }

    public BadgeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBadgeCount(int count) {
        // Negative counts are treated like zero, so the view disappears rather than showing a
        // minus sign.
        if (count <= 0) {
            setVisibility(GONE);
            return;
        }
        setText(count > 99 ? "99+" : String.valueOf(count));
        setVisibility(VISIBLE);
    }
}
