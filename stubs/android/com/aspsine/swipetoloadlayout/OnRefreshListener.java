// A stand-in for the library SwipeToLoadLayout (com.aspsine.swipetoloadlayout), which no registry serves.
package com.aspsine.swipetoloadlayout;

/**
 * Told when a pull down at the top of the target starts a refresh.
 */
public interface OnRefreshListener {
    void onRefresh();
}
