/*
 * Only pull to refresh is handled here: the library's load-more footer and its listener have no
 * counterpart, and any child other than the header and target is never measured or laid out.
 */
package com.aspsine.swipetoloadlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Stands in for SwipeToLoadLayout (pull to refresh): lays out the header child (id
 * swipe_refresh_header) just above the target child (id swipe_target). Pulling the target down
 * from its top moves both; let go past the header's height, it stays there refreshing and calls
 * onRefresh() until setRefreshing(false). A header implementing SwipeTrigger /
 * SwipeRefreshTrigger is told each step.
 */
public class SwipeToLoadLayout extends ViewGroup {
    private static final int COMPLETE_DELAY = 300;
    private final int touchSlop;
    private View header;
    private View target;
    private OnRefreshListener listener;
    private boolean refreshing;
    private boolean dragging;
    private float downY;
    private int offset; // px the target is pulled down
    private final Runnable reset = new Runnable() {
        @Override
        public void run() {
            // The views jump straight back to rest here, whereas the library scrolls the header
            // and target back with an animation, so a header in this stub never sees the positions
            // in between.
            setOffset(0);
            if (header instanceof SwipeTrigger) {
                ((SwipeTrigger) header).onReset();
            }
        }
    };

    public SwipeToLoadLayout(Context context) {
        this(context, null);
    }

    public SwipeToLoadLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    public void setRefreshing(boolean refreshing) {
        if (refreshing && !this.refreshing) {
            removeCallbacks(reset);
            if (header instanceof SwipeTrigger) {
                ((SwipeTrigger) header).onPrepare();
                ((SwipeTrigger) header).onMove(headerHeight(), false, true);
            }
            refresh();
        } else if (!refreshing && this.refreshing) {
            this.refreshing = false;
            if (header instanceof SwipeTrigger) {
                ((SwipeTrigger) header).onComplete();
            }
            postDelayed(reset, COMPLETE_DELAY);
        }
    }

    private void refresh() {
        refreshing = true;
        setOffset(headerHeight());
        if (header instanceof SwipeTrigger) {
            ((SwipeTrigger) header).onRelease();
        }
        if (header instanceof SwipeRefreshTrigger) {
            ((SwipeRefreshTrigger) header).onRefresh();
        }
        if (listener != null) {
            listener.onRefresh();
        }
    }

    private int headerHeight() {
        return header == null ? 0 : header.getMeasuredHeight();
    }

    private void setOffset(int offset) {
        this.offset = offset;
        requestLayout();
    }

    private int id(String name) {
        return getResources().getIdentifier(name, "id", getContext().getPackageName());
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        header = findViewById(id("swipe_refresh_header"));
        target = findViewById(id("swipe_target"));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
        int w = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        int h = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        if (header != null) {
            measureChild(header, MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), heightMeasureSpec);
        }
        if (target != null) {
            target.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        int top = getPaddingTop() + offset;
        if (header != null) {
            header.layout(left, top - header.getMeasuredHeight(), left + header.getMeasuredWidth(), top);
        }
        if (target != null) {
            target.layout(left, top, left + target.getMeasuredWidth(), top + target.getMeasuredHeight());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
            dragging = false;
        }
        return ev.getActionMasked() == MotionEvent.ACTION_MOVE && startDrag(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging || startDrag(ev)) {
                    setOffset((int) Math.max(0, (ev.getY() - downY) / 2));
                    if (header instanceof SwipeTrigger) {
                        ((SwipeTrigger) header).onMove(offset, false, false);
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    if (offset >= headerHeight()) {
                        refresh();
                    } else {
                        reset.run();
                    }
                }
                return true;
        }
        return true;
    }

    /** A pull starts when the finger went down past the touch slop while the target is at its top. */
    private boolean startDrag(MotionEvent ev) {
        if (!dragging && !refreshing && ev.getY() - downY > touchSlop
                && (target == null || !target.canScrollVertically(-1))) {
            dragging = true;
            removeCallbacks(reset);
            if (header instanceof SwipeTrigger) {
                ((SwipeTrigger) header).onPrepare();
            }
        }
        return dragging;
    }
}
