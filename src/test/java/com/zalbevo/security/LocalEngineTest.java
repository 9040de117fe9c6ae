/*
 * Drives registration (getFace) and check-in (FaceDetectActivity) through the module with the SDK
 * level forced to 28. Each flow runs first with the face engines left unactivated, then after
 * activate() injects two initialised engines into the ArcFaceDetect singleton. Frames and saved
 * pictures come from FaceJobsTest's FACE_A, FACE_B and NO_FACE paths. Outcomes are read from
 * toasts, result views, files under the app's files directory, the SP cache and
 * FaceJobsTest.emitted. setUp and tearDown reset the SDK level and the singleton around each test.
 */
package com.zalbevo.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Build;

import com.arcsoft.face.FaceEngine;
import com.arcsoft.face.FaceFeature;
import com.arcsoft.face.FaceSimilar;
import com.zalbevo.utils.SP;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Jobs 6 and 8 on SDK 28, where the app uses the local ArcSoft engine behind its licence activation.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalEngineTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private MyRNModule module;

    @Before
    public void setUp() {
        // Set before startApp so the app starts on the SDK 28 path; tearDown puts the level back.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        module = FaceJobsTest.startApp();
    }

    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
        // Drops the singleton so the next ArcFaceDetect.get() builds a new one, without the
        // engines and isActive flag that activate() injected.
        ReflectionHelpers.setStaticField(ArcFaceDetect.class, "instance", null);
    }

    /** The state a successful activeFaceEngine() leaves, which the refused licence never gives. */
    private static void activate() {
        ArcFaceDetect detect = ArcFaceDetect.get();
        Application app = RuntimeEnvironment.getApplication();
        FaceEngine image = new FaceEngine();
        // FaceEngine.init ignores its arguments and only marks the engine initialised, which
        // detectFaces, extractFaceFeature and compareFaceFeature check before doing any work.
        image.init(app, 4294967295L, 1, 8, 1, 61);
        FaceEngine video = new FaceEngine();
        video.init(app, 0L, 3, 8, 1, 189);
        // Written by reflection because the refused licence keeps activeFaceEngine() from reaching
        // this state.
        ReflectionHelpers.setField(detect, "imageEngine", image);
        ReflectionHelpers.setField(detect, "videoEngine", video);
        ReflectionHelpers.setField(detect, "isActive", true);
    }

    @Test
    public void registrationIsRefusedWithoutTheLicenceElseExtractsTheFeature() {
        // Before activate(), registration stops at the activation toast.
        module.getFace(0, FaceJobsTest.FACE_A, "alice");
        assertEquals("人脸识别引擎激活失败", ShadowToast.getTextOfLatestToast());

        activate();
        // With the engines set, a frame with no face gives the detection-failed toast and writes
        // no picture file for the user.
        module.getFace(0, FaceJobsTest.NO_FACE, "alice");
        assertEquals("检测人脸失败，请重试", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(app.getFilesDir(), "alice").exists());

        // A face frame saves the picture under the user's name and emits an event carrying
        // featureData.
        module.getFace(0, FaceJobsTest.FACE_A, "alice");
        assertTrue(new File(app.getFilesDir(), "alice").exists());
        assertTrue(FaceJobsTest.emitted("featureData, "));
    }

    @Test
    public void checkInIsRefusedWithoutTheLicence() throws Exception {
        FaceDetectActivity activity = FaceJobsTest.openCheckIn(module, "unused");
        AppLauncher.feedFrame(activity, FaceJobsTest.FACE_A);
        FaceJobsTest.await(activity::isFinishing);
        assertEquals("人脸识别未初始化", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void checkInComparesWithTheSavedFaceAndCachesItsFeature() throws Exception {
        activate();
        // The picture saved under alice is the face that check-in compares against.
        Files.copy(Paths.get(FaceJobsTest.FACE_A), new File(app.getFilesDir(), "alice").toPath());
        FaceDetectActivity activity = FaceJobsTest.openCheckIn(module, "unused");
        AppLauncher.feedFrame(activity, FaceJobsTest.NO_FACE);
        // Frames are checked in turn, no face and then a different face, each time waiting for the
        // result view to show the expected text.
        FaceJobsTest.await(() -> "未识别出人脸信息".equals(FaceJobsTest.text(activity, R.id.txt_result)));
        AppLauncher.feedFrame(activity, FaceJobsTest.FACE_B);
        FaceJobsTest.await(() -> "人脸不匹配".equals(FaceJobsTest.text(activity, R.id.txt_result)));
        assertTrue(FaceJobsTest.text(activity, R.id.tv_score).startsWith("识别度:"));
        // After a comparison with the saved face, its feature is cached in SP under featureLocal_
        // followed by the user name.
        assertFalse(SP.get(app).getString("featureLocal_alice", "").isEmpty());

        // Without the picture, the cached feature serves
        new File(app.getFilesDir(), "alice").delete();
        AppLauncher.feedFrame(activity, FaceJobsTest.FACE_A);
        FaceJobsTest.await(activity::isFinishing);
        assertTrue(FaceJobsTest.emitted("score"));
    }

    @Test
    public void checkInWithoutASavedFaceCloses() throws Exception {
        activate();
        FaceDetectActivity activity = FaceJobsTest.openCheckIn(module, "unused");
        AppLauncher.feedFrame(activity, FaceJobsTest.FACE_A);
        FaceJobsTest.await(activity::isFinishing);
        assertEquals("无原始人脸数据，无法人脸认证！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void engineRulesAlignmentAndActivation() {
        FaceSimilar similar = new FaceSimilar();
        // Before activation, matchFeature answers -1 even for two empty features.
        assertEquals(-1, ArcFaceDetect.get().matchFeature(new FaceFeature(), new FaceFeature(), similar));
        activate();
        // A 202x240 NV21 buffer is 202*240*3/2 = 72720 bytes; doDetectImage returns false for it
        // even with both engines active.
        assertFalse(ArcFaceDetect.get().doDetectImage(new byte[202 * 240 * 3 / 2], 202, 240, new FaceFeature()));

        // Released, both engines must be set up again, which the refused licence stops
        FaceEngine video = ArcFaceDetect.get().getVideoEngine();
        assertEquals(0, ArcFaceDetect.get().unInitEngine());
        // unInitEngine released the same FaceEngine object fetched above, so its initialized flag
        // is now false.
        assertFalse(ReflectionHelpers.<Boolean>getField(video, "initialized"));
        assertFalse(ArcFaceDetect.get().activeFaceEngine());
    }
}
