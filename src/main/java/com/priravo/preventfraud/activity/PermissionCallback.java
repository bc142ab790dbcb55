package com.priravo.preventfraud.activity;

/**
 * Android 6.0权限申请回调
 */
public interface PermissionCallback {
    /**
     * 用户选择去授权
     */
    void requestPermission();

    /**
     * 用户拒绝权限
     */
    void onDenied();
}
