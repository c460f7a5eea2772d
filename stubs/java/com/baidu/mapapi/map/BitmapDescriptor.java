package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.content.res.AppCompatResources;
import android.view.View;

/** Stands in for Baidu Map SDK's BitmapDescriptor: the image of a marker or info window (made by BitmapDescriptorFactory). */
public class BitmapDescriptor {
    private final int resId;
    private final Bitmap bitmap;
    private Drawable drawable;
    /** The view a snapshot was taken of (fromView), kept so a test can read what the image shows. */
    View view;

    BitmapDescriptor(int resId, Bitmap bitmap) {
        this.resId = resId;
        this.bitmap = bitmap;
    }

    Drawable drawable(Context context) {
        if (drawable == null) {
            drawable = bitmap != null ? new BitmapDrawable(context.getResources(), bitmap)
                    : AppCompatResources.getDrawable(context, resId);
        }
        return drawable;
    }
}
