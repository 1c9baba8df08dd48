package com.nornebex.iread.shadows;

import android.content.Context;

import com.facebook.soloader.ExternalSoMapping;
import com.facebook.soloader.SoLoader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric stand-in for SoLoader's start: loading the phone's native libraries is the device's
 * part, and the JVM has no APK folders for SoLoader to scan, so init only records that it ran.
 */
@Implements(SoLoader.class)
public class ShadowSoLoader {
  private static volatile boolean initialized;

  @Implementation
  protected static void init(Context context, ExternalSoMapping mapping) {
    initialized = true;
  }

  @Implementation
  protected static boolean isInitialized() {
    return initialized;
  }
}
