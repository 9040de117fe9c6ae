// Stand-in for Tencent XG push's XGRemoteService (not served; the push service commands other machines):
// a bindable service that the foreground service keeps alive.
package com.tencent.android.tpush.rpc;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class XGRemoteService extends Service {

    private final IBinder binder = new Binder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
