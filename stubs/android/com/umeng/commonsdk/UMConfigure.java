// A stand-in for the library Umeng common SDK (com.umeng.commonsdk), an analytics service which no
// registry serves. It does nothing but let the app's code run.
package com.umeng.commonsdk;

import android.content.Context;

public class UMConfigure {
    public static final int DEVICE_TYPE_PHONE = 1;

    private UMConfigure() {
    }

    /**
     * Sends nothing: there is no analytics service behind this stand-in.
     */
    public static void init(Context context, String appKey, String channel, int deviceType, String pushSecret) {
    }
}
