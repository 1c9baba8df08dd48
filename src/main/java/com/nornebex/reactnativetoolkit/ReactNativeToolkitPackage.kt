/*
 * Tells React Native which native modules to construct from one application context, and supplies
 * no view managers.
 */
package com.nornebex.reactnativetoolkit

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class ReactNativeToolkitPackage : ReactPackage {
  /**
   * Builds five new module instances on every call, each holding the context passed in.
   */
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(
      ReactNativeToolkitModule(reactContext),
      NCYReport(reactContext),
      NCYAPI(reactContext),
      CheckPackageInstallationModule(reactContext),
      HuaweiLoginModule(reactContext))
  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
    listOf()
}
