// A stand-in for the library SwipeToLoadLayout (com.aspsine.swipetoloadlayout), which no registry serves.
package com.aspsine.swipetoloadlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Holds one child, the one whose id is named "swipe_target" (else the first child), laid out to fill
 * the widget. Pulling the target down while it cannot scroll up starts a refresh; pulling it up while
 * it cannot scroll down starts a load-more, once the pull passes a threshold. While one runs, the
 * target stays shifted a little until the caller ends it with setRefreshing(false) or setLoadingMore(false).
 */
public class SwipeToLoadLayout extends ViewGroup {
    private final int touchSlop;
    private final float threshold;
    private View target;
    private OnRefreshListener refreshListener;
    private OnLoadMoreListener loadMoreListener;
    private boolean refreshEnabled = true;
    private boolean loadMoreEnabled = true;
    private boolean refreshing;
    private boolean loadingMore;
    private float downY;
    private int dragging;//1 pulling down, -1 pulling up, 0 not dragging

    public SwipeToLoadLayout(Context context) {
        this(context, null);
    }

    public SwipeToLoadLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        threshold = 64 * getResources().getDisplayMetrics().density;
    }

    private View target() {
        if (target == null && getChildCount() > 0) {
            int id = getResources().getIdentifier("swipe_target", "id", getContext().getPackageName());
            View found = id != 0 ? findViewById(id) : null;
            target = found != null && found.getParent() == this ? found : getChildAt(0);
        }
        return target;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (target() != null) {
            int width = Math.max(0, getMeasuredWidth() - getPaddingLeft() - getPaddingRight());
            int height = Math.max(0, getMeasuredHeight() - getPaddingTop() - getPaddingBottom());
            target.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Only the target is measured and placed, so any other child stays unseen. The library, by
        // contrast, also places a refresh header and a load-more footer around the target.
        if (target() != null) {
            target.layout(getPaddingLeft(), getPaddingTop(),
                    getPaddingLeft() + target.getMeasuredWidth(), getPaddingTop() + target.getMeasuredHeight());
        }
    }

    private boolean busy() {
        return !isEnabled() || target() == null || refreshing || loadingMore;
    }

    //Records the press; a drag starts once the finger passes the touch slop in an enabled direction
    //that the target cannot scroll any further. Answers whether a drag is under way.
    private boolean track(MotionEvent ev) {
        float dy = ev.getY() - downY;
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
            dragging = 0;
        } else if (ev.getActionMasked() != MotionEvent.ACTION_MOVE || dragging != 0) {
            return dragging != 0;
        } else if (dy > touchSlop && refreshEnabled && !target.canScrollVertically(-1)) {
            dragging = 1;
        } else if (dy < -touchSlop && loadMoreEnabled && !target.canScrollVertically(1)) {
            dragging = -1;
        }
        return dragging != 0;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return !busy() && track(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (busy()) {
            return false;
        }
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            if (track(ev)) {
                float offset = (ev.getY() - downY) / 2;
                target.setTranslationY(dragging > 0 ? Math.max(0, offset) : Math.min(0, offset));
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            boolean pulled = action == MotionEvent.ACTION_UP && target.getTranslationY() * dragging >= threshold;
            int direction = dragging;
            dragging = 0;
            if (pulled && direction > 0) {
                setRefreshing(true);
            } else if (pulled) {
                setLoadingMore(true);
            } else {
                settle();
            }
        }
        return true;
    }

    //Moves the target to where the state keeps it: shifted while loading, else at rest.
    private void settle() {
        if (target() != null) {
            float hold = threshold / 2;
            target.animate().translationY(refreshing ? hold : loadingMore ? -hold : 0).setDuration(200);
        }
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        loadMoreListener = listener;
    }

    public void setRefreshEnabled(boolean enabled) {
        refreshEnabled = enabled;
    }

    public void setLoadMoreEnabled(boolean enabled) {
        loadMoreEnabled = enabled;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    public boolean isLoadingMore() {
        return loadingMore;
    }

    //Turning it on also calls onRefresh, after the state is set.
    public void setRefreshing(boolean refreshing) {
        if (this.refreshing != refreshing) {
            this.refreshing = refreshing;
            settle();
            if (refreshing && refreshListener != null) {
                refreshListener.onRefresh();
            }
        }
    }

    //Turning it on also calls onLoadMore, after the state is set.
    public void setLoadingMore(boolean loadingMore) {
        if (this.loadingMore != loadingMore) {
            this.loadingMore = loadingMore;
            settle();
            if (loadingMore && loadMoreListener != null) {
                loadMoreListener.onLoadMore();
            }
        }
    }
}
