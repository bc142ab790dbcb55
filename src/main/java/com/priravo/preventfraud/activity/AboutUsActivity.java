/*
 * Shows the app name and, on the next line, the version name from ApkUtils in one centered text
 * view that fills the screen. The screen keeps BaseActivity's toolbar, dialogs and float-icon
 * handling.
 */
package com.priravo.preventfraud.activity;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import com.priravo.preventfraud.R;
import com.priravo.preventfraud.util.ApkUtils;

/**
 * 关于我们页面
 */
public class AboutUsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView textView = new TextView(this);
        textView.setGravity(Gravity.CENTER);
        textView.setText(getString(R.string.app_name) + "\n版本 " + ApkUtils.getAppVersionName());
        setContentView(textView);
    }
}
