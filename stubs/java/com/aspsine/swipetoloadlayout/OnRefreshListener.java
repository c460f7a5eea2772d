package com.aspsine.swipetoloadlayout;

/** Stands in for SwipeToLoadLayout's OnRefreshListener: told when the user pulled the list to refresh. */
public interface OnRefreshListener {
    void onRefresh();
}
