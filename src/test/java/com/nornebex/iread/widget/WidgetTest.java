/*
 * Robolectric tests of the widget module and its storage, run against a loopback HTTP server that
 * serves solid-colour PNG posters and counts requests per path. Each test places widgets through
 * AppRun and calls WidgetModule through Result.of, or writes snapshots with WidgetStorage. It then
 * drains the provider's updates and checks the hosted view's bitmaps, visibility and click
 * intents. Pixel checks compare colours with a tolerance, counting matches or finding the
 * horizontal middle of a colour. start() builds a fresh AppRun and server before each test, and
 * stop() shuts the server after it.
 */
package com.nornebex.iread.widget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.SizeF;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.react.bridge.JavaOnlyMap;
import com.nornebex.iread.AppRun;
import com.nornebex.iread.MainActivity;
import com.nornebex.iread.R;
import com.nornebex.iread.Result;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetTest {
  /**
   * A fresh harness for every test, made in start(), so placed widgets and stored files do not
   * carry over between tests.
   */
  private AppRun run;
  private WidgetModule widget;
  private HttpServer server;
  /**
   * Hit count per request path. The server's handler thread writes it and the test thread reads
   * it, hence the concurrent map.
   */
  private final Map<String, Integer> requests = new ConcurrentHashMap<>();

  /** A loopback server: /RRGGBB.png is a 270x400 poster of that colour; anything else is 404. */
  @Before
  public void start() throws Exception {
    run = new AppRun();
    widget = run.module("Widget");
    // Port 0 lets the system pick a free port; poster() reads the real port back from the server.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      // Counts every request, including ones that get a 404.
      requests.merge(path, 1, Integer::sum);
      byte[] body = new byte[0];
      // Only six lowercase hex digits match, so "/missing.png" or "/old.png" falls through with an
      // empty body.
      if (path.matches("/[0-9a-f]{6}\\.png")) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // substring(1, 7) takes the hex digits: "/00ff00.png" becomes "#00ff00", a green poster.
        solid(270, 400, Color.parseColor("#" + path.substring(1, 7))).compress(Bitmap.CompressFormat.PNG, 100, png);
        body = png.toByteArray();
      }
      // A length of -1 tells HttpServer there is no body, which pairs with the 404 for an empty
      // body.
      exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
  }

  @After
  public void stop() {
    server.stop(0);
  }

  @Test
  public void isConfiguredOnlyForAPlacedWidgetOfThatProvider() throws Exception {
    // Nothing is placed yet.
    assertEquals(false, isConfigured("Calendar"));
    run.placeWidget(CalendarWidgetProvider.class, AppRun.size(300, 300));
    assertEquals(true, isConfigured("Calendar"));
    // A placed Calendar widget does not count for another provider, and an unknown name gives
    // false rather than an error.
    assertEquals(false, isConfigured("Watching"));
    assertEquals(false, isConfigured("Other"));
  }

  @Test
  public void syncFetchesPostersStoresTheJsonAndRedrawsTheWidget() throws Exception {
    int id = run.placeWidget(WatchingWidgetProvider.class, AppRun.size(320, 200));
    // This stored image is not in the new data, and the sync is expected to delete it.
    WidgetStorage.writeImage(run.app, "Watching", "http://127.0.0.1/old.png", solid(200, 300, Color.BLUE));
    // The second poster gets a 404, yet the sync still resolves without an error code.
    assertNull(sync("Watching", Map.of("media", List.of(
      Map.of("title", "A", "poster", poster("00ff00"), "url", "yiyue://Detail?id=1"),
      Map.of("title", "B", "poster", poster("missing"), "url", "yiyue://Detail?id=2")))).code);
    assertTrue(WidgetStorage.imageFile(run.app, "Watching", poster("00ff00")).isFile());
    assertFalse(WidgetStorage.imageFile(run.app, "Watching", "http://127.0.0.1/old.png").exists());
    // The stored JSON keeps the media order, so item A is first.
    assertEquals("A", new JSONObject(WidgetStorage.read(run.app, "Watching")).getJSONArray("media").getJSONObject(0).get("title"));
    AppRun.drain(WatchingWidgetProvider.class);
    Bitmap poster = image(view(id), R.id.watching_poster_0);
    // The centre pixel comes from the downloaded green poster.
    assertTrue(near(poster.getPixel(poster.getWidth() / 2, poster.getHeight() / 2), Color.GREEN));

    // An unknown widget name rejects with this code.
    assertEquals("widget_sync_failed", sync("Other", Map.of()).code);
  }

  @Test
  public void watchingWidgetShowsUpToFourCroppedPostersWithTheirLinks() throws Exception {
    int id = run.placeWidget(WatchingWidgetProvider.class, AppRun.size(320, 200));
    JSONArray media = new JSONArray();
    // Five items are stored, one more than the widget has tiles for.
    for (int i = 0; i < 5; i++) {
      media.put(new JSONObject().put("title", "T" + i).put("poster", "p" + i).put("url", "yiyue://Detail?id=" + i));
    }
    // A square poster, blue at the sides, is cropped to its green 135:200 middle.
    Bitmap square = solid(300, 300, Color.BLUE);
    // Green covers x 45 to 254 of 300. A 135:200 crop of the full 300 height is 202.5 wide,
    // spanning about x 49 to 251, so both crop edges land on green.
    for (int x = 45; x < 255; x++) for (int y = 0; y < 300; y++) square.setPixel(x, y, Color.GREEN);
    // Only the first item gets a stored poster file.
    WidgetStorage.writeImage(run.app, "Watching", "p0", square);
    // Passing true writes and redraws even when the content is unchanged.
    WidgetStorage.write(run.app, "Watching", new JSONObject().put("media", media).toString(), true);
    AppRun.drain(WatchingWidgetProvider.class);

    View view = view(id);
    Bitmap poster = image(view, R.id.watching_poster_0);
    // 135 / 200 is 0.675, and scaling may shift it by up to 0.02.
    assertEquals(135 / 200f, poster.getWidth() / (float) poster.getHeight(), 0.02f);
    assertTrue(near(poster.getPixel(1, poster.getHeight() / 2), Color.GREEN));
    assertTrue(near(poster.getPixel(poster.getWidth() - 2, poster.getHeight() / 2), Color.GREEN));
    // The tile that has a poster hides its title, while tile 1, which has none, shows "T1".
    assertEquals(View.GONE, view.findViewById(R.id.watching_title_0).getVisibility());
    assertEquals("T1", ((TextView) view.findViewById(R.id.watching_title_1)).getText().toString());
    // Index 3 is the fourth and last tile shown.
    assertEquals(View.VISIBLE, view.findViewById(R.id.watching_tile_3).getVisibility());
    assertEquals(View.GONE, view.findViewById(R.id.watching_empty).getVisibility());
    assertEquals("yiyue://Detail?id=2", click(view, R.id.watching_tile_2).getDataString());
    assertEquals("yiyue://Search?backToHome=true", click(view, R.id.watching_search).getDataString());
    assertEquals(MainActivity.class.getName(), click(view, R.id.watching_widget).getComponent().getClassName());

    // A non-forced write still redraws here because the content changed.
    WidgetStorage.write(run.app, "Watching", "{\"media\":[]}", false);
    AppRun.drain(WatchingWidgetProvider.class);
    assertEquals(View.VISIBLE, view(id).findViewById(R.id.watching_empty).getVisibility());
    assertEquals(View.GONE, view(id).findViewById(R.id.watching_posters).getVisibility());
  }

  @Test
  public void calendarWidgetDrawsThisMonthWithPostersAccentColourAndWeekStart() throws Exception {
    Bundle options = AppRun.size(300, 300);
    // The smallest reported size is 400x400, which the bitmap width and height must match below.
    options.putParcelableArrayList(AppWidgetManager.OPTION_APPWIDGET_SIZES, new ArrayList<>(List.of(new SizeF(400, 400), new SizeF(600, 500))));
    int id = run.placeWidget(CalendarWidgetProvider.class, options);
    WidgetStorage.writeImage(run.app, "Calendar", "green", solid(100, 150, Color.GREEN));
    Map<String, Object> snapshot = snapshot(0, Map.of(day(1), List.of(item("a", "green"))));
    // The column maths below counts from Monday, which this value selects.
    snapshot.put("weekStart", 1);
    // Red is given as an RGB list, so red pixels prove the accent was used.
    snapshot.put("mainColor", List.of(255, 0, 0));
    // The launcher shows the smallest reported size; each size has its own bitmap, in pixels.
    Bitmap calendar = drawCalendar(id, snapshot);
    assertEquals(400, calendar.getWidth());
    assertEquals(400, calendar.getHeight());
    assertTrue(count(calendar, Color.RED) > 50);
    // Day 1's poster stands in its weekday's column, counted from Monday.
    Calendar first = Calendar.getInstance();
    first.set(Calendar.DAY_OF_MONTH, 1);
    // If day 1 is a Wednesday, DAY_OF_WEEK is 4 and MONDAY is 2, so the column is (4 - 2 + 7) % 7
    // = 2.
    int column = (first.get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY + 7) % 7;
    // 400 px, less 16 px padding on each side and six 6 px gaps, leaves 332 / 7, about 47.43 px
    // per cell.
    float cellWidth = (400 - 32 - 36) / 7f;
    // For column 2 this gives 16 + 2 × 53.43 + 23.71, about 146.6 px, with 2 px of tolerance.
    assertEquals(16 + column * (cellWidth + 6) + cellWidth / 2, centreX(calendar, Color.GREEN), 2);
    assertEquals("yiyue://Stat?target=Calendar&source=CalendarWidget", click(view(id), R.id.calendar_widget_image).getDataString());
    // A snapshot without days draws in the default accent.
    assertEquals(0, count(drawCalendar(id, Map.of()), Color.RED));
  }

  @Test
  public void storageWriteSkipsAnUnchangedWriteButRewritesCalendarOnANewDay() {
    // Broadcasts sent before this test's writes, so only new ones are counted.
    int sent = broadcasts();
    WidgetStorage.write(run.app, "Watching", "{}", false);
    WidgetStorage.write(run.app, "Watching", "{}", false);
    WidgetStorage.write(run.app, "Calendar", "{}", false);
    WidgetStorage.write(run.app, "Calendar", "{}", false);
    // Four writes send two broadcasts, because the second identical write for each key is skipped.
    assertEquals(sent + 2, broadcasts());
    // A forced write broadcasts even with unchanged content.
    WidgetStorage.write(run.app, "Watching", "{}", true);
    assertEquals(sent + 3, broadcasts());

    long yesterday = System.currentTimeMillis() - 24 * 3600 * 1000L;
    // Backdating both keys' last-update times makes the previous write look a day old.
    run.app.getSharedPreferences("Widget", 0).edit()
      .putLong("CalendarUpdatedAt", yesterday).putLong("WatchingUpdatedAt", yesterday).commit();
    WidgetStorage.write(run.app, "Watching", "{}", false);
    WidgetStorage.write(run.app, "Calendar", "{}", false);
    List<Intent> sentIntents = shadowOf(run.app).getBroadcastIntents();
    // Only one of the two writes broadcasts. The unchanged Watching write is still skipped, and it
    // is Calendar's, named in the "key" extra.
    assertEquals(sent + 4, sentIntents.size());
    assertEquals("Calendar", sentIntents.get(sent + 3).getStringExtra("key"));
  }

  @Test
  public void hasImageDropsMissingEmptyOrTooSmallFiles() throws Exception {
    assertFalse(hasImage("missing"));
    File empty = WidgetStorage.imageFile(run.app, "Watching", "empty");
    empty.getParentFile().mkdirs();
    // A zero-length file under the URL's path.
    empty.createNewFile();
    assertFalse(hasImage("empty"));
    // The check deletes the empty file as well as rejecting it.
    assertFalse(empty.exists());
    // 50x50 falls short of the 100x100 box on both sides.
    WidgetStorage.writeImage(run.app, "Watching", "small", solid(50, 50, Color.GREEN));
    assertFalse(hasImage("small"));
    assertFalse(WidgetStorage.imageFile(run.app, "Watching", "small").exists());
    // Fitting one side is enough: a fit-centre download matches the box on one side only.
    WidgetStorage.writeImage(run.app, "Watching", "wide", solid(100, 60, Color.GREEN));
    assertTrue(hasImage("wide"));
  }

  @Test
  public void coverModeLimitsPostersToOnePerDay() throws Exception {
    Map<String, Object> days = Map.of(day(1), List.of(item("a", poster("00ff00")), item("b", poster("0000ff"))));
    // In cover mode only the day's first poster is downloaded.
    assertNull(sync("Calendar", snapshot(1, days)).code);
    assertNull(requests.get("/0000ff.png"));
    assertNull(sync("Calendar", snapshot(0, days)).code);
    // Grid mode then fetches the second poster, and exactly one request for it is made.
    assertEquals(1, (int) requests.get("/0000ff.png"));

    int id = run.placeWidget(CalendarWidgetProvider.class, AppRun.size(400, 400));
    Bitmap cover = drawCalendar(id, snapshot(1, days));
    Bitmap grid = drawCalendar(id, snapshot(0, days));
    // The cover drawing leaves out the second poster entirely.
    assertEquals(0, count(cover, Color.BLUE));
    assertTrue(count(grid, Color.BLUE) > 100);
    // The one poster fills the day's cell, where two share it.
    assertTrue(count(cover, Color.GREEN) > 1.5 * count(grid, Color.GREEN));
  }

  @Test
  public void failedDownloadKeepsTheRefreshWhenAStaleFileWasRemoved() throws Exception {
    // This poster always gets a 404.
    Map<String, Object> data = Map.of("days", Map.of("2020-01-01", List.of(Map.of("objectId", "a", "poster", poster("missing")))));
    assertNull(sync("Calendar", data).code);
    int sent = broadcasts();
    assertNull(sync("Calendar", data).code);
    // A repeat of the same failed sync sends no broadcast.
    assertEquals(sent, broadcasts());
    // A 10x10 file stored under the failing URL.
    WidgetStorage.writeImage(run.app, "Calendar", poster("missing"), solid(10, 10, Color.GREEN));
    assertNull(sync("Calendar", data).code);
    assertEquals(sent + 1, broadcasts());
    // The sync removes the stale file, and that removal alone triggers the one broadcast.
    assertFalse(WidgetStorage.imageFile(run.app, "Calendar", poster("missing")).exists());
  }

  private Object isConfigured(String name) throws Exception {
    // Result.of drives the promise; value holds what it resolved with.
    return Result.of(p -> widget.isConfigured(name, p)).value;
  }

  /** JavaScript's data as the bridge hands it on: nested maps and lists. */
  private Result sync(String name, Map<String, Object> data) throws Exception {
    List<Object> keysAndValues = new ArrayList<>();
    // JavaOnlyMap.of takes alternating keys and values, so each entry is flattened in that order.
    // Nested maps and lists pass through unchanged.
    data.forEach((key, value) -> { keysAndValues.add(key); keysAndValues.add(value); });
    return Result.of(p -> widget.sync(name, JavaOnlyMap.of(keysAndValues.toArray()), p));
  }

  private String poster(String name) {
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name + ".png";
  }

  private static Map<String, Object> snapshot(int coverMode, Map<String, Object> days) {
    Calendar today = Calendar.getInstance();
    // Calendar.MONTH counts from 0, hence the + 1. Copying into a HashMap lets tests add keys,
    // since Map.of is immutable.
    return new HashMap<>(Map.of("year", today.get(Calendar.YEAR), "month", today.get(Calendar.MONTH) + 1, "coverMode", coverMode, "days", days));
  }

  private static String day(int day) {
    Calendar today = Calendar.getInstance();
    // Locale.US keeps the digits ASCII, giving the same zero-padded year-month-day key format used
    // for "days".
    return String.format(Locale.US, "%04d-%02d-%02d", today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1, day);
  }

  private static Map<String, Object> item(String objectId, String poster) {
    return Map.of("objectId", objectId, "poster", poster);
  }

  private boolean hasImage(String url) {
    // 100x100 is the fit box that hasImageDropsMissingEmptyOrTooSmallFiles tests against.
    return WidgetStorage.hasImage(run.app, "Watching", url, 100, 100);
  }

  private int broadcasts() {
    // The count covers every broadcast since the app started, so callers compare it against a
    // baseline.
    return shadowOf(run.app).getBroadcastIntents().size();
  }

  /** Stores the Calendar snapshot, as a sync does, and waits for the widget to redraw. */
  private Bitmap drawCalendar(int id, Map<String, Object> snapshot) throws Exception {
    WidgetStorage.write(run.app, "Calendar", new JSONObject(snapshot).toString(), true);
    AppRun.drain(CalendarWidgetProvider.class);
    return image(view(id), R.id.calendar_widget_image);
  }

  private View view(int id) {
    // Robolectric inflates the widget's current RemoteViews into a real View for the given id.
    return shadowOf(AppWidgetManager.getInstance(run.app)).getViewFor(id);
  }

  private Intent click(View view, int id) {
    view.findViewById(id).performClick();
    // Each call consumes the next started activity, so the order of clicks matters.
    return shadowOf(run.app).getNextStartedActivity();
  }

  private static Bitmap image(View view, int id) {
    // The cast only works when the ImageView was given a bitmap.
    return ((BitmapDrawable) ((ImageView) view.findViewById(id)).getDrawable()).getBitmap();
  }

  private static Bitmap solid(int width, int height, int color) {
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(color);
    return bitmap;
  }

  /** Posters pass through JPEG, so colours compare within a margin. */
  private static boolean near(int pixel, int color) {
    // Each of the four bytes (A, R, G, B) must lie within 40 of the target.
    for (int shift = 0; shift < 32; shift += 8) if (Math.abs((pixel >> shift & 255) - (color >> shift & 255)) > 40) return false;
    return true;
  }

  private static int count(Bitmap bitmap, int color) {
    int count = 0;
    // Scans every pixel, so the result is an area in pixels.
    for (int x = 0; x < bitmap.getWidth(); x++) for (int y = 0; y < bitmap.getHeight(); y++) if (near(bitmap.getPixel(x, y), color)) count++;
    return count;
  }

  /** The middle of the columns that hold the colour. */
  private static float centreX(Bitmap bitmap, int color) {
    List<Integer> columns = new ArrayList<>();
    // Columns are added in increasing x, so the first and last entries are the least and greatest
    // x. An absent colour makes get(0) throw.
    for (int x = 0; x < bitmap.getWidth(); x++) for (int y = 0; y < bitmap.getHeight(); y++) if (near(bitmap.getPixel(x, y), color)) columns.add(x);
    // The + 1 centres on whole pixels: columns 10 to 19 give (10 + 19 + 1) / 2 = 15.
    return (columns.get(0) + columns.get(columns.size() - 1) + 1) / 2f;
  }
}
