/*
 * Native module, named "Widget" for JS, that reports whether a widget is placed and accepts its
 * data. sync runs on the module's own thread. It turns the JS map into JSON, downloads the posters
 * that JSON references into WidgetStorage files sized for the widget, and deletes files that are
 * no longer referenced. Only then does it write the JSON, so the redraw that the write triggers
 * finds the images already on disk.
 */
package com.nornebex.iread.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.graphics.Bitmap;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.request.FutureTarget;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class WidgetModule extends ReactContextBaseJavaModule {
    /**
     * One thread runs the syncs in the order they arrive, so the newest data is written last and
     * one sync's image cleanup never deletes files that another is downloading.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public WidgetModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "Widget";
    }

    @ReactMethod
    public void isConfigured(String name, Promise promise) {
        // Unknown names resolve false instead of rejecting, unlike sync.
        if (!WidgetStorage.CALENDAR_KEY.equals(name) && !WidgetStorage.WATCHING_KEY.equals(name)) {
            promise.resolve(false);
            return;
        }
        AppWidgetManager manager = AppWidgetManager.getInstance(getReactApplicationContext());
        // After the check above, any name other than WATCHING_KEY here is CALENDAR_KEY.
        Class<?> provider = WidgetStorage.WATCHING_KEY.equals(name) ? WatchingWidgetProvider.class : CalendarWidgetProvider.class;
        promise.resolve(manager.getAppWidgetIds(new ComponentName(getReactApplicationContext(), provider)).length > 0);
    }

    @ReactMethod
    public void sync(String name, ReadableMap data, Promise promise) {
        if (!WidgetStorage.CALENDAR_KEY.equals(name) && !WidgetStorage.WATCHING_KEY.equals(name)) {
            promise.reject("widget_sync_failed", "不支持的小组件名称");
            return;
        }
        executor.execute(() -> {
            try {
                JSONObject value = new JSONObject(data.toHashMap());
                // Images come first so the broadcast from write sees them; changed forces a write
                // and a redraw even when the JSON text is identical.
                boolean changed = syncImages(name, value);
                WidgetStorage.write(getReactApplicationContext(), name, value.toString(), changed);
                promise.resolve(null);
            } catch (Exception error) {
                // Download failures inside syncImages are swallowed per URL, so a rejection here
                // comes from JSON conversion, directory listing or the preferences write.
                promise.reject("widget_sync_failed", "同步小组件数据失败", error);
            }
        });
    }

    @Override
    public void invalidate() {
        // Stops the sync thread when the React instance is torn down; syncs still waiting in the
        // queue are dropped.
        executor.shutdownNow();
        super.invalidate();
    }

    /**
     * Returns true when an image file was written or a stale one was removed, meaning the widget
     * must redraw even if its JSON is unchanged.
     */
    private boolean syncImages(String name, JSONObject data) {
        List<JSONArray> collections = new ArrayList<>();
        if (WidgetStorage.WATCHING_KEY.equals(name)) {
            // Watching data has a single "media" array, while calendar data has one array per key
            // of "days".
            collections.add(data.optJSONArray("media"));
        } else {
            JSONObject days = data.optJSONObject("days");
            if (days != null) {
                Iterator<String> keys = days.keys();
                while (keys.hasNext()) collections.add(days.optJSONArray(keys.next()));
            }
        }
        Set<String> urls = new HashSet<>();
        // A calendar with a non-zero coverMode needs only each day's first poster; in every other
        // case up to four per array are collected, and optInt gives 0 when the field is missing.
        int limit = WidgetStorage.CALENDAR_KEY.equals(name) && data.optInt("coverMode") != 0 ? 1 : 4;
        for (JSONArray items : collections) {
            if (items == null) continue;
            for (int i = 0; i < Math.min(items.length(), limit); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item == null) continue;
                String url = item.optString("poster");
                // The set removes duplicates, so a poster shared by several items or days is
                // downloaded only once.
                if (!url.isEmpty()) urls.add(url);
            }
        }

        int width = 160;
        int height = 160;
        if (WidgetStorage.WATCHING_KEY.equals(name)) {
            AppWidgetManager manager = AppWidgetManager.getInstance(getReactApplicationContext());
            int[] ids = manager.getAppWidgetIds(new ComponentName(getReactApplicationContext(), WatchingWidgetProvider.class));
            // With no watching widget placed, it returns before downloading and before
            // removeImages, so the existing files are kept.
            if (ids.length == 0) return false;
            int maxWidth = 0;
            for (int id : ids) {
                maxWidth = Math.max(maxWidth, manager.getAppWidgetOptions(id).getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH));
            }
            // Takes the widest instance's max width, subtracts the same 70 dp the provider does
            // and divides by four. Example: 350 dp at density 2.75 gives round(192.5)=193 px wide
            // and round(285.9)=286 px tall.
            width = Math.round((maxWidth - 70) / 4f * getReactApplicationContext().getResources().getDisplayMetrics().density);
            height = Math.round(width * 200f / 135f);
        }

        boolean changed = false;
        for (String url : urls) {
            // Recorded before hasImage, which deletes empty, unreadable or undersized files.
            boolean exists = WidgetStorage.imageFile(getReactApplicationContext(), name, url).exists();
            if (WidgetStorage.hasImage(getReactApplicationContext(), name, url, width, height)) continue;

            FutureTarget<Bitmap> request = null;
            try {
                request = Glide.with(getReactApplicationContext())
                    .asBitmap()
                    .load(imageModel(url))
                    .override(width, height)
                    .fitCenter()
                    .submit();
                // get blocks this sync thread until Glide delivers the bitmap or fails.
                WidgetStorage.writeImage(getReactApplicationContext(), name, url, request.get());
                changed = true;
            } catch (Exception ignored) {
                // A stale file was removed by hasImage, so the widget still needs a refresh
                if (exists) changed = true;
            } finally {
                // Releases Glide's bitmap once it has been written to disk, and also after a
                // failure.
                if (request != null) Glide.with(getReactApplicationContext()).clear(request);
            }
        }
        // Also removes leftover .tmp files, because only hash+".jpg" names of current URLs
        // survive.
        WidgetStorage.removeImages(getReactApplicationContext(), name, urls);
        return changed;
    }

    private Object imageModel(String url) {
        // URLs containing the checked substring load with referer and User-Agent headers; all
        // others load from the plain string.
        if (!url.contains("douban")) return url;
        return new GlideUrl(url, new LazyHeaders.Builder()
            .addHeader("referer", "https://movie.douban.com")
            .addHeader("User-Agent", "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 Mobile Safari/537.36")
            .build());
    }

}
