/*
 * Gives JavaScript one promise-based method that multiplies two integers, reachable through the
 * bridge under the name getName returns.
 */
package com.nornebex.reactnativetoolkit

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
    // Kotlin Int multiplication wraps on overflow, so large operands resolve to the wrapped
    // product.
    promise.resolve(a * b)
  }
}
