/*
 * Base Application that builds a ReactNativeHost whose packages and bundle file come from subclass
 * methods. On start it loads the native libraries, sets up UMeng with the subclass key and
 * initializes AGConnect once.
 */
package com.nornebex.reactnativetoolkit;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.soloader.OpenSourceMergedSoMapping;
import com.facebook.soloader.SoLoader;
import com.huawei.agconnect.AGConnectInstance;

import java.io.IOException;
import java.util.List;

/**
 * 项目 Application 只需继承此类，实现 getJSBundleUrl() 和 getPackages()。
 * SoLoader、UMeng、AGConnect 统一在此初始化。
 */
public abstract class BaseToolkitApplication extends Application implements ReactApplication {

    /**
     * Set from a field initializer, so createReactNativeHost runs during construction, before
     * onCreate and before any subclass fields are initialized; an override must not rely on them.
     */
    private final ReactNativeHost mReactNativeHost = createReactNativeHost();

    protected ReactNativeHost createReactNativeHost() {
        return new ReactNativeHost(this) {
            @Override
            public boolean getUseDeveloperSupport() {
                // Developer support is off in this host, so BaseToolkitActivity takes its
                // splash-screen branch unless a subclass overrides this.
                return false;
            }

            @Override
            protected List<ReactPackage> getPackages() {
                return BaseToolkitApplication.this.getPackages();
            }

            @Override
            protected String getJSMainModuleName() {
                return "index";
            }

            @Override
            protected String getJSBundleFile() {
                return BaseToolkitApplication.this.getJSBundleUrl();
            }
        };
    }

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            SoLoader.init(this, OpenSourceMergedSoMapping.INSTANCE);
        } catch (IOException e) {
            // React cannot run without the native libraries, so a load failure aborts startup.
            throw new RuntimeException(e);
        }
        UMengManager.getInstance().setup(this, getUmengAppKey());
        try {
            // Initializes only when no instance exists yet, and any failure is swallowed so
            // startup continues.
            if (AGConnectInstance.getInstance() == null) {
                AGConnectInstance.initialize(this);
            }
        } catch (Exception ignored) {}
    }

    /**
     * 返回 JS Bundle 路径
     */
    protected abstract String getJSBundleUrl();

    /**
     * 返回项目的 ReactPackage 列表
     */
    protected abstract List<ReactPackage> getPackages();

    /**
     * 返回 UMeng App Key，没有则返回空字符串
     */
    protected abstract String getUmengAppKey();
}
