package com.zalbevo.security;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.facebook.react.ReactActivity;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

/**
 * 接收通知请求
 */
public class NotificationActivity extends ReactActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = getIntent().getStringExtra("title");

        // -1 when the extra is absent. The cancel below then only removes a notification shown
        // with id -1.
        int id = getIntent().getIntExtra("id", -1);
        if(title.contains("点名") ){
            //点名

            WritableMap resultMap = Arguments.createMap();
            resultMap.putInt( "source",1 );
            // The event goes through the shared React context, so JS still gets it although this
            // activity finishes at once. The context is null while no React instance runs, as when
            // the tap started the app's process; no event is sent then.
            ReactContext reactContext = this.getReactInstanceManager().getCurrentReactContext();
            if (reactContext != null) {
                reactContext
                        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit("notification",resultMap );
            }

        }else if(title.contains("围栏")){
        }

        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
        // This activity only routes the tap, so it closes right away.
        finish();
    }
}
