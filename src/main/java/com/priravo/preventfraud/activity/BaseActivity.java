/*
 * Base class for every screen. It hides the support action bar when a subclass says so, and asks
 * to hide the float when a screen without a float icon stops. It also wraps CommonDialog in
 * confirm, message and input forms that report back through PermissionCallback or a
 * ResultListener, keeps one reusable LoadingDialog per activity, and tears down WebViews.
 */
package com.priravo.preventfraud.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.priravo.preventfraud.R;
import com.priravo.preventfraud.broadcast.BroadcastRegistry;
import com.priravo.preventfraud.config.Constants;
import com.priravo.preventfraud.view.CommonDialog;
import com.priravo.preventfraud.view.LoadingDialog;

/**
 * 所有界面的基类: 标题栏, 通用对话框和加载对话框
 */
public class BaseActivity extends AppCompatActivity {
    /**
     * Created on first use and reused afterwards, so repeated showLoadingDialog calls change the
     * message of one dialog instead of stacking new ones.
     */
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        // A missing action bar, as with a NoActionBar theme, needs nothing hidden; the bar is
        // hidden only when a subclass overrides shouldShowToolbar to return false.
        if (actionBar != null && !shouldShowToolbar()) {
            actionBar.hide();
        }
    }

    /**
     * 是否显示标题栏, 子类返回false时隐藏
     */
    protected boolean shouldShowToolbar() {
        return true;
    }

    /**
     * 是否允许悬浮图标: 返回false的界面切到后台时不显示悬浮球
     */
    protected boolean isFloatIconEnabled() {
        return true;
    }

    @Override
    protected void onStop() {
        // MyApplication shows the float when the app goes to the background; screens without the
        // float icon hide it again.
        super.onStop();
        // super.onStop runs first, so the hide broadcast is sent after the activity has stopped.
        if (!isFloatIconEnabled()) {
            BroadcastRegistry.getInstance().sendBroadcast(new Intent(Constants.ACTION_HIND_FLOAT));
        }
    }

    /**
     * 确认对话框: 确定调用requestPermission, 取消调用onDenied
     */
    public void showConfirmDialog(String content, String title, PermissionCallback callback) {
        showConfirmDialog("确定", "取消", content, title, callback);
    }

    /**
     * Any result that isn't OK, including cancel, goes to onDenied. The callback is used without a
     * null check, so callers of both overloads must pass one.
     */
    public void showConfirmDialog(String confirm, String cancel, String content, String title, final PermissionCallback callback) {
        new CommonDialog(this, R.style.common_login_dialog, content, new CommonDialog.ResultListener() {
            @Override
            public void onResult(Dialog dialog, boolean isOk, String text) {
                if (isOk) {
                    callback.requestPermission();
                } else {
                    callback.onDenied();
                }
            }
        }, true).setSubmitText(confirm).setCancelText(cancel).setTitleText(title).show();
    }

    /**
     * 单按钮提示对话框, 点击按钮时调用callback的requestPermission
     */
    public void showMessageDialog(String button, String content, String title, final PermissionCallback callback) {
        new CommonDialog(this, R.style.common_login_dialog, content, new CommonDialog.ResultListener() {
            @Override
            public void onResult(Dialog dialog, boolean isOk, String text) {
                // Only the OK result is handled and a null callback is allowed, so the dialog can
                // serve as a plain notice.
                if (isOk && callback != null) {
                    callback.requestPermission();
                }
            }
        }, true, true).setSubmitText(button).setTitleText(title).show();
    }

    /**
     * 输入对话框, presetText为输入框的初始内容
     */
    public void showInputDialog(String submit, String cancel, String title, String presetText, CommonDialog.ResultListener listener) {
        // The listener gets the dialog, the OK flag and the text, so the caller reads the entered
        // value in onResult.
        new CommonDialog(this, R.style.common_login_dialog, presetText, listener, false)
                .setSubmitText(submit).setCancelText(cancel).setTitleText(title).show();
    }

    public void showLoadingDialog(String message) {
        // The message is set on every call, so a dialog that is already showing just updates its
        // text.
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
        }
        loadingDialog.setMessage(message);
        loadingDialog.show();
    }

    public void dismissLoadingDialog() {
        // Safe to call when no loading dialog was ever created or it is already closed.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * 释放WebView, 先从父布局移除再销毁
     */
    protected void destroyWebView(WebView webView) {
        if (webView == null) {
            return;
        }
        // The WebView is taken out of its parent before destroy, because a WebView still attached
        // to the view hierarchy must not be destroyed; stopLoading and removeAllViews come first
        // so no page work runs on a destroyed view.
        if (webView.getParent() instanceof ViewGroup) {
            ((ViewGroup) webView.getParent()).removeView(webView);
        }
        webView.stopLoading();
        webView.removeAllViews();
        webView.destroy();
    }
}
