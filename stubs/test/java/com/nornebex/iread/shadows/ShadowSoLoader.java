package com.nornebex.iread.shadows;

import android.content.Context;

import com.facebook.soloader.ExternalSoMapping;
import com.facebook.soloader.SoLoader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric stand-in for SoLoader's start: loading the phone's native libraries is the device's
 * part, and the JVM has no APK folders for SoLoader to scan, so init does nothing.
 */
@Implements(SoLoader.class)
public class ShadowSoLoader {
  @Implementation
  protected static void init(Context context, ExternalSoMapping mapping) {
  }
}
