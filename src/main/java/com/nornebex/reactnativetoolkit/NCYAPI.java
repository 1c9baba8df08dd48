/*
 * Native module registered as NCYAPI. It gives JavaScript UMeng consent, launcher icon switching
 * through activity aliases, synchronous key-value storage via PreferencesManager, storage and
 * install-unknown-apps permission checks and requests, and file sharing through a FileProvider.
 * Each permission request stores its promise in a field and launches a settings screen or a
 * runtime prompt. onActivityResult matches the request code and resolves by re-reading the current
 * grant state, so the outcome depends on neither the result code nor the intent data.
 */
package com.nornebex.reactnativetoolkit;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.webkit.MimeTypeMap;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.modules.core.PermissionAwareActivity;

import java.io.File;

public class NCYAPI extends ReactContextBaseJavaModule implements ActivityEventListener {
  public static final String NAME = "ManageExternalStorage";
  /**
   * Request codes route results in onActivityResult; the storage code also tags the runtime
   * permission prompt.
   */
  private static final int REQUEST_MANAGE_STORAGE_CODE = 228228;
  private static final int REQUEST_INSTALL_PACKAGES_CODE = 228229;
  /**
   * Set by requestManagePermission and resolved by the storage branch of onActivityResult.
   */
  Promise manageStoragePromise;
  /**
   * Set by requestInstallPackagesPermission and cleared once onActivityResult resolves it.
   */
  Promise installPackagesPromise;

  @Override
  public String getName() {
    return "NCYAPI";
  }

  public NCYAPI(ReactApplicationContext reactContext) {
    super(reactContext);
    reactContext.addActivityEventListener(this);
  }

  @ReactMethod
  public void onAgree() {
    // Persists consent and starts full UMeng initialization; does nothing if no app key was set up
    // or initialization already ran.
    UMengManager.getInstance().onUserAgree();
  }

  @ReactMethod
  public void setAppIcon(String activityAliasNameSuffix, Promise promise) {
    PackageManager pm = getReactApplicationContext().getPackageManager();
    String packageName = getReactApplicationContext().getPackageName();
    // Builds the component name suffix: an empty argument picks the main activity, while "Blue"
    // gives ".MainActivityIcon_Blue", which is matched against declared activity names.
    String targetSuffix = ".MainActivity";
    if (!activityAliasNameSuffix.isEmpty()) {
      targetSuffix += "Icon_" + activityAliasNameSuffix;
    }

    try {
      // Disabled components must be included, since the alias being switched to is normally
      // disabled.
      PackageInfo pi = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES | PackageManager.GET_DISABLED_COMPONENTS);
      ActivityInfo[] activities = pi.activities;
      ComponentName target = null;
      // The first activity whose name ends with the suffix wins; if none matches, the call rejects
      // with APP_ICON_CHANGE_FAILED.
      for (ActivityInfo activity : activities) {
        if (activity.name.endsWith(targetSuffix)) {
          target = new ComponentName(packageName, activity.name);
          break;
        }
      }
      if (target == null) { throw new PackageManager.NameNotFoundException(targetSuffix); }
      // The target is enabled before the others are disabled, so at no step are all launcher
      // entries off; DONT_KILL_APP keeps the running app alive.
      pm.setComponentEnabledSetting(target, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
      for (ActivityInfo activity : activities) {
        // Every main activity or icon alias other than the target is disabled, leaving the target
        // as the only enabled one among them.
        if (activity.name.endsWith(".MainActivity") || activity.name.contains(".MainActivityIcon_")) {
          ComponentName name = new ComponentName(packageName, activity.name);
          if (!name.equals(target)) {
            pm.setComponentEnabledSetting(name, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
          }
        }
      }
      promise.resolve(null);
    } catch (Exception e) {
      promise.reject("APP_ICON_CHANGE_FAILED", "切换 App 图标失败", e);
    }
  }

  /**
   * Blocking synchronous call that returns to the JS thread before the write reaches disk, because
   * PreferencesManager saves with apply.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  public void setData(String key, String value) {
    PreferencesManager.getInstance(getReactApplicationContext()).setString(key, value);
  }


  /**
   * Returns an empty string for a key that was never stored.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  public String getData(String key) {
    return PreferencesManager.getInstance(getReactApplicationContext()).getString(key, "");
  }

  @ReactMethod
  public void checkManagePermission(Promise promise) {
    // From Android 11 the all-files-access grant decides; older versions require both the read and
    // the write storage runtime permissions.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      promise.resolve(Environment.isExternalStorageManager());
    } else {
      int readPermission = ContextCompat.checkSelfPermission(getReactApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE);
      int writePermission = ContextCompat.checkSelfPermission(getReactApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
      promise.resolve(readPermission == PackageManager.PERMISSION_GRANTED && writePermission == PackageManager.PERMISSION_GRANTED);
    }
  }

  @ReactMethod
  public void requestManagePermission(Promise promise) {
    // Stored first so that whichever path below completes can resolve it, including the runtime
    // prompt callback.
    this.manageStoragePromise = promise;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      try {
        // Opens this app's own all-files-access page; if that intent cannot be started, the catch
        // falls back to the general list of apps.
        Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setData(Uri.parse(String.format("package:%s", getReactApplicationContext().getPackageName())));
        // Launched through the React context, so the result arrives in onActivityResult through
        // the registered activity event listener.
        getReactApplicationContext().startActivityForResult(intent, REQUEST_MANAGE_STORAGE_CODE, null);
      } catch (Exception e) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
        getReactApplicationContext().startActivityForResult(intent, REQUEST_MANAGE_STORAGE_CODE, null);
      }
    } else {
      // Needs a current activity that implements PermissionAwareActivity, as the cast below
      // requires; otherwise this throws.
      boolean shouldShowRequestPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(getCurrentActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
      int readPermission = ContextCompat.checkSelfPermission(getReactApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE);
      int writePermission = ContextCompat.checkSelfPermission(getReactApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
      // The runtime prompt asks for both permissions while either is missing, first time included;
      // the React activity hands its answer to onActivityResult's check. Otherwise the grant state
      // is returned at once.
      if (shouldShowRequestPermissionRationale || readPermission != PackageManager.PERMISSION_GRANTED || writePermission != PackageManager.PERMISSION_GRANTED) {
        ((PermissionAwareActivity) getCurrentActivity()).requestPermissions(
            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_MANAGE_STORAGE_CODE,
            (requestCode, permissions, grantResults) -> {
              // grantResults are ignored; the storage branch of onActivityResult re-reads both
              // permissions and resolves the stored promise.
              onActivityResult(getCurrentActivity(), REQUEST_MANAGE_STORAGE_CODE, Activity.RESULT_OK, null);
              return true;
            });
      } else {
        // Reached only when both permissions are already granted and no rationale is due, so this
        // resolves true.
        manageStoragePromise.resolve(readPermission == PackageManager.PERMISSION_GRANTED && writePermission == PackageManager.PERMISSION_GRANTED);
      }
    }
  }

  @ReactMethod
  public void canRequestPackageInstalls(Promise promise) {
    // Below Android 8.0 there is no per-app install-unknown-apps setting, so the answer defaults
    // to true.
    boolean permission = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      PackageManager packageManager = getReactApplicationContext().getPackageManager();
      permission = packageManager.canRequestPackageInstalls();
    }
    promise.resolve(permission);
  }

  @ReactMethod
  public void requestInstallPackagesPermission(Promise promise) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      promise.resolve(true);
      return;
    }

    Activity activity = getCurrentActivity();
    if (activity == null) {
      promise.reject("ACTIVITY_NOT_FOUND", "无法打开安装未知应用设置");
      return;
    }

    // Stored before the settings page opens; onActivityResult re-checks the permission on return,
    // whatever the result code.
    this.installPackagesPromise = promise;
    Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
        Uri.parse("package:" + getReactApplicationContext().getPackageName()));
    activity.startActivityForResult(intent, REQUEST_INSTALL_PACKAGES_CODE);
  }

  @ReactMethod
  public void shareFile(String filePath, ReadableMap options, Promise promise) {
    try {
      File file = new File(filePath);
      if (!file.exists()) {
        promise.reject("FILE_NOT_FOUND", "文件不存在: " + filePath);
        return;
      }

      Activity activity = getCurrentActivity();
      if (activity == null) {
        promise.reject("ACTIVITY_NOT_FOUND", "无法获取当前Activity");
        return;
      }

      Intent shareIntent = new Intent(Intent.ACTION_SEND);
      // The authority must match a FileProvider declared as the package name plus ".provider"; a
      // mismatch or a file outside its configured paths throws and rejects with SHARE_ERROR.
      Uri fileUri = FileProvider.getUriForFile(getReactApplicationContext(), getReactApplicationContext().getPackageName() + ".provider", file);
      // Lets the receiving app read the content URI.
      shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      
      String mimeType = null;
      if (options != null && options.hasKey("mimeType")) {
        mimeType = options.getString("mimeType");
      }
      if (mimeType == null) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(file.getAbsolutePath());
        if (extension != null) {
          mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        }
      }
      shareIntent.setType(mimeType != null ? mimeType : "*/*");
      shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);

      String title = "分享文件";
      if (options != null && options.hasKey("title")) {
        title = options.getString("title");
      }
      activity.startActivity(Intent.createChooser(shareIntent, title));
      // Resolves once the chooser opens, not when the user picks a target or the share completes.
      promise.resolve(true);
    } catch (Exception e) {
      promise.reject("SHARE_ERROR", e.getMessage(), e);
    }
  }

  @Override
  public void onActivityResult(Activity activity, int requestCode, int resultCode, @Nullable Intent data) {
    // Result codes and intent data are ignored. Both branches resolve with the permission state
    // read now, so backing out of settings still gives a correct answer.
    if (REQUEST_INSTALL_PACKAGES_CODE == requestCode) {
      boolean granted = true;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        PackageManager packageManager = getReactApplicationContext().getPackageManager();
        granted = packageManager.canRequestPackageInstalls();
      }
      this.installPackagesPromise.resolve(granted);
      this.installPackagesPromise = null;
      return;
    }
    if (REQUEST_MANAGE_STORAGE_CODE != requestCode) {
      return;
    }
    // Mirrors checkManagePermission, so the storage request resolves the same way whether it ended
    // in settings or in the runtime prompt.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      manageStoragePromise.resolve(Environment.isExternalStorageManager());
    } else {
      int readPermission = ContextCompat.checkSelfPermission(getReactApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE);
      int writePermission = ContextCompat.checkSelfPermission(getReactApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
      manageStoragePromise.resolve(readPermission == PackageManager.PERMISSION_GRANTED && writePermission == PackageManager.PERMISSION_GRANTED);
    }
  }

  @Override
  public void onNewIntent(Intent intent) {
  }
}
