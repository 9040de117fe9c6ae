/*
 * Wraps two ArcSoft FaceEngine instances behind one shared object from get(): an image engine that
 * detects a face in a still NV21 frame and extracts its feature, and a video engine handed out
 * through getVideoEngine. activeFaceEngine activates and initialises both with the context stored
 * by initContext, so initContext has to come first. doDetectImage and matchFeature then use the
 * image engine. unInitEngine clears the active flag, so the next activeFaceEngine builds new
 * engines.
 */
package com.zalbevo.security;

import android.content.Context;
import android.os.SystemClock;

import com.arcsoft.face.FaceEngine;
import com.arcsoft.face.FaceFeature;
import com.arcsoft.face.FaceInfo;
import com.arcsoft.face.FaceSimilar;
import com.arcsoft.face.VersionInfo;
import com.zalbevo.utils.Loger;

import java.util.ArrayList;
import java.util.List;

public class ArcFaceDetect {

    public static final String APP_ID = "YOUR_APP_ID";
    public static final String SDK_KEY = "YOUR_SDK_KEY";
    public static final int MERR_ASF_BASE_ALREADY_ACTIVATED = 90114;

    private Context appContext;

    private FaceEngine imageEngine;
    private FaceEngine videoEngine;
    /**
     * Created lazily inside the synchronized get, so threads making the first call at the same
     * time still share one object.
     */
    private static ArcFaceDetect instance;
    /**
     * Set only after both engines are activated and initialised. It makes activeFaceEngine return
     * at once and lets doDetectImage run.
     */
    private boolean isActive = false;

    public static synchronized ArcFaceDetect get() {
        if (instance == null) {
            instance = new ArcFaceDetect();
        }
        return instance;
    }

    public ArcFaceDetect initContext(Context appContext) {
        // Keeps the application context rather than the one passed in, so a short-lived context
        // such as an Activity is not held by the shared object.
        this.appContext = appContext.getApplicationContext();
        return this;
    }

    /**
     * Sets up the image engine, then the video engine, and returns false at the first step that
     * fails. isActive stays false in that case, so the next call starts over with new engines.
     */
    public boolean activeFaceEngine() {
        if (isActive) {
            return true;
        }
        imageEngine = new FaceEngine();
        int activeCode = imageEngine.active(appContext, APP_ID, SDK_KEY);
        // Both 0 and the already-activated code count as success, so activation after unInitEngine
        // still proceeds to init.
        if (activeCode == 0 || activeCode == MERR_ASF_BASE_ALREADY_ACTIVATED) {
            // image detect mode, orient priority 1, scale 8, one face, feature mask 61
            if (imageEngine.init(appContext, 4294967295L, 1, 8, 1, 61) != 0) {
                return false;
            }
            // 获取引擎版本号
            VersionInfo versionInfo = new VersionInfo();
            imageEngine.getVersion(versionInfo);
            Loger.d("arc active imageEngine success!"+versionInfo);
        } else {
            return false;
        }

        videoEngine = new FaceEngine();
        activeCode = videoEngine.active(appContext, APP_ID, SDK_KEY);
        if (activeCode == 0  || activeCode == MERR_ASF_BASE_ALREADY_ACTIVATED) {
            // video detect mode, orient priority 3, scale 8, one face, feature mask 189
            if (videoEngine.init(appContext, 0L, 3, 8, 1, 189) != 0) {
                return false;
            }
            VersionInfo versionInfo = new VersionInfo();
            videoEngine.getVersion(versionInfo);
            Loger.d("arc active videoEngine success!"+versionInfo);
        } else {
            return false;
        }
        isActive = true;
        return true;
    }

    /**
     * Releases both engines and gives the first failing code, or 0. The next activeFaceEngine sets
     * them up again.
     */
    public int unInitEngine() {
        isActive = false;
        int code = 0;
        if (imageEngine != null) {
           code = imageEngine.unInit();
        }
        if (videoEngine != null) {
            int videoCode = videoEngine.unInit();
            // Keeps the earlier nonzero code. For example, image 0 and video 5 give 5, while image
            // 3 and video 5 give 3.
            code = code != 0 ? code : videoCode;
        }
        return code;
    }

    public FaceEngine getVideoEngine() {
        return videoEngine;
    }

    /**
     * Fills feature from the first face the engine lists. Returns false when the engines are
     * inactive, the size is misaligned, no face is found or extraction fails.
     */
    public boolean doDetectImage(byte[] nv21, int w, int h, FaceFeature feature) {
        long cost = SystemClock.elapsedRealtime();
        if (!isActive) {
            return false;
        }
        // nv21 need w,h pixel align
        if ((w % 4 != 0) || (h % 2 !=0)) {
            return false;
        }
        List<FaceInfo> faceInfoList = new ArrayList<>();
        int ret = imageEngine.detectFaces(nv21, w, h, FaceEngine.CP_PAF_NV21, faceInfoList);
        if (ret !=0 || faceInfoList.size()==0) {
            Loger.e("no faces ,code:"+ret);
            return false;
        }

        FaceInfo faceInfo = faceInfoList.get(0);
        ret = imageEngine.extractFaceFeature(nv21, w, h, FaceEngine.CP_PAF_NV21, faceInfo, feature);
        if (ret != 0) {
            Loger.e("get feature fail");
            return false;
        }
        Loger.d("image face "+faceInfo.getRect()+",cost time "+(SystemClock.elapsedRealtime() - cost));
        return true;
    }

    /**
     * Returns -1 when the image engine was never created. Otherwise it returns the SDK's result
     * code, with the similarity written into result.
     */
    public int matchFeature(FaceFeature f1, FaceFeature f2, FaceSimilar result) {
        if (imageEngine == null) {
            return -1;
        }
        return imageEngine.compareFaceFeature(f1, f2, result);
    }

}
