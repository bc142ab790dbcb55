/*
 * Checks MainFragment's scan of installed apps as MainActivity shows it. Test packages are
 * installed in Robolectric's package manager, preset white and black lists are written through
 * ResercedDataManager, and the scan is started by the scan button, by the last coach mark, or
 * after a start-up sync through SplashActivity. A scan walks the non-system apps, judges each by
 * the lists and then by the server, fills a RecyclerView row by row, and ends with a score that is
 * stored under "score" and shown again when the activity reopens. Results come from background
 * work, so every check polls through TestSupport.waitFor.
 */
package com.priravo.preventfraud.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.priravo.preventfraud.AppTest;
import com.priravo.preventfraud.R;
import com.priravo.preventfraud.TestSupport;
import com.priravo.preventfraud.activity.InformActivity;
import com.priravo.preventfraud.activity.MainActivity;
import com.priravo.preventfraud.activity.ReportActivity;
import com.priravo.preventfraud.activity.SplashActivity;
import com.priravo.preventfraud.callIntercept.activity.InterceptRecordActivity;
import com.priravo.preventfraud.contentProvider.PreferenceHelper;
import com.priravo.preventfraud.contentProvider.ResercedDataManager;
import com.priravo.preventfraud.contentProvider.ResercedDataManager.FraudItem;
import com.priravo.preventfraud.contentProvider.ResercedDataManager.TYPE;
import com.priravo.preventfraud.util.ApkUtils;
import com.priravo.preventfraud.util.StringUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Collections;

/** The home tab's scan of installed apps, as MainActivity shows MainFragment. */
public class MainFragmentTest extends AppTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity main;

    @Before
    public void device() {
        // Every test talks to the server and starts with storage permission granted.
        TestSupport.startServer();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A device signs every package; Robolectric leaves this app's own without a signature.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("self".getBytes())};
    }

    /**
     * Installs an app signed with the bytes of cert, versioned "v-" + pkg, whose apk file is this app's
     * linked package (it has an icon); returns its preset-list key.
     */
    private String install(String pkg, String name, String cert, int flags) {
        // Each package gets a version name, a label, flags and one signature made from cert's
        // bytes; the scan builds both the row and the key from these.
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionName = "v-" + pkg;
        info.signatures = new Signature[]{new Signature(cert.getBytes())};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = name;
        info.applicationInfo.flags = flags;
        info.applicationInfo.sourceDir = new File("target/resources.ap_").getAbsolutePath();
        shadowOf(app.getPackageManager()).installPackage(info);
        // The key is md5(label + package + md5(cert bytes)); for example, 秒下款 with com.miao.loan
        // and cert "miao" hashes "秒下款com.miao.loan" followed by the md5 of "miao"'s bytes, so a
        // list item matches only when label, package and signature all agree.
        return StringUtils.md5(name + pkg + StringUtils.md5(cert.getBytes()));
    }

    private MainActivity openMain() {
        return main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private TextView text(int id) {
        return (TextView) main.findViewById(id);
    }

    private int rows() {
        // Counts adapter items rather than laid-out views, so rows scrolled off screen are
        // included.
        return ((RecyclerView) main.findViewById(R.id.main_rv_detail)).getAdapter().getItemCount();
    }

    private void scanToEnd() {
        // The complete button switches from its cancel text to this text when the scan ends.
        TestSupport.waitFor(() -> text(R.id.main_btn_complete).getText().toString().equals("完成"));
    }

    private void assertRow(int pos, String pkg, String name, String label, int color) {
        RecyclerView list = (RecyclerView) main.findViewById(R.id.main_rv_detail);
        // Rows are laid out lazily, so the test scrolls first and waits for the layout manager to
        // hold the view at pos; the icon loads later and is awaited last.
        list.scrollToPosition(pos);
        TestSupport.waitFor(() -> list.getLayoutManager().findViewByPosition(pos) != null);
        View row = list.getLayoutManager().findViewByPosition(pos);
        assertEquals(name, ((TextView) row.findViewById(R.id.item_detail_name)).getText().toString());
        assertEquals(label, ((TextView) row.findViewById(R.id.item_detail_description)).getText().toString());
        assertEquals(color, ((TextView) row.findViewById(R.id.item_detail_description)).getCurrentTextColor());
        assertEquals("v-" + pkg, ((TextView) row.findViewById(R.id.item_detail_version)).getText().toString());
        TestSupport.waitFor(() -> ((ImageView) row.findViewById(R.id.item_detail_icon)).getDrawable() != null);
    }

    @Test
    public void scanJudgesByWhiteListThenBlackListThenServerInBatchesAndKeepsTheScore() {
        for (int i = 0; i < 29; i++) {
            install("com.filler.app" + i, "应用" + i, "f" + i, 0);
        }
        String black = install("com.miao.loan", "秒下款", "miao", 0);
        // On the local white list, though the server judges its signature fraud (md5 "21").
        String white = install("com.tencent.mm", "微信", "21", 0);
        install("com.royalcrown.games", "皇冠娱乐城", "crown", 0);             // server: by name and publisher
        install("com.zz.bank", "手机银行", "22", 0);                           // server: by signature md5
        install("com.android.bank", "系统银行", "23", ApplicationInfo.FLAG_SYSTEM); // system: not scanned
        // The black-listed app is not among the 32 sent to the server, so its label in the result
        // comes from the stored type "3".
        new ResercedDataManager().replaceFraudItems(TYPE.WHITE_APP, Collections.singletonList(new FraudItem(white, "0")));
        new ResercedDataManager().replaceFraudItems(TYPE.BLACK_APP, Collections.singletonList(new FraudItem(black, "3")));
        openMain();

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network the scan is refused at once: a toast appears, and the function
        // area stays in place of the detail list.
        shadowOf(cm).setActiveNetworkInfo(null);
        main.findViewById(R.id.main_btn_scan).performClick();
        assertEquals("当前网络不可用,无法体检", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_layout_function).getVisibility());

        // Restoring the saved NetworkInfo lets the second click start the scan.
        shadowOf(cm).setActiveNetworkInfo(network);
        main.findViewById(R.id.main_btn_scan).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_layout_detail).getVisibility());
        // The first row appears while the scan is still running, as the complete button still
        // offers cancel.
        TestSupport.waitFor(() -> rows() == 1);
        assertEquals("取消", text(R.id.main_btn_complete).getText().toString());
        scanToEnd();
        // This app, 29 fillers and 4 more; 32 of them went to the server, in two batches.
        assertEquals(34, rows());
        // Flagged apps come first, in this order, above the white-listed app, which is marked
        // normal in grey although the server would flag its signature "21".
        assertRow(0, "com.zz.bank", "手机银行", "仿冒应用", Color.RED);
        assertRow(1, "com.royalcrown.games", "皇冠娱乐城", "赌博诈骗", Color.RED);
        assertRow(2, "com.miao.loan", "秒下款", "虚假金融", Color.RED);
        assertRow(3, "com.tencent.mm", "微信", "可正常使用", Color.parseColor("#DFDEE2"));
        // Three flagged apps give 70, and that value is also stored; one flagged app gives 90 in
        // the other tests.
        assertEquals("70分", text(R.id.main_tv_score).getText().toString());
        assertEquals("检测出系统中有3个疑似诈骗APP", text(R.id.main_tv_scanResult).getText().toString());
        assertEquals(70, PreferenceHelper.getInt("score", 100));

        // A new activity shows the stored score instead of starting from a default.
        openMain();
        assertEquals("70分", text(R.id.main_tv_score).getText().toString());
    }

    @Test
    public void cancelStopsTheScanAndDoneBringsTheFunctionAreaBack() {
        PreferenceHelper.putValue("score", 80);
        install("com.royalcrown.games", "皇冠娱乐城", "crown", 0);
        openMain();
        main.findViewById(R.id.main_btn_scan).performClick();
        // The cancel comes right after the start; the wait below lets the server's answer arrive,
        // and it adds no rows and leaves both the shown and the stored 80.
        main.findViewById(R.id.main_btn_complete).performClick();
        assertEquals("您已经取消体检", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_layout_function).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.main_layout_detail).getVisibility());
        long until = System.currentTimeMillis() + 2000;
        TestSupport.waitFor(() -> System.currentTimeMillis() > until);  // the server's answer arrives meanwhile
        assertEquals(0, rows());
        assertEquals("80分", text(R.id.main_tv_score).getText().toString());
        assertEquals(80, PreferenceHelper.getInt("score", 100));

        main.findViewById(R.id.main_btn_scan).performClick();
        // Cancelled while its next step waits, then scanned again at once: that step is dropped.
        for (long end = System.currentTimeMillis() + 10000; rows() == 0 && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals(1, rows());
        main.findViewById(R.id.main_btn_complete).performClick();
        main.findViewById(R.id.main_btn_scan).performClick();
        scanToEnd();
        // Two rows (this app and com.royalcrown.games) show the cancelled scan's leftover step
        // added nothing; 90 after a stored 80 shows the score is worked out afresh, not from the
        // stored value.
        assertEquals(2, rows());
        assertEquals("90分", text(R.id.main_tv_score).getText().toString());
        main.findViewById(R.id.main_btn_complete).performClick();
        // Only the two cancels showed toasts; finishing with done shows none and swaps the two
        // areas back.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_layout_function).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.main_layout_detail).getVisibility());
    }

    @Test
    public void shortcutsOpenReportInterceptRecordAndInform() {
        openMain();
        // Buttons and screens are paired by index.
        int[] buttons = {R.id.main_gtv_report, R.id.main_gtv_interceptRecord, R.id.main_gtv_search};
        Class<?>[] screens = {ReportActivity.class, InterceptRecordActivity.class, InformActivity.class};
        for (int i = 0; i < 3; i++) {
            main.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void scanStartsByItselfWhenTheLastCoachMarkIsDismissed() {
        openMain();
        // The first two coach marks leave the function area in place; dismissing the third starts
        // a scan, which here finds only this app.
        main.findViewById(R.id.main_shadow_1).performClick();
        main.findViewById(R.id.main_shadow_2).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_layout_function).getVisibility());
        main.findViewById(R.id.main_shadow_3).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_layout_detail).getVisibility());
        scanToEnd();
        assertEquals(1, rows());
    }

    @Test
    public void startSyncStoresChangedPresetListsForTheNextScan() {
        PreferenceHelper.putValue("version", ApkUtils.getAppVersionName());
        String black = install("com.jisu.loan", "极速借款", "jisu-cert", 0);     // on the server's black list
        String white = install("com.tencent.mm", "微信", "21", 0);               // judged fraud by the server
        // The white list is stored at the server's version already, so the start keeps it.
        ResercedDataManager lists = new ResercedDataManager();
        // "ab" is left unset here, and after a good sync it holds "3"; "ub" and "uw" are stored as
        // they stand.
        lists.saveVersion("aw", "2");
        lists.replaceFraudItems(TYPE.WHITE_APP, Collections.singletonList(new FraudItem(white, "0")));
        lists.saveVersion("ub", "5");
        lists.saveVersion("uw", "1");

        // A first start gets a black list that lacks a field: it keeps no version, so the next
        // start asks for the list again.
        TestSupport.answerNext("/setting/v/datas", 200, "{\"code\":\"0000\",\"data\":[{\"key\":\"k\"}]}");
        // The splash is set up and given window focus, and the fixed two-second wait lets the
        // answer without a version be handled before the check.
        Robolectric.buildActivity(SplashActivity.class).setup().windowFocusChanged(true);
        long until = System.currentTimeMillis() + 2000;
        TestSupport.waitFor(() -> System.currentTimeMillis() > until);
        assertEquals("", lists.getVersion("ab"));
        Robolectric.buildActivity(SplashActivity.class).setup().windowFocusChanged(true);
        // On every poll, any dialog showing during start-up is dismissed with its cancel button,
        // until the fetched black list holds the key.
        TestSupport.waitFor(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing()) dialog.findViewById(R.id.cancel).performClick();
            }
            return !lists.queryFraudItems(TYPE.BLACK_APP, black, false).isEmpty();
        });
        assertEquals("3", lists.getVersion("ab"));
        // The white list kept from before still covers com.tencent.mm, which the server flags by
        // signature, so the scan below flags only the black-listed app and scores 90.
        assertEquals(1, lists.queryFraudItems(TYPE.WHITE_APP, white, false).size());

        openMain().findViewById(R.id.main_btn_scan).performClick();
        scanToEnd();
        // This label comes from the type the server sent with the black list in the sync.
        assertRow(0, "com.jisu.loan", "极速借款", "恶意扣费", Color.RED);
        assertEquals("90分", text(R.id.main_tv_score).getText().toString());
    }
}
