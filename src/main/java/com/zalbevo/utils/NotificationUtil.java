/*
 * Creates notification builders for either side of Android O: from O on they are bound to the
 * app's channel, and both kinds carry the app icon.
 */
package com.zalbevo.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.zalbevo.security.R;

public class NotificationUtil {

    private static final String CHANNEL_ID = "zalbevo_security";

    /**
     * Android O 起通知须属于一个渠道，渠道在首次使用时创建
     */
    public static Notification.Builder getNotificationBuilder(Context context) {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel is created on each call; the platform keeps one channel per id, so
            // repeated calls do not duplicate it.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        // A notification needs a small icon before it can be shown, so the icon is set on both
        // paths.
        return builder.setSmallIcon(R.drawable.icon);
    }
}
