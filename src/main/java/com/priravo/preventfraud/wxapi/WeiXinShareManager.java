/*
 * Shares a web page to a WeChat chat or to Moments. shareWebPage builds the message and records
 * this object in a static slot. When WeChat answers, WXEntryActivity calls handleIntent, the SDK
 * calls onResp on the recorded object, the slot is cleared, and the listener hears only of
 * success. Only one share can be pending at a time.
 */
package com.priravo.preventfraud.wxapi;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import java.io.ByteArrayOutputStream;

/**
 * 微信网页分享: 好友或朋友圈. 微信把分享结果交给 WXEntryActivity, 再由它交回发出分享的这个对象.
 */
public class WeiXinShareManager implements IWXAPIEventHandler {
    /**
     * Thumbnail edge length in pixels; thumbData scales to a square of this size.
     */
    private static final int THUMB_SIZE = 150;

    public enum SceneType {SceneSession, SceneTimeline}

    /**
     * 等待微信回复的分享
     */
    private static WeiXinShareManager waiting;

    private IWXAPI wxApi;
    private WeiXinShareListener listener;

    public WeiXinShareManager(IWXAPI wxApi, WeiXinShareListener listener) {
        this.wxApi = wxApi;
        this.listener = listener;
    }

    /**
     * 把微信的回复交给等待它的分享
     */
    static boolean handleIntent(Intent intent) {
        // Returns false when no share is waiting, and otherwise whatever the SDK returns for the
        // intent.
        return waiting != null && waiting.wxApi.handleIntent(intent, waiting);
    }

    public boolean shareWebPage(Bitmap thumb, String url, String title, String description, SceneType sceneType, String transaction) {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        WXMediaMessage message = new WXMediaMessage(webpage);
        // Dividing the limit by three keeps even text made of three-byte UTF-8 characters, such as
        // Chinese, within a byte limit.
        message.title = cut(title, WXMediaMessage.TITLE_LENGTH_LIMIT / 3);
        message.description = cut(description, WXMediaMessage.DESCRIPTION_LENGTH_LIMIT / 3);
        if (thumb != null) {
            message.thumbData = thumbData(thumb);
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = transaction;
        req.message = message;
        req.scene = sceneType == SceneType.SceneSession ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
        // Recorded before sendReq, so a reply can find this object however soon it arrives.
        waiting = this;
        return wxApi.sendReq(req);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // Cleared for every reply, including cancel and failure, so this share stops waiting
        // whatever the result.
        waiting = null;
        if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
            Bundle bundle = new Bundle();
            resp.toBundle(bundle);
            listener.onShareComplete(bundle);
        }
    }

    /**
     * 缩略图缩放并压缩到SDK的大小限制以内
     */
    private static byte[] thumbData(Bitmap bitmap) {
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, THUMB_SIZE, THUMB_SIZE, true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int quality = 90;
        do {
            out.reset();
            scaled.compress(Bitmap.CompressFormat.JPEG, quality, out);
            quality -= 10;
        } while (out.size() > WXMediaMessage.THUMB_LENGTH_LIMIT && quality > 0);
        return out.toByteArray();
    }

    private static String cut(String text, int max) {
        // Null passes through, and text at or under max is returned as is.
        return text != null && text.length() > max ? text.substring(0, max) : text;
    }
}
