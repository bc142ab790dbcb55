/*
 * Exercises what MyApplication's receivers do with broadcasts sent through BroadcastRegistry. The
 * float ball and the threat hint are found among the views added through the shadowed
 * WindowManager, and the voice warnings are read from the VoiceHintReceiver's SoundPool shadow.
 * TaskMover stands in for ActivityManager in this class, so a tap on the ball can be observed.
 * Visibility is checked only after idling the main looper, since receivers and lifecycle changes
 * post their work there.
 */
package com.priravo.preventfraud.broadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.priravo.preventfraud.AppTest;
import com.priravo.preventfraud.R;
import com.priravo.preventfraud.TestSupport;
import com.priravo.preventfraud.activity.AboutUsActivity;
import com.priravo.preventfraud.activity.SplashActivity;
import com.priravo.preventfraud.config.Constants;
import com.priravo.preventfraud.contentProvider.PreferenceHelper;
import com.priravo.preventfraud.view.FloatBall;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

/**
 * The float ball, its threat hint and the voice warnings, as MyApplication's receivers give them.
 */
@Config(shadows = FloatAndVoiceTest.TaskMover.class)
public class FloatAndVoiceTest extends AppTest {
    /**
     * Pickers for window: the ball is found by its type, the hint by holding a hint-title view.
     */
    public static final Predicate<View> BALL = v -> v instanceof FloatBall;
    public static final Predicate<View> HINT = v -> v.findViewById(R.id.float_hintTitle) != null;

    /** Records the task that ActivityManager brings to the front. */
    @Implements(ActivityManager.class)
    public static class TaskMover extends ShadowActivityManager {
        /**
         * Static, so one list is shared by every test of the class.
         */
        static final List<Integer> moved = new ArrayList<>();

        @Implementation
        protected void moveTaskToFront(int taskId, int flags) {
            // Records the id instead of moving any task.
            moved.add(taskId);
        }
    }

    /** The app's window that the test picks, or null. */
    public static View window(Predicate<View> which) {
        Object windowManager = RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        // Returns the first added view that matches, or null when none does.
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
            if (which.test(v)) return v;
        }
        return null;
    }

    public static void send(String action, Object... extras) {
        Intent intent = new Intent(action);
        // Extras come as key and value pairs: an Integer value goes in as an int extra, and any
        // other value is cast to String. send(ACTION_VOICE_PLAY, "voiceType", 1) puts int 1 under
        // voiceType; an odd count fails on the missing value.
        for (int i = 0; i < extras.length; i += 2) {
            if (extras[i + 1] instanceof Integer) intent.putExtra((String) extras[i], (Integer) extras[i + 1]);
            else intent.putExtra((String) extras[i], (String) extras[i + 1]);
        }
        BroadcastRegistry.getInstance().sendBroadcast(intent);
        // Idling runs what the receivers posted, so callers can check windows straight after.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The SoundPool of the VoiceHintReceiver that MyApplication registered. */
    public static ShadowSoundPool sounds() throws Exception {
        // Reads, by reflection, the registry's private receivers list and then the private
        // soundPool of the first VoiceHintReceiver in it.
        Field receivers = BroadcastRegistry.class.getDeclaredField("receivers");
        receivers.setAccessible(true);
        for (Object receiver : (List<?>) receivers.get(BroadcastRegistry.getInstance())) {
            if (receiver instanceof VoiceHintReceiver) {
                Field pool = VoiceHintReceiver.class.getDeclaredField("soundPool");
                pool.setAccessible(true);
                return shadowOf((SoundPool) pool.get(receiver));
            }
        }
        // Thrown when no VoiceHintReceiver was registered when this ran.
        throw new AssertionError("no VoiceHintReceiver");
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private void touch(View ball, int action, float x, float y) {
        // Each event uses a downTime of 0 and is followed by idling, so posted layout updates are
        // done before params are read.
        ball.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void ballComesWithOverlayShowsInBackgroundSnapsAfterDragAndTapBringsAppToFront() {
        // Overlay permission is turned on before the splash, so the ball's window exists but stays
        // hidden while the app is in front.
        ShadowSettings.setCanDrawOverlays(true);
        TestSupport.startServer();
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        View ball = window(BALL);
        assertEquals(View.GONE, ball.getVisibility());
        // The splash opens the next screen and finishes.
        ActivityController<AboutUsActivity> about = Robolectric.buildActivity(AboutUsActivity.class).setup();
        // The ball shows only once no activity is left started: the splash is destroyed and the
        // about screen stopped.
        splash.pause().stop().destroy();
        about.pause().stop();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, ball.getVisibility());

        // Starts flush right, mid-height; released in the right half it snaps back flush right,
        // dragged into the left half it snaps to the left edge.
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) ball.getLayoutParams();
        int x = params.x, y = params.y;
        touch(ball, MotionEvent.ACTION_DOWN, 300, 200);
        // A 10 px move released at x 290, still right of centre, snaps back to the starting x.
        touch(ball, MotionEvent.ACTION_MOVE, 290, 200);
        touch(ball, MotionEvent.ACTION_UP, 290, 200);
        assertEquals(x, params.x);
        touch(ball, MotionEvent.ACTION_DOWN, 300, 200);
        touch(ball, MotionEvent.ACTION_MOVE, 100, 250);
        // While dragging, params follow the finger: going from 300 to 100 moves x by -200, and
        // from 200 to 250 moves y by +50.
        assertEquals(x - 200, params.x);
        assertEquals(y + 50, params.y);
        touch(ball, MotionEvent.ACTION_UP, 100, 250);
        // Released in the left half, x snaps to 0 while y keeps its dragged value.
        assertEquals(0, params.x);
        assertEquals(y + 50, params.y);

        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.id = 7;
        task.topActivity = new ComponentName(about.get(), AboutUsActivity.class);
        Application app = RuntimeEnvironment.getApplication();
        ((TaskMover) Shadow.extract(app.getSystemService(Context.ACTIVITY_SERVICE))).setTasks(Collections.singletonList(task));
        // Down and up at the same point count as a tap, not a drag.
        touch(ball, MotionEvent.ACTION_DOWN, 10, 250);
        touch(ball, MotionEvent.ACTION_UP, 10, 250);
        assertEquals(Collections.singletonList(7), TaskMover.moved);

        // Restarting brings the app back to the front, which hides the ball again.
        about.restart();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, ball.getVisibility());
    }

    @Test
    public void ballDrawsItsTextInItsColour() {
        // The init broadcast alone adds the ball window, with no activity involved.
        send(Constants.ACTION_INIT_FLOAT);
        FloatBall ball = (FloatBall) window(BALL);
        ball.setText("3");
        ball.setTextColor(Color.RED);
        List<String> drawn = new ArrayList<>();
        // The canvas records every drawText call as the text followed by the paint colour. A
        // single entry shows the text was drawn once, in the colour that was set.
        ball.draw(new Canvas(Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                drawn.add(text + paint.getColor());
            }
        });
        assertEquals(Collections.singletonList("3" + Color.RED), drawn);
    }

    @Test
    public void splashInBackgroundShowsNoBall() {
        ShadowSettings.setCanDrawOverlays(true);
        TestSupport.startServer();
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // A splash stopped before it opened another screen leaves the ball hidden.
        splash.pause().stop();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, window(BALL).getVisibility());
    }

    @Test
    public void threatHintShowsWhileBallAndDialogReminderAreOnAndClosesByTimeOrButton() {
        send(Constants.ACTION_INIT_FLOAT);
        send(Constants.ACTION_HINT_THREAT, "title", "威胁提醒", "content", "诈骗应用");
        assertNull(window(HINT));  // the app is in front, the ball hidden

        // Once the ball is shown, the next hint may appear.
        send(Constants.ACTION_SHOW_FLOAT);
        send(Constants.ACTION_HINT_THREAT, "title", "威胁提醒", "content", "诈骗应用");
        View hint = window(HINT);
        assertEquals("威胁提醒", text(hint, R.id.float_hintTitle));
        assertEquals("诈骗应用", text(hint, R.id.float_hintContent));
        // At 7.9 s the hint is still attached and by 8.1 s it is gone, so it closes on its own
        // somewhere between the two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7900));
        assertTrue(hint.isAttachedToWindow());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertNull(window(HINT));

        send(Constants.ACTION_HINT_THREAT, "title", "威胁提醒", "content", "诈骗应用");
        // The close button removes the hint at once.
        window(HINT).findViewById(R.id.float_hintClose).performClick();
        assertNull(window(HINT));

        // With the dialog reminder off, no hint window is added even while the ball shows.
        PreferenceHelper.putValue(Constants.DIALOG_AVAILABLE, false);
        send(Constants.ACTION_HINT_THREAT, "title", "威胁提醒", "content", "诈骗应用");
        assertNull(window(HINT));
    }

    @Test
    public void voiceWarningPlaysItsTypeWhileVoiceReminderIsOnUntilReleased() throws Exception {
        ShadowSoundPool sounds = sounds();
        // voiceType 1 plays installwar only, and voiceType 2 plays openwar.
        send(Constants.ACTION_VOICE_PLAY, "voiceType", 1);
        assertTrue(sounds.wasResourcePlayed(R.raw.installwar));
        assertFalse(sounds.wasResourcePlayed(R.raw.openwar));
        send(Constants.ACTION_VOICE_PLAY, "voiceType", 2);
        assertTrue(sounds.wasResourcePlayed(R.raw.openwar));

        // Clearing the record means the last assert sees only plays made after this point.
        sounds.clearPlayed();
        // With voice off, the next warning plays nothing.
        PreferenceHelper.putValue(Constants.VOICE_AVAILABLE, false);
        send(Constants.ACTION_VOICE_PLAY, "voiceType", 1);
        PreferenceHelper.putValue(Constants.VOICE_AVAILABLE, true);
        // After the destroy action, turning voice back on does not bring sound back.
        send(Constants.ACTION_DESTORY_VOICE);
        send(Constants.ACTION_VOICE_PLAY, "voiceType", 1);
        assertFalse(sounds.wasResourcePlayed(R.raw.installwar));
    }
}
