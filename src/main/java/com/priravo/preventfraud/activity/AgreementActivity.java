/*
 * Shows the agreement page bundled in the app assets in a full-screen WebView that is built in
 * code, with the toolbar and vertical scrollbar turned off. The WebView is handed to
 * destroyWebView before the base class's onDestroy runs.
 */
package com.priravo.preventfraud.activity;

import android.os.Bundle;
import android.webkit.WebView;
import android.widget.FrameLayout;

/**
 * 使用协议页面
 */
public class AgreementActivity extends BaseActivity {
    WebView webView;

    /**
     * Returning false hides the base class toolbar, so the WebView fills the whole screen.
     */
    @Override
    protected boolean shouldShowToolbar() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(params);
        webView.setVerticalScrollBarEnabled(false);
        setContentView(webView);
        webView.loadUrl("file:///android_asset/agreement.html");
    }

    @Override
    protected void onDestroy() {
        destroyWebView(webView);
        super.onDestroy();
    }

}
