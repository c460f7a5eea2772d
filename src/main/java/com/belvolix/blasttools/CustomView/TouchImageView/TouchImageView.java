/*
 * Shows an image centred and fully fitted, then lets the user pinch-zoom between 1x and 4x of that
 * fit and drag the zoomed image. All drawing goes through one Matrix with scale type MATRIX:
 * fitImage resets it whenever the drawable or view size changes, the scale listener and
 * onTouchEvent post scale and translation onto it, and fixTranslation runs after each change to
 * re-clamp the image against the view edges. mScale tracks zoom relative to the fitted size, so
 * fitImage resets it to 1 as well.
 */
package com.belvolix.blasttools.CustomView.TouchImageView;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * 可缩放的图片：图片居中完整显示，两指缩放(1~4倍)，放大后单指拖动
 */
public class TouchImageView extends ImageView {
    private static final float MAX_SCALE = 4f;
    private Matrix mMatrix;
    /**
     * Zoom relative to the fitted size, kept within 1 to MAX_SCALE by the scale listener.
     */
    private float mScale = 1f;
    private ScaleGestureDetector mScaleDetector;
    /**
     * Centroid and pointer count of the previous touch event; a MOVE is turned into a drag by the
     * difference from this centroid.
     */
    private float mLastX, mLastY;
    private int mLastPointerCount;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        mMatrix = new Matrix();
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The detector's step factor is applied to the running scale and clamped; e.g. at
                // mScale 3.5 a factor of 1.5 gives 5.25, clamped to 4, so the matrix is scaled by
                // 4/3.5 ≈ 1.143 around the focus point.
                float scale = Math.max(1f, Math.min(MAX_SCALE, mScale * detector.getScaleFactor()));
                float factor = scale / mScale;
                mScale = scale;
                mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                fixTranslation();
                return true;
            }
        });
        fitImage();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    /**
     * 图片按比例缩放到居中完整显示
     */
    private void fitImage() {
        // Skips until the matrix exists and the view has a non-zero size; onSizeChanged repeats
        // the fit once the view is laid out, and setImageDrawable once a drawable arrives.
        Drawable drawable = getDrawable();
        // 父类构造函数中设置图片时mMatrix还没有创建
        if (mMatrix == null || drawable == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        // CENTER scales uniformly so the whole image fits and centres the rest; e.g. a 200x100
        // image in a 400x400 view becomes 400x200 with its top at 100.
        mMatrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        mScale = 1f;
        setImageMatrix(mMatrix);
    }

    /**
     * 比控件小的方向居中，比控件大的方向不露出空白
     */
    private void fixTranslation() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }
        // Maps the intrinsic bounds through the current matrix to get where the image sits on
        // screen now.
        RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        mMatrix.mapRect(rect);
        mMatrix.postTranslate(offset(rect.left, rect.right, getWidth()), offset(rect.top, rect.bottom, getHeight()));
        setImageMatrix(mMatrix);
    }

    /**
     * Returns the shift for one axis. A span that fits is centred: span 300 starting at 50 in size
     * 400 gives (400-300)/2-50 = 0. A larger span has any gap closed: start 20 gives -20, end 350
     * in size 400 gives 50, and no gap gives 0.
     */
    private static float offset(float start, float end, int size) {
        if (end - start <= size) {
            return (size - (end - start)) / 2 - start;
        }
        if (start > 0) {
            return -start;
        }
        if (end < size) {
            return size - end;
        }
        return 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The scale detector sees every event first; the same event then also pans, so a pinch
        // moves the image with the fingers' midpoint.
        mScaleDetector.onTouchEvent(event);
        int count = event.getPointerCount();
        // Averages all pointer positions, so with two fingers the drag follows their midpoint.
        float x = 0, y = 0;
        for (int i = 0; i < count; i++) {
            x += event.getX(i);
            y += event.getY(i);
        }
        x /= count;
        y /= count;
        // 手指数变化时重新记录起点，避免跳动
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && count == mLastPointerCount) {
            mMatrix.postTranslate(x - mLastX, y - mLastY);
            fixTranslation();
        }
        mLastX = x;
        mLastY = y;
        // On ACTION_POINTER_UP the count still includes the lifting finger, so the next MOVE sees
        // a different count and only re-records its start point instead of jumping.
        mLastPointerCount = event.getActionMasked() == MotionEvent.ACTION_UP ? 0 : count;
        return true;
    }
}
