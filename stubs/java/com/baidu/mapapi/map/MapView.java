package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Stands in for Baidu Map SDK's MapView: no tiles, a plain background with the overlays drawn
 * as simple shapes (see Projection), the info window and a scale bar. Calls onMapLoaded once it
 * is first laid out; a tap goes to BaiduMap (info window, marker or map click).
 */
public class MapView extends FrameLayout {
    private final BaiduMap map = new BaiduMap(this);
    private boolean scaleControl;
    private Point scalePosition;
    private boolean loaded;
    private float downX, downY;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public BaiduMap getMap() {
        return map;
    }

    // The stand-in draws no logo.
    public void setLogoPosition(LogoPosition position) {
    }

    public void showScaleControl(boolean show) {
        scaleControl = show;
        invalidate();
    }

    public int getScaleControlViewWidth() {
        return dp(80);
    }

    public int getScaleControlViewHeight() {
        return dp(24);
    }

    public void setScaleControlPosition(Point point) {
        scalePosition = point;
        invalidate();
    }

    // Nothing runs in the background (no tiles, no render thread), so there is nothing to pause.
    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
        map.destroy();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (!loaded && getWidth() > 0 && getHeight() > 0) {
            loaded = true;
            post(new Runnable() {
                @Override
                public void run() {
                    map.loaded();
                }
            });
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(0xFFF2EFE9);
        for (Overlay o : map.getOverlays()) {
            o.draw(canvas, this);
        }
        InfoWindow w = map.getInfoWindow();
        if (w != null) {
            Drawable d = w.bitmap.drawable(getContext());
            d.setBounds(w.bounds(this));
            d.draw(canvas);
        }
        if (scaleControl) {
            drawScale(canvas);
        }
    }

    /** A bar as wide as the control, labelled with the metres it spans. */
    private void drawScale(Canvas canvas) {
        Point p = scalePosition != null ? scalePosition : new Point(dp(8), getHeight() - getScaleControlViewHeight() - dp(8));
        int width = getScaleControlViewWidth();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xFF333333);
        paint.setStrokeWidth(dp(2));
        paint.setTextSize(dp(10));
        int y = p.y + getScaleControlViewHeight() - dp(2);
        canvas.drawLine(p.x, y, p.x + width, y, paint);
        canvas.drawText(Math.round(width / map.getProjection().metersToPixels(1)) + "米", p.x, y - dp(6), paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
            if (Math.abs(event.getX() - downX) <= slop && Math.abs(event.getY() - downY) <= slop) {
                map.tap((int) event.getX(), (int) event.getY());
            }
        }
        return true;
    }

    private int dp(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }
}
