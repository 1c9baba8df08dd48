/*
 * Gives the base application its React packages, a JavaScript bundle read from the APK's assets,
 * and the UMeng app key taken from the manifest's meta-data.
 */
package com.nornebex.iread;

import android.content.pm.PackageManager;
import android.os.Bundle;

import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;
import com.nornebex.iread.widget.WidgetPackage;
import com.nornebex.reactnativetoolkit.BaseToolkitApplication;
import com.nornebex.reactnativetoolkit.ReactNativeToolkitPackage;
import com.wechatlib.WeChatLibPackage;

import org.devio.rn.splashscreen.SplashScreenReactPackage;

import java.util.Arrays;
import java.util.List;

public class MainApplication extends BaseToolkitApplication {
  @Override
  protected List<ReactPackage> getPackages() {
    // AppRun in the tests builds its module set from this same list, so a package left out here is
    // missing there too.
    return Arrays.asList(
      new MainReactPackage(),
      new SplashScreenReactPackage(),
      new WeChatLibPackage(),
      new ReactNativeToolkitPackage(),
      new WidgetPackage(),
      new LocalBackupPackage());
  }

  @Override
  protected String getJSBundleUrl() {
    return "assets://index.android.bundle";
  }

  @Override
  protected String getUmengAppKey() {
    try {
      Bundle metaData = getPackageManager()
        .getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
      // An app without meta-data or without the UMENG_APPKEY entry yields "", as does an unknown
      // package name below, so this never throws.
      return metaData == null ? "" : metaData.getString("UMENG_APPKEY", "");
    } catch (PackageManager.NameNotFoundException error) {
      return "";
    }
  }
}
