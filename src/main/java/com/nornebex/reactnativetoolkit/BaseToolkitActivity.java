/*
 * Base React Native activity that keeps the screen on when developer support is enabled and
 * otherwise shows the splash screen before React starts. It also forwards configuration changes to
 * the React instance manager.
 */
package com.nornebex.reactnativetoolkit;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.WindowManager;

import com.facebook.react.ReactActivity;

import org.devio.rn.splashscreen.SplashScreen;

/**
 * 项目 MainActivity 只需继承此类。SplashScreen、DevSupportManager、AppLink 等逻辑在此统一处理。
 */
public abstract class BaseToolkitActivity extends ReactActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (getReactNativeHost().getUseDeveloperSupport()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            SplashScreen.show(this, true);
        }
        // Passing null instead of savedInstanceState keeps the superclass from restoring saved
        // state, so the activity always starts fresh.
        super.onCreate(null);
        handleAppLinks();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getReactInstanceManager().onConfigurationChanged(this, newConfig);
    }

    private void handleAppLinks() {
        Intent intent = getIntent();
        String action = intent.getAction();
        Uri data = intent.getData();
    }

    protected Uri getAppLinkData() {
        return getIntent().getData();
    }
}
