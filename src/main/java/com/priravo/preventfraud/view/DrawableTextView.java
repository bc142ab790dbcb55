package com.priravo.preventfraud.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.priravo.preventfraud.R;

/**
 * 用于调整drawable尺寸的TextView
 */

public class DrawableTextView extends AppCompatTextView {
    private int iconWidth;
    private int iconHeight;

    public DrawableTextView(Context context){
        this(context, null);
    }

    public DrawableTextView(Context context, AttributeSet attrs){
        this(context, attrs, 0);
    }

    public DrawableTextView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        // 获取配置参数
        if (attrs != null){
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.DrawableTextView);
            // Index 1 is width and index 0 is height. 0 means unset, so computeIconSize falls back
            // to the intrinsic size.
            iconWidth = typedArray.getDimensionPixelOffset(1, 0);
            iconHeight = typedArray.getDimensionPixelOffset(0, 0);
            typedArray.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // 只处理左侧的drawable
        Drawable[] drawables = getCompoundDrawables();
        // Only the left drawable is resized. setCompoundDrawables below passes null for the other
        // three sides.
        if (drawables[0] != null) {
            int[] drawableSize = computeIconSize(drawables[0]);

            int drawablePadding = getCompoundDrawablePadding();
            int textWidth = (int)getPaint().measureText(getText().toString().trim());
            // 图标、间距与文字的整体宽度
            int textContent = drawableSize[0] + drawablePadding + textWidth;
            // 计算drawable.setBounds所必须的参数
            int left = (getMeasuredWidth() - textContent) / 2;
            drawables[0].setBounds(left, 0, left + drawableSize[0], drawableSize[1]);
            setCompoundDrawables(drawables[0], null, null, null);
        }
    }

    /**
     * With only one side set, the other follows the intrinsic aspect ratio with integer
     * truncation. E.g. intrinsic 48x32 with height 16 gives width 24.
     */
    private int[] computeIconSize(Drawable drawable){
        int[] size = new int[2];
        if (iconWidth == 0 && iconHeight == 0){
            size[0] = drawable.getIntrinsicWidth();
            size[1] = drawable.getIntrinsicHeight();

        }else if (iconWidth == 0 && iconHeight != 0){
            size[0] = drawable.getIntrinsicWidth() * iconHeight / drawable.getIntrinsicHeight();
            size[1] = iconHeight;

        }else if (iconWidth != 0 && iconHeight == 0){
            size[0] = iconWidth;
            size[1] = drawable.getIntrinsicHeight() * iconWidth / drawable.getIntrinsicWidth();

        }else{
            size[0] = iconWidth;
            size[1] = iconHeight;
        }
        return size;
    }
}
