/*
 * Exposes one promise method to JavaScript under the name "CheckPackageInstallation". It reports
 * whether a package is installed by asking the PackageManager for that package's info.
 */
package com.nornebex.reactnativetoolkit;

import android.content.pm.PackageManager;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class CheckPackageInstallationModule extends ReactContextBaseJavaModule {

    public CheckPackageInstallationModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "CheckPackageInstallation";
    }

    @ReactMethod
    public void isPackageInstalled(String packageName, Promise promise) {
        try {
            // Flags 0 asks for no extra info: only whether the lookup throws matters. An absent
            // package resolves false and never rejects.
            getReactApplicationContext().getPackageManager().getPackageInfo(packageName, 0);
            promise.resolve(true);
        } catch (PackageManager.NameNotFoundException error) {
            promise.resolve(false);
        }
    }
}
