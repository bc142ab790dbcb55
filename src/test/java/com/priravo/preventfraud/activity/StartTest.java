/*
 * Runs SplashActivity as the host would, and lets start answer whatever comes up: titled dialogs
 * through their buttons, and system permission requests through result intents. This goes on until
 * the splash starts another screen and finishes. The tests then check which screen was reached for
 * a first run that refuses everything, a failed update check, and a later run that grants
 * everything. asked keeps the dialog titles seen, so each test can check which dialogs appeared.
 */
package com.priravo.preventfraud.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.priravo.preventfraud.AppTest;
import com.priravo.preventfraud.R;
import com.priravo.preventfraud.TestSupport;
import com.priravo.preventfraud.contentProvider.PreferenceHelper;
import com.priravo.preventfraud.util.ApkUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * The start as the host runs it: MyApplication, then SplashActivity. Prints the screen it reached.
 */
public class StartTest extends AppTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by start with one entry for each pass that finds a titled dialog still showing, so a
     * title can appear more than once.
     */
    private final List<String> asked = new ArrayList<>();

    /**
     * Answers every dialog the start shows (permission rationales and the system's permission
     * dialog with grant or refuse, the update offer with "now" when granting, else "later") until
     * SplashActivity opens the next screen, and returns that screen. The device gives no IMEI.
     */
    private String start(boolean grant) {
        TestSupport.startServer();
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        // The host gives the window focus once it is shown.
        controller.windowFocusChanged(true);
        final String[] reached = new String[1];
        TestSupport.waitFor(() -> {
            // Iterates over a copy, because a click can show a new dialog and change the shown
            // list.
            for (Dialog dialog : new ArrayList<>(ShadowDialog.getShownDialogs())) {
                // The update's download progress has no title and closes by itself.
                if (dialog.isShowing() && dialog.findViewById(R.id.title) != null) {
                    String title = ((TextView) dialog.findViewById(R.id.title)).getText().toString();
                    asked.add(title);
                    boolean permission = title.equals("授权请求");
                    // Submit is pressed only when granting and the title is the permission request
                    // or the update offer; every other case presses cancel. For example, with
                    // grant false the update offer is cancelled.
                    dialog.findViewById((permission || title.equals("发现新版本")) && grant ? R.id.submit : R.id.cancel).performClick();
                }
            }
            // Takes every started intent on each pass. One carrying permission names is a
            // permission request; any other intent with a component is the next screen.
            for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
                String[] names = intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
                if (names != null && grant) {
                    // The system's permission dialog, where the user allows what is asked. The
                    // phone state's request is first cut short, which answers with nothing.
                    if (names[0].equals(Manifest.permission.READ_PHONE_STATE)) {
                        shadowOf(controller.get()).receiveResult(intent, Activity.RESULT_CANCELED, null);
                    }
                    shadowOf(app).grantPermissions(names);
                    // The results array is new int[n], all zeros, and zero is PERMISSION_GRANTED,
                    // so every name is granted.
                    shadowOf(controller.get()).receiveResult(intent, Activity.RESULT_OK, new Intent()
                            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[names.length]));
                } else if (intent.getComponent() != null) {
                    reached[0] = intent.getComponent().getClassName();
                }
            }
            // The wait ends only once a screen's class name has been seen.
            return reached[0] != null;
        });
        // The splash must finish itself after starting the next screen.
        assertTrue(controller.get().isFinishing());
        System.out.println("Start reached " + reached[0]);
        return reached[0];
    }

    @Test
    public void firstRunRefusingPermissionsGoesToGuideWhoseLastPageOpensMain() {
        // Refusing everything on a first run reaches the guide, and both the permission dialog and
        // the update dialog have been shown.
        assertEquals(GuideActivity.class.getName(), start(false));
        assertTrue(asked.contains("授权请求"));
        assertTrue(asked.contains("发现新版本"));

        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        View startButton = guide.findViewById(R.id.guid_btn_start);
        ((ViewPager) guide.findViewById(R.id.guid_viewpager)).setCurrentItem(1);
        // Page index 1 is the one that shows the start button.
        assertEquals(View.VISIBLE, startButton.getVisibility());
        startButton.performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(guide.isFinishing());
    }

    @Test
    public void failedUpdateCheckStillGoesOn() {
        TestSupport.startServer();
        // The server must exist before answerNext. The next version check then gets a non-success
        // code, and the start must go on without offering the update.
        TestSupport.answerNext("/system/v/app_version", 200, "{\"code\":\"9999\",\"message\":\"m\"}");
        assertEquals(GuideActivity.class.getName(), start(false));
        assertFalse(asked.contains("发现新版本"));
    }

    @Test
    public void laterRunGrantingPermissionsAndRefusedUpdateGoesToMain() {
        // Storing the current version name marks this as a later run, which leads to MainActivity.
        PreferenceHelper.putValue("version", ApkUtils.getAppVersionName());
        assertEquals(MainActivity.class.getName(), start(true));
        assertTrue(asked.contains("授权请求"));
        // With no IMEI from the device, an empty string is stored rather than nothing.
        assertEquals("", PreferenceHelper.getPreferences().getString("imei", null));
        // showedToast looks at every toast shown during the run, not only the latest.
        assertTrue(ShadowToast.showedToast("安装包签名校验失败"));
    }
}
