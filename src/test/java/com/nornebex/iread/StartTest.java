package com.nornebex.iread;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.facebook.soloader.SoLoader;
import com.huawei.agconnect.AGConnectInstance;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
  @Test
  public void startRunsOnCreateAndRegistersTheAppModules() {
    AppRun run = new AppRun();
    assertTrue(SoLoader.isInitialized());
    assertNotNull(AGConnectInstance.getInstance());
    assertTrue(run.names.toString(), run.names.containsAll(Arrays.asList(
      "ReactNativeToolkit", "NCYReport", "NCYAPI", "CheckPackageInstallation", "HuaweiLoginModule",
      "Widget", "LocalBackup", "SplashScreen", "RCTWeChat")));
  }
}
