/*
 * Wraps PackageManager, ActivityManager, UsageStatsManager and AppOpsManager calls used to inspect
 * installed apps, install a downloaded APK and find the foreground package. Most methods take
 * their context from MyApplication.getInstance(), so the application singleton must exist before
 * they run. The task and install helpers instead take the caller's context. App details are packed
 * into ApkBaseInfo objects holding package name, version name, display label and an MD5 of the
 * first signing certificate. Foreground detection picks usage statistics or running tasks by API
 * level and returns an empty string when it cannot answer.
 */
package com.priravo.preventfraud.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Process;
import android.support.v4.content.FileProvider;

import com.priravo.preventfraud.config.MyApplication;
import com.priravo.preventfraud.model.ApkBaseInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * APK相关工具类
 */

public class ApkUtils {
    /**
     * 将APP提至前台
     */
    public static void bringAppToFront(Context context) {
        // Scans at most 100 running tasks and moves every task whose top activity belongs to this
        // app to the front, so more than one task can be brought forward.
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> appTaskList = activityManager.getRunningTasks(100);
        for (ActivityManager.RunningTaskInfo info : appTaskList) {
            String pkgName = info.topActivity.getPackageName();
            if (pkgName.equals(context.getPackageName())) {
                activityManager.moveTaskToFront(info.id, 0);
            }
        }
    }

    /**
     * 安装APK
     */
    public static void installApk(Activity activity, File apkFile) {
        // NEW_TASK is set so the installer screen opens as its own task.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri contentUri = FileProvider.getUriForFile(activity, "com.priravo.preventfraud.fileprovider", apkFile);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
        } else {
            // Older releases accept a plain file URI.
            intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
        }
        activity.startActivity(intent);
    }

    /**
     * 获取APK信息
     *
     * @param packageName 包名
     */
    public static ApkBaseInfo getApkInfo(String packageName) {
        PackageManager pm = MyApplication.getInstance().getPackageManager();
        ApkBaseInfo apkBaseInfo = new ApkBaseInfo();
        try {
            // Signatures are requested so the certificate hash can be built.
            PackageInfo packageInfo = pm.getPackageInfo(packageName,
                    PackageManager.GET_SIGNATURES | PackageManager.GET_CONFIGURATIONS);
            // System apps yield null instead of an object, so callers must check the result for
            // null.
            if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0)
                return null;

            // Only the first signer is hashed, so a package with several signers is identified by
            // signatures[0] alone.
            apkBaseInfo.setSignatureMd5(StringUtils.md5(packageInfo.signatures[0].toByteArray()));
            apkBaseInfo.setPackageName(packageName);
            apkBaseInfo.setVersionName(packageInfo.versionName);
            // A labelRes of 0 means the label is not a resource reference, so PackageManager's
            // label is used. Otherwise the string is read from the target app's own resources.
            int resId = packageInfo.applicationInfo.labelRes;
            if (resId == 0)
                apkBaseInfo.setAppName(pm.getApplicationLabel(packageInfo.applicationInfo).toString());
            else {
                final String appName = pm.getResourcesForApplication(packageInfo.packageName).getString(resId);
                apkBaseInfo.setAppName(appName);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // When the package is not found the exception is only logged, and the returned object
            // keeps whatever fields were set before it, possibly none.
            e.printStackTrace();
        }
        return apkBaseInfo;
    }

    /**
     * 获取已安装非系统APK信息
     */
    public static List<ApkBaseInfo> getInstalledApkList() {
        List<ApkBaseInfo> apkList = new ArrayList<>();
        PackageManager pm = MyApplication.getInstance().getPackageManager();
        // One call lists every installed package with signature data, and the loop then keeps the
        // non-system ones.
        List<PackageInfo> packageInfos = pm.getInstalledPackages(PackageManager.GET_SIGNATURES | PackageManager.GET_CONFIGURATIONS);

        for (PackageInfo packageInfo : packageInfos) {
            // Skip system apps
            if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0)
                continue;

            ApkBaseInfo apkBaseInfo = new ApkBaseInfo();
            apkBaseInfo.setPackageName(packageInfo.packageName);
            apkBaseInfo.setVersionName(packageInfo.versionName);
            apkBaseInfo.setSignatureMd5(StringUtils.md5(packageInfo.signatures[0].toByteArray()));
            // Unlike getApkInfo, each list entry also carries sourceDir, the path of the installed
            // APK file.
            apkBaseInfo.setApkPath(packageInfo.applicationInfo.sourceDir);
            int resId = packageInfo.applicationInfo.labelRes;
            if (resId == 0)
                apkBaseInfo.setAppName(pm.getApplicationLabel(packageInfo.applicationInfo).toString());
            else {
                // A failed resource lookup leaves the app name unset, but the entry is still added
                // to the list.
                try {
                    final String appName = pm.getResourcesForApplication(packageInfo.packageName).getString(resId);
                    apkBaseInfo.setAppName(appName);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
            apkList.add(apkBaseInfo);
        }
        return apkList;
    }

    /**
     * 获取栈顶包名
     */
    public static String getTopPackageName() {
        // On API 21 and above the result stays empty unless the usage-stats app op is allowed for
        // this app.
        String currentTopPackageName = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (hasUsageStatsPermission())
                currentTopPackageName = getTopPackageNameFromUsageStats(MyApplication.getInstance());
        } else
            currentTopPackageName = getTopPackageNameLegacy(MyApplication.getInstance());
        return currentTopPackageName;
    }

    private static boolean hasUsageStatsPermission() {
        AppOpsManager appOps = (AppOpsManager) MyApplication.getInstance().getSystemService(Context.APP_OPS_SERVICE);
        // Below Lollipop the mode is -1, which never equals MODE_ALLOWED, so the check reports
        // false.
        int mode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                ? appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(),
                MyApplication.getInstance().getPackageName()) : -1;
        return (mode == AppOpsManager.MODE_ALLOWED);
    }

    private static String getTopPackageNameFromUsageStats(Context context) {
        String currentTopPackageName = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            UsageStatsManager mUsageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
            // The query covers the last 1000 * 1000 ms, about 16.7 minutes, in daily buckets.
            long time = System.currentTimeMillis();
            List<UsageStats> stats = mUsageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY,
                    time - 1000 * 1000, time);

            if (stats != null) {
                // Keying by last-used time lets lastKey pick the most recently used package. Two
                // entries with the same timestamp collapse to the one put last. If nothing was
                // used in the window, the result stays empty.
                SortedMap<Long, UsageStats> usageStatsMap = new TreeMap<>();
                for (UsageStats usageStats : stats) {
                    usageStatsMap.put(usageStats.getLastTimeUsed(), usageStats);
                }
                if (!usageStatsMap.isEmpty())
                    currentTopPackageName = usageStatsMap.get(usageStatsMap.lastKey()).getPackageName();
            }
        } else {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> runningTaskInfos = activityManager.getRunningTasks(1);
            ComponentName componentName = runningTaskInfos.get(0).topActivity;
            currentTopPackageName = componentName.getPackageName();
        }
        return currentTopPackageName;
    }

    @SuppressWarnings("deprecation")
    private static String getTopPackageNameLegacy(Context context) {
        // Asks for a single running task and returns the package of its top activity.
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> runningTaskInfos = activityManager.getRunningTasks(1);
        ComponentName componentName = runningTaskInfos.get(0).topActivity;
        return componentName.getPackageName();
    }

    /**
     * 获取本APP版本名
     */
    public static String getAppVersionName() {
        Context context = MyApplication.getInstance();
        try {
            // Returns this app's versionName, or an empty string if the lookup throws.
            PackageInfo packageInfo = context.getPackageManager().
                    getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }
}
