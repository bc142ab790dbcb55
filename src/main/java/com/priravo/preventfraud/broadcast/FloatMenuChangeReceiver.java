/*
 * Drives a single floating-ball overlay from local broadcasts. The init action creates the ball
 * once, with an 8-second hint duration and a click handler that brings the app to the front. Later
 * actions hide the ball, show it, or show a threat hint using the title and content extras. Hide,
 * show and hint do nothing until init has reached this same receiver instance, because the ball
 * lives in an instance field.
 */
package com.priravo.preventfraud.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.priravo.preventfraud.config.Constants;
import com.priravo.preventfraud.contentProvider.PreferenceHelper;
import com.priravo.preventfraud.util.ApkUtils;
import com.priravo.preventfraud.view.FloatBallManager;

public class FloatMenuChangeReceiver extends BroadcastReceiver {

    /**
     * Stays null until ACTION_INIT_FLOAT arrives, and is then reused by every later broadcast to
     * this receiver.
     */
    private FloatBallManager floatMenu;

    @Override
    public void onReceive(Context context, Intent intent) {
        switch (intent.getAction()){
            case Constants.ACTION_INIT_FLOAT:
                // A repeated init broadcast keeps the existing ball instead of creating a second
                // overlay.
                if (floatMenu == null) {
                    floatMenu = new FloatBallManager(context);
                    floatMenu.setHintDuration(8000L);
                    floatMenu.setOnBallClickListener(new FloatBallManager.OnBallClickListener() {
                        @Override
                        public void onBallClick(View v) {
                            ApkUtils.bringAppToFront(v.getContext());
                        }
                    });
                }
                break;
            case Constants.ACTION_HIND_FLOAT:
                if (floatMenu != null) {
                    floatMenu.hideBall();
                }
                break;
            case Constants.ACTION_SHOW_FLOAT:
                if (floatMenu != null) {
                    floatMenu.showBall();
                }
                break;
            case Constants.ACTION_HINT_THREAT:
                if (floatMenu != null) {
                    String title = intent.getStringExtra("title");
                    String content = intent.getStringExtra("content");
                    // The hint is shown only while the dialog preference is on; a preference that
                    // was never stored counts as on.
                    boolean dialogRemindAvailable = PreferenceHelper.getBoolean(Constants.DIALOG_AVAILABLE, true);
                    if (dialogRemindAvailable) {
                        floatMenu.showHint(title, content);
                    }
                }
                break;
        }
    }
}
