package com.nornebex.iread;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.facebook.react.BaseReactPackage;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.NativeModule;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Test helper: React Native's part of a start, on the app Robolectric made from the manifest: the
 * modules of MainApplication.getPackages() on a BridgeReactContext, as the bridge makes them
 * (React Native's own package makes its modules lazily, so only their names are listed).
 */
public final class AppRun {
  /**
   * Robolectric has already created this application from the manifest and run onCreate.
   */
  public final MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
  public final BridgeReactContext context = new BridgeReactContext(app);
  public final List<String> names = new ArrayList<>();
  private final Map<String, NativeModule> modules = new LinkedHashMap<>();
  /**
   * This is static so widget ids stay distinct across AppRun instances. The first id is 1.
   */
  private static int lastWidgetId;

  public AppRun() {
    for (ReactPackage reactPackage : app.getPackages()) {
      // A BaseReactPackage creates its modules only on demand. Only their names are collected, so
      // module() returns null for them.
      if (reactPackage instanceof BaseReactPackage) {
        names.addAll(((BaseReactPackage) reactPackage).getReactModuleInfoProvider().getReactModuleInfos().keySet());
        continue;
      }
      for (NativeModule module : reactPackage.createNativeModules(context)) {
        // A later module with a duplicate name replaces the earlier one in the map, while names
        // lists both.
        modules.put(module.getName(), module);
        names.add(module.getName());
      }
    }
  }

  @SuppressWarnings("unchecked")
  public <T extends NativeModule> T module(String name) {
    // The cast is unchecked, so asking for the wrong type fails at the caller's assignment.
    return (T) modules.get(name);
  }

  /** Resumes an activity as the React host, so the modules see a current activity. */
  public Activity resume() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    context.onHostResume(activity);
    return activity;
  }

  /** A launcher's size options for a widget, in dp. */
  public static Bundle size(int width, int height) {
    Bundle options = new Bundle();
    options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, width);
    // Min and max are equal, so the widget sees one fixed size.
    options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, width);
    options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, height);
    options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, height);
    return options;
  }

  /** Places a widget of the provider as a launcher does, with the given size options. */
  public int placeWidget(Class<?> provider, Bundle options) {
    AppWidgetManager manager = AppWidgetManager.getInstance(app);
    // The shadow refuses to bind unless this is set, and then the widget would have no provider.
    shadowOf(manager).setAllowedToBindAppWidgets(true);
    int id = ++lastWidgetId;
    manager.bindAppWidgetIdIfAllowed(id, new ComponentName(app, provider), options);
    return id;
  }

  /**
   * Sends the launcher's update to the provider and waits for it to draw. Robolectric hands a
   * broadcast to each receiver whose filter matches, named or not; a data URI that no filter takes
   * leaves only the named one, as on a phone.
   */
  public void update(Class<?> provider, int... ids) throws Exception {
    app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE, Uri.parse("launcher:update"))
      .setComponent(new ComponentName(app, provider))
      .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
    drain(provider);
  }

  /** Runs the main looper until the provider's drawing thread has done all it was given. */
  public static void drain(Class<?> provider) throws Exception {
    // The first idle delivers the broadcast, and that is when the provider queues its drawing
    // work.
    shadowOf(Looper.getMainLooper()).idle();
    // The provider must declare a static ExecutorService field named EXECUTOR. If it does not,
    // this throws NoSuchFieldException. The empty task submitted below is waited on for up to ten
    // seconds.
    Field executor = provider.getDeclaredField("EXECUTOR");
    executor.setAccessible(true);
    ((ExecutorService) executor.get(null)).submit(() -> { }).get(10, TimeUnit.SECONDS);
    // Idles again so anything the drawing thread posted back to the main thread runs before the
    // views are read.
    shadowOf(Looper.getMainLooper()).idle();
  }
}
