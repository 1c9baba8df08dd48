/*
 * Draws the current month as a bitmap for each home-screen widget instance and hands it to the
 * launcher through RemoteViews. A render starts on update, on resize, or on a sync broadcast for
 * the calendar key. Each render reads a JSON snapshot from WidgetStorage and loads poster bitmaps.
 * It then builds one view per reported size on a background thread while the broadcast is held
 * open. renderCalendar lays out a header, a weekday row and a day grid in dp, and drawDay picks
 * each day's look. One Paint is passed through every drawing helper, so a style set by one step
 * carries into the next.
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
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.SizeF;
import android.widget.RemoteViews;

import com.nornebex.iread.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CalendarWidgetProvider extends AppWidgetProvider {
    /**
     * Static because a receiver instance lives for one broadcast only; one thread means renders
     * from overlapping broadcasts run one after another in submit order, never at once.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        renderWidgets(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onAppWidgetOptionsChanged(
            Context context,
            AppWidgetManager appWidgetManager,
            int appWidgetId,
            Bundle newOptions) {
        // A resize redraws only the widget whose options changed, so its bitmaps match the new
        // sizes.
        renderWidgets(context, appWidgetManager, new int[]{appWidgetId});
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Let the base class dispatch the standard widget actions first; the sync action below is
        // not one of them and falls through to here.
        super.onReceive(context, intent);
        if (!WidgetStorage.ACTION_SYNC.equals(intent.getAction())) {
            return;
        }
        if (!WidgetStorage.CALENDAR_KEY.equals(intent.getStringExtra(WidgetStorage.EXTRA_KEY))) {
            return;
        }
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // A sync carries no widget ids, so every placed instance of this provider is redrawn.
        int[] widgetIds = manager.getAppWidgetIds(new ComponentName(context, CalendarWidgetProvider.class));
        renderWidgets(context, manager, widgetIds);
    }

    private void renderWidgets(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Returning before goAsync avoids holding the broadcast open for no work.
        if (appWidgetIds.length == 0) {
            return;
        }
        // goAsync keeps the receiver alive past onReceive; the finally block must call finish on
        // every path, or the broadcast stays pending.
        BroadcastReceiver.PendingResult result = goAsync();
        EXECUTOR.execute(() -> {
            try {
                JSONObject snapshot = readSnapshot(context);
                // Covers are capped at four per day, or at one when coverMode is non-zero;
                // renderCalendar derives the same cap again, so the two must stay in step.
                int imageLimit = snapshot == null || snapshot.optInt("coverMode") == 0 ? 4 : 1;
                Calendar today = Calendar.getInstance();
                // Posters are loaded only when the snapshot is for the current year and month
                // (month is stored 1-based). Otherwise the image map is empty and no poster grids
                // appear, though the full snapshot is still passed on for colors, week start and
                // items.
                JSONObject todaySnapshot = snapshot != null
                        && snapshot.optInt("year") == today.get(Calendar.YEAR)
                        && snapshot.optInt("month") == today.get(Calendar.MONTH) + 1
                        ? snapshot
                        : null;
                Map<String, Bitmap> images = loadImages(context, todaySnapshot, imageLimit);
                // Decoded once per render and shared by every widget and size below.
                Bitmap icon = BitmapFactory.decodeResource(
                        context.getResources(),
                        R.drawable.calendar_widget_icon
                );
                for (int appWidgetId : appWidgetIds) {
                    Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
                    RemoteViews views = createRemoteViews(context, options, snapshot, images, icon);
                    appWidgetManager.updateAppWidget(appWidgetId, views);
                }
            } finally {
                result.finish();
            }
        });
    }

    private PendingIntent createOpenCalendarIntent(Context context) {
        Intent intent = new Intent(
                Intent.ACTION_VIEW,
                Uri.parse("yiyue://Stat?target=Calendar&source=CalendarWidget")
        );
        // Limiting the view intent to this package stops other apps that handle the same scheme
        // from receiving the tap.
        intent.setPackage(context.getPackageName());
        // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent for every widget.
        // FLAG_IMMUTABLE gives the explicit mutability flag that API 31 and later demand.
        return PendingIntent.getActivity(
                context,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    private RemoteViews createRemoteViews(Context context, Bundle options, JSONObject snapshot, Map<String, Bitmap> images, Bitmap icon) {
        // From API 31 the launcher reports every size the widget may show in, in dp. One view per
        // size lets it switch layouts without another broadcast.
        if (Build.VERSION.SDK_INT >= 31) {
            // The typed overload only exists from API 33; the untyped one is used below that.
            ArrayList<SizeF> sizes = Build.VERSION.SDK_INT >= 33
                    ? options.getParcelableArrayList(AppWidgetManager.OPTION_APPWIDGET_SIZES, SizeF.class)
                    : options.getParcelableArrayList(AppWidgetManager.OPTION_APPWIDGET_SIZES);
            if (sizes != null && !sizes.isEmpty()) {
                Map<SizeF, RemoteViews> views = new HashMap<>();
                for (SizeF size : sizes) {
                    views.put(size, createRemoteView(
                            context,
                            size.getWidth(),
                            size.getHeight(),
                            snapshot,
                            images,
                            icon
                    ));
                }
                return new RemoteViews(views);
            }
        }
        // Older launchers, or a missing size list, fall back to the minimum width and height,
        // which are whole dp values.
        return createRemoteView(
                context,
                options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH),
                options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT),
                snapshot,
                images,
                icon
        );
    }

    private RemoteViews createRemoteView(
            Context context,
            float width,
            float height,
            JSONObject snapshot,
            Map<String, Bitmap> images,
            Bitmap icon
    ) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.calendar_widget);
        Bitmap bitmap = renderCalendar(context, width, height, snapshot, images, icon);
        views.setImageViewBitmap(R.id.calendar_widget_image, bitmap);
        // Each rendered view gets its own copy of the tap action, so the multi-size map behaves
        // the same for every size.
        views.setOnClickPendingIntent(
                R.id.calendar_widget_image,
                createOpenCalendarIntent(context)
        );
        return views;
    }

    private Bitmap renderCalendar(
            Context context,
            float widthDp,
            float heightDp,
            JSONObject snapshot,
            Map<String, Bitmap> images,
            Bitmap icon
    ) {
        // All layout below is in dp; the bitmap is sized in pixels and the canvas is scaled back,
        // so, at density 2.75, a 320 x 160 dp widget gives an 880 x 440 bitmap.
        float scale = context.getResources().getDisplayMetrics().density;
        int widthPx = Math.round(widthDp * scale);
        int heightPx = Math.round(heightDp * scale);
        Bitmap bitmap = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888);
        // Without DENSITY_NONE the image view could rescale the bitmap again by density.
        bitmap.setDensity(Bitmap.DENSITY_NONE);
        Canvas canvas = new Canvas(bitmap);
        canvas.scale(scale, scale);

        // Colors follow the system night mode at render time; a theme switch shows only after the
        // next render.
        boolean dark = (context.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
        int background = dark ? Color.rgb(28, 28, 30) : Color.WHITE;
        int primary = dark ? Color.WHITE : Color.rgb(28, 28, 30);
        int secondary = dark ? Color.rgb(199, 199, 204) : Color.rgb(99, 99, 102);
        int accent = resolveAccentColor(snapshot);

        // The clip rounds the widget's corners with a 28 dp radius, so the background never shows
        // square corners.
        Path clipPath = new Path();
        clipPath.addRoundRect(
                new RectF(0, 0, widthDp, heightDp),
                28,
                28,
                Path.Direction.CW
        );
        canvas.clipPath(clipPath);
        canvas.drawColor(background);

        float horizontalPadding = 16;
        float topPadding = 16;
        float bottomPadding = 16;
        float gap = 6;
        float drawWidth = widthDp - horizontalPadding * 2;
        float drawHeight = heightDp - topPadding - bottomPadding;
        canvas.translate(horizontalPadding, topPadding);

        // Seven columns with six gaps between them; a 320 dp wide widget gives drawWidth 288 and
        // cellWidth (288 - 36) / 7 = 36.
        float cellWidth = (drawWidth - gap * 6) / 7;
        float headerHeight = 32;
        float headerGap = 14;
        float weekdayHeight = 18;
        float weekdayGap = 12;

        Calendar calendar = Calendar.getInstance();
        if (snapshot != null) {
            // weekStart counts from 0 for Sunday, while Calendar counts from 1, hence the +1. The
            // default subtracts 1 first, so a missing key keeps the locale's week start; weekStart
            // 1 gives MONDAY.
            calendar.setFirstDayOfWeek(snapshot.optInt("weekStart", calendar.getFirstDayOfWeek() - 1) + 1);
        }
        Calendar firstDay = (Calendar) calendar.clone();
        firstDay.set(Calendar.DAY_OF_MONTH, 1);
        // firstOffset is the number of empty columns before day 1. A month starting on Wednesday
        // (4) with weeks from Monday (2) gives (4 - 2 + 7) % 7 = 2.
        int firstOffset = (firstDay.get(Calendar.DAY_OF_WEEK) - calendar.getFirstDayOfWeek() + 7) % 7;
        int daysInMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        // Rounds the filled cell count up to whole weeks: offset 2 plus 31 days gives (33 + 6) / 7
        // = 5 rows.
        int rows = (firstOffset + daysInMonth + 6) / 7;
        // Rows share what is left after the header, weekday row, their gaps and the row gaps. A
        // 320 dp tall widget with 5 rows gives (288 - 76 - 24) / 5 = 37.6.
        float cellHeight = (drawHeight - headerHeight - headerGap - weekdayHeight - weekdayGap - gap * (rows - 1)) / rows;
        // Day frames are square, using the smaller of the cell's width and height. With 36 and
        // 37.6 the frame is 36 wide and the inset is 0; the inset also shifts the title and icon
        // to line up with the grid.
        float cellSize = Math.min(cellWidth, cellHeight);
        float horizontalInset = (cellWidth - cellSize) / 2;

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        paint.setTextSize(20);
        paint.setColor(primary);
        paint.setTextAlign(Paint.Align.LEFT);
        Paint.FontMetrics headerMetrics = paint.getFontMetrics();
        String title = String.format(Locale.US, "%04d-%02d", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1);
        paint.setFakeBoldText(true);
        // The baseline is placed so the glyphs' midpoint sits at the header's middle; ascent is
        // negative, so subtracting the mean of ascent and descent moves the baseline down.
        canvas.drawText(
                title,
                horizontalInset + 8,
                headerHeight / 2 - (headerMetrics.ascent + headerMetrics.descent) / 2,
                paint
        );
        paint.setFakeBoldText(false);

        if (icon != null) {
            paint.setFilterBitmap(true);
            // The icon is drawn 32 dp wide with its height set by its aspect ratio, right-aligned
            // 8 dp inside the grid edge and centered in the header.
            float iconHeight = 32f * icon.getHeight() / icon.getWidth();
            float iconRight = drawWidth - 8 - horizontalInset;
            RectF iconRect = new RectF(
                    iconRight - 32,
                    (headerHeight - iconHeight) / 2,
                    iconRight,
                    (headerHeight + iconHeight) / 2
            );
            canvas.drawBitmap(icon, null, iconRect, paint);
        }

        // This call leaves the paint centered at size 11, and nothing later sets the shared paint
        // back to left alignment.
        drawWeekdays(canvas, calendar, paint, secondary, headerHeight + headerGap, cellWidth, gap);

        int imageLimit = snapshot == null || snapshot.optInt("coverMode") == 0 ? 4 : 1;
        for (int day = 1; day <= daysInMonth; day++) {
            // Day 1 lands at index firstOffset; with offset 2, day 10 is index 11, so row 1,
            // column 4.
            int index = firstOffset + day - 1;
            int row = index / 7;
            int column = index % 7;
            float left = column * (cellWidth + gap);
            float top = headerHeight + headerGap + weekdayHeight + weekdayGap + row * (cellHeight + gap);
            // The square frame is centered in its cell both ways; its right edge equals left +
            // horizontalInset + cellSize.
            RectF frame = new RectF(
                    left + horizontalInset,
                    top + (cellHeight - cellSize) / 2,
                    left + (cellWidth + cellSize) / 2,
                    top + (cellHeight + cellSize) / 2
            );
            // calendar still holds the current date, so only days of this month are looked up and
            // the day matching today's date gets the today styling.
            JSONArray items = mediaForDay(snapshot, calendar, day);
            drawDay(
                    canvas,
                    paint,
                    frame,
                    day,
                    calendar.get(Calendar.DAY_OF_MONTH) == day,
                    items,
                    images,
                    imageLimit,
                    primary,
                    accent
            );
        }
        return bitmap;
    }

    private void drawWeekdays(
            Canvas canvas,
            Calendar calendar,
            Paint paint,
            int color,
            float top,
            float cellWidth,
            float gap
    ) {
        paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        paint.setTextSize(11);
        paint.setColor(color);
        paint.setTextAlign(Paint.Align.CENTER);
        String[] labels = {"S", "M", "T", "W", "T", "F", "S"};
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // Labels are stored Sunday-first, so index 0 stands for Calendar.SUNDAY. A Monday start
        // gives first 1 and the row M T W T F S S.
        int first = calendar.getFirstDayOfWeek() - 1;
        for (int i = 0; i < 7; i++) {
            String label = labels[(first + i) % 7];
            canvas.drawText(
                    label,
                    i * (cellWidth + gap) + cellWidth / 2,
                    top + 9 - (metrics.ascent + metrics.descent) / 2,
                    paint
            );
        }
    }

    private void drawDay(
            Canvas canvas,
            Paint paint,
            RectF frame,
            int day,
            boolean isToday,
            JSONArray items,
            Map<String, Bitmap> images,
            int imageLimit,
            int primary,
            int accent
    ) {
        boolean hasPoster = false;
        // Only the first imageLimit items can become covers; further items are counted by the
        // badge instead.
        int posterCount = Math.min(items.length(), imageLimit);
        // One loaded image among those items is enough for a grid. The other slots then show
        // titles instead of pictures.
        for (int index = 0; index < posterCount; index++) {
            JSONObject item = items.optJSONObject(index);
            if (item != null && images.containsKey(item.optString("objectId"))) {
                hasPoster = true;
                break;
            }
        }
        if (hasPoster) {
            drawPosterGrid(canvas, paint, frame, items, images, posterCount, primary, accent);
        }

        // With no cover, the day number is drawn, in bold accent if it is today.
        if (!hasPoster) {
            paint.setTypeface(isToday ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            paint.setTextSize(16);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setColor(isToday ? accent : primary);
            Paint.FontMetrics metrics = paint.getFontMetrics();
            canvas.drawText(
                    String.valueOf(day),
                    frame.centerX(),
                    frame.centerY() - (metrics.ascent + metrics.descent) / 2,
                    paint
            );
        }

        // The badge shows the full item count, not the hidden remainder. With a limit of 4 and 6
        // items it reads 6 in a 12 dp square at the frame's bottom-right; the text relies on the
        // shared paint still being center-aligned.
        if (items.length() > imageLimit) {
            float size = 12;
            RectF badge = new RectF(frame.right - size, frame.bottom - size, frame.right, frame.bottom);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(accent);
            canvas.drawRoundRect(badge, 3, 3, paint);
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            paint.setTextSize(8);
            paint.setColor(Color.WHITE);
            Paint.FontMetrics metrics = paint.getFontMetrics();
            canvas.drawText(
                    String.valueOf(items.length()),
                    badge.centerX(),
                    badge.centerY() - (metrics.ascent + metrics.descent) / 2,
                    paint
            );
        }

        // A small dot marks days that have items but show only the number.
        if (items.length() > 0 && !hasPoster) {
            paint.setColor(accent);
            canvas.drawCircle(frame.centerX(), frame.bottom - 3.5f, 1.5f, paint);
        }

        if (isToday) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.5f);
            paint.setColor(accent);
            RectF border = new RectF(frame);
            // Insetting by half the 1.5 dp stroke keeps the whole border inside the frame. The
            // style is set back to FILL because the next day reuses the paint.
            border.inset(0.75f, 0.75f);
            canvas.drawRoundRect(border, 8, 8, paint);
            paint.setStyle(Paint.Style.FILL);
        }
    }

    private void drawPosterGrid(
            Canvas canvas,
            Paint paint,
            RectF frame,
            JSONArray items,
            Map<String, Bitmap> images,
            int count,
            int primary,
            int accent
    ) {
        float gap = 1;
        // Each pair lists the item indexes for the top and bottom slots of a column. Column 0
        // takes items 0 and 3, column 1 takes items 1 and 2.
        int[][] layouts = {{0, 3}, {1, 2}};
        // count is 1 to 4 here. One item fills the frame, two sit side by side, and three give a
        // full-height left cover with two stacked on the right. Four give a 2 x 2 grid with item 3
        // bottom-left.
        int columns = count <= 1 ? 1 : 2;
        float columnWidth = (frame.width() - gap * (columns - 1)) / columns;
        Path path = new Path();
        path.addRoundRect(frame, 8, 8, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(path);
        for (int column = 0; column < columns; column++) {
            int first = layouts[column][0];
            int second = layouts[column][1];
            // Either both columns split in two, at four items, or only the right one does, at
            // three; otherwise each column has one slot.
            int rows = count > 3 || column == 1 && count == 3 ? 2 : 1;
            float rowHeight = (frame.height() - gap * (rows - 1)) / rows;
            for (int row = 0; row < rows; row++) {
                int itemIndex = row == 0 ? first : second;
                // Skips slots past the shown count, such as index 3 in the left column when three
                // items are shown.
                if (itemIndex >= count) {
                    continue;
                }
                JSONObject item = items.optJSONObject(itemIndex);
                if (item == null) {
                    continue;
                }
                float left = frame.left + column * (columnWidth + gap);
                float top = frame.top + row * (rowHeight + gap);
                RectF cell = new RectF(left, top, left + columnWidth, top + rowHeight);
                Bitmap image = images.get(item.optString("objectId"));
                if (image != null) {
                    drawCenterCropImage(canvas, image, cell);
                } else {
                    // Items without a loaded image get an accent tint at alpha 31 of 255 and their
                    // title instead.
                    paint.setColor(Color.argb(31, Color.red(accent), Color.green(accent), Color.blue(accent)));
                    canvas.drawRect(cell, paint);
                    paint.setColor(primary);
                    paint.setTypeface(Typeface.DEFAULT);
                    paint.setTextSize(10);
                    paint.setTextAlign(Paint.Align.CENTER);
                    String title = item.optString("title");
                    // Centering comes from the layout's ALIGN_CENTER, so the copied paint is set
                    // back to left alignment.
                    TextPaint textPaint = new TextPaint(paint);
                    textPaint.setTextAlign(Paint.Align.LEFT);
                    // The title wraps at the cell width, and the clip below cuts off lines that do
                    // not fit.
                    StaticLayout layout = StaticLayout.Builder.obtain(
                                    title, 0, title.length(), textPaint, (int) cell.width())
                            .setAlignment(Layout.Alignment.ALIGN_CENTER)
                            .setIncludePad(false)
                            .build();
                    canvas.save();
                    canvas.clipRect(cell);
                    // Moves to the cell's left edge and to the height at which the laid-out text
                    // block is centered vertically.
                    canvas.translate(cell.left, cell.centerY() - layout.getHeight() / 2f);
                    layout.draw(canvas);
                    canvas.restore();
                }
            }
        }
        canvas.restore();
    }

    private void drawCenterCropImage(Canvas canvas, Bitmap image, RectF target) {
        // The larger ratio makes the image cover the whole target, and the clip trims the
        // overflow. A 100 x 150 image in a 36 x 36 cell scales by 0.36 to 36 x 54 and loses 9 dp
        // at the top and bottom.
        float scale = Math.max(target.width() / image.getWidth(), target.height() / image.getHeight());
        float left = target.centerX() - image.getWidth() * scale / 2;
        float top = target.centerY() - image.getHeight() * scale / 2;
        RectF destination = new RectF(
                left,
                top,
                left + image.getWidth() * scale,
                top + image.getHeight() * scale
        );
        canvas.save();
        canvas.clipRect(target);
        canvas.drawBitmap(image, null, destination, null);
        canvas.restore();
    }

    /**
     * A missing value and an unparsable value both give null, which callers treat as no data.
     */
    private JSONObject readSnapshot(Context context) {
        String value = WidgetStorage.read(context, WidgetStorage.CALENDAR_KEY);
        if (value == null) {
            return null;
        }
        try {
            return new JSONObject(value);
        } catch (JSONException ignored) {
            return null;
        }
    }

    private JSONArray mediaForDay(JSONObject snapshot, Calendar calendar, int day) {
        if (snapshot == null) {
            return new JSONArray();
        }
        // Keys are zero-padded "YYYY-MM-DD" strings built from the calendar's year, 1-based month
        // and the given day.
        String key = String.format(
                Locale.US,
                "%04d-%02d-%02d",
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH) + 1,
                day
        );
        // A snapshot without a "days" object has no media on any day. The returned array is used
        // as-is, without copying.
        JSONObject days = snapshot.optJSONObject("days");
        JSONArray items = days == null ? null : days.optJSONArray(key);
        return items == null ? new JSONArray() : items;
    }

    /**
     * Returns bitmaps keyed by objectId, the key drawDay and drawPosterGrid look up.
     */
    private Map<String, Bitmap> loadImages(Context context, JSONObject snapshot, int imageLimit) {
        Map<String, Bitmap> images = new HashMap<>();
        if (snapshot == null) {
            return images;
        }
        JSONObject days = snapshot.optJSONObject("days");
        if (days == null) {
            return images;
        }
        for (Iterator<String> iterator = days.keys(); iterator.hasNext(); ) {
            JSONArray items = days.optJSONArray(iterator.next());
            if (items == null || items.length() == 0) {
                continue;
            }
            // Only the first imageLimit items of each day are read, matching the covers drawDay
            // can show.
            for (int index = 0; index < Math.min(items.length(), imageLimit); index++) {
                JSONObject item = items.optJSONObject(index);
                // An objectId already in the map is not read again even when it appears on another
                // day. A failed read stores nothing, so a later item with the same id tries again.
                if (item == null || images.containsKey(item.optString("objectId"))) {
                    continue;
                }
                String objectId = item.optString("objectId");
                // The file is named by the item's "poster" field, while the map is keyed by its
                // objectId.
                Bitmap image = WidgetStorage.readImage(context, WidgetStorage.CALENDAR_KEY, item.optString("poster"));
                if (image != null) {
                    images.put(objectId, image);
                }
            }
        }
        return images;
    }

    private int resolveAccentColor(JSONObject snapshot) {
        JSONArray rgb = snapshot == null ? null : snapshot.optJSONArray("mainColor");
        // Only an array of exactly three numbers sets the accent; anything else, or no snapshot,
        // gives the fixed default.
        if (rgb != null && rgb.length() == 3) {
            return Color.rgb(rgb.optInt(0), rgb.optInt(1), rgb.optInt(2));
        }
        return Color.rgb(66, 106, 179);
    }
}
