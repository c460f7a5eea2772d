package com.aspsine.swipetoloadlayout;

/**
 * Stands in for SwipeToLoadLayout's SwipeTrigger: what a header view implements to follow the
 * pull (onPrepare when a pull starts, onMove with the pulled distance in px, onRelease when let
 * go past its height, onComplete when setRefreshing(false), onReset once back at rest).
 */
public interface SwipeTrigger {
    void onPrepare();

    void onMove(int y, boolean isComplete, boolean automatic);

    void onRelease();

    void onComplete();

    void onReset();
}
