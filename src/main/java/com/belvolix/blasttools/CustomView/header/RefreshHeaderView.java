/*
 * Header for the SwipeToLoadLayout library that shows text for each stage of a pull-to-refresh: a
 * pull prompt while dragging, a release prompt once pulled past its own height, a refreshing
 * message, the text from setCompleteInfo when finished, and empty text on reset. The layout calls
 * these trigger callbacks; the view itself only changes its text.
 */
package com.belvolix.blasttools.CustomView.header;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.aspsine.swipetoloadlayout.SwipeRefreshTrigger;
import com.aspsine.swipetoloadlayout.SwipeTrigger;

/**
 * 下拉刷新头部：随下拉显示提示，刷新结束时显示setCompleteInfo给的结果
 */
public class RefreshHeaderView extends TextView implements SwipeTrigger, SwipeRefreshTrigger {

    private String mCompleteInfo = "刷新完成";

    public RefreshHeaderView(Context context) {
        this(context, null);
    }

    public RefreshHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 60dp converted to pixels for this screen's density; this height is also the pull
        // distance onMove compares against.
        setMinHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics()));
        setGravity(Gravity.CENTER);
    }

    /** 刷新结束时显示的信息 */
    public void setCompleteInfo(String info) {
        mCompleteInfo = info;
    }

    @Override
    public void onRefresh() {
        setText("正在刷新...");
    }

    @Override
    public void onPrepare() {
        setText("下拉刷新");
    }

    @Override
    public void onMove(int y, boolean isComplete, boolean automatic) {
        // Prompts change only during a manual drag; while completing or during an automatic
        // refresh the current text is kept.
        if (!isComplete && !automatic) {
            setText(y >= getHeight() ? "释放立即刷新" : "下拉刷新");
        }
    }

    @Override
    public void onRelease() {
    }

    @Override
    public void onComplete() {
        setText(mCompleteInfo);
    }

    @Override
    public void onReset() {
        setText("");
    }
}
