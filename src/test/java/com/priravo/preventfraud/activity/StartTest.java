package com.priravo.preventfraud.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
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

import java.util.ArrayList;
import java.util.List;

/**
 * The start as the host runs it: MyApplication, then SplashActivity. Prints the screen it reached.
 */
public class StartTest extends AppTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> asked = new ArrayList<>();

    /**
     * Answers every dialog the start shows (permission rationales with grant or refuse, the update
     * offer with "later") until SplashActivity opens the next screen, and returns that screen.
     */
    private String start(boolean grant) {
        TestSupport.startServer();
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        // The host gives the window focus once it is shown.
        controller.windowFocusChanged(true);
        final String[] reached = new String[1];
        TestSupport.waitFor(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing()) {
                    String title = ((TextView) dialog.findViewById(R.id.title)).getText().toString();
                    asked.add(title);
                    boolean permission = title.equals("授权请求");
                    dialog.findViewById(permission && grant ? R.id.submit : R.id.cancel).performClick();
                }
            }
            for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (intent.getComponent() != null) {
                    reached[0] = intent.getComponent().getClassName();
                }
            }
            return reached[0] != null;
        });
        assertTrue(controller.get().isFinishing());
        System.out.println("Start reached " + reached[0]);
        return reached[0];
    }

    @Test
    public void firstRunRefusingPermissionsGoesToGuideWhoseLastPageOpensMain() {
        assertEquals(GuideActivity.class.getName(), start(false));
        assertTrue(asked.contains("授权请求"));
        assertTrue(asked.contains("发现新版本"));

        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        View startButton = guide.findViewById(R.id.guid_btn_start);
        ((ViewPager) guide.findViewById(R.id.guid_viewpager)).setCurrentItem(1);
        assertEquals(View.VISIBLE, startButton.getVisibility());
        startButton.performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(guide.isFinishing());
    }

    @Test
    public void laterRunGrantingPermissionsGoesStraightToMain() {
        PreferenceHelper.putValue("version", ApkUtils.getAppVersionName());
        assertEquals(MainActivity.class.getName(), start(true));
        assertTrue(asked.contains("授权请求"));
    }
}
