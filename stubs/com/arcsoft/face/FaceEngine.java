// Stand-in for the ArcSoft face SDK's FaceEngine (not served). active() is the SDK's licence activation
// against ArcSoft's server, which can't be had: it always refuses. The rest works plainly on the NV21
// frame's luma through FaceLuma: detect finds the face box, a feature is its luma grid, compare is their
// correlation, and every processed face counts as alive.
package com.arcsoft.face;

import android.content.Context;
import android.graphics.Rect;

import java.util.List;

public class FaceEngine {

    public static final int CP_PAF_NV21 = 2050;
    public static final int ASF_LIVENESS = 0x80;

    /** The code the licence activation answers: refused. */
    private static final int MERR_ASF_ACTIVATION_REFUSED = 90115;
    private static final int MERR_NOT_INITIALIZED = 5;
    private static final int MERR_INVALID_PARAM = 2;

    private boolean initialized;
    private int processedFaces;

    public int active(Context context, String appId, String sdkKey) {
        return MERR_ASF_ACTIVATION_REFUSED;
    }

    public int init(Context context, long detectMode, int orientPriority, int scale, int maxFaceNum, int combinedMask) {
        initialized = true;
        return ErrorInfo.MOK;
    }

    public int unInit() {
        initialized = false;
        return ErrorInfo.MOK;
    }

    public int getVersion(VersionInfo versionInfo) {
        return ErrorInfo.MOK;
    }

    public int detectFaces(byte[] data, int width, int height, int format, List<FaceInfo> faceInfoList) {
        if (!initialized) {
            return MERR_NOT_INITIALIZED;
        }
        if (format != CP_PAF_NV21 || data == null || data.length < width * height * 3 / 2) {
            return MERR_INVALID_PARAM;
        }
        int[] box = FaceLuma.findFace(data, width, height);
        if (box != null) {
            faceInfoList.add(new FaceInfo(new Rect(box[0], box[1], box[2], box[3])));
        }
        return ErrorInfo.MOK;
    }

    public int process(byte[] data, int width, int height, int format, List<FaceInfo> faceInfoList, int combinedMask) {
        if (!initialized) {
            return MERR_NOT_INITIALIZED;
        }
        processedFaces = faceInfoList.size();
        return ErrorInfo.MOK;
    }

    public int getLiveness(List<LivenessInfo> livenessInfoList) {
        for (int i = 0; i < processedFaces; i++) {
            livenessInfoList.add(new LivenessInfo(LivenessInfo.ALIVE));
        }
        return ErrorInfo.MOK;
    }

    public int extractFaceFeature(byte[] data, int width, int height, int format, FaceInfo faceInfo, FaceFeature feature) {
        if (!initialized) {
            return MERR_NOT_INITIALIZED;
        }
        Rect rect = faceInfo.getRect();
        feature.setFeatureData(FaceLuma.feature(data, width, new int[]{rect.left, rect.top, rect.right, rect.bottom}));
        return ErrorInfo.MOK;
    }

    public int compareFaceFeature(FaceFeature feature1, FaceFeature feature2, FaceSimilar faceSimilar) {
        if (!initialized) {
            return MERR_NOT_INITIALIZED;
        }
        faceSimilar.setScore(FaceLuma.similarity(feature1.getFeatureData(), feature2.getFeatureData()));
        return ErrorInfo.MOK;
    }
}
