/*
 * Process-wide singleton over the private SharedPreferences file "NCYAPIPrefs", used for NCYAPI's
 * key-value calls and for UMeng consent. It keeps the application context, so holding it does not
 * retain an activity, and each call fetches the preferences object anew. Setters use apply, so the
 * in-memory value changes at once while the disk write happens in the background with no error
 * reported.
 */
package com.nornebex.reactnativetoolkit;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesManager {
    private static final String PREFS_NAME = "NCYAPIPrefs";
    private static PreferencesManager instance;
    private Context context;

    private PreferencesManager(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Created on the first call; any context passed on later calls is ignored.
     */
    public static PreferencesManager getInstance(Context context) {
        if (instance == null) {
            instance = new PreferencesManager(context);
        }
        return instance;
    }

    /**
     * 保存字符串值
     */
    public void setString(String key, String value) {
        getSharedPreferences().edit().putString(key, value).apply();
    }

    /**
     * 获取字符串值
     */
    public String getString(String key, String defaultValue) {
        return getSharedPreferences().getString(key, defaultValue);
    }

    /**
     * 保存布尔值
     */
    public void setBoolean(String key, boolean value) {
        getSharedPreferences().edit().putBoolean(key, value).apply();
    }

    /**
     * 获取布尔值
     */
    public boolean getBoolean(String key, boolean defaultValue) {
        return getSharedPreferences().getBoolean(key, defaultValue);
    }

    /**
     * 保存整数值
     */
    public void setInt(String key, int value) {
        getSharedPreferences().edit().putInt(key, value).apply();
    }

    /**
     * 获取整数值
     */
    public int getInt(String key, int defaultValue) {
        return getSharedPreferences().getInt(key, defaultValue);
    }

    private SharedPreferences getSharedPreferences() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
