/*
 * Checks MainActivity under Robolectric: the first-run coach overlay, that each bottom tab leaves
 * exactly one fragment visible, that back asks before leaving, that a recreated screen does not
 * stack fragments, and that a later run hides the overlay. Tabs are judged through the fragment
 * manager's non-hidden fragments rather than through views.
 */
package com.priravo.preventfraud.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.priravo.preventfraud.AppTest;
import com.priravo.preventfraud.R;
import com.priravo.preventfraud.TestSupport;
import com.priravo.preventfraud.config.MyApplication;
import com.priravo.preventfraud.fragment.AboutFragment;
import com.priravo.preventfraud.fragment.MainFragment;
import com.priravo.preventfraud.fragment.NewsFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MainActivityTest extends AppTest {

    /**
     * Lists, in the manager's order, the class of every fragment it holds that is not hidden. A
     * one-element list means only that tab's fragment is on screen.
     */
    private static List<Class<?>> shownFragments(MainActivity activity) {
        List<Class<?>> shown = new ArrayList<>();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (!fragment.isHidden()) {
                shown.add(fragment.getClass());
            }
        }
        return shown;
    }

    private static List<Class<?>> select(MainActivity activity, int tabId) {
        activity.findViewById(tabId).performClick();
        // Idling runs what the click posted to the main looper, so visibility is read only after
        // the switch has happened.
        shadowOf(Looper.getMainLooper()).idle();
        return shownFragments(activity);
    }

    @Test
    public void firstRunShowsCoachMarksTabsShowOneFragmentAndBackAsksBeforeLeaving() {
        TestSupport.startServer();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_shadow_1).getVisibility());
        activity.findViewById(R.id.main_shadow_1).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.main_shadow_1).getVisibility());

        assertEquals(Arrays.asList(MainFragment.class), shownFragments(activity));
        assertEquals(Arrays.asList(NewsFragment.class), select(activity, R.id.main_tab_news));
        assertEquals(Arrays.asList(AboutFragment.class), select(activity, R.id.main_tab_about));
        // Returning to a tab that was opened before must still leave only its fragment visible,
        // with nothing left over from the earlier visit.
        assertEquals(Arrays.asList(NewsFragment.class), select(activity, R.id.main_tab_news));
        assertEquals(Arrays.asList(MainFragment.class), select(activity, R.id.main_tab_main));

        activity.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(((TextView) dialog.findViewById(R.id.content2)).getText().toString().contains("退出"));
        // Cancel closes the prompt and leaves the activity running.
        dialog.findViewById(R.id.cancel).performClick();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void recreatedScreenHoldsEachTabsFragmentOnce() {
        // After recreate, restored fragments plus any that the new instance adds would show up as
        // two MainFragment entries; the check expects exactly one.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().recreate().get();
        assertEquals(Arrays.asList(MainFragment.class), shownFragments(activity));
        assertEquals(Arrays.asList(NewsFragment.class), select(activity, R.id.main_tab_news));
    }

    @Test
    public void laterRunShowsNoCoachMarks() {
        // Set on the application before the activity is built, because the visibility checked
        // below is read at setup.
        MyApplication.getInstance().setFloatVisible(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.GONE, activity.findViewById(R.id.main_shadow_3).getVisibility());
    }
}
