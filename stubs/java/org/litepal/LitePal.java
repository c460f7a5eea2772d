package org.litepal;

import android.content.Context;

/**
 * Stands in for LitePal 1.x (org.litepal, the DataSupport API), which no registry serves.
 * Entry point: the application hands over its context; the database named in assets/litepal.xml
 * is opened (and its tables made) on first use by org.litepal.crud.
 */
public class LitePal {
    private static Context context;

    public static void initialize(Context c) {
        context = c;
    }

    public static Context getContext() {
        return context;
    }
}
