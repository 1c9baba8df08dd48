/*
 * Exposes one native method to React Native JavaScript, resolving the caller's promise with the
 * product of two integers.
 */
package com.ixvivel

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class ReactNativeToolkitModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String {
    return "ReactNativeToolkit"
  }

  @ReactMethod
  fun multiply(a: Int, b: Int, promise: Promise) {
    // Kotlin Int arithmetic wraps on overflow, so 65536 * 65536 resolves 0.
    promise.resolve(a * b)
  }
}
