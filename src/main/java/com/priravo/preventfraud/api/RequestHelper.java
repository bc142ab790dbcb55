/*
 * Wraps the xUtils asynchronous POST so that callers get a simpler four-method callback, with the
 * response body as a String and any error reduced to its message text. send hands the request to
 * xUtils, then calls onStart and returns the handle that can cancel the request. xUtils later
 * reports success or error and then finish. A cancellation is only logged and is never passed on
 * to the caller's callback.
 */
package com.priravo.preventfraud.api;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;

public class RequestHelper {

    /**
     * Every callback use is null-checked, so a null callback sends the request without notifying
     * anyone.
     */
    public static Callback.Cancelable send(RequestParams params, RequestCallback callback) {
        Callback.Cancelable cancelable = org.xutils.x.http().post(params, new Callback.CommonCallback<String>() {

            @Override
            public void onSuccess(String result) {
                if (callback != null) {
                    callback.onSuccess(result);
                }
            }

            @Override
            public void onError(Throwable t, boolean isOnCallback) {
                if (callback != null) {
                    callback.onError(t.getMessage());
                }
            }

            @Override
            public void onCancelled(Callback.CancelledException e) {
                org.xutils.common.util.LogUtil.d("canceled request:" + e.getMessage());
            }

            @Override
            public void onFinished() {
                if (callback != null) {
                    callback.onFinished();
                }
            }
        });
        // onStart runs after post has already queued the request, so it cannot change what is
        // sent.
        if (callback != null) {
            callback.onStart();
        }
        return cancelable;
    }

    public interface RequestCallback {
        void onSuccess(String result);

        void onError(String errMsg);

        void onFinished();

        void onStart();
    }
}
