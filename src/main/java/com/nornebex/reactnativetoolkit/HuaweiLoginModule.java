/*
 * Exposes Huawei account sign-in to JavaScript. signIn first tries a silent sign-in. If that
 * fails, it stores the caller's promise in pendingPromise and opens the interactive sign-in
 * screen, whose result comes back through onActivityResult. Both paths map the account to the
 * strings openid, unionid, nickname and headimgurl, turning null fields into empty strings.
 * pendingPromise is the only shared state and limits the module to one interactive attempt at a
 * time.
 */
package com.nornebex.reactnativetoolkit;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.support.account.AccountAuthManager;
import com.huawei.hms.support.account.request.AccountAuthParams;
import com.huawei.hms.support.account.request.AccountAuthParamsHelper;
import com.huawei.hms.support.account.result.AuthAccount;
import com.huawei.hms.support.account.service.AccountAuthService;

public class HuaweiLoginModule extends ReactContextBaseJavaModule implements ActivityEventListener {

  private static final String TAG = "HuaweiLogin";
  private static final String NAME = "HuaweiLoginModule";
  /**
   * Request code that marks results from the interactive sign-in screen; onActivityResult ignores
   * all others.
   */
  private static final int REQUEST_SIGN_IN = 35521;

  /**
   * Promise of the interactive sign-in in flight, null otherwise; set just before the sign-in
   * screen opens and cleared when its result arrives or launching fails.
   */
  private Promise pendingPromise;

  public HuaweiLoginModule(ReactApplicationContext reactContext) {
    super(reactContext);
    reactContext.addActivityEventListener(this);
  }

  @Override
  public String getName() {
    return NAME;
  }

  @ReactMethod
  public void signIn(final Promise promise) {
    final Activity currentActivity = getCurrentActivity();
    if (currentActivity == null) {
      promise.reject("E_NO_ACTIVITY", "No current activity");
      return;
    }
    // Only an interactive sign-in sets pendingPromise, so a second call during a silent attempt is
    // not rejected here; it is rejected if its own silent attempt fails while that screen is open.
    if (pendingPromise != null) {
      promise.reject("E_BUSY", "Huawei sign-in already in progress");
      return;
    }

    // Requests the profile scope so the display name and avatar can be returned.
    AccountAuthParams authParams = new AccountAuthParamsHelper(
        AccountAuthParams.DEFAULT_AUTH_REQUEST_PARAM)
        .setProfile()
        .createParams();
    final AccountAuthService service =
        AccountAuthManager.getService(currentActivity, authParams);

    // A successful silent attempt resolves the caller's promise directly and never touches
    // pendingPromise.
    Task<AuthAccount> silent = service.silentSignIn();
    silent.addOnSuccessListener(authAccount -> resolvePromise(promise, authAccount));
    silent.addOnFailureListener(ex -> {
      Log.w(TAG, "silentSignIn failed: " + ex.getMessage());
      // An earlier call's silent attempt may have failed first and opened the sign-in screen.
      if (pendingPromise != null) {
        promise.reject("E_BUSY", "Huawei sign-in already in progress");
        return;
      }
      pendingPromise = promise;
      try {
        Intent intent = service.getSignInIntent();
        currentActivity.startActivityForResult(intent, REQUEST_SIGN_IN);
      } catch (Exception e) {
        // Clearing the field when launching fails keeps later calls from being rejected as busy.
        pendingPromise = null;
        promise.reject("E_INTENT", e.getMessage(), e);
      }
    });
  }

  /**
   * Mapping errors reject with E_ACCOUNT instead of escaping into the task listener or the
   * activity callback.
   */
  private void resolvePromise(Promise promise, AuthAccount authAccount) {
    try {
      promise.resolve(accountToMap(authAccount));
    } catch (Exception e) {
      promise.reject("E_ACCOUNT", e.getMessage(), e);
    }
  }

  /**
   * Each field goes through safe, so JavaScript gets empty strings rather than nulls; for example,
   * a missing union ID yields unionid "".
   */
  private WritableMap accountToMap(AuthAccount account) {
    WritableMap map = Arguments.createMap();
    map.putString("openid", safe(account.getOpenId()));
    map.putString("unionid", safe(account.getUnionId()));
    map.putString("nickname", safe(account.getDisplayName()));
    map.putString("headimgurl", safe(pickAvatar(account)));
    return map;
  }

  private static String pickAvatar(AuthAccount account) {
    String avatarUri = account.getAvatarUriString();
    return avatarUri == null ? "" : avatarUri;
  }

  private static String safe(String s) {
    return s == null ? "" : s;
  }

  @Override
  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    if (requestCode != REQUEST_SIGN_IN) {
      return;
    }
    // The promise is taken and cleared before any outcome is checked, so each path below settles
    // it exactly once and a new sign-in can start.
    Promise promise = pendingPromise;
    if (promise == null) {
      return;
    }
    pendingPromise = null;
    // A null result intent is treated as cancellation, whatever the result code.
    if (data == null) {
      promise.reject("E_CANCELED", "Huawei sign-in canceled");
      return;
    }
    Task<AuthAccount> task = AccountAuthManager.parseAuthResultFromIntent(data);
    if (task == null) {
      promise.reject("E_PARSE", "null auth result");
      return;
    }
    if (task.isSuccessful()) {
      resolvePromise(promise, task.getResult());
    } else {
      Exception e = task.getException();
      // HMS API failures reject with the numeric status code as a string, so status 7 becomes "7";
      // other errors use E_SIGN_IN.
      String code = e instanceof ApiException
          ? String.valueOf(((ApiException) e).getStatusCode())
          : "E_SIGN_IN";
      promise.reject(code, e != null ? e.getMessage() : "sign in failed", e);
    }
  }

  @Override
  public void onNewIntent(Intent intent) {
  }
}
