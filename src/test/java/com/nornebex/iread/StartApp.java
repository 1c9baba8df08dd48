package com.nornebex.iread;

import android.appwidget.AppWidgetManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nornebex.iread.widget.CalendarWidgetProvider;
import com.nornebex.iread.widget.WatchingWidgetProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * The README's start: Robolectric creates MainApplication from the manifest and runs onCreate;
 * this then does React Native's part (the native modules) and the launcher's (two widgets).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
  @Test
  public void start() throws Exception {
    AppRun run = new AppRun();
    System.out.println("Native modules: " + String.join(", ", run.names));

    Bundle options = new Bundle();
    options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 300);
    options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 300);
    options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 300);
    options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 300);
    int calendar = run.placeWidget(CalendarWidgetProvider.class, options);
    int watching = run.placeWidget(WatchingWidgetProvider.class, options);
    run.update(CalendarWidgetProvider.class, calendar);
    run.update(WatchingWidgetProvider.class, watching);
    AppWidgetManager manager = AppWidgetManager.getInstance(run.app);
    System.out.println("Calendar widget shows: " + describe(Shadows.shadowOf(manager).getViewFor(calendar)));
    System.out.println("Watching widget shows: " + describe(Shadows.shadowOf(manager).getViewFor(watching)));
  }

  /** The visible texts and images of a widget's views. */
  private static String describe(View view) {
    if (view == null || view.getVisibility() != View.VISIBLE) return "";
    if (view instanceof TextView) return "[" + ((TextView) view).getText() + "] ";
    if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable) {
      BitmapDrawable image = (BitmapDrawable) ((ImageView) view).getDrawable();
      return "[image " + image.getBitmap().getWidth() + "x" + image.getBitmap().getHeight() + " px] ";
    }
    StringBuilder text = new StringBuilder();
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) text.append(describe(((ViewGroup) view).getChildAt(i)));
    }
    return text.toString();
  }
}
