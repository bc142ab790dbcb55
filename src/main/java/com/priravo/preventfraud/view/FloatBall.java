/*
 * Draws a fixed-size view with an optional bitmap stretched over its whole area at partial alpha
 * and an optional single line of text centred on it. The size ignores the parent's specs and comes
 * from setSize, defaulting to 40dp wide by 50dp tall. Each setter stores its value and requests a
 * redraw. setSize also requests a new layout so onMeasure reports the new size.
 */
package com.priravo.preventfraud.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

public class FloatBall extends View {
    private Rect bounds;
    private Paint textPaint;
    private Paint imagePaint;
    private String text;
    private Bitmap bitmap;

    private int textColor;
    private float textSize;
    private int ballWidth;
    private int ballHeight;

    public FloatBall(Context context) {
        super(context);
        text = "";
        bitmap = null;
        textColor = Color.WHITE;
        bounds = new Rect();
        initPaints();
    }

    public FloatBall(Context context, AttributeSet attrs) {
        super(context, attrs);
        text = "";
        bitmap = null;
        textColor = Color.WHITE;
        bounds = new Rect();
        initPaints();
    }

    public FloatBall(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        text = "";
        bitmap = null;
        textColor = Color.WHITE;
        bounds = new Rect();
        initPaints();
    }

    private void initPaints(){
        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(textColor);
        imagePaint = new Paint();
        // Alpha 200 out of 255 lets what is behind the ball show a little through the bitmap.
        imagePaint.setAlpha(200);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        ballHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, dm);
        ballWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, dm);
        // Text size defaults to 16sp and is applied to textPaint only when drawing, so setTextSize
        // just invalidates.
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, dm);
    }

    public void setSize(int width, int height){
        ballHeight = height;
        ballWidth = width;
        requestLayout();
        invalidate();
    }

    public void setTextSize(float size){
        textSize = size;
        invalidate();
    }

    public void setText(String text){
        this.text = text;
        invalidate();
    }

    public void setTextColor(int color){
        textColor = color;
        textPaint.setColor(color);
        invalidate();
    }

    public void setBackground(int resId){
        bitmap = BitmapFactory.decodeResource(getResources(), resId);
        invalidate();
    }

    public void setBackground(Bitmap bitmap){
        this.bitmap = bitmap;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Both measure specs are ignored; the view is always ballWidth by ballHeight.
        setMeasuredDimension(ballWidth, ballHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawBackground(canvas);
        if (text != null && text.length()>0)
            drawText(canvas);
    }

    private void drawBackground(Canvas canvas){
        if (bitmap == null)
            return;
        // 直接拉伸-沿着自身画布宽高
        bounds.set(0, 0, getMeasuredWidth(), getMeasuredHeight());
        canvas.drawBitmap(bitmap, null, bounds, imagePaint);
    }

    private void drawText(Canvas canvas){
        textPaint.setTextSize(textSize);
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        float fontRectHeight = fontMetrics.bottom - fontMetrics.top; // 字体矩形的高度
        // Centres the font box vertically. For a view 100 high with top -30 and bottom 8, the box
        // height is 38 and the baseline lands at 69 - 8 = 61, putting the box from 31 to 69.
        float baseline = (getMeasuredHeight()+fontRectHeight)/2 - fontMetrics.bottom; // 基线
        // With Align.CENTER the x coordinate marks the middle of the text, so passing half the
        // width centres it horizontally.
        canvas.drawText(text, getMeasuredWidth()/2, baseline, textPaint);
    }
}
