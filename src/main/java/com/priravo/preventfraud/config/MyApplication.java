/*
 * Serves as the process-wide application object. onCreate stores itself for getInstance, sets up
 * the image loader, the shared database manager, xUtils and the analytics SDK, and then registers
 * two receivers with BroadcastRegistry. It also installs a lifecycle tracker that keeps a list of
 * live activities and counts the started ones. When that count rises to 1, the tracker broadcasts
 * ACTION_HIND_FLOAT; when it falls to 0, it broadcasts ACTION_SHOW_FLOAT. exitApp finishes every
 * tracked activity and then ends the process.
 */
package com.priravo.preventfraud.config;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.priravo.preventfraud.broadcast.BroadcastRegistry;
import com.priravo.preventfraud.broadcast.FloatMenuChangeReceiver;
import com.priravo.preventfraud.broadcast.VoiceHintReceiver;
import com.priravo.preventfraud.contentProvider.DatabaseHelper;
import com.priravo.preventfraud.contentProvider.DatabaseManager;
import com.priravo.preventfraud.util.ImageLoaderUtil;
import com.umeng.commonsdk.UMConfigure;

import org.xutils.x;

import java.util.LinkedList;
import java.util.List;

public class MyApplication extends Application {
    private static MyApplication instance;

    /**
     * Throws rather than returning null when called before onCreate, so static helpers that depend
     * on it, such as PreferenceHelper, fail immediately if used too early.
     */
    public static MyApplication getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Application is not created.");
        }
        return instance;
    }

    /**
     * Holds the live activities, newest first: each one is added at the head when created and
     * removed when destroyed.
     */
    private LinkedList<Activity> activities;
    /**
     * Counts activities that are between onStart and onStop. A value of 0 means the whole app is
     * in the background.
     */
    private int startedActivityCount = 0;//已经开启的Activity数量
    private boolean floatVisible = false;//浮窗是否可见

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before any of the setup below, so getInstance already works while that setup
        // runs.
        instance = this;

        //imageloader配置
        ImageLoaderUtil.initImageLoader(this, CachePaths.imagesDir);
        //数据库配置
        DatabaseManager.init(new DatabaseHelper(this));
        //xUtils框架配置
        x.Ext.init(this);
        x.Ext.setDebug(true);

        //友盟初始化
        UMConfigure.init(this, "YOUR_UMENG_APP_KEY", "xiaomi", UMConfigure.DEVICE_TYPE_PHONE, null);

        // Created before the lifecycle callbacks are registered, so the tracker never sees a null
        // list.
        activities = new LinkedList<>();
        startedActivityCount = 0;

        //广播注册
        BroadcastRegistry.getInstance()
                .registerReceiver(new FloatMenuChangeReceiver(),
                        new String[]{
                                Constants.ACTION_INIT_FLOAT,
                                Constants.ACTION_HINT_THREAT,
                                Constants.ACTION_SHOW_FLOAT,
                                Constants.ACTION_HIND_FLOAT
                        }, null)
                .registerReceiver(new VoiceHintReceiver(),
                        new String[]{
                                Constants.ACTION_VOICE_PLAY,
                                Constants.ACTION_DESTORY_VOICE
                        }, null);

        registerActivityLifecycleCallbacks(new ActivityLifecycleTracker());
    }

    public void exitApp() {
        try {
            for (int i = 0; i < activities.size(); i++) {
                activities.get(i).finish();
            }
            System.exit(0);
            android.os.Process.killProcess(android.os.Process.myPid());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the live list itself, not a copy, so callers see later changes to it.
     */
    public List<Activity> getActivities() {
        return activities;
    }

    public boolean isFloatVisible() {
        return floatVisible;
    }

    public void setFloatVisible(boolean floatVisible) {
        this.floatVisible = floatVisible;
    }

    private class ActivityLifecycleTracker implements ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            activities.addFirst(activity);
        }

        @Override
        public void onActivityStarted(Activity activity) {
            startedActivityCount++;
            // Only the step from 0 to 1 means the app has come to the foreground. When the user
            // moves between two activities, Android starts the new one before stopping the old
            // one, so the count does not touch 0 in between.
            if (startedActivityCount == 1) {
                //回到前台
                Intent intent = new Intent(Constants.ACTION_HIND_FLOAT);//广播
                BroadcastRegistry
                        .getInstance()
                        .sendBroadcast(intent);
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {

        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {
            startedActivityCount--;
            // Reaching 0 means no activity is visible any more, so the float window is asked to
            // show.
            if (startedActivityCount == 0) {
                //都切换后台了
                Intent intent = new Intent(Constants.ACTION_SHOW_FLOAT); //广播
                BroadcastRegistry
                        .getInstance()
                        .sendBroadcast(intent);
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            if (activity != null && activities.contains(activity)) {
                activities.remove(activity);
            }
        }
    }
}
