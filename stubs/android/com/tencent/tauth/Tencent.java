// A stand-in for the library Tencent QQ SDK (com.tencent.tauth), the QQ share service, which no registry
// serves. It only lets the app's code run: it tells whether the QQ app is installed, hands a share to
// the QQ app as plain text, and reports through IUiListener.onError a share that it cannot hand on.
package com.tencent.tauth;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

public class Tencent {
    private static final String QQ_PACKAGE = "com.tencent.mobileqq";

    private Tencent() {
    }

    //The app id is not needed: this stand-in registers with no service.
    public static Tencent createInstance(String appId, Context context) {
        return new Tencent();
    }

    public boolean isQQInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(QQ_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        share(activity, params, listener);
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        share(activity, params, listener);
    }

    //Sends the title, summary and link to the QQ app; the outcome of the share is not reported back.
    private void share(Activity activity, Bundle params, IUiListener listener) {
        StringBuilder text = new StringBuilder();
        for (String key : new String[]{"title", "summary", "targetUrl"}) {
            String value = params.getString(key);
            if (!TextUtils.isEmpty(value)) {
                text.append(text.length() > 0 ? "\n" : "").append(value);
            }
        }
        Intent intent = new Intent(Intent.ACTION_SEND).setPackage(QQ_PACKAGE).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, params.getString("title"))
                .putExtra(Intent.EXTRA_TEXT, text.toString());
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            if (listener != null) {
                listener.onError(new UiError(-1, "QQ cannot take this share", e.getMessage()));
            }
        }
    }

    //No result comes back from the QQ app to this stand-in, so there is nothing to hand on.
    public static void onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
    }

    /**
     * The body is empty, so the listener is never called here. The SDK instead passes the returned
     * data on to the listener.
     */
    public static void handleResultData(Intent data, IUiListener listener) {
    }
}
