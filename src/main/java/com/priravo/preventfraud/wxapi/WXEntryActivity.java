/*
 * Receives WeChat's callback after a share, hands the intent to WeiXinShareManager, and closes at
 * once without showing anything.
 */
package com.priravo.preventfraud.wxapi;

import android.app.Activity;
import android.os.Bundle;

/**
 * 微信回调页: 微信在分享之后打开 <包名>.wxapi.WXEntryActivity, 这里把回复交给发出分享的 WeiXinShareManager
 */
public class WXEntryActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before finish, so the reply reaches the waiting share before the activity goes
        // away.
        WeiXinShareManager.handleIntent(getIntent());
        finish();
    }
}
