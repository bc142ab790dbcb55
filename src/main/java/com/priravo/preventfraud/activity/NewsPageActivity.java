/*
 * Shows one news article from the launching intent in a WebView and offers a collect toggle, a
 * text-size sheet and a share sheet. onCreate sets up the WeChat and QQ SDK handles and wires the
 * views. The WebView is configured and the article URL loaded later, in a one-shot idle handler.
 * The main view, both bottom-sheet dialogs and their buttons share one onClick. WeChat shares
 * first download the article image and send the share only once it has loaded. QQ share results
 * come back through onActivityResult, which forwards them to the same QQShareListener.
 */
package com.priravo.preventfraud.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.MessageQueue;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebBackForwardList;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.priravo.preventfraud.R;
import com.priravo.preventfraud.config.Constants;
import com.priravo.preventfraud.model.NewsInfo;
import com.priravo.preventfraud.view.CircleSlideView;
import com.priravo.preventfraud.view.DrawableTextView;
import com.priravo.preventfraud.wxapi.WeiXinShareListener;
import com.priravo.preventfraud.wxapi.WeiXinShareManager;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.ArrayList;

import org.xutils.common.util.LogUtil;

public class NewsPageActivity extends BaseActivity implements View.OnClickListener, WeiXinShareListener {

    /**
     * Read from the "NewsInfo" intent extra; it must be present, because initViews reads its title
     * at once and the idle handler and share actions read its URL, image and summary.
     */
    private NewsInfo newsInfo;
    private WebView webView;

    private Dialog shareDialog;
    private IWXAPI wxApi;
    private WeiXinShareManager weiXinShareManager;
    private com.tencent.tauth.Tencent tencentApi;
    private NewsPageActivity.QQShareListener qqListener;
    private DrawableTextView collectButton;
    private Dialog textScanDialog;
    private CircleSlideView textSizeSlider;

    /**
     * Kept only in this activity; it starts as not collected on every launch and is changed by the
     * collect button alone.
     */
    private boolean isCollected = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_page);

        //接收传入的新闻参数
        newsInfo = getIntent().getParcelableExtra("NewsInfo");

        //注册第三方分享SDK
        initShareSdks();

        //加载文本并渲染控件内容
        initViews();
    }

    private void initShareSdks() {
        //注册微信分享SDK
        wxApi = WXAPIFactory.createWXAPI(getApplicationContext(), Constants.WX_ID, false);
        // Registering the app with Constants.WX_ID lets the WeChat handle send shares;
        // weiXinShareManager wraps this handle and reports completion to onShareComplete.
        wxApi.registerApp(Constants.WX_ID);
        weiXinShareManager = new WeiXinShareManager(wxApi, this);
        //注册QQ分享SDK
        tencentApi = com.tencent.tauth.Tencent.createInstance(Constants.QQ_ID, getApplicationContext());
        // One listener instance serves both QQ share calls and the result forwarding in
        // onActivityResult.
        qqListener = new QQShareListener();
    }

    private void initViews() {
        //设置回退键
        findViewById(R.id.backIcon).setOnClickListener(this);

        //设置文本大小及分享按钮
        findViewById(R.id.newsPage_dtv_aa).setOnClickListener(this);
        findViewById(R.id.newsPage_dtv_share).setOnClickListener(this);

        //设置文本标题
        ((TextView) findViewById(R.id.newsPage_title)).setText(newsInfo.getTitle());

        //设置收藏按钮
        collectButton = (DrawableTextView) findViewById(R.id.newsPage_dtv_collect);
        collectButton.setOnClickListener(this);

        //加载文本
        webView = (WebView) findViewById(R.id.newsPage_webView);
        // WebView setup and the first page load wait until the main thread's message queue is
        // idle, not inside onCreate.
        Looper.myQueue().addIdleHandler(new WebSetupIdleHandler());
    }

    /**
     * Configures the WebView settings, installs the URL-handling client and loads the article URL
     * in one pass.
     */
    private class WebSetupIdleHandler implements MessageQueue.IdleHandler {
        @Override
        @SuppressLint("SetJavaScriptEnabled")
        public boolean queueIdle() {
            //配置webview的属性
            WebSettings settings = webView.getSettings();
            settings.setUseWideViewPort(true);//随屏幕调整网页大小
            settings.setLoadWithOverviewMode(true);//缩放网页以适应屏幕宽度
            settings.setJavaScriptEnabled(true);//支持javascript
            settings.setAllowFileAccess(false);//禁用文件访问
            settings.setCacheMode(WebSettings.LOAD_DEFAULT);//使用默认缓存策略
            settings.setJavaScriptCanOpenWindowsAutomatically(true);//支持通过JS打开新窗口
            settings.setLoadsImagesAutomatically(true);//支持自动加载图片
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);//允许HTTP与HTTPS混合内容
            }
            //启用DOM存储
            settings.setDomStorageEnabled(true);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // A non-empty URL with no hit-test result is loaded into this same WebView and
                    // reported as handled; other URLs go to the default WebViewClient behaviour.
                    if (!TextUtils.isEmpty(url) && view.getHitTestResult() == null) {
                        view.loadUrl(url);//非点击触发的跳转在当前WebView中加载
                        return true;
                    } else {
                        return super.shouldOverrideUrlLoading(view, url);
                    }
                }
            });
            webView.loadUrl(newsInfo.getUrl());
            // Returning false removes this handler from the queue, so setup and loading run only
            // once.
            return false;
        }
    }

    private StateListDrawable createCollectDrawable() {
        StateListDrawable stateListDrawable = new StateListDrawable();
        Drawable drawDark = ContextCompat.getDrawable(this, R.drawable.collect_dark);
        Drawable drawLight = ContextCompat.getDrawable(this, R.drawable.collect_light);
        // The pressed state shows the opposite icon from the resting one, previewing what a tap
        // will switch to; collected rests on the light icon and not collected on the dark one.
        if (isCollected) {
            stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, drawDark);//选择消除收藏
            stateListDrawable.addState(new int[]{-android.R.attr.state_pressed}, drawLight);
        } else {
            stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, drawLight);//选择添加收藏
            stateListDrawable.addState(new int[]{-android.R.attr.state_pressed}, drawDark);
        }

        return stateListDrawable;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The WebView is handed to BaseActivity's destroyWebView after the superclass teardown.
        destroyWebView(webView);
    }

    @Override
    public void onClick(View view) {
        // The dialog buttons register this activity too, so share and text-size actions arrive
        // here along with the page's own buttons.
        switch (view.getId()) {
            case R.id.newsPage_dtv_collect:
                // The flag is flipped before the drawable is rebuilt so the icon matches the new
                // state; e.g. the first tap sets it to true, and the button then rests on the
                // light icon.
                isCollected = !isCollected;
                collectButton.setCompoundDrawables(createCollectDrawable(), null, null, null);
                break;
            case R.id.newsPage_dtv_share://弹出分享选单
                showShareDialog();
                break;
            case R.id.backIcon:
                finish();
                break;
            case R.id.share_weChat://微信好友
                shareDialog.dismiss();
                // The share sheet is dismissed before the install check, so a missing app leaves
                // only the toast.
                if (wxApi.isWXAppInstalled()) {
                    // The share is sent only from onLoadingComplete with the loaded bitmap; if
                    // loading fails or is cancelled, nothing is shared and no message is shown.
                    ImageLoader.getInstance().loadImage(newsInfo.getImageUrl(), new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String s, View view) {

                        }

                        @Override
                        public void onLoadingFailed(String s, View view, FailReason failReason) {

                        }

                        @Override
                        public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                            // The current time in milliseconds, as a string, is passed as the last
                            // argument; SceneSession targets a single chat.
                            weiXinShareManager.shareWebPage(bitmap, newsInfo.getUrl(), newsInfo.getTitle(), newsInfo.getSummary(), WeiXinShareManager.SceneType.SceneSession, String.valueOf(System.currentTimeMillis()));
                        }

                        @Override
                        public void onLoadingCancelled(String s, View view) {

                        }
                    });
                } else {
                    Toast.makeText(this, "您尚未安装微信,不能分享", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.share_frends://朋友圈
                shareDialog.dismiss();
                if (wxApi.isWXAppInstalled()) {
                    ImageLoader.getInstance().loadImage(newsInfo.getImageUrl(), new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String s, View view) {

                        }

                        @Override
                        public void onLoadingFailed(String s, View view, FailReason failReason) {

                        }

                        @Override
                        public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                            // Same flow as the chat share, but with SceneTimeline as the target.
                            weiXinShareManager.shareWebPage(bitmap, newsInfo.getUrl(), newsInfo.getTitle(), newsInfo.getSummary(), WeiXinShareManager.SceneType.SceneTimeline, String.valueOf(System.currentTimeMillis()));
                        }

                        @Override
                        public void onLoadingCancelled(String s, View view) {

                        }
                    });
                } else {
                    Toast.makeText(this, "您尚未安装微信,不能分享", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.share_qq://QQ好友
                shareDialog.dismiss();
                if (tencentApi.isQQInstalled(this)) {
                    // The summary is cut to 40 characters for a QQ share, and the app name comes
                    // from the string resources.
                    shareToQQ(newsInfo.getUrl(), newsInfo.getTitle(), truncateText(newsInfo.getSummary(), 40), newsInfo.getImageUrl(), getResources().getString(R.string.app_name));
                } else {
                    Toast.makeText(this, "您尚未安装QQ,不能分享", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.share_zone://QQ空间
                shareDialog.dismiss();
                if (tencentApi.isQQInstalled(this)) {
                    // QZone takes a list of image URLs, so the single article image is wrapped in
                    // a one-item list, and the summary is cut to 600 characters.
                    ArrayList<String> imageList = new ArrayList<>(1);
                    imageList.add(newsInfo.getImageUrl());
                    shareToQZone(newsInfo.getTitle(), truncateText(newsInfo.getSummary(), 600), newsInfo.getUrl(), imageList);
                } else {
                    Toast.makeText(this, "您尚未安装QQ,不能分享", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.share_cancel:
                shareDialog.dismiss();
                break;
            case R.id.newsPage_dtv_aa://弹出文本调整选单
                showTextScanDialog();
                break;
            case R.id.textScan_decrease://文本缩小
                // These buttons exist only inside the text-size dialog, so textSizeSlider is
                // already set when they fire; the slider's zoom value becomes the WebView text
                // zoom.
                textSizeSlider.decrease();
                webView.getSettings().setTextZoom(textSizeSlider.getTextZoom());
                break;
            case R.id.textScan_increase://文本放大
                textSizeSlider.increase();
                webView.getSettings().setTextZoom(textSizeSlider.getTextZoom());
                break;
            default:
                break;
        }
    }

    private String truncateText(String content, int limit) {
        // Cuts the text to its first limit chars, e.g. a 50-char summary with limit 40 keeps chars
        // 0 to 39; shorter or null content is returned as is.
        if (content != null && content.length() > limit) {
            return content.substring(0, limit);
        }
        return content;
    }

    /**
     * 显示字体大小变化选单
     */
    private void showTextScanDialog() {
        // The dialog is built on the first call and reused after that, so the slider keeps its
        // position between openings.
        if (textScanDialog != null) {
            textScanDialog.show();
        } else {
            textScanDialog = new Dialog(this, R.style.ActionSheetTheme);
            View dialogView = View.inflate(this, R.layout.dialog_text_scan, null);
            dialogView.findViewById(R.id.textScan_decrease).setOnClickListener(this);
            dialogView.findViewById(R.id.textScan_increase).setOnClickListener(this);
            textSizeSlider = (CircleSlideView) dialogView.findViewById(R.id.textScan_slideView);
            textSizeSlider.setOnSlideListener(new CircleSlideView.OnSlideListener() {
                @Override
                public void onProgressChanged(float balancedX, int degrees) {

                }

                @Override
                public void onSlideStop(float balancedX, int degrees) {
                    // Only the end of a slide changes the page; the degrees value is passed
                    // straight to setTextZoom as the percentage, and progress during the drag is
                    // ignored.
                    webView.getSettings().setTextZoom(degrees);
                }
            });
            textScanDialog.setContentView(dialogView);
            Window dialogWindow = textScanDialog.getWindow();
            dialogWindow.setGravity(Gravity.BOTTOM);//设置在底部
            dialogWindow.setWindowAnimations(R.style.ActionSheetAnim);
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics); // 获取屏幕尺寸
            // The dialog window is widened to the full screen width from the display metrics, and
            // gravity keeps it at the bottom edge.
            lp.width = metrics.widthPixels; // 宽度设置为屏幕宽度
            dialogWindow.setAttributes(lp);
            textScanDialog.show();
        }
    }

    /**
     * 显示分享选单
     */
    private void showShareDialog() {
        if (shareDialog != null) {
            shareDialog.show();
        } else {
            shareDialog = new Dialog(this, R.style.ActionSheetTheme);
            View dialogView = View.inflate(this, R.layout.dialog_share, null);
            dialogView.findViewById(R.id.share_weChat).setOnClickListener(this);
            dialogView.findViewById(R.id.share_frends).setOnClickListener(this);
            dialogView.findViewById(R.id.share_qq).setOnClickListener(this);
            dialogView.findViewById(R.id.share_zone).setOnClickListener(this);
            dialogView.findViewById(R.id.share_cancel).setOnClickListener(this);
            shareDialog.setContentView(dialogView);
            // Touches outside the sheet don't close it, so it closes through cancel, a share
            // choice or the back key.
            shareDialog.setCanceledOnTouchOutside(false);
            Window dialogWindow = shareDialog.getWindow();
            dialogWindow.setGravity(Gravity.BOTTOM);//设置在底部
            dialogWindow.setWindowAnimations(R.style.ActionSheetAnim);
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics); // 获取屏幕尺寸
            lp.width = metrics.widthPixels; // 宽度设置为屏幕宽度
            dialogWindow.setAttributes(lp);
            shareDialog.show();
        }
    }

    @Override
    public void onShareComplete(Bundle bundle) {
        // Called through WeiXinShareListener; a finished WeChat share only writes a debug log.
        LogUtil.d("微信分享成功");
    }

    @Override
    public void onBackPressed() {
        //如果当前WebView跳转到了相关链接的网页,则继续返回WebView
        if (webView.hasFocusable() && webView.canGoBack()) {
            // Example: with history [about:blank, article] and current index 1, item 0 is
            // about:blank, so the activity handles back instead of going back to the blank page.
            WebBackForwardList history = webView.copyBackForwardList();
            if (history.getItemAtIndex(history.getCurrentIndex() - 1).getUrl().equals("about:blank")) {
                super.onBackPressed();
            } else {
                webView.goBack();
            }
        } else {
            super.onBackPressed();
        }
    }

    private void shareToQQ(String targetUrl, String title, String summary, String imageUrl, String appName) {
        Bundle bundle = new Bundle();
        // Parameters go in a Bundle under the keys the Tencent share call reads, and the result is
        // reported to qqListener.
        bundle.putInt("req_type", 1);
        bundle.putString("title", title);
        bundle.putString("summary", summary);
        bundle.putString("targetUrl", targetUrl);
        bundle.putString("imageUrl", imageUrl);
        bundle.putString("appName", appName);
        tencentApi.shareToQQ(this, bundle, qqListener);
    }

    public void shareToQZone(String title, String description, String targetUrl, ArrayList<String> imageUrlList) {
        Bundle bundle = new Bundle();
        bundle.putInt("req_type", 1);
        bundle.putString("title", title);
        bundle.putString("summary", description);
        bundle.putString("targetUrl", targetUrl);
        // Unlike shareToQQ, imageUrl here holds a string list, not a single string.
        bundle.putStringArrayList("imageUrl", imageUrlList);
        tencentApi.shareToQzone(this, bundle, qqListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result is passed to both Tencent result handlers with qqListener, which is how QQ
        // share outcomes reach this activity.
        if (tencentApi != null) {
            com.tencent.tauth.Tencent.onActivityResultData(requestCode, resultCode, data, qqListener);
            com.tencent.tauth.Tencent.handleResultData(data, qqListener);
        }
    }

    private class QQShareListener implements com.tencent.tauth.IUiListener {

        @Override
        public void onCancel() {

        }

        @Override
        public void onError(com.tencent.tauth.UiError uiError) {
            // Of the three outcomes only an error is shown to the user, as a toast with the SDK's
            // message; cancel and success stay silent.
            Toast.makeText(NewsPageActivity.this, uiError.errorMessage, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onComplete(Object o) {

        }
    }
}
