package com.priravo.preventfraud.http;

import org.xutils.common.Callback;
import org.xutils.common.util.LogUtil;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class HttpUtil {

    public interface RequestListener {
        void onSuccess(String result);

        void onFailure(String msg);

        void onComplete();

        void onSendBefore();
    }

    public static Callback.Cancelable post(RequestParams params, final RequestListener listener) {
        Callback.Cancelable cancelable = x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                if (listener != null) {
                    listener.onSuccess(result);
                }
            }

            @Override
            public void onError(Throwable throwable, boolean isOnCallback) {
                if (listener != null) {
                    listener.onFailure(throwable.getMessage());
                }
            }

            @Override
            public void onCancelled(CancelledException e) {
                LogUtil.d("canceled request:" + e.getMessage());
            }

            @Override
            public void onFinished() {
                if (listener != null) {
                    listener.onComplete();
                }
            }
        });
        if (listener != null) {
            listener.onSendBefore();
        }
        return cancelable;
    }
}
