package com.huawei.agconnect;

import android.content.Context;

/**
 * Stand-in for Huawei AppGallery Connect's instance, which no reachable registry serves: it only
 * records that the app initialized it.
 */
public class AGConnectInstance {
    private static AGConnectInstance instance;

    private final Context context;

    private AGConnectInstance(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Null until {@link #initialize(Context)} has run in this process. */
    public static AGConnectInstance getInstance() {
        return instance;
    }

    public static synchronized void initialize(Context context) {
        if (instance == null) instance = new AGConnectInstance(context);
    }
}
