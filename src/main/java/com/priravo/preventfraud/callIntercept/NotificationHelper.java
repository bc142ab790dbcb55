/*
 * Posts a status-bar notification about intercepted calls that opens InterceptRecordActivity when
 * tapped. The static block creates the notification channel on Android 8.0 and later when the
 * class is first loaded, so the channel exists before showNotification looks it up by CHANNEL_ID.
 * showNotification checks three things in turn: that notifications are enabled for the app, that
 * the system service is available, and, on 8.0 and later, that the channel's importance is not
 * none. If any check fails it returns without posting.
 */
package com.priravo.preventfraud.callIntercept;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.priravo.preventfraud.R;
import com.priravo.preventfraud.callIntercept.activity.InterceptRecordActivity;
import com.priravo.preventfraud.config.MyApplication;

public class NotificationHelper
{
    /**
     * NotificationChannel的名称和ID
     */
    private static final String CHANNEL_NAME = "来电拦截";
    /**
     * The ID is built from the hash of the channel name, so it stays the same across runs as long
     * as the name does not change.
     */
    private static final String CHANNEL_ID = String.valueOf(CHANNEL_NAME.hashCode());

    /**
     * 发送通知到手机标题栏
     *
     * @param title   标题
     * @param content 内容
     */
    static void showNotification(String title, String content)
    {
        Context context = MyApplication.getInstance();
        boolean enabled = NotificationManagerCompat.from(context).areNotificationsEnabled();
        if (!enabled) return;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = manager.getNotificationChannel(CHANNEL_ID);
            if (channel.getImportance() == NotificationManager.IMPORTANCE_NONE) return;
        }
        Intent intent = new Intent(context, InterceptRecordActivity.class);
        // FLAG_CANCEL_CURRENT cancels any earlier PendingIntent with request code 0 and this
        // intent, so a tap always uses the one just built.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        // The fixed ID 1 makes each new notification replace the previous one instead of stacking,
        // and auto-cancel removes it once it is tapped.
        manager.notify(1, new NotificationCompat.Builder(context, CHANNEL_ID)
                .setContentTitle(title).setContentText(content).setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.notify_small)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.notify_large))
                .setContentIntent(pendingIntent).setAutoCancel(true).build());
    }

    /**
     * 创建NotificationChannel对象
     */
    static
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationManager manager = (NotificationManager) MyApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null)
            {
                manager.createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT));
            }
        }
    }
}
