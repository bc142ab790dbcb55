/*
 * Shows the splash layout, then, once the main thread goes idle, starts MonitorService, checks
 * usage-access, overlay and phone-state permissions, syncs preset fraud data from the server and
 * runs an update check. Each missing permission is explained in a confirm dialog. Accepting it
 * opens either a system settings screen or a runtime permission request, and the answer comes back
 * through onActivityResult or onRequestPermissionsResult, keyed by request code. The update and
 * permission outcomes post to LaunchHandler, which polls every 500 ms until the window has focus,
 * then opens the guide or main screen and finishes. Preset sync runs on worker threads: it
 * compares per-type versions and replaces the stored fraud items for each type whose version
 * changed.
 */
package com.priravo.preventfraud.activity;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import com.priravo.preventfraud.R;
import com.priravo.preventfraud.api.RequestHelper;
import com.priravo.preventfraud.api.ServerApi;
import com.priravo.preventfraud.broadcast.BroadcastRegistry;
import com.priravo.preventfraud.config.Constants;
import com.priravo.preventfraud.config.MyApplication;
import com.priravo.preventfraud.contentProvider.PreferenceHelper;
import com.priravo.preventfraud.contentProvider.ResercedDataManager;
import com.priravo.preventfraud.service.MonitorService;
import com.priravo.preventfraud.util.ApkUtils;
import com.priravo.preventfraud.util.DeviceUtils;
import com.priravo.preventfraud.util.UpdateManager;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.common.util.LogUtil;

public class SplashActivity extends BaseActivity {
    /**
     * Cache for getVersion; the empty string means the version has not been read yet.
     */
    private String versionName = "";
    /**
     * Both this and launchHandler are created in InitIdleHandler. The storage and install request
     * codes that use them are only issued from the update listener set up there.
     */
    private UpdateManager updateChecker;
    private LaunchHandler launchHandler;
    /**
     * APK passed in by onInstallPermissionNeeded and installed once request code 10200 returns
     * with the install permission granted.
     */
    private File apkFile;

    /**
     * Dialog messages handed to requestPermission, one for each permission this screen asks for.
     */
    private static String usageAccessRationale =
            "小安需要您授予\"读取正在运行应用\"权限,仅用于实时监控您正在使用的应用是否安全,不用于获取任何用户个人隐私信息.如果未同意授权,小安将不再监控您打开的应用是否安全.";

    private static String overlayRationale =
            "小安需要您授予\"桌面悬浮窗\"权限,仅用于APP安全体检及反诈骗实时提醒功能,不用于获取任何用户个人隐私信息.如果未同意授权,小安将不会弹框提醒威胁应用.";

    private static String phoneStateRationale =
            "小安需要您授予\"读取手机状态\"权限,仅用于识别您的手机唯一身份,不用于获取任何用户个人隐私信息.如果未同意授权,小安将无法正常运行";

    private static String storageRationale =
            "小安需要您授予\"读写SD卡\"权限,用于存储应用更新文件,不用于获取任何用户个人隐私信息.如果未同意授权,小安将无法下载更新文件";

    private static String unknownSourcesRationale =
            "小安需要您授予\"安装未知来源应用\"权限,用于存储应用更新文件,不用于获取任何用户个人隐私信息.如果未同意授权,小安将无法下载更新文件";

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // Work is deferred to idle handlers so the layout set above can be shown first. The
        // monitor-service handler is queued ahead of the init handler.
        Looper.myQueue().addIdleHandler(new MonitorStartIdleHandler());
        Looper.myQueue().addIdleHandler(new InitIdleHandler());
    }

    /**
     * 全局初始化任务
     */
    private class InitIdleHandler implements MessageQueue.IdleHandler {
        /**
         * Image loader, database and xUtils are set up in MyApplication, before the permission
         * checks, preset sync and update check below use them.
         */
        @Override
        public boolean queueIdle() {
            // Permission dialogs and preset sync start first. The update manager and launch
            // handler must exist before checkUpdate, because its listener calls back into both.
            checkPermissions();
            syncPresetData();
            updateChecker = new UpdateManager(SplashActivity.this);
            launchHandler = new LaunchHandler(SplashActivity.this);
            updateChecker.setListener(new UpdateManager.UpdateManagerListener() {
                @Override
                public void onStateChanged(int state) {
                    // Any state other than 3 schedules the launch poll; state 3 schedules nothing
                    // here.
                    if (state != 3) {
                        launchHandler.sendEmptyMessageDelayed(0, 500);
                    }
                }

                @Override
                public void onInstallPermissionNeeded(File apkFile) {
                    // Kept so that onActivityResult can install this file after the settings
                    // screen returns under code 10200.
                    SplashActivity.this.apkFile = apkFile;
                    requestPermission(unknownSourcesRationale, new PermissionCallback() {
                        @Override
                        public void requestPermission() {
                            //跳转系统设置,引导用户授予应用权限
                            Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                            startActivityForResult(intent, 10200);
                        }

                        @Override
                        public void onDenied() {
                            Toast.makeText(SplashActivity.this, "您拒绝授予\"安装未知来源应用\"权限,更新取消", Toast.LENGTH_SHORT).show();
                            // Refusing cancels the update but still moves on to the next screen.
                            launchHandler.sendEmptyMessageDelayed(0, 500);
                        }
                    });
                }

                @Override
                public void onStoragePermissionNeeded() {
                    requestPermission(storageRationale, new PermissionCallback() {
                        @Override
                        public void requestPermission() {
                            //申请存储权限
                            requestPermissions(new String[]{
                                    Manifest.permission.READ_EXTERNAL_STORAGE,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                            }, 10100);
                        }

                        @Override
                        public void onDenied() {
                            Toast.makeText(SplashActivity.this, "您拒绝授予\"读写SD卡\"权限,更新取消", Toast.LENGTH_SHORT).show();
                            launchHandler.sendEmptyMessageDelayed(0, 500);
                        }
                    });
                }
            });
            // Compares against the installed version name; every outcome arrives through the
            // listener above.
            updateChecker.checkUpdate(getVersion());
            // Returning false removes this handler after one run, so initialisation happens once
            // per activity instance.
            return false;
        }
    }

    /**
     * Runs three independent checks, and each missing permission gets its own rationale dialog. A
     * granted overlay permission triggers its broadcast immediately, and a granted phone-state
     * permission triggers the IMEI save immediately.
     */
    private void checkPermissions() {
        //查询是否拥有"检索当前运行的应用"权限
        if (!hasUsageStatsPermission()) {
            requestPermission(usageAccessRationale, new PermissionCallback() {
                @Override
                public void requestPermission() {
                    //跳转系统设置,引导用户授予应用权限
                    Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                    // onActivityResult case 10000 re-queries the app op rather than reading the
                    // result code.
                    startActivityForResult(intent, 10000);
                }

                @Override
                public void onDenied() {
                    Toast.makeText(SplashActivity.this, "您拒绝授予\"读取正在运行应用\"权限,实时监控功能将取消", Toast.LENGTH_SHORT).show();
                }
            });
        }

        //查询是否拥有"悬浮窗"权限
        if (hasOverlayPermission()) {
            // Announces ACTION_INIT_FLOAT through BroadcastRegistry once drawing over other apps
            // is allowed.
            BroadcastRegistry.getInstance().sendBroadcast(
                    new Intent(Constants.ACTION_INIT_FLOAT));
        } else {
            requestPermission(overlayRationale, new PermissionCallback() {
                @Override
                public void requestPermission() {
                    //跳转系统设置,引导用户授予应用权限
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + getPackageName()));
                    // The package URI targets this app's overlay setting; the return is handled
                    // under 10010.
                    startActivityForResult(intent, 10010);
                }

                @Override
                public void onDenied() {
                    Toast.makeText(SplashActivity.this, "您拒绝授予\"桌面悬浮窗\"权限,弹框提醒和悬浮图标将取消", Toast.LENGTH_SHORT).show();
                }
            });
        }

        //查询是否拥有"读取手机状态/设备唯一标识/IMEI"权限
        if (hasPhoneStatePermission()) {
            saveImei();
        } else {
            //先显示说明对话框,用户同意后再调用requestPermissions弹出系统授权对话框
            requestPermission(phoneStateRationale, new PermissionCallback() {
                @Override
                public void requestPermission() {
                    // System permission dialog; the answer arrives in onRequestPermissionsResult
                    // under 10086.
                    requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 10086);
                }

                @Override
                public void onDenied() {
                    Toast.makeText(SplashActivity.this, "您拒绝授予\"读取手机状态\"权限,部分功能将可能运行异常", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Below Lollipop (SDK 21) this always returns true. The -1 start value never
     * equals MODE_ALLOWED, so a skipped lookup reads as not granted.
     */
    private boolean hasUsageStatsPermission() {
        boolean granted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AppOpsManager appOps = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
            int mode = -1;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                        android.os.Process.myUid(), getPackageName());
            }
            granted = mode == AppOpsManager.MODE_ALLOWED;
        }
        return granted;
    }

    private boolean hasOverlayPermission() {
        boolean has = true;
        // The overlay setting only exists from Marshmallow (SDK 23) on, so earlier releases count
        // as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            has = Settings.canDrawOverlays(this);
        }
        return has;
    }

    private boolean hasPhoneStatePermission() {
        boolean has = true;
        // Runtime permissions start at SDK 23; below that, the install-time grant is taken as
        // given.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            has = checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
        }
        return has;
    }

    private void saveImei() {
        // The IMEI is stored Base64-encoded without line breaks; for example, "12345" becomes
        // "MTIzNDU=".
        String b64Imei = Base64.encodeToString(DeviceUtils.getDeviceImei().getBytes(), Base64.NO_WRAP);
        PreferenceHelper.putValue("imei", b64Imei);
    }

    private String getVersion() {
        // An empty cache triggers a lookup, so an empty result from ApkUtils is looked up again on
        // the next call.
        if (!TextUtils.isEmpty(versionName)) {
            return versionName;
        }
        versionName = ApkUtils.getAppVersionName();
        return versionName;
    }

    @Override
    protected boolean isFloatIconEnabled() {
        // Reports false to BaseActivity's float-icon hook for the splash screen.
        return false;
    }

    private void requestPermission(String rationale, PermissionCallback callback) {
        // Every rationale dialog shares the same button labels and title; only the message and the
        // callback differ.
        showConfirmDialog("去授权", "不授权", rationale, "授权请求", callback);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is never read; each case re-queries the actual permission state instead.
        switch (requestCode) {
            case 10000:
                if (!hasUsageStatsPermission()) {
                    Toast.makeText(SplashActivity.this, "您拒绝授予\"读取正在运行应用\"权限,实时监控功能将取消", Toast.LENGTH_SHORT).show();
                }
                break;
            case 10010:
                if (hasOverlayPermission()) {
                    LogUtil.d("用户成功授权使用悬浮窗");
                    BroadcastRegistry.getInstance().sendBroadcast(
                            new Intent(Constants.ACTION_INIT_FLOAT));
                } else {
                    // Still refused: the dialog is offered again, this time opening the app
                    // details page under the same code 10010. This case therefore repeats until
                    // the permission is granted or the dialog itself is refused.
                    requestPermission(overlayRationale, new PermissionCallback() {
                        @Override
                        public void requestPermission() {
                            //跳转系统设置,引导用户授予应用权限
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setData(Uri.fromParts("package", getPackageName(), null));
                            startActivityForResult(intent, 10010);
                        }

                        @Override
                        public void onDenied() {
                            Toast.makeText(SplashActivity.this, "您拒绝授予\"桌面悬浮窗\"权限,弹框提醒和悬浮图标将取消", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                break;
            // Reached when the app details page opened from onRequestPermissionsResult returns.
            case 10086:
                if (hasPhoneStatePermission()) {
                    saveImei();
                } else {
                    Toast.makeText(SplashActivity.this, "您拒绝授予\"读取手机状态\"权限,部分功能将可能运行异常", Toast.LENGTH_SHORT).show();
                    LogUtil.e("用户禁止读取手机特征码");
                }
                break;
            case 10200:
                // canRequestPackageInstalls is available from Oreo (SDK 26) on.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Granted: installs the file saved by onInstallPermissionNeeded; no launch is
                    // scheduled on this path.
                    if (getPackageManager().canRequestPackageInstalls()) {
                        //用户已允许,直接安装APK文件
                        ApkUtils.installApk(this, apkFile);
                    } else {
                        Toast.makeText(this, "您拒绝授予\"安装未知来源应用\"权限,小安已取消更新", Toast.LENGTH_SHORT).show();
                        // Refused: the update is dropped and the launch poll resumes.
                        launchHandler.sendEmptyMessageDelayed(0, 500);
                    }
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 10086:
                // An interrupted request answers with empty arrays: no answer, so nothing is done.
                if (grantResults.length == 0) {
                    break;
                }
                // Only the first entry is read, because every request made with code 10086 asks
                // for READ_PHONE_STATE alone.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveImei();
                } else {
                    //获取IMEI失败
                    if (shouldShowRequestPermissionRationale(permissions[0])) {
                        //若未勾选"不再提醒",则继续用系统对话框申请授权
                        requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 10086);
                    } else {
                        //若已勾选"不再提醒",则显示自定义对话框引导用户去系统设置授权
                        requestPermission(phoneStateRationale, new PermissionCallback() {
                            @Override
                            public void requestPermission() {
                                //跳转系统设置,引导用户授予应用权限
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                intent.setData(Uri.fromParts("package", getPackageName(), null));
                                // The return from settings lands in onActivityResult case 10086,
                                // which re-checks the permission and saves the IMEI.
                                startActivityForResult(intent, 10086);
                            }

                            @Override
                            public void onDenied() {
                                Toast.makeText(SplashActivity.this, "您拒绝授予\"读取手机状态\"权限,部分功能将可能运行异常", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
                break;
            case 10100:
                // Reads the current grant state rather than grantResults. An empty, interrupted
                // answer therefore falls to the denied branch unless both permissions were already
                // held.
                if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                        && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    // Both granted: the download goes ahead; no launch is scheduled here.
                    updateChecker.downloadApk();
                } else {
                    Toast.makeText(this, "您拒绝授予\"读写SD卡\"权限,更新取消", Toast.LENGTH_SHORT).show();
                    launchHandler.sendEmptyMessageDelayed(0, 500);
                }
                break;
        }
    }

    /**
     * Fetches the per-type preset version list. For each type whose server version differs from
     * the stored one, it requests that type's data with a PresetDataUpdater.
     */
    private void syncPresetData() {
        ServerApi.fetchVersionCode(new RequestHelper.RequestCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(final String json) {
                // JSON parsing and the stored-version lookups run on a new thread rather than on
                // the callback's thread.
                new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        try {
                            JSONObject jsonObject = new JSONObject(json);
                            // Expects {"data":[{"type":...,"version":...}]}. A missing field
                            // throws and ends the loop, so later entries go unchecked.
                            JSONArray array = jsonObject.getJSONArray("data");
                            ResercedDataManager manager = new ResercedDataManager();
                            for (int i = 0; i < array.length(); i++) {
                                jsonObject = array.getJSONObject(i);
                                String type = jsonObject.getString("type");
                                String version = jsonObject.getString("version");
                                String origVersion = manager.getVersion(type);
                                // A null stored version also compares unequal, so a type that has
                                // never been synced is fetched too.
                                if (!version.equals(origVersion)) {//需同步
                                    ServerApi.fetchDatas(type, version, new PresetDataUpdater(version, type));
                                }
                            }
                        } catch (Exception ex) {
                            LogUtil.i("获取预置数据异常");
                        }
                    }
                }.start();
            }

            @Override
            public void onError(String errorMsg) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    /**
     * Handles one type's data download. It carries the type code and server version so the stored
     * version changes only after the items are written.
     */
    private class PresetDataUpdater implements RequestHelper.RequestCallback {
        private String version;
        private String type;

        public PresetDataUpdater(String version, String type) {
            this.version = version;
            this.type = type;
        }

        @Override
        public void onStart() {

        }

        @Override
        public void onSuccess(final String json) {
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    try {
                        ResercedDataManager manager = new ResercedDataManager();
                        // The server's type code must map to a TYPE constant. An unknown code
                        // stops here without saving the version, so the next sync requests that
                        // type again.
                        ResercedDataManager.TYPE type = ResercedDataManager.TYPE.fromCode(PresetDataUpdater.this.type);
                        if (type == null) {
                            LogUtil.e("重大错误:类型匹配失败,本地预置数据库需要更新");
                            return;
                        }
                        List<ResercedDataManager.FraudItem> fraudItems = new ArrayList<>();
                        JSONObject jsonObject = new JSONObject(json);
                        JSONArray array = jsonObject.getJSONArray("data");
                        for (int i = 0; i < array.length(); i++) {
                            jsonObject = array.getJSONObject(i);
                            // Keys are lowercased before storage; for example, "ABC" is kept as
                            // "abc".
                            String key = jsonObject.getString("key").toLowerCase();
                            String fraudType = jsonObject.getString("fraud_type");
                            fraudItems.add(new ResercedDataManager.FraudItem(key, fraudType));
                        }
                        // Items are replaced first and the version saved afterwards. If the
                        // replace throws, the old version stays and the type is fetched again on
                        // the next sync.
                        manager.replaceFraudItems(type, fraudItems);
                        manager.saveVersion(PresetDataUpdater.this.type, version);
                    } catch (Exception ex) {
                        LogUtil.e("预置数据更新失败:" + ex.getMessage());
                    }
                }
            }.start();
        }

        @Override
        public void onError(String errorMsg) {

        }

        @Override
        public void onFinished() {

        }
    }

    /**
     * Static, holding only a weak reference, so pending delayed messages do not pin the activity.
     * It is created on the main thread and handles its messages there.
     */
    private static class LaunchHandler extends Handler {
        WeakReference<SplashActivity> activityRef;

        public LaunchHandler(SplashActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            SplashActivity activity = activityRef.get();
            // Activity already collected: the poll chain stops.
            if (activity == null) {
                return;
            }
            //hasWindowFocus:若所有对话框均消失,启动帧已经可以正常执行,否则轮询等待
            if (activity.hasWindowFocus()) {
                activity.enterNextScreen();
            } else {
                sendEmptyMessageDelayed(0, 500);
            }
        }
    }

    /**
     * Example: a stored version of "1.2" with a current version of "1.3" opens GuideActivity with
     * the float window hidden, then stores "1.3", so the next launch goes straight to
     * MainActivity.
     */
    private void enterNextScreen() {
        //判断该版本程序是否第一次运行,跳转相应的界面
        String lastVersion = PreferenceHelper.getValueAsString("version", "string");
        boolean thisVersionAlreadyLaunched = lastVersion.equals(getVersion());

        //如果是第一次运行新的程序版本,则默认禁用悬浮窗
        MyApplication.getInstance().setFloatVisible(thisVersionAlreadyLaunched);

        //启动各个Activity
        if (thisVersionAlreadyLaunched) {
            startActivity(new Intent(this, MainActivity.class));
        } else {
            startActivity(new Intent(this, GuideActivity.class));
        }

        //更新SP中的版本号
        PreferenceHelper.putValue("version", getVersion());
        // Finishing removes the splash screen from the back stack.
        finish();
    }

    /**
     * Starts MonitorService once, on the first idle pass, using an explicit component together
     * with the service's action string.
     */
    private class MonitorStartIdleHandler implements MessageQueue.IdleHandler {
        @Override
        public boolean queueIdle() {
            Intent intent = new Intent(MyApplication.getInstance(), MonitorService.class);
            intent.setAction("com.priravo.preventfraud.service.MonitorService");
            startService(intent);
            return false;
        }
    }
}
