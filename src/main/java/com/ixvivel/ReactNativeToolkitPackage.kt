/*
 * Registers the toolkit's native module with React Native. Each createNativeModules call builds a
 * new ReactNativeToolkitModule bound to the given context, and the package supplies no view
 * managers.
 */
package com.ixvivel

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import java.util.Arrays

class ReactNativeToolkitPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> = Arrays.asList<NativeModule>(ReactNativeToolkitModule(reactContext))

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> = emptyList()
}
