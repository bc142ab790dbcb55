/*
 * Fetches a verification-code image by posting the stored IMEI to the server, saves it in the
 * images cache directory and decodes it into a Bitmap for the caller. The returned Cancelable lets
 * the caller abort the request. Results reach an optional VerifyCodeCallback, and nothing is
 * reported when it is null.
 */
package com.priravo.preventfraud.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.priravo.preventfraud.api.ServerApi;
import com.priravo.preventfraud.config.CachePaths;
import com.priravo.preventfraud.contentProvider.PreferenceHelper;

import java.io.File;

import org.xutils.common.Callback;
import org.xutils.common.task.PriorityExecutor;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * 获取验证码工具类
 */

public class VerifyCodeLoader {

    public interface VerifyCodeCallback {
        void onStart();

        void onSuccess(Bitmap bitmap);

        void onError(String msg);

        void onCancelled();
    }

    public static Callback.Cancelable requestVerifyCode(final VerifyCodeCallback callback) {
        RequestParams params = new RequestParams(ServerApi.SERVER_URL + "/report/v/getCheckCode");
        params.addBodyParameter("imei", PreferenceHelper.getValueAsString("imei", "string"));
        // Every request writes the same file name, so a new image replaces the previous one.
        params.setSaveFilePath(CachePaths.imagesDir + "verifyCode.png");
        params.setExecutor(new PriorityExecutor(2, true));
        params.setCancelFast(true);
        return x.http().post(params, new Callback.CommonCallback<File>() {
            @Override
            public void onSuccess(File result) {
                if (callback != null) {
                    // BitmapFactory returns null when the file is not a decodable image, so
                    // onSuccess can receive null.
                    Bitmap bitmap = BitmapFactory.decodeFile(result.getAbsolutePath());
                    callback.onSuccess(bitmap);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // Only the exception's message is passed on, and it may be null.
                if (callback != null)
                    callback.onError(ex.getMessage());
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                if (callback != null)
                    callback.onCancelled();
            }

            @Override
            public void onFinished() {
                if (callback != null)
                    callback.onStart();
            }
        });
    }
}
