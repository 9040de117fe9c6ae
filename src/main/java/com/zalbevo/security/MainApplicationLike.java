/*
 * Application delegate that Tinker's loader runs in place of ordinary Application code.
 * onBaseContextAttached first installs MultiDex and then Tinker through Bugly's TinkerManager.
 * onCreate then configures and starts Bugly upgrades and hotfix patches, loads native libraries
 * through SoLoader, and gives the application context to ArcFaceDetect. initBugly sets all Beta
 * static fields, picks a channel, and calls Bugly.init last, so the settings and listeners are in
 * place when init reads them.
 */
package com.zalbevo.security;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.text.TextUtils;

import androidx.multidex.MultiDex;

import com.facebook.soloader.SoLoader;
import com.zalbevo.utils.Loger;
import com.zalbevo.utils.SP;
import com.meituan.android.walle.WalleChannelReader;
import com.tencent.bugly.Bugly;
import com.tencent.bugly.beta.Beta;
import com.tencent.bugly.beta.UpgradeInfo;
import com.tencent.bugly.beta.interfaces.BetaPatchListener;
import com.tencent.bugly.beta.tinker.TinkerManager;
import com.tencent.bugly.beta.upgrade.UpgradeListener;
import com.tencent.bugly.beta.upgrade.UpgradeStateListener;
import com.tencent.tinker.entry.DefaultApplicationLike;
import com.tencent.tinker.lib.tinker.Tinker;

import java.util.Locale;

public class MainApplicationLike extends DefaultApplicationLike {

    public MainApplicationLike(Application application, int tinkerFlags, boolean tinkerLoadVerifyFlag, long applicationStartElapsedTime, long applicationStartMillisTime, Intent tinkerResultIntent) {
        super(application, tinkerFlags, tinkerLoadVerifyFlag, applicationStartElapsedTime, applicationStartMillisTime, tinkerResultIntent);
    }

    @Override
    public void onCreate() {

        super.onCreate();
        // Runs before SoLoader and ArcFaceDetect, so the upgrade and patch listeners exist before
        // the rest of startup.
        initBugly();
        SoLoader.init(getApplication(), /* native exopackage */ false);
        ArcFaceDetect.get().initContext( getApplication() );
        initializeFlipper(getApplication());
    }

    @Override
    @TargetApi(14)
    public void onBaseContextAttached(Context base) {
        super.onBaseContextAttached(base);
        // 多Dex处理
        MultiDex.install(base);

        // Installed after MultiDex, so classes in secondary dex files can be loaded.
        TinkerManager.installTinker(this);
        Tinker.with(getApplication());
    }

    /**
     * This class is not itself an Application, so registration is forwarded to the real one.
     */
    @TargetApi(14)
    public void registerActivityLifecycleCallbacks(final Application.ActivityLifecycleCallbacks callback) {
        getApplication().registerActivityLifecycleCallbacks(callback);
    }


    private void initBugly() {
        // With autoCheckUpgrade false, a check happens only on an explicit Beta.checkUpgrade call,
        // such as MyRNModule.checkVersion.
        Beta.autoInit = true;
        Beta.autoCheckUpgrade = false;
        // The delay is in milliseconds, so the upgrade module starts 1000 ms after init.
        Beta.initDelay = 1000;
        // Downloaded upgrade packages are stored in the public Downloads directory.
        Beta.storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        Beta.showInterruptedStrategy = true;

        //该配置才是wifi环境自动下载
        Beta.autoDownloadOnWifi = true;
        //监听回调
        Beta.upgradeListener = new UpgradeListener() {
            @Override
            public void onUpgrade(int i, UpgradeInfo upgradeInfo, boolean b, boolean b1) {
                // UpgradeActivity opens only when version info arrives. FLAG_ACTIVITY_NEW_TASK is
                // required because startActivity is called from the application context, not from
                // an activity.
                if(upgradeInfo != null){
                    Intent intent = new Intent();
                    intent.setClass(getApplication(), UpgradeActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getApplication().startActivity(intent);
                }
            }
        };
        // Each state callback only logs.
        Beta.upgradeStateListener = new UpgradeStateListener() {
            @Override
            public void onUpgradeSuccess(boolean b) {

                Loger.d("UPGRADE_SUCCESS");

            }

            @Override
            public void onUpgradeFailed(boolean b) {
                Loger.d("UPGRADE_FAILED");
            }

            @Override
            public void onUpgrading(boolean b) {
                Loger.d("UPGRADE_CHECKING");
            }

            @Override
            public void onDownloadCompleted(boolean b) {
                Loger.d("DOWNLOAD_COMPLETED");
            }

            @Override
            public void onUpgradeNoVersion(boolean b) {
                Loger.d("UPGRADE_NO_VERSION");
            }
        };

        // Walle reads the channel from the APK. A stored apiUrl containing either of the first two
        // hosts overrides it with RS, and either of the next two with ME. Any other URL keeps the
        // Walle value; for example, a URL containing the first host gives channel RS.
        String channel = WalleChannelReader.getChannel( getApplication() );
        //传递正式、测试渠道
        String apiUrl = SP.get(getApplication()).getString("apiUrl","");
        // apiUrl stays empty until MyRNModule.saveBaseInfo stores one, so on a first run only the
        // Walle channel can apply.
        if(!TextUtils.isEmpty( apiUrl )){
            //生产版本
            if(apiUrl.contains("192.168.31.236") || apiUrl.contains("203.0.113.10")){
                channel = "RS";
            }else
                //预研版本
                if(apiUrl.contains("192.168.31.54")|| apiUrl.contains("203.0.113.20")){
                    channel = "ME";
                }
        }


        Loger.d("apiUrl:"+apiUrl+",channel:"+channel );
        // If both sources give an empty or null channel, no channel is set.
        if(!TextUtils.isEmpty( channel )){
            Bugly.setAppChannel( getApplication(), channel );
            Loger.d("setAppChannel:"+channel);
        }

        //插件热修
        Beta.enableHotfix = true;
        // Patches download and apply without user action. canNotifyUserRestart lets Bugly ask for
        // a restart, because a Tinker patch takes effect only in a new process.
        Beta.canAutoDownloadPatch = true;
        Beta.canAutoPatch = true;
        Beta.canNotifyUserRestart = true;
        //补丁回调接口
        Beta.betaPatchListener = new BetaPatchListener() {
            @Override
            public void onPatchReceived(String patchFileUrl) {
                Loger.d("tinker patch download url:"+patchFileUrl);

            }

            @Override
            public void onDownloadReceived(long savedLength, long totalLength) {
                // The percentage is savedLength*100/totalLength, with a zero total giving 0: 512
                // of 2048 bytes logs 25%.
                Loger.d( "tinker patch download progress:" +
                        String.format(Locale.getDefault(), "%s %d%%",
                                Beta.strNotificationDownloading,
                                (int) (totalLength == 0 ? 0 : savedLength * 100 / totalLength)));
            }

            @Override
            public void onDownloadSuccess(String msg) {
                Loger.d( "tinker patch download success" );
            }

            @Override
            public void onDownloadFailure(String msg) {
                Loger.d( "tinker patch download fail" );
            }

            @Override
            public void onApplySuccess(String msg) {
                Loger.d("tinker patch apply success");

            }

            @Override
            public void onApplyFailure(String msg) {
                Loger.d("tinker patch apply fail");

            }

            @Override
            public void onPatchRollback() {
                Loger.d("tinker patch rollback");

            }
        };
        // The last argument of init turns on Bugly debug output.
        Bugly.setIsDevelopmentDevice(getApplication(), true);
        Bugly.init(getApplication(), "YOUR_BUGLY_APP_ID", true);
    }

    /**
     * The body is empty, so the call in onCreate has no effect.
     */
    private static void initializeFlipper(Context context) {
        //暂不用
    }
}
