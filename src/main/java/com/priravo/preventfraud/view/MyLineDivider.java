/*
 * Adds a space of a fixed pixel height under every item of a vertical RecyclerView and, when a
 * colour is given, paints that space as a line spanning the list's padded width.
 */
package com.priravo.preventfraud.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * 竖直列表的分割线:每项下方留出thickness像素,颜色为0时只留空白
 */
public class MyLineDivider extends RecyclerView.ItemDecoration {
    private int thickness;
    /**
     * Stays null when the colour is 0, which onDraw takes to mean the space stays blank.
     */
    private Paint paint;

    public MyLineDivider(int thicknessPx, int color) {
        thickness = thicknessPx;
        if (color != 0) {
            paint = new Paint();
            paint.setColor(color);
            paint.setStyle(Paint.Style.FILL);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // The space is added below every item, the last one included.
        outRect.set(0, 0, 0, thickness);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (paint == null)
            return;
        int left = parent.getPaddingLeft();
        // The line spans the list's width minus its left and right padding.
        int right = parent.getWidth() - parent.getPaddingRight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // The line starts below the child's bottom margin. For example, a child ending at 100
            // with margin 4 and a thickness of 2 gets a line from 104 to 106.
            int top = child.getBottom() + params.bottomMargin;
            c.drawRect(left, top, right, top + thickness, paint);
        }
    }
}
