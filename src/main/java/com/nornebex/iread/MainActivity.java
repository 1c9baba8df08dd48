/*
 * Starts the React Native app under the component "iread". When developer support is on, loading
 * waits on a MetroHosts run. The MetroHosts made then is closed when the activity is destroyed.
 */
package com.nornebex.iread;

import com.facebook.react.ReactActivityDelegate;
import com.nornebex.reactnativetoolkit.BaseToolkitActivity;

public class MainActivity extends BaseToolkitActivity {
  private MetroHosts metroHosts;

  @Override
  protected String getMainComponentName() {
    return "iread";
  }

  @Override
  protected ReactActivityDelegate createReactActivityDelegate() {
    return new ReactActivityDelegate(this, getMainComponentName()) {
      @Override
      protected void loadApp(String appKey) {
        if (!getReactNativeHost().getUseDeveloperSupport()) {
          super.loadApp(appKey);
          return;
        }
        // With developer support, a running Metro server is looked for before the bundle loads.
        metroHosts = new MetroHosts(MainActivity.this);
        // super.loadApp runs as the callback, so the bundle loads only once the run hands control
        // back.
        metroHosts.run(() -> super.loadApp(appKey));
      }
    };
  }

  @Override
  protected void onDestroy() {
    // Stays null without developer support, since only loadApp makes it.
    if (metroHosts != null) metroHosts.close();
    super.onDestroy();
  }
}
