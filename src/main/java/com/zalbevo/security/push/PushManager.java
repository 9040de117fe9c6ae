/*
 * Registers the device through XGPushManager under the account stored in SP, logging the token on
 * success and the error code and message on failure.
 */
package com.zalbevo.security.push;

import android.app.Application;

import com.facebook.react.bridge.ReactApplicationContext;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushManager;
import com.zalbevo.utils.Loger;
import com.zalbevo.utils.SP;

/**
 * 信鸽推送：以 saveBaseInfo 保存的账户注册本设备
 */
public class PushManager {

    private static PushManager instance;

    /**
     * Lazily creates one shared instance; synchronized so that two threads calling get() at once
     * cannot create two.
     */
    public static synchronized PushManager get() {
        if (instance == null) {
            instance = new PushManager();
        }
        return instance;
    }

    public void init(Application application, ReactApplicationContext reactContext) {
        // The account is read at each init call, so an account saved later only takes effect at
        // the next init; with none saved, registration uses an empty account.
        String account = SP.get(application).getString("account", "");
        XGPushManager.registerPush(application, account, new XGIOperateCallback() {
            @Override
            public void onSuccess(Object data, int flag) {
                Loger.d("push register success, account:" + account + ",token:" + data);
            }

            @Override
            public void onFail(Object data, int errCode, String msg) {
                Loger.e("push register fail, account:" + account + ",code:" + errCode + ",msg:" + msg);
            }
        });
    }
}
