package com.priravo.preventfraud.wxapi;

import android.graphics.Bitmap;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.io.ByteArrayOutputStream;

/**
 * 微信网页分享: 好友或朋友圈
 */
public class WeiXinShareManager {
    private static final int THUMB_SIZE = 150;

    public enum SceneType {SceneSession, SceneTimeline}

    private IWXAPI wxApi;

    public WeiXinShareManager(IWXAPI wxApi) {
        this.wxApi = wxApi;
    }

    public boolean shareWebPage(Bitmap thumb, String url, String title, String description, SceneType sceneType, String transaction) {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        WXMediaMessage message = new WXMediaMessage(webpage);
        message.title = cut(title, WXMediaMessage.TITLE_LENGTH_LIMIT / 3);
        message.description = cut(description, WXMediaMessage.DESCRIPTION_LENGTH_LIMIT / 3);
        if (thumb != null) {
            message.thumbData = thumbData(thumb);
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = transaction;
        req.message = message;
        req.scene = sceneType == SceneType.SceneSession ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
        return wxApi.sendReq(req);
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
        return text != null && text.length() > max ? text.substring(0, max) : text;
    }
}
