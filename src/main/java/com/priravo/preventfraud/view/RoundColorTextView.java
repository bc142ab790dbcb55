package com.priravo.preventfraud.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.priravo.preventfraud.R;

/**
 * 自定义的圆形(异形)背景的TextView
 */

public class RoundColorTextView extends View {
    /**
     * Filled by splitText from text, with at most three entries.
     */
    private String[] lines;
    private static final int DEFAULT_BG_COLOR = Color.parseColor("#B7C6D9");
    private int bgColor = DEFAULT_BG_COLOR;
    private int textColor = Color.WHITE;
    private int textSize;
    private int lineSpacing;
    private float textBlockHeight = 0.f;

    private Paint paint;
    private String text;

    public RoundColorTextView(Context context){
        this(context, null);
    }

    public RoundColorTextView(Context context, AttributeSet attrs){
        this(context, attrs, 0);
    }

    public RoundColorTextView(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
        // 读取属性
        if (attrs != null){
            // Indices follow the attribute order in R.styleable.RoundColorTextView.
            TypedArray attrArray = context.obtainStyledAttributes(attrs, R.styleable.RoundColorTextView);
            bgColor = attrArray.getColor(1, DEFAULT_BG_COLOR);
            textColor = attrArray.getColor(3, Color.WHITE);
            textSize = attrArray.getDimensionPixelOffset(4,
                    (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, getResources().getDisplayMetrics()));
            lineSpacing = attrArray.getDimensionPixelOffset(0, 0);
            text = attrArray.getString(2);
            attrArray.recycle();
        }
        else{
            textSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, getResources().getDisplayMetrics());
        }

        // A missing text attribute becomes "", so getText never returns null.
        if (text == null)
            text = "";
        initPaint();
    }

    private void initPaint(){
        paint = new Paint();
        paint.setAntiAlias(true);                 // 抗锯齿
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(textSize);
        splitText();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 求出元素中宽度最大的元素
        float textBlockWidth = 0.f;
        textBlockHeight = 0.f;
        if (lines != null){
            Paint.FontMetrics fontMetrics = paint.getFontMetrics();
            // Line height is the font box height, the same step onDraw uses between baselines.
            float textLineHeight = Math.abs(fontMetrics.bottom - fontMetrics.top);     // 一致的一行文字的高度
            for (int i=0; i<lines.length; i++){
                float width = paint.measureText(lines[i]);
                textBlockWidth = Math.max(textBlockWidth, width);
                textBlockHeight += textLineHeight;
            }
            // Spacing goes only between lines, e.g. three lines get two gaps.
            textBlockHeight += lineSpacing * (lines.length-1);
        }
        int widthSize = measureDimension(getPaddingStart()+getPaddingEnd()+(int)textBlockWidth, widthMeasureSpec);
        int heightSize = measureDimension(getPaddingTop()+getPaddingBottom()+(int)textBlockHeight, heightMeasureSpec);
        // 宽高取较大者，保持正方形
        int size = Math.max(widthSize, heightSize);
        setMeasuredDimension(size, size);
    }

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

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // 用绘制的方式填充文字的背景，不需要设置view的background属性
        // 开始绘制背景
        paint.setColor(bgColor);
        // Radius is half the width. The measured size is square, so the circle fills the view.
        float distance = getMeasuredWidth() / 2;
        canvas.drawCircle(distance, distance, distance, paint);

        // 开始绘制每一行文字
        if (lines != null){
            paint.setColor(textColor);
            Paint.FontMetrics fontMetrics = paint.getFontMetrics();
            // 第一行文字的baseline
            float baseLine = (getMeasuredHeight() - textBlockHeight)/2
                    + fontMetrics.bottom - fontMetrics.top - fontMetrics.descent;
            for (int i=0; i<lines.length; i++){
                // 先计算每一行的起始X值
                float tempX = (getMeasuredWidth() - paint.measureText(lines[i]))/2;
                // 然后使用canvas.drawText绘制文字
                canvas.drawText(lines[i], tempX, baseLine, paint);
                // 最后计算下一行文字的baseline
                baseLine += fontMetrics.bottom - fontMetrics.top + lineSpacing;
            }
        }
    }

    /**
     * Returns this for chaining. No redraw is requested here.
     */
    public RoundColorTextView setBgColor(int color){
        bgColor = color;
        return this;
    }

    public RoundColorTextView setText(String string){
        // Truncated to 16 characters. splitText's third line takes everything after index 6, so it
        // can hold up to 10.
        if (string != null && string.length() > 16)
            string = string.substring(0, 16);
        text = string==null ? "" : string;
        splitText();
        requestLayout();
        invalidate();
        return this;
    }

    public String getText(){
        return text;
    }

    public int getTextColor(){
        return textColor;
    }

    private void splitText(){
        // Empty text clears lines, so nothing is measured or drawn.
        if (this.text==null || this.text.length()==0) {
            lines = null;
            return;
        }
        final String text = this.text;
        // Split rule: up to 3 characters gives one line, 4 gives 2+2, 5 to 6 gives 3 plus the
        // rest, and 7 or more gives 3+3 plus the rest, e.g. 8 characters split 3, 3, 2.
        if (text.length() <= 3){
            lines = new String[]{text};
        }else if (text.length() == 4){
            lines = new String[]{ text.substring(0, 2), text.substring(2) };
        }else if(text.length() <= 6){
            lines = new String[]{ text.substring(0, 3), text.substring(3) };
        }else{
            lines = new String[]{ text.substring(0, 3), text.substring(3, 6), text.substring(6) };
        }
    }
}
