/*
 * Runs the app's start under Robolectric. An AppRun builds the native modules from
 * MainApplication's packages, and the test checks that Huawei's AGConnect instance exists and that
 * each expected module name is registered. It then places the calendar and watching widgets at 300
 * × 300 dp and sends each its launcher update. What the widgets drew is printed through
 * describe(), which walks the view tree for visible texts and picture widths, so the output shows
 * the start without asserting on widget content.
 */
package com.nornebex.iread;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.huawei.agconnect.AGConnectInstance;
import com.nornebex.iread.widget.CalendarWidgetProvider;
import com.nornebex.iread.widget.WatchingWidgetProvider;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: Robolectric creates MainApplication from the manifest and runs onCreate;
 * this then does React Native's part (the native modules) and the launcher's (two widgets).
 */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {
  @Test
  public void startRunsOnCreateAndRegistersTheAppModules() throws Exception {
    // Robolectric already ran onCreate when it made the application, so the AGConnect check below
    // follows it.
    AppRun run = new AppRun();
    System.out.println("Native modules: " + String.join(", ", run.names));
    assertNotNull(AGConnectInstance.getInstance());
    // containsAll lets other modules, such as React Native's own, appear as well.
    assertTrue(run.names.containsAll(List.of("ReactNativeToolkit", "NCYReport", "NCYAPI", "CheckPackageInstallation",
      "HuaweiLoginModule", "Widget", "LocalBackup", "SplashScreen", "RCTWeChat")));

    int calendar = run.placeWidget(CalendarWidgetProvider.class, AppRun.size(300, 300));
    int watching = run.placeWidget(WatchingWidgetProvider.class, AppRun.size(300, 300));
    // update waits until each provider's drawing thread is done, so the views read below are
    // complete.
    run.update(CalendarWidgetProvider.class, calendar);
    run.update(WatchingWidgetProvider.class, watching);
    AppWidgetManager manager = AppWidgetManager.getInstance(run.app);
    System.out.println("Calendar widget shows: " + describe(shadowOf(manager).getViewFor(calendar)));
    System.out.println("Watching widget shows: " + describe(shadowOf(manager).getViewFor(watching)));
  }

  /** The visible texts and pictures of a widget's views. */
  private static String describe(View view) {
    // A hidden view adds nothing, and neither does anything under it.
    if (view.getVisibility() != View.VISIBLE) return "";
    if (view instanceof TextView) return "[" + ((TextView) view).getText() + "] ";
    // A picture is described by its bitmap's width; other drawables are skipped.
    if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable) {
      return "[picture " + ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap().getWidth() + " px wide] ";
    }
    String text = "";
    // The loop condition also tests ViewGroup, so a leaf that is neither text nor a bitmap returns
    // "".
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) text += describe(((ViewGroup) view).getChildAt(i));
    return text;
  }
}
