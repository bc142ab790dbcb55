/*
 * Robolectric tests that run MonitorService against fake installs. The helpers register a package
 * through the shadow package manager and put it on the local preset black list. A PACKAGE_ADDED
 * broadcast or injected usage stats then lead the service to judge that package. The tests check
 * the warning sounds through the shadow SoundPool, the float hint text, and, for an install, the
 * record the server keeps and ReportActivity lists. A package must be installed before blackList
 * is called, since blackList only finds apps that the installed-app scan returns.
 */
package com.priravo.preventfraud.service;

import static com.priravo.preventfraud.broadcast.FloatAndVoiceTest.HINT;
import static com.priravo.preventfraud.broadcast.FloatAndVoiceTest.send;
import static com.priravo.preventfraud.broadcast.FloatAndVoiceTest.sounds;
import static com.priravo.preventfraud.broadcast.FloatAndVoiceTest.window;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.priravo.preventfraud.AppTest;
import com.priravo.preventfraud.R;
import com.priravo.preventfraud.TestSupport;
import com.priravo.preventfraud.activity.ReportActivity;
import com.priravo.preventfraud.api.ServerApi;
import com.priravo.preventfraud.config.Constants;
import com.priravo.preventfraud.contentProvider.ResercedDataManager;
import com.priravo.preventfraud.model.ApkBaseInfo;
import com.priravo.preventfraud.util.ApkUtils;
import com.priravo.preventfraud.util.StringUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;

/**
 * MonitorService judges installed and opened apps against the preset black list.
 */
public class MonitorServiceTest extends AppTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Registers a package whose label is name and whose version is 2.0, the version the report row
     * is later expected to show. Each signature comes from the md5 of the package's own name, so
     * no two test packages share one.
     */
    private void install(String pkg, String name) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionName = "2.0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = name;
        info.signatures = new Signature[]{new Signature(StringUtils.md5(pkg))};
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** Puts the installed app on the preset black list under the key the scan gives it. */
    private void blackList(String name) {
        // Installed apps are signed; this one too.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[]{new Signature("0a")};
        for (ApkBaseInfo apk : ApkUtils.getInstalledApkList()) {
            if (name.equals(apk.getAppName())) {
                // The key hashes name, publisher and signature md5 joined with nothing between
                // them, the same joining FraudServer.judgeApk hashes. The entry is stored with
                // fraud type 1. If no installed app carries the name, nothing is stored.
                String key = StringUtils.md5(apk.getAppName() + apk.getPublisher() + apk.getSignatureMd5());
                new ResercedDataManager().replaceFraudItems(ResercedDataManager.TYPE.BLACK_APP,
                        Collections.singletonList(new ResercedDataManager.FraudItem(key, "1")));
            }
        }
    }

    private static boolean serverHasRecordOf(String name) {
        // Asks for the first 20 records stored under an empty imei and searches the raw body for
        // the name, so a match in any field counts. Any failure, an error status included, is
        // rethrown unchecked.
        try (InputStream in = new URL(ServerApi.SERVER_URL + "/record/v/list?imei=&page=1&page_size=20").openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).contains(name);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void installingBlackListedAppWarnsHintsAndLeavesRecordThatReportActivityLists() throws Exception {
        TestSupport.startServer();
        send(Constants.ACTION_INIT_FLOAT);
        send(Constants.ACTION_SHOW_FLOAT);
        // The float is set up and shown before the service starts, and the install hint is later
        // read from its HINT window.
        Robolectric.buildService(MonitorService.class).create();
        ShadowSoundPool sounds = sounds();

        // An app that is not black-listed comes first as the control: its install must play no
        // install warning.
        install("com.example.notes", "便签");
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.notes")));
        // Idling the main looper delivers the broadcast and runs whatever the service posts; the
        // sound is checked only afterwards.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(sounds.wasResourcePlayed(R.raw.installwar));

        install("com.example.quickloan", "速贷宝");
        blackList("速贷宝");
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.quickloan")));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(sounds.wasResourcePlayed(R.raw.installwar));
        String hint = ((TextView) window(HINT).findViewById(R.id.float_hintContent)).getText().toString();
        assertTrue(hint, hint.contains("速贷宝"));

        // The record reaches the server asynchronously, so this polls until the list query finds
        // the name before ReportActivity is opened.
        TestSupport.waitFor(() -> serverHasRecordOf("速贷宝"));
        ReportActivity report = Robolectric.buildActivity(ReportActivity.class).setup().get();
        RecyclerView list = report.findViewById(R.id.swipe_target);
        // The list fills only after its own request returns, so the row count is polled before row
        // 0 is read.
        TestSupport.waitFor(() -> list.getChildCount() > 0);
        assertEquals("速贷宝", ((TextView) list.getChildAt(0).findViewById(R.id.item_report_name)).getText().toString());
        assertEquals("仿冒应用", ((TextView) list.getChildAt(0).findViewById(R.id.item_report_type)).getText().toString());
        assertEquals("2.0", ((TextView) list.getChildAt(0).findViewById(R.id.item_report_version)).getText().toString());
    }

    @Test
    public void blackListedAppBroughtToFrontGivesOpenWarningOnce() throws Exception {
        Robolectric.buildService(MonitorService.class).create();
        ShadowSoundPool sounds = sounds();
        install("com.example.crown", "皇冠娱乐");
        blackList("皇冠娱乐");
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // Grants usage access for this app's uid, so UsageStatsManager queries made on its behalf
        // are allowed.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        long now = System.currentTimeMillis();
        // A daily entry for the package, spanning the last second and last used now.
        shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE)).addUsageStats(UsageStatsManager.INTERVAL_DAILY,
                ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName("com.example.crown")
                        .setFirstTimeStamp(now - 1000).setLastTimeStamp(now).setLastTimeUsed(now).build());
        // Advancing three seconds lets any check the service schedules within that time run.
        // Exactly one openwar playback means the warning is not repeated. No installwar plays,
        // because no install broadcast was sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(1, sounds.getResourcePlaybacks(R.raw.openwar).size());
        assertFalse(sounds.wasResourcePlayed(R.raw.installwar));
    }
}
