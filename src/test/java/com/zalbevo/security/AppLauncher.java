/*
 * Drives the app through a script under Robolectric. run starts MainActivity; then, for each
 * script line, play acts on the top activity and settle repeats step until eight rounds in a row
 * bring nothing new. step prints new toasts, JS log lines, posted or cancelled notifications and
 * changed texts; it also starts recorded services and activities, grants permission requests and
 * pops finished activities. The activity stack, notification map, text map and counters carry over
 * between lines, so each round prints only what changed.
 */
package com.zalbevo.security;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactMethod;
import com.tencent.android.tpush.rpc.XGRemoteService;
import com.zalbevo.utils.ImageUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's part, run by the README's start command (excluded from the normal test run): Robolectric
 * is the phone. It launches MainActivity, creates and runs what the app starts, and plays the calls file
 * line by line as React Native's JS side would, calling RNBridgeModule's @ReactMethod of that name, or a
 * device line: camera FILE, wait SECONDS, back, tap [ID], offline. After each line it prints what a person
 * would see. -Dsdk=N runs the app as Android SDK N.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Stack of running activities: the last is the top, start pushes onto it and step pops an
     * activity that finishes.
     */
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    /**
     * Active notifications by id in posting order; a re-posted id moves to the end, so a bare tap
     * picks the newest.
     */
    private final Map<Integer, Notification> notifications = new LinkedHashMap<>();
    /**
     * Last printed text per screen and view name, so that only changes are printed; cleared when
     * an activity is popped.
     */
    private final Map<String, String> texts = new LinkedHashMap<>();
    /**
     * Counts of toasts and JS log lines already printed, used as the next index into each list.
     */
    private int toasts;
    private int events;
    /**
     * The permission request last answered, compared by identity so that each request is granted
     * once.
     */
    private Object permissionRequest;

    @Test
    public void run() throws Exception {
        // Overwrites Build.VERSION.SDK_INT before anything runs, so version checks such as the one
        // in NotificationUtil take the chosen branch.
        if (System.getProperty("sdk") != null) {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Integer.parseInt(System.getProperty("sdk")));
        }
        addFrontCamera();
        // Hands the binder of a created XGRemoteService to bindService calls for that component,
        // so binding to it connects inside the test.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, XGRemoteService.class),
                Robolectric.buildService(XGRemoteService.class).create().get().onBind(null));
        start(new Intent(app, MainActivity.class));
        // Settling after launch handles the services, activities and permission requests raised at
        // startup before the first script line runs.
        settle();
        // Reads the script named by -Dcalls; blank lines are skipped, and each line is echoed
        // after a > before it runs.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (line.trim().isEmpty()) {
                continue;
            }
            System.out.println("> " + line);
            play(line.trim());
            settle();
        }
    }

    private void play(String line) throws Exception {
        String[] words = line.split("\\s+", 2);
        Activity top = activities.get(activities.size() - 1).get();
        switch (words[0]) {
            case "wait":
                // Advances the main looper's clock so that delayed posts such as timeouts fire;
                // for example, wait 1.5 idles 1500 ms.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (Double.parseDouble(words[1]) * 1000)));
                return;
            case "back":
                // Both events are sent because an activity starts tracking back on key down and
                // acts on it at key up.
                top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                return;
            case "offline":
                // With no active network, NetUtil.isNetworkAvailable returns false.
                shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
                return;
            case "tap":
                // Without an id, the most recently posted notification is tapped; with none
                // recorded, the list lookup throws.
                int id = words.length > 1 ? Integer.parseInt(words[1]) : new ArrayList<>(notifications.keySet()).get(notifications.size() - 1);
                System.out.println("  tap notification " + id);
                // Sending the content intent only records any activity it starts; the settle that
                // follows launches it.
                notifications.get(id).contentIntent.send();
                return;
            case "camera":
                camera(top, words[1]);
                return;
            default:
                call(words[0], words.length > 1 ? words[1] : "");
        }
    }

    private void camera(Activity top, String file) {
        // The activity's camera field stays null until its surface is reported, so surfaceCreated
        // is called here; only FaceDetectActivity works as the top at this point.
        if (ReflectionHelpers.getField(top, "camera") == null) {
            SurfaceView preview = top.findViewById(R.id.sv_preview);
            ((FaceDetectActivity) top).surfaceCreated(preview.getHolder());
            settle();
        }
        feedFrame(top, file);
    }

    /**
     * Registers one front-facing camera under id CAMERA_FACING_FRONT so the app finds a camera to
     * open; FaceJobsTest reuses this.
     */
    static void addFrontCamera() {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(Camera.CameraInfo.CAMERA_FACING_FRONT, front);
    }

    /** Feeds the picture to the activity's open camera as one NV21 preview frame. */
    static void feedFrame(Activity activity, String file) {
        Camera camera = ReflectionHelpers.getField(activity, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // Scaling to exactly the preview size, without keeping the aspect ratio, makes the NV21
        // frame match the camera's preview dimensions.
        Bitmap frame = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(file), size.width, size.height, true);
        // Frames come a second apart, as often as the app samples them
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        shadowOf(camera).invokePreviewCallback(ImageUtil.bitmapToNv21(frame, size.width, size.height));
    }

    private void call(String name, String rest) throws Exception {
        // Finds the module by MyRNModule.REACT_CLASS_NAME in the live React context, then invokes
        // the first public @ReactMethod with that name.
        NativeModule module = ((ReactApplication) app).getReactNativeHost().getReactInstanceManager()
                .getCurrentReactContext().getNativeModule(MyRNModule.REACT_CLASS_NAME);
        for (Method method : module.getClass().getMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(ReactMethod.class)) {
                Class<?>[] types = method.getParameterTypes();
                // The rest is split into at most one word per parameter, so the last String keeps
                // its spaces. Example: getFace 1 URL alice against (int, String, String) gives 1,
                // URL, alice. int parameters are parsed, every other parameter gets the raw text,
                // and too few words throw.
                String[] words = rest.isEmpty() ? new String[0] : rest.split("\\s+", types.length);
                Object[] args = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    args[i] = types[i] == int.class ? (Object) Integer.parseInt(words[i]) : words[i];
                }
                method.invoke(module, args);
                return;
            }
        }
        throw new IllegalArgumentException("no @ReactMethod " + name);
    }

    private void start(Intent intent) {
        // The old top is only paused, as it would be beneath a new activity, and step resumes it
        // when the new one finishes.
        if (!activities.isEmpty()) {
            activities.get(activities.size() - 1).pause();
        }
        System.out.println("  activity started: " + intent.getComponent().getShortClassName() + " " + intent.getExtras());
        activities.add(Robolectric.buildActivity(load(intent).asSubclass(Activity.class), intent).setup());
    }

    /** Lets the main looper and background work settle, doing the host's part and printing what changed. */
    private void settle() {
        // Eight quiet rounds, each followed by a 100 ms sleep, give background threads at least
        // 800 ms to post their results; any change resets the count, and an interrupt ends
        // settling early.
        int quiet = 0;
        while (quiet < 8) {
            shadowOf(Looper.getMainLooper()).idle();
            if (step()) {
                quiet = 0;
            } else {
                quiet++;
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    private boolean step() {
        boolean changed = false;
        List<Toast> shown = shadowOf(app).getShownToasts();
        // Prints each toast added since the last round, reading its text from the shadow.
        for (; toasts < shown.size(); toasts++, changed = true) {
            System.out.println("  toast: " + ReflectionHelpers.getField(Shadow.extract(shown.get(toasts)), "text"));
        }
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(ReactContext.JS_LOG_TAG);
        // Lines logged under ReactContext.JS_LOG_TAG are printed as JS events; FaceJobsTest finds
        // emits in the same log by their emit [ prefix.
        for (; events < logs.size(); events++, changed = true) {
            System.out.println("  JS event: " + logs.get(events).msg);
        }
        Map<Integer, Notification> now = new LinkedHashMap<>();
        for (StatusBarNotification posted : ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications()) {
            now.put(posted.getId(), posted.getNotification());
            // A different Notification object under a known id counts as a new posting, and remove
            // then put moves it to the end of the order.
            if (notifications.get(posted.getId()) != posted.getNotification()) {
                Notification n = posted.getNotification();
                System.out.println("  notification " + posted.getId() + " posted: " + n.extras.get(Notification.EXTRA_TITLE)
                        + " / " + n.extras.get(Notification.EXTRA_TEXT) + ((n.flags & Notification.FLAG_NO_CLEAR) != 0 ? " (not clearable)" : ""));
                notifications.remove(posted.getId());
                notifications.put(posted.getId(), n);
                changed = true;
            }
        }
        // Ids no longer active were cancelled by the app and are dropped.
        changed |= notifications.keySet().removeIf(id -> {
            if (now.containsKey(id)) {
                return false;
            }
            System.out.println("  notification " + id + " cancelled");
            return true;
        });
        // One recorded service is created and given one start command per round; setting changed
        // keeps settle looping for any others still queued.
        Intent service = shadowOf(app).getNextStartedService();
        if (service != null) {
            System.out.println("  service started: " + service.getComponent().getShortClassName());
            Robolectric.buildService(load(service).asSubclass(android.app.Service.class), service).create().startCommand(0, 1);
            changed = true;
        }
        Intent started = shadowOf(app).getNextStartedActivity();
        // The permission dialog is answered below
        if (started != null && started.getComponent() != null) {
            // Intents without a component cannot be built into an activity here, so they are
            // skipped.
            start(started);
            changed = true;
        }
        ActivityController<? extends Activity> top = activities.get(activities.size() - 1);
        ShadowActivity shadow = shadowOf(top.get());
        // Answers a new request by granting every permission asked; new int[] is all zeros, which
        // is PERMISSION_GRANTED.
        if (shadow.getLastRequestedPermission() != null && shadow.getLastRequestedPermission() != permissionRequest) {
            permissionRequest = shadow.getLastRequestedPermission();
            String[] asked = shadow.getLastRequestedPermission().requestedPermissions;
            System.out.println("  permissions asked and granted: " + String.join(", ", asked));
            shadowOf(app).grantPermissions(asked);
            int[] granted = new int[asked.length];
            top.get().onRequestPermissionsResult(shadow.getLastRequestedPermission().requestCode, asked, granted);
            changed = true;
        }
        // The last remaining activity is never popped. A finished top is driven to destroyed, the
        // one beneath is resumed, and texts are reset so that its screen prints in full in the
        // next round.
        if (top.get().isFinishing() && activities.size() > 1) {
            System.out.println("  activity finished: " + top.get().getLocalClassName());
            top.pause().stop().destroy();
            activities.remove(top);
            activities.get(activities.size() - 1).resume();
            texts.clear();
            return true;
        }
        changed |= printTexts(top.get().getLocalClassName(), top.get().getWindow().getDecorView());
        return changed;
    }

    private Class<?> load(Intent intent) {
        return ReflectionHelpers.loadClass(getClass().getClassLoader(), intent.getComponent().getClassName());
    }

    /**
     * Walks the view tree depth first and reports only TextViews with an id, buttons included,
     * keyed by screen and resource name. A view seen for the first time is compared with an empty
     * string, so an empty view prints nothing.
     */
    private boolean printTexts(String screen, View view) {
        boolean changed = false;
        if (view instanceof TextView && view.getId() > 0) {
            String name = screen + " " + view.getResources().getResourceEntryName(view.getId());
            String text = ((TextView) view).getText().toString();
            if (!text.equals(texts.getOrDefault(name, ""))) {
                System.out.println("  text " + name + ": " + text);
                changed = true;
            }
            texts.put(name, text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                changed |= printTexts(screen, ((ViewGroup) view).getChildAt(i));
            }
        }
        return changed;
    }
}
