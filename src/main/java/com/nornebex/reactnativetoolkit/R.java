package com.nornebex.reactnativetoolkit;

/**
 * 空的占位类，不含任何资源字段
 */
public final class R {
    private R() {}
}
