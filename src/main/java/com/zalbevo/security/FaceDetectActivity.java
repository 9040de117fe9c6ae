/*
 * Runs face verification against a stored or remote reference face, using the front camera
 * preview. Each preview frame goes to a worker pool. While no check is running and more than a
 * second has passed since the last one, a single frame is taken for checking. Up to Android P, the
 * local engine detects the face, checks liveness, extracts a feature and compares it with a
 * reference feature. That reference is cached as Base64 or taken from a file named after the user
 * id. Above P, the frame is saved as a JPEG, uploaded, and compared by the server against the
 * target URL. A score above 0.7 emits a "score" event to React Native JavaScript and closes the
 * screen, and a 30-second timeout also closes it.
 */
package com.zalbevo.security;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.arcsoft.face.ErrorInfo;
import com.arcsoft.face.FaceEngine;
import com.arcsoft.face.FaceFeature;
import com.arcsoft.face.FaceInfo;
import com.arcsoft.face.FaceSimilar;
import com.arcsoft.face.LivenessInfo;
import com.facebook.react.ReactActivity;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.zalbevo.utils.DrawUtils;
import com.zalbevo.utils.ImageUtil;
import com.zalbevo.utils.Loger;
import com.zalbevo.utils.SP;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements SurfaceHolder.Callback so that the preview surface's lifecycle opens and closes the
 * camera.
 */
public class FaceDetectActivity extends ReactActivity implements SurfaceHolder.Callback {

    private static final String TAG = "FaceDetectActivity";

    private static final int MSG_HANDLER_DETECT_LICENCE_UNAVAILABLE = 0x62;
    private static final int MSG_HANDLER_DETECT_INIT = 0x64;
    private static final int MSG_HANDLER_DETECT_NOT_INIT = 0x63;
    private static final int MSG_HANDLER_DETECTING = 0x65;
    private static final int MSG_HANDLER_DETECT_RET_FACE_ING = 0x61;
    private static final int MSG_HANDLER_DETECT_SUCCESS = 0x66;
    private static final int MSG_HANDLER_DETECT_FAIL = 0x67;
    private static final int MSG_HANDLER_DETECT_RET_FACE_MORE = 0x68;
    private static final int MSG_HANDLER_DETECT_RET_NO_FACE = 0x69;
    private static final int MSG_HANDLER_DETECT_RET_MATCH_FAIL = 0x6a;
    private static final int MSG_HANDLER_DETECT_TIME_OUT = 0x6b;

    private SurfaceView svPreview;
    private SurfaceView svRect;
    /**
     * The open camera, or null when closed. Set in openCamera and cleared by closeCamera or a back
     * press.
     */
    private Camera camera;
    private SurfaceHolder cameraSurfaceHolder;
    private int cameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
    /**
     * Display orientation in degrees, computed in openCamera. It is also used to rotate uploaded
     * frames and to map face rectangles onto the overlay.
     */
    private int cameraOri = 0;
    /**
     * Shared by pool threads and network callbacks. It stays true from the start of a check until
     * its local or server result arrives, so only one check is in flight.
     */
    private boolean isDetecting;
    /**
     * The elapsedRealtime millisecond value at which the last check started. Used to drop frames
     * that arrive within 1000 ms of it.
     */
    private long lastDetectTime;
    private String targetFaceUrl;
    private int mFormat;
    /**
     * Preview size chosen in openCamera. Frames, the size check and rectangle mapping all rely on
     * it.
     */
    private int yuvWidth;
    private int yuvHeight;
    /**
     * Taken from the "source" intent extra, or -1 when absent. It is passed back unchanged in the
     * "score" event.
     */
    private int sourceType = -1;
    /**
     * Names both the cache key for the reference feature and the reference image file in the files
     * directory.
     */
    private String userId;
    private TextView tvResult;
    private TextView tvScore;
    /**
     * Created during activity construction on the main thread, so runnables posted to it run on
     * the UI thread.
     */
    private Handler mHandler = new CustomHandler();

    private OkHttpClient client = new OkHttpClient();
    /**
     * Holds the latest upload or compare call so that onDestroy can cancel it.
     */
    private Call requestCall;
    private String baseUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_face_detect);
        // Target face URL, sent to the server compare endpoint as targetpath.
        targetFaceUrl = getIntent().getStringExtra("url");
        sourceType = getIntent().getIntExtra("source", -1);
        userId = getIntent().getStringExtra("id");
        svPreview = findViewById(R.id.sv_preview);
        svPreview.getHolder().addCallback(this);
        svRect = findViewById(R.id.sv_rect);
        // Puts the rectangle surface above the preview. The translucent format lets the camera
        // image show through it.
        svRect.setZOrderMediaOverlay(true);
        svRect.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        tvResult = findViewById(R.id.txt_result);
        tvScore = findViewById(R.id.tv_score);
        // Activates the engine before any frame can reach detectCameraYUV.
        ArcFaceDetect.get().activeFaceEngine();

        // Closes the screen after 30 seconds whatever the result. onDestroy removes this runnable
        // if the screen finishes earlier.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showToast("识别超时");
                finish();
            }
        }, 30000);

    }


    @Override
    protected void onDestroy() {
        // Cancels an upload or compare call that is still in flight, so that its callbacks do not
        // touch a finished activity.
        if (requestCall != null && !requestCall.isCanceled()) {
            requestCall.cancel();
        }
        // Drops the pending timeout, rectangle clears and text updates.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }


    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Kept so that openCamera can attach the preview to this surface, including when it is
        // retried after the permission is granted.
        cameraSurfaceHolder = holder;
        openCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Releases the camera whenever the preview surface goes away.
        closeCamera();
    }

    private void openCamera() {
        int cameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        // Without the permission, it asks with request code 1 and returns.
        // onRequestPermissionsResult calls this method again once the permission is granted.
        if (cameraPermission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
            return;
        }
        try {
            // Releases a camera left open from an earlier call before reopening it.
            if (camera != null) {
                camera.release();
                camera = null;
            }
            camera = Camera.open(cameraId);
        } catch (Exception e) {
            camera = null;
        }
        // Any failure in this block, including the camera being null after a failed open, ends in
        // closeCamera.
        try {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size previewSize = getBestSupportedSize(parameters.getSupportedPreviewSizes(), displayMetrics);
            parameters.setPreviewSize(previewSize.width, previewSize.height);
            parameters.setPreviewFormat(ImageFormat.NV21);
            camera.setParameters(parameters);
            yuvWidth = previewSize.width;
            yuvHeight = previewSize.height;
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, info);
            int rotation = getWindowManager().getDefaultDisplay().getRotation();
            int degrees = 0;
            switch (rotation) {
                case Surface.ROTATION_0:
                    degrees = 0;
                    break;
                case Surface.ROTATION_90:
                    degrees = 90;
                    break;
                case Surface.ROTATION_180:
                    degrees = 180;
                    break;
                case Surface.ROTATION_270:
                    degrees = 270;
                    break;
                default:
                    break;
            }
            // For a front camera with sensor orientation 270 and display rotation 0: (270+0)%360 =
            // 270, then (360-270)%360 = 90. A back camera with orientation 90 gives (90-0+360)%360
            // = 90.
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                cameraOri = (info.orientation + degrees) % 360;
                cameraOri = (360 - cameraOri) % 360;
            } else {
                cameraOri = (info.orientation - degrees + 360) % 360;
            }
            camera.setDisplayOrientation(cameraOri);
            camera.setPreviewDisplay(cameraSurfaceHolder);
            camera.setPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(final byte[] data, Camera camera) {
                    // Moves detection off the preview callback so that preview frames keep
                    // flowing.
                    ThreadPoolUtil.getCachedPool().execute(new Runnable() {
                        @Override
                        public void run() {
                            // With lastDetectTime at 1000, a frame at 1500 is dropped (500 is not
                            // > 1000) and a frame at 2001 starts a check.
                            if (!isDetecting && SystemClock.elapsedRealtime() - lastDetectTime > 1000) {
                                isDetecting = true;
                                lastDetectTime = SystemClock.elapsedRealtime();
                                detectCameraYUV(data, yuvWidth, yuvHeight);
                                // Above P the upload goes on in the background, and its callbacks
                                // clear the flag when it ends.
                                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                                    isDetecting = false;
                                }
                            }
                        }
                    });
                }
            });
            camera.startPreview();
        } catch (Exception e) {
            closeCamera();
        }
    }

    /**
     * Does nothing when camera is null, so surfaceDestroyed and the error path can both call it.
     * The callback is removed first so that no more frames are queued.
     */
    private void closeCamera() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * Picks the preview size whose height/width ratio is closest to the screen's short/long ratio.
     * Only sizes with both sides divisible by 4 can replace the first entry, which is the starting
     * choice either way. For a 1080x2340 screen the ratio is 0.4615. A 2160x1080 size (0.5) beats
     * 1280x720 (0.5625). Ties keep the earlier size.
     */
    private Camera.Size getBestSupportedSize(List<Camera.Size> sizes, DisplayMetrics metrics) {
        Camera.Size bestSize = sizes.get(0);
        float screenRatio = (float) metrics.widthPixels / (float) metrics.heightPixels;
        if (screenRatio > 1) {
            screenRatio = 1 / screenRatio;
        }
        for (Camera.Size s : sizes) {
            if (s.width % 4 == 0 && s.height % 4 == 0) {
                if (Math.abs((s.height / (float) s.width) - screenRatio) < Math.abs((bestSize.height / (float) bestSize.width) - screenRatio)) {
                    bestSize = s;
                }
            }
        }
        Loger.d("bestSize:" + bestSize.width + "x" + bestSize.height);
        return bestSize;
    }

    /**
     * Local path for API P and below. It runs detection, liveness, feature extraction and
     * comparison on one NV21 frame, and on a match it emits the "score" event. Failures update the
     * result text and return, and the caller clears isDetecting.
     */
    private void detectCameraYUV(final byte[] data, final int width, final int height) {
        long startTime = SystemClock.elapsedRealtime();
        FaceFeature target = new FaceFeature();
        // Above P, the frame goes to the server path instead. That path clears isDetecting itself.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            compressYuvToJpgDetect(data, width, height);
            return;
        }
        // Requires a preview width divisible by 4 and an even height. Otherwise it shows a toast
        // and finishes.
        if (yuvWidth % 4 != 0 || yuvHeight % 2 != 0) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    showToast("摄像头预览尺寸错误");
                    finish();
                }
            });
            return;
        }
        FaceEngine faceEngine = ArcFaceDetect.get().getVideoEngine();

        if (faceEngine == null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    showToast("人脸识别未初始化");
                    finish();
                }
            });

            return;
        }
        int code;
        List<FaceInfo> faceInfos = new ArrayList<>();
        code = faceEngine.detectFaces(data, width, height, FaceEngine.CP_PAF_NV21, faceInfos);
        if (code != ErrorInfo.MOK || faceInfos.size() == 0) {
            updateResultInfo("未识别出人脸信息");
            return;
        }
        // Only the first detected face is drawn and used for the feature.
        FaceInfo source = new FaceInfo(faceInfos.get(0));
        drawFaceRect(source);
        // Liveness is processed for every detected face, but only the first result is checked
        // below, matching the face chosen above.
        code = faceEngine.process(data, width, height, FaceEngine.CP_PAF_NV21, faceInfos, FaceEngine.ASF_LIVENESS);


        if (code != ErrorInfo.MOK) {
            updateResultInfo("未检测出活体");
            return;
        }
        List<LivenessInfo> livenessInfos = new ArrayList<>();
        code = faceEngine.getLiveness(livenessInfos);
        if (code != ErrorInfo.MOK || livenessInfos.get(0).getLiveness() != LivenessInfo.ALIVE) {
            updateResultInfo("未检测出活体");
            return;
        }

        code = faceEngine.extractFaceFeature(data, width, height, FaceEngine.CP_PAF_NV21, source, target);
        if (code != ErrorInfo.MOK) {
            updateResultInfo("未识别出人脸信息");
            Loger.e("get feature fail");
            return;
        }
        Loger.d("video face  " + source.getRect() + ",cost time " + (SystemClock.elapsedRealtime() - startTime));

        //读取原始人脸特征，无缓存时从本地图片提取
        FaceSimilar faceSimilar = new FaceSimilar();
        FaceFeature originalFeature = new FaceFeature();
        // Reads the cached Base64 feature for this user. An empty value means nothing is cached
        // yet.
        String featureLocal = SP.get(this).getString("featureLocal_" + userId, "");
        if (!TextUtils.isEmpty(featureLocal)) {
            byte[] decode = Base64.decode(featureLocal, Base64.DEFAULT);
            originalFeature = new FaceFeature(decode);
        } else {
            File file = new File(getFilesDir().getPath(), userId);
            // Rejects a userId whose file path resolves outside the files directory, as well as a
            // missing file. Both cases finish the screen.
            if (!isInsideDir(getFilesDir(), file) || !file.exists()) {
                showToast("无原始人脸数据，无法人脸认证！");
                finish();
                return;
            }
            Bitmap bitmap = ImageUtil.decodeImage(file.getPath());
            byte[] sourceData = ImageUtil.bitmapToNv21(bitmap, bitmap.getWidth(), bitmap.getHeight());
            // Fills originalFeature from the decoded reference image. A false result ends the
            // screen.
            boolean detectResult = ArcFaceDetect.get().doDetectImage(sourceData, bitmap.getWidth(), bitmap.getHeight(), originalFeature);
            if (!detectResult) {
                showToast("原始人脸识别失败，请重新上传人脸图像！");
                finish();
                return;
            }
            Loger.d("decode source face image success ");
            // Caches the extracted reference feature, so later frames skip decoding the image.
            String encode = Base64.encodeToString(originalFeature.getFeatureData(), Base64.DEFAULT);
            SP.get(this).edit().putString("featureLocal_" + userId, encode).apply();
        }

        code = ArcFaceDetect.get().matchFeature(target, originalFeature, faceSimilar);
        if (code != ErrorInfo.MOK) {
            Loger.e("matchFeature fail,code " + code);
            // A failed comparison returns without changing the on-screen text.
            return;
        }
        // Strictly greater than 0.7: a score of exactly 0.7 counts as a mismatch, the same as in
        // detectResult.
        if (faceSimilar.getScore() > 0.7) {
            updateResultInfo("识别成功");
            WritableMap params = Arguments.createMap();
            params.putDouble("score", faceSimilar.getScore());
            params.putDouble("source", sourceType);
            // Unlike the server path, this sends the live frame's feature as Base64.
            params.putString("featureData", Base64.encodeToString(target.getFeatureData(), Base64.DEFAULT));
            getReactInstanceManager().getCurrentReactContext()
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("score", params);
            finish();
        } else {
            updateScoreInfo("识别度:" + faceSimilar.getScore());
            updateResultInfo("人脸不匹配");

        }
        Loger.d("decode time :" + (SystemClock.elapsedRealtime() - startTime) + ",score:" + faceSimilar.getScore());
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the prefix test. The trailing
     * separator stops a sibling such as "filesX" from matching "files". For example, a userId of
     * "../other/a" resolves outside the directory and returns false. An IOException also returns
     * false.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Both steps are posted to the main thread. It draws the face rectangle, mapped from frame
     * coordinates to the overlay's size, and then clears the overlay one second later.
     */
    private void drawFaceRect(final FaceInfo info) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (svRect == null) {
                    return;
                }
                // lockCanvas returns null while the surface is not ready, and then nothing is
                // drawn.
                Canvas canvas = svRect.getHolder().lockCanvas();
                if (canvas == null) {
                    return;
                }
                // Erases the previous rectangle so that only the current face shows.
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                Rect rect = info.getRect();
                if (rect != null) {
                    DrawUtils.drawFaceRect(canvas, DrawUtils.adjustRect(rect, yuvWidth, yuvHeight,
                            canvas.getWidth(), canvas.getHeight(), cameraOri, cameraId), Color.YELLOW, 5);
                }
                svRect.getHolder().unlockCanvasAndPost(canvas);
            }
        });
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (svRect == null) {
                    return;
                }
                Canvas canvas = svRect.getHolder().lockCanvas();
                if (canvas == null) {
                    return;
                }
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                svRect.getHolder().unlockCanvasAndPost(canvas);
            }
        }, 1000);
    }

    /**
     * Posted through mHandler because it is called from pool threads and network callbacks.
     */
    private void updateResultInfo(final String info) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                tvResult.setText(info);
            }
        });
    }

    /**
     * Posted to the main thread for the same reason as updateResultInfo.
     */
    private void updateScoreInfo(final String info) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                tvScore.setText(info);
            }
        });
    }

    /**
     * Posted so that toasts can be raised from worker threads.
     */
    private void showToast(final String content) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(FaceDetectActivity.this, content, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 1 matches openCamera. A denial leaves the camera closed until the timeout
        // finishes the screen.
        if (requestCode == 1 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        }
    }

    /**
     * Only calls Handler's default handling. The activity uses it solely through post and
     * postDelayed.
     */
    class CustomHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    }



    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On the first back-key event, it releases the camera directly before finishing.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (camera != null) {
                camera.setPreviewCallback(null);
                camera.stopPreview();
                camera.release();
                camera = null;
            }
            finish();
        }
        // Returns false for every key, reporting the event as not handled.
        return false;
    }

    /**
     * Encodes the NV21 frame as JPEG at quality 90 in memory, decodes it, and rotates it by 360 -
     * cameraOri. With cameraOri 90 the rotation is 270. It then writes the result to detecting.jpg
     * at quality 85 and uploads it.
     */
    private void compressYuvToJpgDetect(byte[] nv21, int width, int height) {
        try {
            YuvImage image = new YuvImage(nv21, ImageFormat.NV21, width, height, null);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            image.compressToJpeg(new Rect(0, 0, width, height), 90, baos);
            byte[] jdata = baos.toByteArray();
            Bitmap bmp = BitmapFactory.decodeByteArray(jdata, 0, jdata.length);
            Bitmap bitmap = ImageUtil.rotateBitmap(360 - cameraOri, bmp);
            bmp.recycle();

            File cacheFile = new File(getFilesDir().getPath(), "detecting.jpg");
            // Replaces the file from the previous frame. Each check reuses the same path.
            if (cacheFile.exists()) {
                cacheFile.delete();
            }

            FileOutputStream stream = new FileOutputStream(cacheFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, stream);
            stream.close();
            baos.close();
            bitmap.recycle();

            uploadDetectFile(cacheFile.getPath());
        } catch (Exception e) {
            e.printStackTrace();
            // Clears the flag here because no upload callback will run after a failure at this
            // point.
            isDetecting = false;
        }
    }

    /**
     * 上传检测图片
     */
    private void uploadDetectFile(String filePath) {
        // Server base URL from the stored "apiUrl" value, with a fixed default when unset.
        // detectCompareFace reads it again.
        baseUrl = SP.get(this).getString("apiUrl", "127.0.0.1");
        updateResultInfo("开始上传当前人脸");
        // Multipart form with one "file" part holding the saved JPEG.
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        File file = new File(filePath);
        RequestBody fileBody = RequestBody.create(MediaType.parse("image/*"), file);
        builder.addFormDataPart("file", file.getName(), fileBody);
        String url = baseUrl + "/api/uploadSave";
        Request request = new Request.Builder()
                .url(url)
                .post(builder.build())
                .build();
        requestCall = client.newCall(request);

        // Callbacks run on an OkHttp thread, so all UI changes go through the posting helpers.
        requestCall.enqueue(
                new okhttp3.Callback() {
                    @Override
                    public void onFailure(@NotNull Call call, @NotNull IOException e) {
                        updateResultInfo("人脸上传失败,请重试:" + e.getMessage());
                        isDetecting = false;
                    }

                    @Override
                    public void onResponse(@NotNull Call call, @NotNull Response response) throws
                            IOException {
                        try {
                            // Expects JSON with msgCode and a Base64 "data" field. That field
                            // decodes to JSON holding the stored "path".
                            String bodyData = response.body().string();
                            JSONObject ret_content = new JSONObject(bodyData);
                            int msgCode = ret_content.getInt("msgCode");
                            if (msgCode != 200) {
                                updateResultInfo("人脸上传失败,请重试,msgCode:" + msgCode);
                                isDetecting = false;
                                return;
                            }
                            String dataBase64 = ret_content.getString("data");
                            String data = new String(Base64.decode(dataBase64, Base64.DEFAULT));
                            JSONObject detectInfo = new JSONObject(data);
                            String path = detectInfo.getString("path");
                            // Chains straight into the compare request. isDetecting stays true
                            // until that request finishes.
                            detectCompareFace(baseUrl + "/" + path, targetFaceUrl);
                        } catch (JSONException e) {
                            updateResultInfo("人脸上传失败,请重试,ext:" + e.getMessage());
                            isDetecting = false;
                        }
                    }
                });
    }

    /**
     * Asks the server to compare the uploaded image at sourcePath with targetPath. Both are sent
     * as plain form fields.
     */
    private void detectCompareFace(String sourcePath, String targetPath) {
        baseUrl = SP.get(this).getString("apiUrl", "127.0.0.1");
        updateResultInfo("开始人脸识别");
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        builder.addFormDataPart("sourcepath", sourcePath);
        builder.addFormDataPart("targetpath", targetPath);
        String url = baseUrl + "/api/faceCompareApp";
        Request request = new Request.Builder()
                .url(url)
                .post(builder.build())
                .build();
        requestCall = client.newCall(request);
        requestCall.enqueue(
                new okhttp3.Callback() {
                    @Override
                    public void onFailure(@NotNull Call call, @NotNull IOException e) {
                        updateResultInfo("人脸识别失败,请重试:" + e.getMessage());
                        isDetecting = false;
                    }

                    @Override
                    public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                        try {
                            String bodyData = response.body().string();
                            JSONObject ret_content = new JSONObject(bodyData);
                            int msgCode = ret_content.getInt("msgCode");
                            // On msgCode 200, "data" decodes to JSON whose string fields xiangsidu
                            // and huoti are parsed as a float and an int.
                            if (msgCode == 200) {
                                String dataBase64 = ret_content.getString("data");
                                String data = new String(Base64.decode(dataBase64, Base64.DEFAULT));
                                JSONObject detectRet = new JSONObject(data);
                                float score = Float.parseFloat(detectRet.getString("xiangsidu"));
                                int liveDetect = Integer.parseInt(detectRet.getString("huoti"));
                                detectResult(score, liveDetect);
                                Loger.d(data);
                            } else {
                                updateResultInfo("人脸识别失败,请重试,msgCode:" + msgCode);
                            }
                        } catch (Exception e) {
                            updateResultInfo("人脸识别失败,请重试,ext:" + e.getMessage());
                        }
                        // Clears the flag on every response path, which allows the next frame to
                        // start a check.
                        isDetecting = false;
                    }
                });
    }

    /**
     * huoti must equal 1, and then the score must exceed 0.7. For example, 0.72 emits the event
     * and finishes, while 0.7 shows a mismatch. featureData is sent empty because no local feature
     * exists on this path.
     */
    private void detectResult(double score, int liveDetect) {
        if (liveDetect != 1) {
            updateResultInfo("未检测出活体");
        } else {
            updateScoreInfo("识别度:" + score);
            if (score <= 0.7) {
                updateResultInfo("人脸不匹配");
            } else {
                updateResultInfo("识别成功");
                WritableMap params = Arguments.createMap();
                params.putDouble("score", score);
                params.putDouble("source", sourceType);
                params.putString("featureData", "");


                getReactInstanceManager().getCurrentReactContext()
                        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit("score", params);
                finish();
            }
        }
    }
}
