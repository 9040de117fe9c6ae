/*
 * Bridges JS to native features under the module name RNBridgeModule. These cover upgrade checks,
 * background download of face images into internal files, and face feature extraction, done either
 * locally with ArcFaceDetect or by upload to the server. It also launches FaceDetectActivity for
 * check-in, stores the API URL and account, posts notifications and starts push. Results reach JS
 * as "featureData" and "notification" events on RCTDeviceEventEmitter, never as return values.
 * savePic and getFace share downIconThread, so a check-in is refused while a download is running.
 */
package com.zalbevo.security;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.widget.Toast;

import com.arcsoft.face.FaceFeature;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.zalbevo.security.push.PushManager;
import com.zalbevo.utils.FileUtil;
import com.zalbevo.utils.ImageUtil;
import com.zalbevo.utils.Loger;
import com.zalbevo.utils.NetUtil;
import com.zalbevo.utils.NotificationUtil;
import com.zalbevo.utils.SP;
import com.tencent.bugly.beta.Beta;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

public class MyRNModule extends ReactContextBaseJavaModule {
    public static final String REACT_CLASS_NAME = "RNBridgeModule";



    /**
     * Same object the superclass holds, used here for toasts, files, preferences and events.
     */
    private ReactApplicationContext mContext;
    /**
     * Only the thread most recently started by savePic is kept. getFace checks whether it is
     * alive.
     */
    private Thread downIconThread;
    /**
     * Bound to the main looper, so showToast works from OkHttp callback threads.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * A single client serves every upload, so its connection pool and threads are reused.
     */
    private OkHttpClient client = new OkHttpClient();
    /**
     * Server root; paths such as /api/face/exist are appended to it.
     */
    private String baseUrl;

    public MyRNModule(ReactApplicationContext reactApplicationContext) {
        super(reactApplicationContext);
        mContext = reactApplicationContext;
        Loger.d();
        // Read only here; after construction it changes only through saveBaseInfo.
        baseUrl = SP.get(mContext).getString("apiUrl","127.0.0.1");
    }

    @Override
    public String getName() {
        return REACT_CLASS_NAME;
    }


    @ReactMethod
    public void checkVersion() {
        // Needed because MainApplicationLike turns off automatic checks. A found version reaches
        // the upgradeListener there.
        Beta.checkUpgrade();
    }



    /**
     * Returns null if the lookup throws, because the return inside finally hands back whatever was
     * assigned.
     */
    private PackageInfo getPackageInfo() {
        PackageManager packageManager = getReactApplicationContext().getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo  = packageManager.getPackageInfo(getReactApplicationContext().getPackageName(),0);
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            return packageInfo;
        }

    }

    @ReactMethod
    public void savePic(String fileName, String downPath) {
        // fileName is relative to the internal files directory. An existing file is never
        // downloaded again, so a changed image needs a new name.
        File iconFile = new File(mContext.getFilesDir().getPath(), fileName);
        if (!NetUtil.isNetworkAvailable(getReactApplicationContext()) || iconFile.exists()) {
            Loger.e("net fail,or file " + iconFile.getPath() + " exist ,url " + downPath);
            return;
        }
        // The download runs off the JS thread. A second call overwrites the reference while the
        // earlier thread keeps running.
        downIconThread = new Thread(new DownloadRunnable(downPath, iconFile));
        downIconThread.start();
    }

    private void showToast(String toast){
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mContext,toast,Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Uploads the image as form field "files" and reports the result by toast. Only a SUCCESS
     * result emits featureData, and it carries an empty string where local detection sends a
     * feature.
     */
    private void detectFileOnline(String filePath) {
        Toast.makeText(mContext, "开始上传人脸并识别", Toast.LENGTH_SHORT).show();
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        File file = new File(filePath);
        RequestBody requestBody = RequestBody.create(MediaType.parse("image/*"), file);
        builder.addFormDataPart("files", file.getName(), requestBody);
        // Null when baseUrl has no http(s) scheme, as the default before saveBaseInfo.
        HttpUrl requestUrl = HttpUrl.parse(baseUrl + "/api/face/exist");
        if (requestUrl == null) {
            showToast("在线人脸识别失败，请重试！");
            return;
        }
        Request request = new Request.Builder().url(requestUrl).post(builder.build()).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
               showToast("在线人脸识别失败，请重试！");
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {

                // Reads and closes the whole body on an OkHttp thread, which is why the UI is
                // reached only through showToast.
                String bodyData = response.body().string();
                try {
                    JSONObject jsonObject = new JSONObject(bodyData);
                    // A missing result key throws JSONException and ends in the failure toast
                    // below.
                    String result = jsonObject.getString("result");
                    if("SUCCESS".equals(result)){
                        mContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit( "featureData", "" );
                        showToast("在线人脸识别成功!");
                    }else{
                        showToast("在线人脸识别失败!");
                    }
                } catch (JSONException e) {
                    showToast("在线人脸识别失败");
                }
            }
        });

    }


    @ReactMethod
    public void getFace(int source ,String url,String id){
        // Source 0 extracts a feature from the image at url. Any other source starts a live
        // check-in in FaceDetectActivity.
        if(source ==0){
            long start = SystemClock.elapsedRealtime();
             // Above API 28 the image is checked on the server instead, so the local engine path
             // runs only up to Android 9.
             if(Build.VERSION.SDK_INT > 28){
                detectFileOnline( url );
                 return;
             }


            // Detection needs an activated engine. On failure nothing is emitted to JS.
            boolean isInited = ArcFaceDetect.get().activeFaceEngine();
            if(!isInited){
                Toast.makeText( mContext, "人脸识别引擎激活失败", Toast.LENGTH_SHORT ).show();
                return;
            }

            //检测图片是否为人脸
            Bitmap bitmap = ImageUtil.decodeImage( url );
            // The detector takes NV21 bytes together with the bitmap's width and height.
            byte[] bytes = ImageUtil.bitmapToNv21( bitmap, bitmap.getWidth(), bitmap.getHeight() );

            FaceFeature faceFeature = new FaceFeature();
            // On success, faceFeature is filled in place.
            boolean result = ArcFaceDetect.get().doDetectImage( bytes,bitmap.getWidth(), bitmap.getHeight(), faceFeature);
            Loger.d( "detect image time:"+(SystemClock.elapsedRealtime() - start));
            if(!result){
                Toast.makeText( mContext, "检测人脸失败，请重试", Toast.LENGTH_SHORT ).show();
            }else{
                Toast.makeText( mContext, "获取人脸特征成功", Toast.LENGTH_SHORT ).show();

                //保存图片
                File file = new File( mContext.getFilesDir().getPath(),id);
                // Stored under id in the same internal directory that savePic writes to.
                FileUtil.saveBitmap( bitmap,file.getPath() );

                // Feature bytes travel to JS as Base64 text.
                String feature = Base64.encodeToString( faceFeature.getFeatureData(), Base64.DEFAULT );
                mContext.getJSModule( DeviceEventManagerModule.RCTDeviceEventEmitter.class )
                        .emit( "featureData", feature );
            }

        }else{

            // Both checks show a toast and return without starting the activity.
            if(!NetUtil.isNetworkAvailable( getReactApplicationContext() )){
                Toast.makeText( mContext, "当前无网络连接，无法进行签到", Toast.LENGTH_SHORT ).show();
                return;
            }
            if(downIconThread != null && downIconThread.isAlive()){
                Toast.makeText( mContext, "请稍候，正在下载人脸数据...", Toast.LENGTH_SHORT ).show();
                return;
            }

            // url is the download address of the image the check-in compares against.
            Intent intent = new Intent(getCurrentActivity(), FaceDetectActivity.class);
            intent.putExtra("source",source);
            intent.putExtra("id", id);
            intent.putExtra("url", url);   //检测签到的图片下载地址
            Loger.d("start FaceDetectActivity,source:"+source+",id:"+id+",file:"+url);
            getCurrentActivity().startActivity( intent );
        }

    }

    /***
     * 存储url与账户名
     */
    @ReactMethod
    public void saveBaseInfo(String apiUrl,String account){
        // Two separate asynchronous commits. Later requests of this module go to the new apiUrl.
        SP.get(mContext).edit().putString("apiUrl", apiUrl ).apply();
        baseUrl = apiUrl;
            SP.get(mContext).edit().putString("account", account ).apply();

        Loger.d("push account:"+account+"apiUrl:"+apiUrl );
    }

    @ReactMethod
    public void startNotification(String title, String content, int id) {
        showNotification(title, content, id);
    }



    @ReactMethod
    public void initPush(){
        PushManager.get().init(getCurrentActivity().getApplication(), getReactApplicationContext() );
    }


    /**
     * The same id replaces an earlier notification. A tap opens NotificationActivity with the title
     * and id extras.
     */
    private void showNotification(String title, String content, int id) {
        Notification.Builder builder = NotificationUtil.getNotificationBuilder(getReactApplicationContext() );

        Intent intent = new Intent();
        intent.setComponent(new ComponentName(getReactApplicationContext().getPackageName(), NotificationActivity.class.getName()));
        intent.putExtra("title", title);
        intent.putExtra("id", id);
        // The id as request code gives each notification its own PendingIntent and extras.
        builder.setContentIntent(PendingIntent.getActivity(getReactApplicationContext(), id, intent, PendingIntent.FLAG_UPDATE_CURRENT));

        builder.setContentTitle(title);
        builder.setContentText(content);
        Notification notification = builder.build();
        ((NotificationManager) getReactApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, notification);
    }

    /***
     * 点名通知时向JS发送notification事件
     * @param title 通知标题
     */
    private void gotoDianMin(String title) {
        // Only titles containing 点名 emit an event, which carries source 1. The 围栏 branch does
        // nothing.
        if (title.contains("点名")) {
            //点名
            WritableMap resultMap = Arguments.createMap();
            resultMap.putInt("source", 1);
            getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("notification", resultMap);

        } else if (title.contains("围栏")) {
        }
    }





}
