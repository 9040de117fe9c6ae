/*
 * Hosts the React Native UI, rendering the JS component registered as "zhyf". On creation it
 * requests permissions and starts ForegroundService. The back key moves the task to the background
 * instead of finishing, so the activity and its React instance stay alive.
 */
package com.zalbevo.security;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.zalbevo.utils.PermissionsUtil;

public class MainActivity extends ReactActivity  {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );
        PermissionsUtil.doRequestPermissions(this);
        Intent serviceIntent = new Intent( this,ForegroundService.class );
        // On an already running service, startService only delivers another start command, so
        // repeated creation of this activity never makes a second ForegroundService.
        startService( serviceIntent );
    }

    private void uninstallOldApp(){
        Uri packageUri = Uri.fromParts("package","com.zalbevo.security",null);

        Intent uninstallIntent = new Intent(Intent.ACTION_DELETE,packageUri);
        startActivity(uninstallIntent);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {


        super.onPause();
    }

    /***
     * 点击返回键，退回到home
     */
    @Override
    public void onBackPressed() {

        this.moveTaskToBack( true );

    }

    /**
     * 指定主组件名称。
     */
    @Override
    protected String getMainComponentName() {
        // Must match the name the JS bundle registers with AppRegistry.
        return "zhyf";
    }

    @Override
    protected ReactActivityDelegate createReactActivityDelegate() {

        return super.createReactActivityDelegate();
    }

}
