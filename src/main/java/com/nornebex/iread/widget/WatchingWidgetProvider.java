/*
 * Draws the home-screen widget that shows up to four posters from the saved "Watching" JSON.
 * onUpdate reads the stored media list and the cached poster files from WidgetStorage on a
 * background thread and center-crops each poster to 135:200. It then sizes the posters for each
 * widget id from that widget's reported dp bounds and pushes a separate copy of the views to each
 * id. Resizes and the ACTION_SYNC broadcast that WidgetStorage.write sends both lead back into
 * onUpdate. goAsync keeps the broadcast open until the worker calls finish.
 */
package com.nornebex.iread.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.nornebex.iread.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class WatchingWidgetProvider extends AppWidgetProvider {
    /**
     * Static and single-threaded, so it is shared by every provider instance and overlapping
     * updates run one after another instead of racing to call updateAppWidget.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    @Override
    public void onUpdate(Context ctx, AppWidgetManager manager, int[] ids) {
        // Returning here, before goAsync, means no pending result is claimed when there is nothing
        // to draw.
        if (ids.length == 0) return;
        // finish in the finally block must run on every path, or the system treats the broadcast
        // as still running until it times out.
        BroadcastReceiver.PendingResult result = goAsync();
        EXECUTOR.execute(() -> {
            try {
                RemoteViews views = new RemoteViews(ctx.getPackageName(), R.layout.watching_widget);
                JSONArray media = new JSONArray();
                String json = WidgetStorage.read(ctx, WidgetStorage.WATCHING_KEY);
                // With nothing stored, media stays empty, so the empty view shows and every tile
                // is hidden; a stored object without "media" throws and is caught below.
                if (json != null) media = new JSONObject(json).getJSONArray("media");
                // The three arrays address slots 0 to 3 in parallel, and both loops below rely on
                // their length being 4.
                int[] posters = {R.id.watching_poster_0, R.id.watching_poster_1, R.id.watching_poster_2, R.id.watching_poster_3};
                int[] tiles = {R.id.watching_tile_0, R.id.watching_tile_1, R.id.watching_tile_2, R.id.watching_tile_3};
                int[] titles = {R.id.watching_title_0, R.id.watching_title_1, R.id.watching_title_2, R.id.watching_title_3};
                Intent open = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
                // This PendingIntent shares request code 0 with the others; because the intents
                // differ in action or data, each still gets its own PendingIntent, while tiles
                // with the same url share one.
                views.setOnClickPendingIntent(R.id.watching_widget, PendingIntent.getActivity(ctx, 0, open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
                Intent search = new Intent(Intent.ACTION_VIEW, Uri.parse("yiyue://Search?backToHome=true")).setPackage(ctx.getPackageName());
                views.setOnClickPendingIntent(R.id.watching_search, PendingIntent.getActivity(ctx, 0, search, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
                views.setViewVisibility(R.id.watching_empty, media.length() == 0 ? View.VISIBLE : View.GONE);
                views.setViewVisibility(R.id.watching_posters, media.length() == 0 ? View.GONE : View.VISIBLE);
                Bitmap[] storedPosters = new Bitmap[4];
                Bitmap placeholder = null;
                for (int i = 0; i < 4; i++) {
                    // INVISIBLE rather than GONE keeps an unused slot's space, so fewer than four
                    // items do not shift the remaining tiles.
                    views.setViewVisibility(tiles[i], i < media.length() ? View.VISIBLE : View.INVISIBLE);
                    if (i >= media.length()) continue;
                    JSONObject item = media.getJSONObject(i);
                    Bitmap poster = WidgetStorage.readImage(ctx, WidgetStorage.WATCHING_KEY, item.getString("poster"));
                    Intent play = new Intent(Intent.ACTION_VIEW, Uri.parse(item.getString("url"))).setPackage(ctx.getPackageName());
                    views.setOnClickPendingIntent(tiles[i], PendingIntent.getActivity(ctx, 0, play, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
                    // The title text is set for every item but shown only when no cached poster
                    // could be decoded.
                    views.setViewVisibility(titles[i], poster == null ? View.VISIBLE : View.GONE);
                    views.setTextViewText(titles[i], item.getString("title"));
                    if (poster == null) {
                        // One blank transparent bitmap is created lazily and reused for every
                        // missing poster; 270:400 is already 135:200.
                        if (placeholder == null) placeholder = Bitmap.createBitmap(270, 400, Bitmap.Config.ARGB_8888);
                        poster = placeholder;
                    }
                    // Center-crop the poster to a 135:200 aspect ratio
                    int height = poster.getHeight();
                    // Example: a 300x450 poster gives width round(303.75)=304 and scale
                    // max(304/300, 1)≈1.0133, so it is drawn 304x456 at top -3 and loses 3 px at
                    // the top and bottom.
                    int width = Math.round(height * 135f / 200f);
                    Bitmap cropped = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    // Taking the larger ratio makes the scaled image cover the whole target; any
                    // overflow is split evenly off both edges.
                    float scale = Math.max(width / (float) poster.getWidth(), height / (float) poster.getHeight());
                    float scaledWidth = poster.getWidth() * scale;
                    float scaledHeight = poster.getHeight() * scale;
                    new Canvas(cropped).drawBitmap(poster, null, new RectF((width - scaledWidth) / 2, (height - scaledHeight) / 2, (width + scaledWidth) / 2, (height + scaledHeight) / 2), new Paint(Paint.FILTER_BITMAP_FLAG));
                    storedPosters[i] = cropped;
                }
                for (int id : ids) {
                    // Each id gets a clone, so one widget's padding and bitmaps do not build up on
                    // the shared views used by the next id.
                    RemoteViews instance = views.clone();
                    Bundle options = manager.getAppWidgetOptions(id);
                    boolean landscape = ctx.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
                    // The option values are in dp; landscape takes max width with min height,
                    // portrait takes min width with max height, and fixed dp amounts are
                    // subtracted.
                    float availableWidth = options.getInt(landscape ? AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH : AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH) - 40 - 30;
                    float availableHeight = options.getInt(landscape ? AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT : AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT) - 20 - 38;
                    float width = Math.min(availableWidth / 4, availableHeight * 135f / 200f);
                    // Everything up to here is in dp; multiplying by density turns it into pixels.
                    float scale = ctx.getResources().getDisplayMetrics().density;
                    float height = width * 200f / 135f;
                    instance.setViewPadding(R.id.watching_posters, 0, Math.round(Math.max(0, availableHeight - height) / 2 * scale), 0, 0);
                    for (int i = 0; i < 4; i++) {
                        if (storedPosters[i] != null) {
                            Bitmap scaled = Bitmap.createScaledBitmap(storedPosters[i], Math.round(width * scale), Math.round(height * scale), true);
                            // DENSITY_NONE leaves the bitmap unscaled, so the px size computed
                            // here is drawn as is.
                            scaled.setDensity(Bitmap.DENSITY_NONE);
                            instance.setImageViewBitmap(posters[i], scaled);
                        }
                        // Set for empty slots too, so invisible tiles reserve the same width as
                        // filled ones.
                        instance.setInt(tiles[i], "setMinimumWidth", Math.round(width * scale));
                    }
                    // Gives the empty message the same height as the poster area, so the widget
                    // does not change size between the two states.
                    instance.setInt(R.id.watching_empty, "setHeight", Math.round(availableHeight * scale));
                    manager.updateAppWidget(id, instance);
                }
            } catch (Exception error) {
                // Any failure, such as bad JSON or a missing field, leaves widgets not yet reached
                // showing what they had before.
                Log.e("WatchingWidget", "更新最近在看小组件失败", error);
            } finally {
                result.finish();
            }
        });
    }

    @Override
    public void onAppWidgetOptionsChanged(Context ctx, AppWidgetManager manager, int id, Bundle options) {
        // Only the resized widget is redrawn, using its new options.
        onUpdate(ctx, manager, new int[]{id});
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        // super still dispatches the standard widget broadcasts, such as updates and option
        // changes, to the callbacks above.
        super.onReceive(ctx, intent);
        // Syncs for any other key are ignored by this provider.
        if (WidgetStorage.ACTION_SYNC.equals(intent.getAction()) && WidgetStorage.WATCHING_KEY.equals(intent.getStringExtra(WidgetStorage.EXTRA_KEY))) {
            AppWidgetManager manager = AppWidgetManager.getInstance(ctx);
            onUpdate(ctx, manager, manager.getAppWidgetIds(new ComponentName(ctx, WatchingWidgetProvider.class)));
        }
    }

}
