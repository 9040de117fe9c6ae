/*
 * Checks app startup under Robolectric. Launching MainActivity must bring up the application, its
 * foreground service, one service binding and the React bridge. The main screen must ask for the
 * camera and keep the task alive when back is pressed.
 */
package com.zalbevo.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;

import com.facebook.react.ReactApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startCreatesTheApplicationLikeTheServiceAndTheBridge() {
        Robolectric.buildActivity(MainActivity.class).setup();
        Application app = RuntimeEnvironment.getApplication();

        assertTrue(app instanceof MainApplication);
        // ArcFaceDetect's shared instance must hold the application as its appContext.
        assertEquals(app, ReflectionHelpers.getField(ArcFaceDetect.get(), "appContext"));
        // MainApplicationLike.onCreate ran its Bugly setup
        assertTrue(ShadowLog.getLogsForTag("MainApplicationLike").stream().anyMatch(l -> l.msg.contains("channel:")));

        // Robolectric only records started services, so the test builds ForegroundService from the
        // recorded intent to read its foreground notification.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(ForegroundService.class.getName(), service.getComponent().getClassName());
        ForegroundService foreground = Robolectric.buildService(ForegroundService.class, service).create().get();
        assertEquals(1000, shadowOf(foreground).getLastForegroundNotificationId());
        Notification notification = shadowOf(foreground).getLastForegroundNotification();
        // The title joins app_name and foreground_title, and FLAG_NO_CLEAR keeps the user from
        // swiping the notification away.
        assertEquals(app.getString(R.string.app_name) + app.getString(R.string.foreground_title),
                notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.foreground_content), notification.extras.getString(Notification.EXTRA_TEXT));
        assertTrue((notification.flags & Notification.FLAG_NO_CLEAR) != 0);
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());

        // The bridge module must be found under the name RNBridgeModule in the current React
        // context.
        assertTrue(((ReactApplication) app).getReactNativeHost().getReactInstanceManager()
                .getCurrentReactContext().getNativeModule("RNBridgeModule") instanceof MyRNModule);
    }

    @Test
    public void mainScreenAsksForPermissionsAndBackOnlyMovesTheTaskBack() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        // The permission request is read without being answered; CAMERA must be among the
        // permissions asked.
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.CAMERA));

        // Back must move the task to the background instead of finishing, so the main screen
        // survives.
        activity.onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertTrue(!activity.isFinishing());
    }
}
