/*
 * Exercises the face jobs against a local ApiServer that serves a temporary folder holding
 * faces/alice.png, a copy of face_a. setUp starts the server and the app and saves the server URL
 * with the account alice. Each test then calls MyRNModule methods and watches toasts, JS emits,
 * files and activity state. Background results are awaited by polling, with the main looper idled
 * between polls so that callbacks posted there run.
 */
package com.zalbevo.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.widget.TextView;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.ReactContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import server.ApiServer;

/**
 * Jobs 4 to 8 on SDK 35, where the app uses its API server: here the stand-in, on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class FaceJobsTest {

    /**
     * The paths are relative to the working directory, so the tests must run from the module root.
     */
    static final String FACE_A = "src/test/resources/faces/face_a.png";
    static final String FACE_B = "src/test/resources/faces/face_b.png";
    static final String NO_FACE = "src/test/resources/faces/no_face.png";

    private final Application app = RuntimeEnvironment.getApplication();
    private ApiServer server;
    private String apiUrl;
    private MyRNModule module;

    @Before
    public void setUp() throws Exception {
        Path folder = Files.createTempDirectory("api");
        Files.createDirectories(folder.resolve("faces"));
        Files.copy(Paths.get(FACE_A), folder.resolve("faces/alice.png"));
        // The URL is built from the port the server reports.
        server = new ApiServer(0, folder);
        apiUrl = "http://127.0.0.1:" + server.getPort();
        module = startApp();
        module.saveBaseInfo(apiUrl, "alice");
    }

    /** Starts the app with its permissions granted; gives its RNBridgeModule. */
    static MyRNModule startApp() {
        Application app = RuntimeEnvironment.getApplication();
        // Both runtime permissions are granted before launch, unlike AppStartTest, where the main
        // screen asks for CAMERA.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.buildActivity(MainActivity.class).setup();
        // The module comes from the React context that is already live after setup.
        return (MyRNModule) ((ReactApplication) app).getReactNativeHost().getReactInstanceManager()
                .getCurrentReactContext().getNativeModule(MyRNModule.REACT_CLASS_NAME);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 200 times at 50 ms intervals, about 10 s in all, idling the main looper so
        // that results posted there take effect.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", done.getAsBoolean());
        // What the background work posted with its result
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static boolean emitted(String event) {
        // Emits appear in the JS log as lines starting with emit [ and the event name; this is a
        // prefix match.
        return ShadowLog.getLogsForTag(ReactContext.JS_LOG_TAG).stream().anyMatch(l -> l.msg.startsWith("emit [" + event));
    }

    @Test
    public void saveBaseInfoSendsTheFaceRegistrationToTheSavedServer() throws Exception {
        // Source 0 is online registration: a face the server accepts gives the success toast and a
        // featureData emit.
        module.getFace(0, FACE_A, "alice");
        await(() -> "在线人脸识别成功!".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(emitted("featureData"));
    }

    @Test
    public void faceRegistrationFailsWithoutAFaceOrServer() throws Exception {
        // A picture without a face fails with one toast, and a stopped server fails with another.
        module.getFace(0, NO_FACE, "alice");
        await(() -> "在线人脸识别失败!".equals(ShadowToast.getTextOfLatestToast()));

        server.stop();
        module.getFace(0, FACE_A, "alice");
        await(() -> "在线人脸识别失败，请重试！".equals(ShadowToast.getTextOfLatestToast()));

        // An address without a scheme, as the default before saveBaseInfo
        module.saveBaseInfo("127.0.0.1", "alice");
        // Resetting toasts keeps await from matching the identical toast left by the previous
        // step.
        ShadowToast.reset();
        module.getFace(0, FACE_A, "alice");
        await(() -> "在线人脸识别失败，请重试！".equals(ShadowToast.getTextOfLatestToast()));
        // None of the three failures emitted featureData.
        assertFalse(emitted("featureData"));
    }

    @Test
    public void savePicDownloadsOnceAndNotOffline() throws Exception {
        File saved = new File(app.getFilesDir(), "alice.png");
        // savePic downloads into filesDir under the given name, and the saved size must equal the
        // source picture's.
        module.savePic("alice.png", apiUrl + "/faces/alice.png");
        await(saved::exists);
        assertEquals(Files.size(Paths.get(FACE_A)), saved.length());

        // An existing file is kept as it is
        Files.write(saved.toPath(), new byte[]{1});
        module.savePic("alice.png", apiUrl + "/faces/alice.png");
        // The 300 ms sleep gives a second download time to run, and the 1-byte file must survive
        // it.
        Thread.sleep(300);
        assertEquals(1, saved.length());

        // Two downloads into the same folder at once each keep their own file
        File slowFile = new File(app.getFilesDir(), "slow.png");
        File carol = new File(app.getFilesDir(), "carol.png");
        // A raw socket plays a slow server: it sends headers and the word first, and while it
        // waits a second download to carol.png completes; under HTTP/1.0 the body ends when the
        // socket closes.
        try (ServerSocket slow = new ServerSocket(0)) {
            module.savePic("slow.png", "http://127.0.0.1:" + slow.getLocalPort() + "/slow.png");
            try (Socket client = slow.accept()) {
                client.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\nfirst".getBytes());
                Thread.sleep(300);
                module.savePic("carol.png", apiUrl + "/faces/alice.png");
                await(carol::exists);
                client.getOutputStream().write("second".getBytes());
            }
        }
        // The check expects slow.png to hold the whole body once it exists, and carol.png to be an
        // exact copy of face_a.
        await(slowFile::exists);
        assertEquals("firstsecond", new String(Files.readAllBytes(slowFile.toPath())));
        assertArrayEquals(Files.readAllBytes(Paths.get(FACE_A)), Files.readAllBytes(carol.toPath()));

        // Offline, savePic creates no file even after 300 ms.
        goOffline();
        module.savePic("bob.png", apiUrl + "/faces/alice.png");
        Thread.sleep(300);
        assertFalse(new File(app.getFilesDir(), "bob.png").exists());
    }

    @Test
    public void checkInOpensFaceDetectionUnlessOfflineOrDownloading() throws Exception {
        // Source 1 is check-in: it starts FaceDetectActivity carrying the account as id, the
        // source and the face URL.
        module.getFace(1, apiUrl + "/faces/alice.png", "alice");
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(FaceDetectActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("alice", intent.getStringExtra("id"));
        assertEquals(1, intent.getIntExtra("source", -1));
        assertEquals(apiUrl + "/faces/alice.png", intent.getStringExtra("url"));

        // A socket that never answers keeps the download running, so check-in shows the wait toast
        // instead of opening.
        try (ServerSocket silent = new ServerSocket(0)) {
            module.savePic("slow.png", "http://127.0.0.1:" + silent.getLocalPort() + "/slow.png");
            module.getFace(1, apiUrl + "/faces/alice.png", "alice");
            assertEquals("请稍候，正在下载人脸数据...", ShadowToast.getTextOfLatestToast());
        }

        goOffline();
        module.getFace(1, apiUrl + "/faces/alice.png", "alice");
        assertEquals("当前无网络连接，无法进行签到", ShadowToast.getTextOfLatestToast());
        // Null here also shows that the call made during the download started no activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    private void goOffline() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    private FaceDetectActivity openCheckIn(String faceUrl) {
        return openCheckIn(module, faceUrl);
    }

    /**
     * Robolectric only records the started intent, so it is built into an activity here, and
     * surfaceCreated is called so that the activity opens its camera.
     */
    static FaceDetectActivity openCheckIn(MyRNModule module, String faceUrl) {
        AppLauncher.addFrontCamera();
        module.getFace(1, faceUrl, "alice");
        FaceDetectActivity activity = Robolectric.buildActivity(FaceDetectActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        activity.surfaceCreated(((SurfaceView) activity.findViewById(R.id.sv_preview)).getHolder());
        return activity;
    }

    static String text(FaceDetectActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void checkInWithTheSameFaceEmitsTheScoreAndCloses() throws Exception {
        FaceDetectActivity activity = openCheckIn(apiUrl + "/faces/alice.png");
        AppLauncher.feedFrame(activity, FACE_A);
        // After a match the activity closes; the score is parsed from the first emit [score line
        // and must exceed 0.7.
        await(activity::isFinishing);
        String score = ShadowLog.getLogsForTag(ReactContext.JS_LOG_TAG).stream()
                .filter(l -> l.msg.startsWith("emit [score")).findFirst().get().msg;
        assertTrue(score, Double.parseDouble(score.replaceAll(".*score=([0-9.]+).*", "$1")) > 0.7);
    }

    @Test
    public void checkInShowsMismatchErrorsAndTimesOut() throws Exception {
        FaceDetectActivity activity = openCheckIn(apiUrl + "/faces/alice.png");
        AppLauncher.feedFrame(activity, FACE_B);
        // A different face keeps the screen open, with a mismatch text and a score label.
        await(() -> "人脸不匹配".equals(text(activity, R.id.txt_result)));
        assertTrue(text(activity, R.id.tv_score).startsWith("识别度:"));

        // A face URL the server does not serve fails with a msgCode text, leaves the screen open
        // and emits no score.
        FaceDetectActivity missing = openCheckIn(apiUrl + "/faces/nobody.png");
        AppLauncher.feedFrame(missing, FACE_A);
        await(() -> text(missing, R.id.txt_result).startsWith("人脸识别失败,请重试,msgCode:"));
        assertFalse(missing.isFinishing());
        assertFalse(emitted("score"));

        // Advancing the clock by 30 s fires the recognition timeout, which shows a toast and
        // closes the screen.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(30));
        assertEquals("识别超时", ShadowToast.getTextOfLatestToast());
        assertTrue(missing.isFinishing());
    }

    @Test
    public void checkInUploadsOneFrameAtATime() throws Exception {
        try (ServerSocket silent = new ServerSocket(0)) {
            // An API address that never answers holds the first upload open; the second frame must
            // leave requestCall as the same object, so only one upload runs.
            module.saveBaseInfo("http://127.0.0.1:" + silent.getLocalPort(), "alice");
            FaceDetectActivity activity = openCheckIn(apiUrl + "/faces/alice.png");
            AppLauncher.feedFrame(activity, FACE_A);
            await(() -> ReflectionHelpers.getField(activity, "requestCall") != null);
            Object upload = ReflectionHelpers.getField(activity, "requestCall");
            AppLauncher.feedFrame(activity, FACE_A);
            Thread.sleep(300);
            assertSame(upload, ReflectionHelpers.getField(activity, "requestCall"));
        }
    }

    @Test
    public void cameraIsAskedForOnceAndReleasedOnBack() {
        // After a denied camera result the activity must not ask again, so the last request stays
        // the same object.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        FaceDetectActivity denied = openCheckIn(apiUrl + "/faces/alice.png");
        Object asked = shadowOf(denied).getLastRequestedPermission();
        denied.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertSame(asked, shadowOf(denied).getLastRequestedPermission());

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        FaceDetectActivity activity = openCheckIn(apiUrl + "/faces/alice.png");
        Camera camera = ReflectionHelpers.getField(activity, "camera");
        // Only key down is sent, and the activity must already be finishing, with its camera
        // released.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
        assertTrue(shadowOf(camera).isReleased());
    }
}
