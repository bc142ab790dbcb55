/*
 * Runs in the background and checks apps in two ways: a receiver for newly added packages, and a
 * handler loop that polls the foreground package every second. Both paths go through checkApp,
 * which looks up a key in the preset whitelist and blacklist. A blacklisted app is reported to the
 * server, and broadcasts are sent for a voice alert and a floating threat hint. The receiver and
 * the loop start in onCreate and stop in onDestroy.
 */
package com.priravo.preventfraud.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import com.priravo.preventfraud.activity.OnNewFraudInstallListener;
import com.priravo.preventfraud.api.ServerApi;
import com.priravo.preventfraud.broadcast.BroadcastRegistry;
import com.priravo.preventfraud.config.Constants;
import com.priravo.preventfraud.contentProvider.ResercedDataManager;
import com.priravo.preventfraud.model.ApkBaseInfo;
import com.priravo.preventfraud.util.ApkUtils;
import com.priravo.preventfraud.util.FraudTypeDictionary;
import com.priravo.preventfraud.util.StringUtils;

import java.util.List;

/**
 * 后台监控服务, 由SplashActivity启动
 * 新安装的应用和切到前台的应用按体检的规则查预置黑白名单, 诈骗应用会语音提醒, 悬浮窗提示并上报记录
 */
public class MonitorService extends Service implements OnNewFraudInstallListener {
    //检测类型, 同时是语音类型: 1安装 2打开
    private static final String CHECK_INSTALL = "1";
    /**
     * Also parsed as an int for the voice extra, so both values must stay numeric strings.
     */
    private static final String CHECK_OPEN = "2";
    //前台应用的查询间隔
    private static final long TOP_CHECK_INTERVAL = 1000;

    /**
     * Created with the service on the main thread, so topChecker and checkApp run there.
     */
    private Handler handler = new Handler();
    /**
     * Starts empty, so the first non-empty foreground package is always checked.
     */
    private String lastTopPackage = "";

    //新安装应用的系统广播
    private BroadcastReceiver installReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The data URI of a package broadcast has the form "package:<name>", and its
            // scheme-specific part is the bare package name.
            checkApp(intent.getData().getSchemeSpecificPart(), CHECK_INSTALL);
        }
    };

    //轮询前台应用(需"读取正在运行应用"权限), 换了应用才检测
    private Runnable topChecker = new Runnable() {
        @Override
        public void run() {
            String top = ApkUtils.getTopPackageName();
            // An app is checked only when the foreground package changes. For example, A then A
            // then B then A checks A, B and A again, but not the second A. An empty result, as
            // when the permission is missing, leaves lastTopPackage unchanged.
            if (!TextUtils.isEmpty(top) && !top.equals(lastTopPackage)) {
                lastTopPackage = top;
                checkApp(top, CHECK_OPEN);
            }
            // The loop reposts itself forever; it stops only when onDestroy removes the callback.
            handler.postDelayed(this, TOP_CHECK_INTERVAL);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        filter.addDataScheme("package");
        // The data scheme must be added, because package broadcasts carry a package URI and a
        // filter without a scheme won't match them.
        registerReceiver(installReceiver, filter);
        handler.post(topChecker);
    }

    @Override
    public void onDestroy() {
        // The polling is stopped before the receiver is unregistered, so no check can start while
        // the service is being torn down.
        handler.removeCallbacks(topChecker);
        unregisterReceiver(installReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * 与MainFragment的体检相同: 白名单跳过, 黑名单即为诈骗应用
     */
    private void checkApp(String packageName, String checkType) {
        ApkBaseInfo info = ApkUtils.getApkInfo(packageName);
        //系统应用不检测
        if (info == null) {
            return;
        }
        // The key is the MD5 of name, then package name (returned by getPublisher), then signature
        // MD5 joined without separators. The same app with a different signature gives a different
        // key.
        String key = StringUtils.md5(info.getAppName() + info.getPublisher() + info.getSignatureMd5());
        ResercedDataManager dataManager = new ResercedDataManager();
        // The whitelist wins: a key found in both lists is never treated as fraud.
        if (dataManager.queryFraudItems(ResercedDataManager.TYPE.WHITE_APP, key, false).size() > 0) {
            return;
        }
        List<ResercedDataManager.FraudItem> itemList =
                dataManager.queryFraudItems(ResercedDataManager.TYPE.BLACK_APP, key, false);
        if (itemList.size() > 0) {
            // When several blacklist rows match, only the first row's fraud type is used.
            String fraudType = itemList.get(0).getFraudType();
            //上报记录, ReportActivity列出
            ServerApi.addRecord("1", null, null, info.getSignatureMd5(), packageName, info.getAppName(),
                    info.getVersionName(), null, fraudType, null);
            onNewFraudInstalled(info.getAppName(), fraudType, checkType);
        }
    }

    @Override
    public void onNewFraudInstalled(String content, String fraudType, String checkType) {
        //语音提醒
        Intent voice = new Intent(Constants.ACTION_VOICE_PLAY);
        // The check type doubles as the voice type, so "1" plays the install voice and "2" the
        // open voice.
        voice.putExtra("voiceType", Integer.parseInt(checkType));
        BroadcastRegistry.getInstance().sendBroadcast(voice);
        //悬浮窗威胁提示
        Intent hint = new Intent(Constants.ACTION_HINT_THREAT);
        hint.putExtra("title", "威胁提醒");
        // Builds the message from the check type and the display text of the fraud code; an
        // unknown code shows the dictionary's default text.
        hint.putExtra("content", (CHECK_INSTALL.equals(checkType) ? "新安装的应用\"" : "正在打开的应用\"") + content
                + "\"为" + FraudTypeDictionary.getFraudType(FraudTypeDictionary.TAG.TAG_APK, fraudType) + ",请立即卸载!");
        BroadcastRegistry.getInstance().sendBroadcast(hint);
    }
}
