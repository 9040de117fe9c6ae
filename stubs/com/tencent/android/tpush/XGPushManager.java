// Stand-in for Tencent XG push's XGPushManager (not served; the push service commands other machines):
// registration gives this device a token of its own, kept on the device, under the account; no account
// is refused.
package com.tencent.android.tpush;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.UUID;

public class XGPushManager {

    public static void registerPush(Context context, String account, XGIOperateCallback callback) {
        if (TextUtils.isEmpty(account)) {
            callback.onFail(null, 10004, "account is empty");
            return;
        }
        SharedPreferences store = context.getSharedPreferences("xg_push", Context.MODE_PRIVATE);
        String token = store.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            store.edit().putString("token", token).apply();
        }
        store.edit().putString("account", account).apply();
        callback.onSuccess(token, 0);
    }
}
