/*
 * Application class whose real lifecycle work is loaded through Tinker. The constructor gives
 * Tinker the flags, the delegate MainApplicationLike that receives the lifecycle calls, and the
 * loader class. It also acts as the ReactApplication, exposing one ReactNativeHost that loads the
 * "index" entry with developer support off.
 */
package com.zalbevo.security;

import com.facebook.react.PackageList;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.zalbevo.utils.Loger;
import com.reactnativecommunity.asyncstorage.AsyncStoragePackage;
import com.reactnativecommunity.rnpermissions.RNPermissionsPackage;
import com.tencent.tinker.loader.app.TinkerApplication;

import java.util.List;

public class MainApplication extends TinkerApplication implements ReactApplication {

    public MainApplication() {
        // Arguments are the tinker flags, the delegate and loader class names as strings, and
        // false for tinkerLoadVerifyFlag.
        super(7, "com.zalbevo.security.MainApplicationLike",
                "com.tencent.tinker.loader.TinkerLoader", false);
    }



    private final ReactNativeHost mReactNativeHost =
            new ReactNativeHost(this) {
                @Override
                public boolean getUseDeveloperSupport() {
                    return false;
                }

                @Override
                protected List<ReactPackage> getPackages() {
                    List<ReactPackage> packages = new PackageList(this).getPackages();
                    // Appended to the autolinked list, so none of these three may also be
                    // autolinked, or the same module would be registered twice.
                    packages.add(new MyRNPackage());
                    packages.add(new AsyncStoragePackage());
                    packages.add(new RNPermissionsPackage());

                    Loger.d( packages);
                    return packages;
                }

                @Override
                protected String getJSMainModuleName() {
                    return "index";
                }
            };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }



}
