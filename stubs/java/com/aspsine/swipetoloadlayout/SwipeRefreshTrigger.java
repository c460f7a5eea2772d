package com.aspsine.swipetoloadlayout;

/** Stands in for SwipeToLoadLayout's SwipeRefreshTrigger: what a header view implements to learn that refreshing started. */
public interface SwipeRefreshTrigger {
    void onRefresh();
}
