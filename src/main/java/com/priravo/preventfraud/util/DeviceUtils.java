/*
 * Returns a device identifier string for this phone, or an empty string when the phone-state
 * permission is missing or no TelephonyManager is available.
 */
package com.priravo.preventfraud.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;

import com.priravo.preventfraud.config.MyApplication;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 获取设备唯一标识工具类
 */
public class DeviceUtils {
    @SuppressLint("HardwareIds")
    public static String getDeviceImei() {
        Context context = MyApplication.getInstance();
        if (ActivityCompat.checkSelfPermission(context,
                Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return "";
        }
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return "";
        }
        // Later sources override earlier ones. The order is the default device ID, then slot 0 on
        // API 23+ unless it is null or equals the excluded literal, then the system property read
        // through reflection.
        String deviceId = tm.getDeviceId();
        // 优先使用卡槽0的设备ID
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String id = tm.getDeviceId(0);
            if (id != null && !id.equals("000000000000000")) {
                deviceId = id;
            }
        }
        // 若系统属性ril.gsm.imei有值，则取其中第一个IMEI
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method getMethod = clazz.getMethod("get", String.class, String.class);
            // A non-empty comma-separated value such as "A,B" yields "A". Reflection failures are
            // logged and the earlier value is kept.
            Object result = getMethod.invoke(null, "ril.gsm.imei", "");
            if (result != null && ((String) result).length() > 0) {
                deviceId = ((String) result).split(",")[0];
            }
        } catch (ClassNotFoundException
                | NoSuchMethodException
                | IllegalAccessException
                | InvocationTargetException e) {
            e.printStackTrace();
        }
        // A null ID at the end becomes an empty string.
        return deviceId == null ? "" : deviceId;
    }
}
