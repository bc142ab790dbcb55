/*
 * Shows a progress dialog with a custom layout of a rotating image and a message, sized to its
 * content. setMessage may be called before or after creation. The text is cached and applied when
 * the layout is built, or pushed straight to the text view once that view exists.
 */
package com.priravo.preventfraud.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.priravo.preventfraud.R;

/**
 * 加载对话框
 */
public class LoadingDialog extends ProgressDialog {

    private ImageView imgView;
    private TextView message_tv;
    /**
     * The latest message, kept so text set before onCreate is not lost.
     */
    private CharSequence message;

    public LoadingDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initLayout();
    }

    /**
     * 初始化对话框UI
     */
    private void initLayout() {
        // Replaces ProgressDialog's own content with the custom layout.
        setContentView(R.layout.load_dialog);
        imgView = (ImageView) super.findViewById(R.id.img);
        message_tv = (TextView) super.findViewById(R.id.tipTextView);
        message_tv.setText(message);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.loading_animation);
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        imgView.startAnimation(animation);
        getWindow().setAttributes(lp);
    }

    /**
     * 更新提示信息
     */
    @Override
    public void setMessage(CharSequence message) {
        // The text view is null until onCreate. super.setMessage is not called, so
        // ProgressDialog's own message view is not used.
        if (message_tv != null) {
            message_tv.setText(message);
        }
        this.message = message;
    }

}
