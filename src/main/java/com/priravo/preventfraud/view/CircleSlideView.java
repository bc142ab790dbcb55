package com.priravo.preventfraud.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.priravo.preventfraud.R;

/**
 * 自定义的一个类似Seekbar的View
 */

public class CircleSlideView extends View {
    private static final int DEFAULT_BLUE = Color.parseColor("#1BAEF8");
    private static final int DEFAULT_GRAY = Color.parseColor("#D2D2D2");
    private int progressColor = DEFAULT_BLUE;       // 点状物理前的蓝色
    private int thumbColor = DEFAULT_BLUE;          // 点状物的颜色
    private int trackColor = DEFAULT_GRAY;          // 灰色底线的颜色
    /**
     * Maps to textZoom as 0→50, 0.5→100, 1→200. It starts at 0.5 because it is derived from
     * textZoom's initial 100.
     */
    private float progress;                         // 0.0~1.0，默认值0.5
    private int thumbSize;
    private int trackHeight;
    private OnSlideListener listener;
    private int textZoom = 100;
    private boolean dragging = false;

    /**
     * Runs between the thumb centre's two extremes, so it is the content width minus one thumb
     * diameter.
     */
    private float trackLength = 0.f;                 // 不包含左右边距
    private Paint paint;
    private int[] location = new int[2];
    private float lastTouchX = 0.f;

    public CircleSlideView(Context context) {
        this(context, null);
    }

    public CircleSlideView(Context context, AttributeSet attrs){
        super(context, attrs);
        // 读取属性
        DisplayMetrics dm = getResources().getDisplayMetrics();
        if (attrs != null){
            // Indices follow the attribute order in R.styleable.CircleSlideView.
            // Reordering that array changes what each index reads.
            TypedArray attrArray = context.obtainStyledAttributes(attrs, R.styleable.CircleSlideView);
            progressColor = attrArray.getColor(3, DEFAULT_BLUE);
            trackColor = attrArray.getColor(0, DEFAULT_GRAY);
            thumbColor = attrArray.getColor(1, DEFAULT_BLUE);
            thumbSize = attrArray.getDimensionPixelSize(2,
                    (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, dm));
            trackHeight = attrArray.getDimensionPixelSize(4,
                    (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, dm));
        }
        else{
            // 使用默认属性
            thumbSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, dm);
            trackHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, dm);
        }
        initPaint();
    }

    private void initPaint(){
        paint = new Paint();
        paint.setAntiAlias(true);                 // 抗锯齿
        paint.setStyle(Paint.Style.FILL);
        progress = getProgressByZoom();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Screen position is cached for touch hit-testing against raw coordinates. It is refreshed
        // only when the layout changes.
        if (changed)
            getLocationOnScreen(location);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Default width leaves room for five thumb diameters.
        int desiredWidth = getPaddingStart() + getPaddingEnd() + thumbSize*5;
        int desiredHeight = getPaddingTop()+ getPaddingBottom() + thumbSize;
        int width = measureDimension(desiredWidth, widthMeasureSpec);
        int height = measureDimension(desiredHeight, heightMeasureSpec);
        // Derived from the final width, e.g. width 200, paddings 10 and 10, thumb 20 gives 160.
        trackLength = width - getPaddingStart() - getPaddingEnd() - thumbSize;
        setMeasuredDimension(width, height);
    }

    /**
     * Any mode but EXACTLY returns the desired size, so AT_MOST limits are not applied.
     */
    private int measureDimension(int size, int measureSpec){
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        switch (specMode){
            case MeasureSpec.AT_MOST:
            case MeasureSpec.UNSPECIFIED:
            default:
                return size;
            case MeasureSpec.EXACTLY:
                return specSize;
        }
    }

    /* progress				0.0             0.5             1.0
       textZoom				50              100             200 */
    private float getProgressByZoom(){
        // Piecewise linear: 50..100 maps to 0..0.5 and 100..200 to 0.5..1, e.g. 150 gives 0.75.
        if (textZoom <= 100)
            return (textZoom - 50) * 0.5f / 50;
        else
            return 0.5f + (textZoom - 100) * 0.5f / 100;
    }

    /**
     * Inverse of getProgressByZoom. The int cast truncates toward zero.
     */
    private void syncZoomFromProgress(){
        if (progress <= 0.5f)
            textZoom = (int)(50 + progress * 50 / 0.5f);
        else
            textZoom = (int)(100 + (progress - 0.5f) * 100 / 0.5f);
    }

    public int getTextZoom(){
        return textZoom;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        paint.setColor(trackColor);
        float tempPosX = getPaddingStart() + thumbSize / 2f;
        // The track is centred vertically on the thumb centre.
        float tempPosY = getPaddingTop() + thumbSize/2.f - trackHeight/2.f;
        // 灰色底线
        canvas.drawRect(tempPosX, tempPosY, tempPosX + trackLength, tempPosY + trackHeight, paint);
        // 进度条
        paint.setColor(progressColor);
        canvas.drawRect(tempPosX, tempPosY, tempPosX + progress*trackLength, tempPosY + trackHeight, paint);
        // 点状正圆
        paint.setColor(thumbColor);
        canvas.drawCircle(tempPosX + progress*trackLength, tempPosY + trackHeight/2f, thumbSize/2f, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()){
            case MotionEvent.ACTION_DOWN:
                lastTouchX = event.getRawX();
                // A drag starts only if the press lands on the thumb's square. Moves are ignored
                // otherwise, but the events are still consumed.
                dragging = isTouchOnThumb(event.getRawX(), event.getRawY());
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragging){
                    float rawX = event.getRawX();
                    // Adds the raw-x delta relative to track length, so the thumb follows the
                    // finger. lastTouchX is updated on every move so deltas are not counted twice.
                    // The result is clamped to [0, 1].
                    progress += (rawX - lastTouchX)/trackLength;
                    lastTouchX = rawX;
                    progress = progress<0.f ? 0.f: progress;
                    progress = progress>1.f ? 1.f: progress;
                    invalidate();
                    syncZoomFromProgress();
                    if (listener != null)
                        listener.onProgressChanged(progress, textZoom);
                }
                break;
            case MotionEvent.ACTION_OUTSIDE:
            // onSlideStop fires only when dragging is set.
            case MotionEvent.ACTION_UP:
                if (dragging && listener != null){
                    listener.onSlideStop(progress, textZoom);
                }
                break;
        }
        // Returning true for every action keeps the gesture's later events coming after
        // ACTION_DOWN.
        return true;
    }

    // 判断屏幕坐标是否落在小圆点上
    private boolean isTouchOnThumb(float x, float y){
        // Hit box is the thumb's bounding square in screen coordinates. Its x offset uses
        // getWidth, the same width trackLength was taken from.
        float pointX = getPaddingStart() + (getWidth()-getPaddingStart()-getPaddingEnd()-thumbSize)*progress + location[0];
        float pointY = getPaddingTop() + location[1];
        return x >= pointX
                && x <= pointX + thumbSize
                && y >= pointY
                && y <= pointY + thumbSize;
    }

    public void increase(){
        // One step is 0.2 of progress, clamped at 1. The listener is not called here.
        progress += 0.2f;
        progress = progress>1.f ? 1.f: progress;
        syncZoomFromProgress();
        invalidate();
    }

    public void decrease(){
        // One step is 0.2 of progress, clamped at 0. The listener is not called here.
        progress -= 0.2f;
        progress = progress<0.f ? 0.f: progress;
        syncZoomFromProgress();
        invalidate();
    }

    public void setOnSlideListener(OnSlideListener listener){
        this.listener = listener;
    }

    public interface OnSlideListener{
        void onProgressChanged(float progress, int textZoom);
        void onSlideStop(float progress, int textZoom);
    }
}
