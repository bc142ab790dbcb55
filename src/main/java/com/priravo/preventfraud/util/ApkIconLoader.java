/*
 * Reads an app's icon straight from its package file and caches it in memory by path, for lists
 * that show scanned apps. Only the map is locked, so a slow load never blocks other callers.
 */
package com.priravo.preventfraud.util;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import com.priravo.preventfraud.config.MyApplication;

import java.util.HashMap;
import java.util.Map;

/**
 * 从安装包读取APP图标,读过的图标按路径缓存
 */

public class ApkIconLoader {
    private final Map<String, Drawable> icons = new HashMap<>();

    /**
     * 可在后台线程调用;路径为空或无法解析时返回null
     */
    public Drawable loadIcon(String apkPath) {
        if (apkPath == null)
            return null;
        // Lookup and insert are locked separately, so two threads may both load the same path; the
        // later put replaces the earlier icon.
        synchronized (icons) {
            if (icons.containsKey(apkPath))
                return icons.get(apkPath);
        }
        PackageManager pm = MyApplication.getInstance().getPackageManager();
        PackageInfo info = pm.getPackageArchiveInfo(apkPath, 0);
        // A failed parse isn't cached, so the next call for that path tries again.
        if (info == null || info.applicationInfo == null)
            return null;
        ApplicationInfo appInfo = info.applicationInfo;
        // Both source paths must point at the archive for loadIcon to read the icon from the
        // file's resources.
        appInfo.sourceDir = apkPath;
        appInfo.publicSourceDir = apkPath;
        Drawable icon = appInfo.loadIcon(pm);
        synchronized (icons) {
            icons.put(apkPath, icon);
        }
        return icon;
    }
}
