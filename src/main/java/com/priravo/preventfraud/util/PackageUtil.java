package com.priravo.preventfraud.util;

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
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.util.Log;

import com.priravo.preventfraud.config.MyApplication;
import com.priravo.preventfraud.model.ApkBaseInfo;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class PackageUtil {
    private static final String TAG = "PackageUtil";

    /**
     * 启动其他App
     *
     * @param packageName
     */
    public static void startOtherApp(String packageName) {
        PackageManager pm = MyApplication.getInstance().getPackageManager();
        PackageInfo packageInfo = null;

        try {
            packageInfo = pm.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (packageInfo == null) {
            return;
        }

        /* 通过getPackageManager()的queryIntentActivities方法遍历 */
        Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null);
        resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        resolveIntent.setPackage(packageInfo.packageName);

        List<ResolveInfo> apps = pm.queryIntentActivities(resolveIntent, 0);

        ResolveInfo ri = null;
        try {
            ri = apps.iterator().next();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (ri != null) {
            String mainActivityName = ri.activityInfo.name;
        /* 直接通过类名启动Activity */
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        /* 设置ComponentName参数1:packagename参数2:MainActivity路径 */
            ComponentName componentName = new ComponentName(packageName, mainActivityName);
            intent.setComponent(componentName);
            MyApplication.getInstance().startActivity(intent);
        }
    }

    public static void wakeupApp(Context ctx) {
        ActivityManager activityManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskList = activityManager.getRunningTasks(100);
        for (ActivityManager.RunningTaskInfo taskInfo : taskList) {
            if (taskInfo.topActivity.getPackageName().equals(ctx.getPackageName())) {
                activityManager.moveTaskToFront(taskInfo.id, 0);
            }
        }
    }

    /**
     * 检测指定应用是否已安装
     *
     * @param packageName
     * @return
     */
    public static boolean isAvilible(String packageName) {
        PackageManager packageManager = MyApplication.getInstance().getPackageManager();
        boolean isAvilible = true;
        try {
            packageManager.getPackageInfo(packageName, 0);
        } catch (NameNotFoundException e) {
            isAvilible = false;
        }
        return isAvilible;
    }

    public static void installApk(Context context, File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri uri = FileProvider.getUriForFile(context, "com.priravo.antifraud.fileprovider", file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        }

        context.startActivity(intent);
    }

    /**
     * 根据安装包的绝对路径获取apk基本信息
     *
     * @param apkPath
     * @return
     */
    public static ApkBaseInfo getApkInfo(String apkPath) {
        ApkBaseInfo apkInfo = new ApkBaseInfo();
        try {
            PackageManager packageManager = MyApplication.getInstance().getPackageManager();
            PackageInfo info = packageManager.getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
            if (info != null) {
                apkInfo.setPackageName(info.packageName);
                apkInfo.setVersionName(info.versionName);
                int labelResId = info.applicationInfo.labelRes;
                // The archive need not be installed, so its resources are read from the file.
                info.applicationInfo.sourceDir = apkPath;
                info.applicationInfo.publicSourceDir = apkPath;
                if (labelResId == 0) {
                    apkInfo.setAppName(packageManager.getApplicationLabel(info.applicationInfo).toString());
                } else {
                    Resources res = packageManager.getResourcesForApplication(info.applicationInfo);
                    apkInfo.setAppName(res.getString(labelResId));
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "apk信息获取失败:" + e.getMessage());
        }

        apkInfo.setSignatureMd5(getApkSignature(apkPath));

        return apkInfo;
    }

    /**
     * 获取未安装apk的签名信息
     * @param apkPath
     * @return
     */
    public static String getApkSignature(String apkPath) {
        try {
            String PATH_PackageParser = "android.content.pm.PackageParser";
            //反射获得PackageParser类
            Class<?> pkgParserCls = Class.forName(PATH_PackageParser);
            Class<?>[] typeArgs = {String.class};
            Object[] valueArgs = {apkPath};
            Object pkgParser;
            //构建PackageParser对象
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT){
                pkgParser = pkgParserCls.newInstance();
            }else {
                Constructor<?> constructor = pkgParserCls.getConstructor(typeArgs);
                pkgParser = constructor.newInstance(valueArgs);
            }
            //获取apk包的信息
            DisplayMetrics metrics = new DisplayMetrics();
            metrics.setToDefaults();
            Object pkgParserPkg;
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                valueArgs = new Object[]{new File(apkPath), PackageManager.GET_SIGNATURES};
                typeArgs = new Class[]{File.class, int.class};
                //调用parsePackage获取到apk里面的信息
                Method pkgParser_parsePackageMtd = pkgParserCls.getDeclaredMethod("parsePackage", typeArgs);
                pkgParser_parsePackageMtd.setAccessible(true);
                pkgParserPkg = pkgParser_parsePackageMtd.invoke(pkgParser, valueArgs);
            }else{
                typeArgs = new Class[]{File.class, String.class, DisplayMetrics.class, int.class};
                //调用parsePackage获取到apk里面的信息
                Method pkgParser_parsePackageMtd = pkgParserCls.getDeclaredMethod("parsePackage", typeArgs);
                pkgParser_parsePackageMtd.setAccessible(true);
                valueArgs = new Object[]{new File(apkPath), apkPath, metrics, PackageManager.GET_SIGNATURES};
                pkgParserPkg = pkgParser_parsePackageMtd.invoke(pkgParser, valueArgs);
            }

            typeArgs = new Class[]{pkgParserPkg.getClass(), int.class};
            //调用collectCertificates方法加载这个包的证书signatures
            Method pkgParser_collectCertificatesMtd = pkgParserCls.getDeclaredMethod("collectCertificates", typeArgs);

            valueArgs = new Object[]{pkgParserPkg, PackageManager.GET_SIGNATURES};
            pkgParser_collectCertificatesMtd.invoke(pkgParser, valueArgs);
            //读取包中的签名
            Field packageInfoFld = pkgParserPkg.getClass().getDeclaredField("mSignatures");
            Signature[] signatures = (Signature[]) packageInfoFld.get(pkgParserPkg);

            return StringUtils.md5(signatures[0].toByteArray());
        } catch (Exception e) {
            Log.d(TAG, "签名获取失败:" + e.getMessage());
        }

        return null;
    }

    /**
     * 获取已安装包的基本信息
     *
     * @param packageName 包名
     * @return
     */
    public static ApkBaseInfo getInstallApkInfo(String packageName) {
        PackageManager pm = MyApplication.getInstance().getPackageManager();
        ApkBaseInfo apkInfo = new ApkBaseInfo();

        try {
            PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES | PackageManager.GET_CONFIGURATIONS);
            int flags = packageInfo.applicationInfo.flags;
            if ((flags & ApplicationInfo.FLAG_SYSTEM) != 0) {// 系统预装
                apkInfo = null;
            } else {
                String signature = StringUtils.md5(packageInfo.signatures[0].toByteArray());
                apkInfo.setSignatureMd5(signature);
                apkInfo.setPackageName(packageName);
                apkInfo.setVersionName(packageInfo.versionName);

                int labelResId = packageInfo.applicationInfo.labelRes;
                if (labelResId == 0) {
                    apkInfo.setAppName(pm.getApplicationLabel(packageInfo.applicationInfo).toString());
                } else {
                    Resources res = pm.getResourcesForApplication(packageInfo.packageName);
                    apkInfo.setAppName(res.getString(labelResId));
                }
            }
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }

        return apkInfo;
    }

    /**
     * 获取所有已安装非系统预装的包的包名与签名
     *
     * @return
     */
    public static List<ApkBaseInfo> getAllInstallApkInfo() {
        List<ApkBaseInfo> infoList = new ArrayList<>();

        PackageManager pm = MyApplication.getInstance().getPackageManager();
        List<PackageInfo> apps = pm.getInstalledPackages(PackageManager.GET_SIGNATURES | PackageManager.GET_CONFIGURATIONS);

        for (PackageInfo packageInfo : apps) {
            int flags = packageInfo.applicationInfo.flags;
            if ((flags & ApplicationInfo.FLAG_SYSTEM) == 0) { // 非预装
                ApkBaseInfo apkInfo = new ApkBaseInfo();
                apkInfo.setPackageName(packageInfo.packageName);
                apkInfo.setVersionName(packageInfo.versionName);
                String signature = StringUtils.md5(packageInfo.signatures[0].toByteArray());
                apkInfo.setSignatureMd5(signature);

                int labelResId = packageInfo.applicationInfo.labelRes;
                if (labelResId == 0) {
                    apkInfo.setAppName(pm.getApplicationLabel(packageInfo.applicationInfo).toString());
                } else {
                    try {
                        Resources res = pm.getResourcesForApplication(packageInfo.packageName);
                        apkInfo.setAppName(res.getString(labelResId));
                    } catch (NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }

                infoList.add(apkInfo);
            }
        }

        return infoList;
    }

    /**
     * 获取指定包名的签名, 返回null表示该app未安装
     *
     * @param packageName
     * @return
     */
    public static String getInstallPackageSignature(String packageName) {
        List<PackageInfo> apps = MyApplication.getInstance().getPackageManager().getInstalledPackages(PackageManager.GET_SIGNATURES);
        String signature = null;

        Iterator<PackageInfo> iter = apps.iterator();
        while (iter.hasNext()) {
            PackageInfo packageinfo = iter.next();
            String thisName = packageinfo.packageName;
            if (thisName.equals(packageName)) {
                signature = StringUtils.md5(packageinfo.signatures[0].toByteArray());
                break;
            }
        }

        return signature;
    }

    /**
     * 获取前台app包名
     *
     * @return
     */
    public static String getTaskTopPackage() {
        String packageName = "";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            boolean useGranted = isUseGranted();
            if (useGranted) {
                packageName = getHigherPackageName(MyApplication.getInstance());
            }
        } else {
            packageName = getLowerVersionPackageName(MyApplication.getInstance());
        }

        return packageName;
    }

    private static boolean isUseGranted() {
        boolean granted = false;
        AppOpsManager appOps = (AppOpsManager) MyApplication.getInstance().getSystemService(Context.APP_OPS_SERVICE);
        int mode = -1;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), MyApplication.getInstance().getPackageName());
        }
        if (mode == AppOpsManager.MODE_ALLOWED) {
            granted = true;
        } else {
            granted = false;
        }

        return granted;
    }

    /**
     * android 5.0以上获取栈顶activity
     *
     * @param ctx
     * @return
     */
    private static String getHigherPackageName(Context ctx) {
        String topPackageName = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            UsageStatsManager mUsageStatsManager = (UsageStatsManager) ctx.getSystemService(Context.USAGE_STATS_SERVICE);
            long time = System.currentTimeMillis();
            // We get usage stats for the last 1000 seconds
            List<UsageStats> stats = mUsageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, time - 1000 * 1000, time);
            if (stats != null) {
                SortedMap<Long, UsageStats> mySortedMap = new TreeMap<Long, UsageStats>();
                for (UsageStats usageStats : stats) {
                    mySortedMap.put(usageStats.getLastTimeUsed(), usageStats);
                }
                if (mySortedMap != null && !mySortedMap.isEmpty()) {
                    topPackageName = mySortedMap.get(mySortedMap.lastKey()).getPackageName();
                }
            }
        } else {
            ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> tasks = manager.getRunningTasks(1);
            ActivityManager.RunningTaskInfo runningTaskInfo = tasks.get(0);
            ComponentName componentName = runningTaskInfo.topActivity;
            topPackageName = componentName.getPackageName();
        }

        return topPackageName;
    }

    /**
     * android 5.0以下获取栈顶activity
     *
     * @param ctx
     * @return
     */
    private static String getLowerVersionPackageName(Context ctx) {
        ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = manager.getRunningTasks(1);
        ActivityManager.RunningTaskInfo runningTaskInfo = tasks.get(0);
        ComponentName componentName = runningTaskInfo.topActivity;
        return componentName.getPackageName();
    }

    public static String getCurrentVersion() {
        String versionName = "";
        try {
            Context ctx = MyApplication.getInstance();
            PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_CONFIGURATIONS);
            versionName = info.versionName;
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionName;
    }
}
