/*
 * Arranges visible children left to right in rows, starting a new row whenever the next child is
 * wider than the space left in the current one. onMeasure first measures every child against the
 * parent's specs. When the height is not fixed, measureHeight replays the row-breaking rule to
 * find the total height. onLayout then runs layoutChildren with the same rule to place each child.
 * Both loops must keep the same break rule, or the measured height and the drawn rows disagree;
 * both skip GONE children.
 */
package com.priravo.preventfraud.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * 用于自动换行的ViewGroup
 */

public class AutoLinefeedLayout extends ViewGroup {
    public AutoLinefeedLayout(Context context, AttributeSet attrs){
        this(context, attrs, 0);
    }

    public AutoLinefeedLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        layoutChildren();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int childCount = getChildCount();
        for (int i=0; i< childCount; i++){
            View child = getChildAt(i);
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
        }
        // When the height is not fixed, it is derived from the rows and passed on as EXACTLY. For
        // example, content width 300 and children 120, 120, 120 wide and 40, 50, 30 tall give rows
        // of 50 and 30, so the height is 80 plus vertical padding.
        if (heightMode == MeasureSpec.AT_MOST || heightMode == MeasureSpec.UNSPECIFIED){
            // 如果布局不确定高度，需要计算第二次
            int tempWidth = MeasureSpec.getSize(widthMeasureSpec);
            int height = measureHeight(tempWidth);
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
        else
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private void layoutChildren(){
        int selfWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        int childCount = getChildCount();
        int tempTop = getPaddingTop();
        int tempLeft = getPaddingLeft();
        // remainingWidth is the width left on the current line. It starts at the
        // full content width.
        int remainingWidth = selfWidth;
        int currentLineHeight = 0;

        for (int i=0; i<childCount; i++){
            View child = getChildAt(i);
            if (child == null || child.getVisibility() == GONE)
                continue;
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            // A child wider than the whole content width still ends the previous row and then
            // takes a row of its own, running past the right padding.
            if (remainingWidth < childWidth){
                // 右侧没有空间，触发换行
                tempTop += currentLineHeight;
                tempLeft = getPaddingLeft();
                remainingWidth = selfWidth;
                currentLineHeight = 0;
            }
            // 寻到一个空位，开始布局
            layoutChild(child, tempLeft, tempTop, childWidth, childHeight);
            tempLeft += childWidth;
            remainingWidth -= childWidth;               // 开始尝试下一次布局
            currentLineHeight = Math.max(currentLineHeight, childHeight);
        }
    }

    private void layoutChild(View child, int left, int top, int width, int height){
        child.layout(left, top, left+width, top+height);
    }

    /**
     * Mirrors layoutChildren without placing anything: the height is the top and bottom padding
     * plus each row's tallest child, with the last row added on return.
     */
    private int measureHeight(int width){
        int selfWidth = width - getPaddingLeft() - getPaddingRight();
        int selfHeight = getPaddingTop();
        int remainingWidth = selfWidth;
        int currentLineHeight = 0;
        selfHeight += getPaddingBottom();
        for (int i=0; i<getChildCount(); i++){
            View child = getChildAt(i);
            if (child == null || child.getVisibility() == GONE)
                continue;
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            if (remainingWidth < childWidth){
                // 右侧没有空间了，需要让这个按钮单独占一行
                selfHeight += currentLineHeight;
                remainingWidth = selfWidth;
                currentLineHeight = 0;
            }
            remainingWidth -= childWidth;
            currentLineHeight = Math.max(childHeight, currentLineHeight);
        }
        return selfHeight + currentLineHeight;
    }
}
