/*
 * Notified only when a share reports success.
 */
package com.priravo.preventfraud.wxapi;

import android.os.Bundle;

/**
 * 微信分享结果回调
 */
public interface WeiXinShareListener {
    void onShareComplete(Bundle bundle);
}
