/*
 * Forwards analytics calls from JavaScript to UMeng's MobclickAgent: custom events with
 * properties, profile sign-in and sign-out, and manual page start and end.
 */
package com.nornebex.reactnativetoolkit;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.umeng.analytics.MobclickAgent;

public class NCYReport extends ReactContextBaseJavaModule {

    public NCYReport(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "NCYReport";
    }

    @ReactMethod
    public void report(String name, ReadableMap properties) {
        // Properties are merged into a fresh map and passed on as a HashMap, so nested maps and
        // arrays arrive as Java maps and lists.
        WritableMap copy = Arguments.createMap();
        copy.merge(properties);
        MobclickAgent.onEventObject(getReactApplicationContext(), name, copy.toHashMap());
    }

    @ReactMethod
    public void signIn(String userId) {
        MobclickAgent.onProfileSignIn(userId);
    }

    @ReactMethod
    public void signOut() {
        MobclickAgent.onProfileSignOff();
    }

    @ReactMethod
    public void enterPage(String pageName) {
        // Page timing relies on the manual page mode that UMengManager.init sets; start and end
        // calls are paired by page name.
        MobclickAgent.onPageStart(pageName);
    }

    @ReactMethod
    public void leavePage(String pageName) {
        MobclickAgent.onPageEnd(pageName);
    }
}
