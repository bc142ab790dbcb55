/*
 * Answers whether the device has a connected network, using the application context through
 * ConnectivityManager.
 */
package com.priravo.preventfraud.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.priravo.preventfraud.config.MyApplication;

/**
 * 网络相关工具类
 */

public class NetworkUtil {
    /**
     * 当前是否有可用的网络连接
     */
    public static boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) MyApplication.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null)
            return false;
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network, or an active network that isn't connected yet, gives false.
        return info != null && info.isConnected();
    }
}
