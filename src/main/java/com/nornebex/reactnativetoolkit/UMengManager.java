/*
 * Eagerly created singleton that splits UMeng startup into pre-initialization on every launch and
 * full initialization only after privacy consent, which is remembered under "umeng_agreed" in
 * PreferencesManager. setup must run first, since onUserAgree needs the context and key it stores;
 * a null or empty key turns both into no-ops.
 */
package com.nornebex.reactnativetoolkit;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

/**
 * 统一管理 UMeng 预初始化与隐私合规初始化。
 * 使用方式：在 Application.onCreate() 中调用 UMengManager.getInstance().setup(this, UMENG_APP_KEY);
 *          在用户同意隐私协议后调用 UMengManager.getInstance().onUserAgree();
 */
public class UMengManager {
    private static final UMengManager instance = new UMengManager();

    private Context context;
    private String appKey;
    private boolean isInitialized = false;

    private UMengManager() {}

    public static UMengManager getInstance() {
        return instance;
    }

    public void setup(Context context, String appKey) {
        this.context = context;
        this.appKey = appKey;
        if (appKey != null && !appKey.isEmpty()) {
            UMConfigure.preInit(context, appKey, "Umeng");
            boolean agreed = PreferencesManager.getInstance(context).getBoolean("umeng_agreed", false);
            if (agreed) {
                init();
            }
        }
    }

    public void onUserAgree() {
        // isInitialized keeps onUserAgree from running init twice; setup does not check it.
        if (appKey != null && !appKey.isEmpty() && !isInitialized) {
            PreferencesManager.getInstance(context).setBoolean("umeng_agreed", true);
            init();
        }
    }

    private void init() {
        UMConfigure.init(context, appKey, "Umeng", UMConfigure.DEVICE_TYPE_PHONE, "");
        // Manual mode leaves page tracking to explicit calls such as NCYReport's enterPage and
        // leavePage.
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.MANUAL);
        isInitialized = true;
    }
}
