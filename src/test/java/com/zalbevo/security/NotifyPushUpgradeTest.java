/*
 * Checks four app jobs through the module and Robolectric's shadows. These are posted
 * notifications and the activity their tap opens, push registration under the saved account, the
 * Bugly upgrade check with the UpgradeActivity an offered upgrade opens, and the Bugly channel
 * chosen at start from the saved apiUrl. Results are read from the shadow NotificationManager,
 * started intents, view text, FaceJobsTest.emitted and the log lines the code writes under its
 * class tags, which logged() searches.
 */
package com.zalbevo.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.facebook.react.ReactApplication;
import com.tencent.bugly.beta.Beta;
import com.tencent.bugly.beta.upgrade.BetaGrayStrategy;
import com.tencent.bugly.proguard.B;
import com.tencent.bugly.proguard.x;
import com.tencent.bugly.proguard.y;
import com.zalbevo.utils.SP;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Jobs 1, 3, 9, 10, 11 and 12: notifications, push, upgrade and the Bugly channel.
 */
@RunWith(RobolectricTestRunner.class)
public class NotifyPushUpgradeTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow of this manager answers getNotification(id) with the posted notification, or null
     * once it has been cancelled.
     */
    private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private MyRNModule module;

    @Before
    public void setUp() {
        module = FaceJobsTest.startApp();
    }

    private static boolean logged(String tag, String text) {
        // True when any line logged under the tag contains the text; ShadowLog keeps lines until
        // ShadowLog.clear().
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.contains(text));
    }

    private NotificationActivity tap(int id) throws Exception {
        // Sending the content PendingIntent plays the user's tap; the intent it started is then
        // taken from the shadow application.
        shadowOf(manager).getNotification(id).contentIntent.send();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(NotificationActivity.class.getName(), intent.getComponent().getClassName());
        // Only create() runs, so the checks that follow see what NotificationActivity does in
        // onCreate.
        return Robolectric.buildActivity(NotificationActivity.class, intent).create().get();
    }

    @Test
    public void tappingANotificationRoutesItsOwnTitleAndIdAndCancelsIt() throws Exception {
        // Ids 7 and 8 are posted with different titles, and each later tap is checked against its
        // own id.
        module.startNotification("点名", "今日点名", 7);
        module.startNotification("围栏", "离开围栏", 8);
        Notification shown = shadowOf(manager).getNotification(7);
        assertEquals("点名", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("今日点名", shown.extras.getString(Notification.EXTRA_TEXT));

        // The older notification keeps its own extras
        NotificationActivity activity = tap(7);
        assertEquals("点名", activity.getIntent().getStringExtra("title"));
        assertEquals(7, activity.getIntent().getIntExtra("id", -1));
        assertTrue(FaceJobsTest.emitted("notification"));
        // After the tap, the notification is gone from the manager and the activity has finished.
        assertNull(shadowOf(manager).getNotification(7));
        assertTrue(activity.isFinishing());

        ShadowLog.clear();
        NotificationActivity fence = tap(8);
        // Notification 8, titled 围栏, emits no notification event, yet it is still cancelled and
        // its activity still finishes.
        assertFalse(FaceJobsTest.emitted("notification"));
        assertNull(shadowOf(manager).getNotification(8));
        assertTrue(fence.isFinishing());

        // Tapped after the app's process ended: no React instance runs yet
        module.startNotification("点名", "今日点名", 9);
        // With the field nulled, the tap must still cancel notification 9 and finish without
        // emitting.
        ReflectionHelpers.setField(((ReactApplication) app).getReactNativeHost(), "reactInstanceManager", null);
        assertTrue(tap(9).isFinishing());
        assertNull(shadowOf(manager).getNotification(9));
        assertFalse(FaceJobsTest.emitted("notification"));
    }

    @Test
    public void initPushRegistersUnderTheSavedAccount() {
        module.initPush();
        // Before saveBaseInfo the account is empty, so registration logs a failure with an empty
        // account.
        assertTrue(logged("PushManager$1", "push register fail, account:,"));

        module.saveBaseInfo("http://127.0.0.1:1", "alice");
        module.initPush();
        // Once saveBaseInfo has stored alice, initPush registers under that account.
        assertTrue(logged("PushManager$1", "push register success, account:alice,"));
    }

    @Test
    public void checkVersionAsksBuglyAndAnOfferedUpgradeOpensUpgradeActivity() {
        module.checkVersion();
        // idle() runs the work checkVersion posted to the main looper before the log is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(logged("MainApplicationLike$2", "UPGRADE_CHECKING"));

        B offer = new B();
        offer.f = "安保签到 2.0";
        offer.g = "修复签到问题";
        offer.j = new y();
        offer.j.e = "2.0";
        offer.k = new x();
        BetaGrayStrategy strategy = new BetaGrayStrategy();
        strategy.a = offer;
        // The strategy holding the offer is passed with the key app.upgrade.strategy.bch; the
        // strings set on the offer are what UpgradeActivity must show below.
        com.tencent.bugly.beta.global.a.a("app.upgrade.strategy.bch", (android.os.Parcelable) strategy);
        // Calling the listener directly plays the upgrade answer, and the listener must start
        // UpgradeActivity.
        Beta.upgradeListener.onUpgrade(0, Beta.getUpgradeInfo(), false, false);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(UpgradeActivity.class.getName(), intent.getComponent().getClassName());

        // setup() runs the activity through create, start and resume, so its views are filled
        // before they are read.
        UpgradeActivity activity = Robolectric.buildActivity(UpgradeActivity.class, intent).setup().get();
        assertEquals("安保签到 2.0", ((TextView) activity.findViewById(R.id.tv_upgrade_title)).getText().toString());
        assertEquals("修复签到问题", ((TextView) activity.findViewById(R.id.tv_upgrade_feature)).getText().toString());
        // Tapping the start button must finish the activity.
        activity.findViewById(R.id.btn_upgrade_start).performClick();
        assertTrue(activity.isFinishing());
    }

    private void startWithApiUrl(String apiUrl) {
        ShadowLog.clear();
        // commit() writes synchronously, so onCreate below reads the new apiUrl.
        SP.get(app).edit().putString("apiUrl", apiUrl).commit();
        // As TinkerApplication makes it at start
        new MainApplicationLike(app, 7, false, 0, 0, null).onCreate();
    }

    @Test
    public void buglyChannelFollowsTheSavedServer() {
        // Of three saved servers, the first two give channels RS and ME; the loopback one logs a
        // null channel and never calls setAppChannel.
        startWithApiUrl("http://192.168.31.236:8080");
        assertTrue(logged("MainApplicationLike", "setAppChannel:RS"));
        startWithApiUrl("http://203.0.113.20");
        assertTrue(logged("MainApplicationLike", "setAppChannel:ME"));
        startWithApiUrl("http://127.0.0.1:8080");
        assertTrue(logged("MainApplicationLike", "channel:null"));
        assertFalse(logged("MainApplicationLike", "setAppChannel"));
    }
}
