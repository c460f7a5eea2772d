/*
 * Reserves space for a light grey divider about 1dp thick beside each item and paints it there:
 * below each item for HORIZONTAL, to the right of each item for VERTICAL. getItemOffsets and
 * onDraw branch on the same orientation value, so the painted line always lands in the gap that
 * was reserved.
 */
package com.belvolix.blasttools.adapter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * RecyclerView分割线(1dp)。HORIZONTAL：每行下面画一条横线；VERTICAL：每列右边画一条竖线
 */
public class RecyclerViewDivider extends RecyclerView.ItemDecoration {
    private final int mOrientation;
    private final int mSize;
    private final Paint mPaint = new Paint();

    /**
     * @param orientation LinearLayoutManager.HORIZONTAL 或 LinearLayoutManager.VERTICAL
     */
    public RecyclerViewDivider(Context context, int orientation) {
        mOrientation = orientation;
        // Rounds the density to whole pixels with a minimum of 1: density 0.75 gives 1 and 2.625
        // gives 3.
        mSize = Math.max(1, Math.round(context.getResources().getDisplayMetrics().density));
        mPaint.setColor(0xFFDDDDDD);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Any value other than HORIZONTAL takes the vertical branch.
        if (mOrientation == LinearLayoutManager.HORIZONTAL) {
            outRect.set(0, 0, 0, mSize);
        } else {
            outRect.set(0, 0, mSize, 0);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // Walks only the children currently attached, painting each divider into the gap reserved
        // by getItemOffsets.
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (mOrientation == LinearLayoutManager.HORIZONTAL) {
                c.drawRect(child.getLeft(), child.getBottom(), child.getRight(), child.getBottom() + mSize, mPaint);
            } else {
                c.drawRect(child.getRight(), child.getTop(), child.getRight() + mSize, child.getBottom(), mPaint);
            }
        }
    }
}
