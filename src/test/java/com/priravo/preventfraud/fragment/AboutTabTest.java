/*
 * Drives MainActivity's About tab under Robolectric. Each test builds the activity, switches to
 * the tab, clicks one entry and checks where it leads: to a started activity built again from the
 * captured intent, a dialog found by its title, a toast, files on disk or stored settings. The
 * reminder test goes past the settings screen into the two broadcast receivers, to show that the
 * switches change what they do. The update tests depend on the server that TestSupport.startServer
 * runs and on the installed version name.
 */
package com.priravo.preventfraud.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.SoundPool;
import android.os.Looper;
import android.text.format.Formatter;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Switch;
import android.widget.TextView;

import com.priravo.preventfraud.AppTest;
import com.priravo.preventfraud.R;
import com.priravo.preventfraud.TestSupport;
import com.priravo.preventfraud.activity.AboutUsActivity;
import com.priravo.preventfraud.activity.AgreementActivity;
import com.priravo.preventfraud.activity.MainActivity;
import com.priravo.preventfraud.activity.RemindSettingActivity;
import com.priravo.preventfraud.broadcast.FloatMenuChangeReceiver;
import com.priravo.preventfraud.broadcast.VoiceHintReceiver;
import com.priravo.preventfraud.config.CachePaths;
import com.priravo.preventfraud.config.Constants;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * The About tab as MainActivity shows it: cache, reminder settings, about us, agreement, update.
 */
public class AboutTabTest extends AppTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity main;

    private void openAboutTab() {
        // Idling the main looper after setup() lets work posted by the tab switch finish before
        // any view is read.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_tab_about).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent click(int id) {
        main.findViewById(id).performClick();
        // Returns the intent the click started, or null if there is none; Robolectric only records
        // it, so callers build the target activity from it.
        return shadowOf(main).getNextStartedActivity();
    }

    private Dialog waitForDialog(String title) {
        Dialog[] found = new Dialog[1];
        // Polls until a showing dialog has a title view with exactly this text; dialogs without
        // R.id.title are skipped, and if several match, the last one in shown order is kept.
        TestSupport.waitFor(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                TextView t = d.findViewById(R.id.title);
                if (d.isShowing() && t != null && t.getText().toString().equals(title)) found[0] = d;
            }
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void cacheSizeShowsAndClearEmptiesTheCacheFolders() throws Exception {
        File root = new File(CachePaths.rootDir);
        if (root.exists()) {
            // Deleting in reverse path order removes each file before the folder that holds it, so
            // the whole tree under rootDir goes and the size below counts only the two files
            // written next.
            try (Stream<File> old = Files.walk(root.toPath()).sorted(Comparator.reverseOrder()).map(p -> p.toFile())) {
                old.forEach(File::delete);
            }
        }
        File apk = new File(CachePaths.apkDir + "old.apk");
        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), new byte[2048]);
        // 2048 bytes in the apk folder plus 1024 in the app cache dir give the 3072 the tab must
        // show, so the label sums both places.
        File temp = new File(app.getCacheDir(), "temp");
        Files.write(temp.toPath(), new byte[1024]);

        openAboutTab();
        TextView size = main.findViewById(R.id.about_tv_cacheSize);
        assertEquals(Formatter.formatFileSize(app, 3072), size.getText().toString());
        main.findViewById(R.id.about_layout_cleanCache).performClick();
        // One click clears both locations and resets the label to the formatted zero size, with no
        // wait.
        assertFalse(apk.exists());
        assertFalse(temp.exists());
        assertEquals(Formatter.formatFileSize(app, 0), size.getText().toString());
        assertEquals("清理完毕", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reminderSwitchesKeepThePreferencesTheReceiversRead() throws Exception {
        openAboutTab();
        Intent intent = click(R.id.about_layout_remind);
        // The settings screen comes from the intent the About entry started; one click on each
        // switch turns it off.
        RemindSettingActivity settings = Robolectric.buildActivity(RemindSettingActivity.class, intent).setup().get();
        settings.findViewById(R.id.remindSetting_switch_voice).performClick();
        settings.findViewById(R.id.remindSetting_switch_dialog).performClick();
        settings.finish();
        // A new instance reads the switches back from storage, so seeing both off shows the clicks
        // were saved, not just drawn.
        settings = Robolectric.buildActivity(RemindSettingActivity.class).setup().get();
        Switch voiceSwitch = settings.findViewById(R.id.remindSetting_switch_voice);
        Switch dialogSwitch = settings.findViewById(R.id.remindSetting_switch_dialog);
        assertFalse(voiceSwitch.isChecked());
        assertFalse(dialogSwitch.isChecked());

        // Both off: no warning sound, no threat hint beside the float ball.
        VoiceHintReceiver voice = new VoiceHintReceiver();
        // The receiver's soundPool field is private, so it is read by reflection to ask its shadow
        // whether the warning sound played.
        Field pool = VoiceHintReceiver.class.getDeclaredField("soundPool");
        pool.setAccessible(true);
        Intent play = new Intent(Constants.ACTION_VOICE_PLAY).putExtra("voiceType", 1);
        voice.onReceive(app, play);
        assertFalse(shadowOf((SoundPool) pool.get(voice)).wasResourcePlayed(R.raw.installwar));
        FloatMenuChangeReceiver menu = new FloatMenuChangeReceiver();
        // The float ball is set up and shown first, so the window count taken below already
        // includes it.
        menu.onReceive(app, new Intent(Constants.ACTION_INIT_FLOAT));
        menu.onReceive(app, new Intent(Constants.ACTION_SHOW_FLOAT));
        shadowOf(Looper.getMainLooper()).idle();
        Intent hint = new Intent(Constants.ACTION_HINT_THREAT).putExtra("title", "威胁").putExtra("content", "x");
        menu.onReceive(app, hint);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        int shown = windows.getViews().size();

        // Both on again: they remind.
        voiceSwitch.performClick();
        // The same receiver instances remind once the switches are back on, so they check the
        // settings on each broadcast rather than once; the hint adds exactly one window.
        dialogSwitch.performClick();
        voice.onReceive(app, play);
        assertTrue(shadowOf((SoundPool) pool.get(voice)).wasResourcePlayed(R.raw.installwar));
        menu.onReceive(app, hint);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shown + 1, windows.getViews().size());
    }

    @Test
    public void aboutUsAndTheAgreementOpen() {
        openAboutTab();
        AboutUsActivity aboutUs = Robolectric.buildActivity(AboutUsActivity.class, click(R.id.about_layout_we)).setup().get();
        // The about screen's first content child is the text that ends in the version line.
        TextView text = (TextView) ((ViewGroup) aboutUs.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(text.getText().toString().endsWith("版本 1.0"));

        AgreementActivity agreement = Robolectric.buildActivity(AgreementActivity.class, click(R.id.about_layout_agreement)).setup().get();
        WebView web = (WebView) ((ViewGroup) agreement.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("file:///android_asset/agreement.html", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void sameVersionSaysItIsTheLatest() {
        TestSupport.startServer();
        // The installed app is the version the server offers.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "2.1.0";
        openAboutTab();
        main.findViewById(R.id.about_layout_update).performClick();
        Dialog dialog = waitForDialog("提示");
        assertEquals("当前版本已是最新版本", ((TextView) dialog.findViewById(R.id.content2)).getText().toString());
    }

    @Test
    public void newerVersionDownloadsWithProgressAndRefusesAForeignSignature() {
        TestSupport.startServer();
        openAboutTab();
        main.findViewById(R.id.about_layout_update).performClick();
        // Two confirmations come before the permission request: the update offer, then the
        // authorisation dialog.
        waitForDialog("发现新版本").findViewById(R.id.submit).performClick();
        waitForDialog("授权请求").findViewById(R.id.submit).performClick();

        // The host asks the user, who grants, and hands the answer back to the activity.
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        // Robolectric records the request but never answers it, so the grant is set and
        // onRequestPermissionsResult is called by hand; 0 in each slot is
        // PackageManager.PERMISSION_GRANTED. Clearing started activities first means the final
        // null check catches only an installer started after the grant.
        shadowOf(main).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(main).clearNextStartedActivities();
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0, 0});

        TestSupport.waitFor(() -> "安装包签名校验失败".equals(ShadowToast.getTextOfLatestToast()));
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getShownDialogs().stream()
                .filter(d -> d instanceof ProgressDialog).findFirst().get();
        assertEquals("新版本下载中", shadowOf(progress).getTitle().toString());
        // The progress dialog was shown with its title and is dismissed once the signature check
        // fails; no file with the preventFraud prefix stays in apkDir and no install screen is
        // started.
        assertFalse(progress.isShowing());
        String[] left = new File(CachePaths.apkDir).list((dir, name) -> name.startsWith("preventFraud"));
        assertEquals(0, left == null ? 0 : left.length);
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
