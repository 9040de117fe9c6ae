/*
 * Keeps the app running in the foreground with an ongoing notification and holds a binding to the
 * XGRemoteService push service. onCreate builds the notification, which opens MainActivity when
 * tapped, promotes the service with startForeground, and then binds. onDestroy releases the
 * binding. onBind returns null, so other components can only start this service, not bind to it.
 */
package com.zalbevo.security;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import androidx.annotation.Nullable;

import com.zalbevo.utils.Loger;
import com.zalbevo.utils.NotificationUtil;
import com.tencent.android.tpush.rpc.XGRemoteService;

/**
 * 前台服务
 * 用于后台推送
 */

public class ForegroundService extends Service {
    /**
     * Set by bindXINGEPush and null before that, which is why onDestroy checks it before
     * unbinding.
     */
    private ServiceConnection serviceConnection;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        doForegroundNotification();
    }

    public void doForegroundNotification() {


        Intent intent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                intent, 0);
        // labelRes is the resource id of the application label, so the notification title begins
        // with the app name.
        String  appName = getString(getApplicationInfo().labelRes);
        Notification.Builder builder = NotificationUtil.getNotificationBuilder( this )
        .setContentIntent(pendingIntent)
                .setSmallIcon( R.drawable.icon )
                .setWhen(System.currentTimeMillis())
                .setContentTitle( appName+this.getString(R.string.foreground_title) )
                .setContentText(this.getString(R.string.foreground_content))
                .setAutoCancel( false );
        Notification notification = builder.build();
        // FLAG_NO_CLEAR keeps the notification when the user clears all notifications.
        notification.flags |= Notification.FLAG_NO_CLEAR;
        // Id 1000 identifies this notification, so posting again with the same id replaces it
        // rather than adding a second one.
        startForeground( 1000, notification );
        // Called from onCreate, which runs once per service instance, so the push service is bound
        // only once for each instance.
        bindXINGEPush();
    }

    /***
     * 绑定信鸽推送服务
     */
    private void bindXINGEPush(){
        Intent intent = new Intent(this, XGRemoteService.class);
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Loger.d( service );

            }
            @Override
            public void onServiceDisconnected(ComponentName name) {
                Loger.d();
            }
        };
        // BIND_AUTO_CREATE creates XGRemoteService if needed and keeps it alive while the binding
        // lasts, until onDestroy unbinds it. The callbacks only log.
        bindService( intent, serviceConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        if (serviceConnection != null) {
            unbindService(serviceConnection);
        }
        super.onDestroy();
    }
}
