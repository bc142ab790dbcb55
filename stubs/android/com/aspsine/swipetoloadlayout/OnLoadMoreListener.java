// A stand-in for the library SwipeToLoadLayout (com.aspsine.swipetoloadlayout), which no registry serves.
package com.aspsine.swipetoloadlayout;

/**
 * Told when a pull up at the end of the target starts a load-more.
 */
public interface OnLoadMoreListener {
    void onLoadMore();
}
