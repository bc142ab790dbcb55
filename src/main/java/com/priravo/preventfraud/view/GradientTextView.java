package com.priravo.preventfraud.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.priravo.preventfraud.R;

/**
 * 将TextView中的文字添加渐变色
 * layout_width一般设置为wrap_content
 */

public class GradientTextView extends AppCompatTextView {
    private int startColor;
    private int endColor;
    /**
     * On by default. Attribute index 2 can turn it off.
     */
    private boolean gradientEnabled = true;

    public GradientTextView(Context context){
        // This constructor reads no attributes and uses the two resource colors directly.
        super(context);
        startColor = getResources().getColor(R.color.normalTextBlue);
        endColor = getResources().getColor(R.color.normalTextPurple);
    }

    public GradientTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs, defStyleAttr);
    }

    public GradientTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyleAttr){
        TypedArray attrArray = context.obtainStyledAttributes(attrs,
                R.styleable.GradientTextView, defStyleAttr, 0);
        startColor = attrArray.getColor(1,
                getResources().getColor(R.color.normalTextBlue));
        endColor = attrArray.getColor(0,
                getResources().getColor(R.color.normalTextPurple));
        gradientEnabled = attrArray.getBoolean(2,
                true);
        attrArray.recycle();
    }

    /** 修改渐变的开关  */
    public void setUseGradient(boolean enable){
        if (gradientEnabled == enable)
            return;
        //如果原来是开着的，现在要关闭，需要置空着色器
        if (gradientEnabled)
            getPaint().setShader(null);
        if (enable)
            applyGradient();
        gradientEnabled = enable;
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The shader depends on the view height and the top drawable's bounds, so it is rebuilt
        // whenever the layout changes.
        if (changed && gradientEnabled){
            applyGradient();
        }
    }

    private void applyGradient(){
        int textStartPosition = getPaddingTop();        // 上方无图
        // Only a top drawable moves the gradient start. Left, right and bottom drawables do not.
        Drawable[] drawables = getCompoundDrawables();  // 0=left, 1=top
        if (drawables[1] != null){
            // 上方有图
            textStartPosition = drawables[1].getBounds().bottom + getCompoundDrawablePadding();
        }
        // 计算顶端渐变色的Y值（图的下方）
        getPaint().setShader(new LinearGradient(0, textStartPosition,
                0, getHeight()-getPaddingBottom(),
                startColor, endColor, Shader.TileMode.CLAMP));
    }
}
