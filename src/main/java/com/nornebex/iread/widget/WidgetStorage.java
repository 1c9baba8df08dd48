/*
 * Holds the widget state that the module and the providers share. JSON strings live in a private
 * SharedPreferences file. Poster JPEGs live under files/WidgetImages, in one directory per key,
 * named by the SHA-256 of the key and the URL. write saves the data and broadcasts ACTION_SYNC so
 * providers redraw; the image helpers check, write atomically, read and prune that cache.
 */
package com.nornebex.iread.widget;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

final class WidgetStorage {
    /**
     * Sent only to this app's package; EXTRA_KEY names the widget whose data changed.
     */
    static final String ACTION_SYNC = "com.nornebex.iread.widget.SYNC";
    static final String EXTRA_KEY = "key";
    static final String CALENDAR_KEY = "Calendar";
    static final String WATCHING_KEY = "Watching";

    private static final String PREFERENCES_NAME = "Widget";

    private WidgetStorage() {
    }

    static void write(Context ctx, String key, String json, boolean imagesChanged) {
        SharedPreferences preferences = ctx.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        Calendar now = Calendar.getInstance();
        Calendar savedAt = Calendar.getInstance();
        savedAt.setTimeInMillis(preferences.getLong(key + "UpdatedAt", 0L));
        // Skips the save and the broadcast only for identical JSON with no image change; for the
        // calendar, also only when the last save was on the same day. Identical calendar data
        // saved at 23:50 and synced at 00:05 is therefore written and broadcast again.
        if (json.equals(preferences.getString(key, null))
            && !imagesChanged
            && (WATCHING_KEY.equals(key) || (now.get(Calendar.YEAR) == savedAt.get(Calendar.YEAR)
                && now.get(Calendar.DAY_OF_YEAR) == savedAt.get(Calendar.DAY_OF_YEAR)))) return;
        // The timestamp is stored under key+"UpdatedAt"; apply updates the in-memory values at
        // once, so providers reading after the broadcast see the new JSON.
        preferences.edit().putString(key, json).putLong(key + "UpdatedAt", now.getTimeInMillis()).apply();
        ctx.sendBroadcast(new Intent(ACTION_SYNC).setPackage(ctx.getPackageName()).putExtra(EXTRA_KEY, key));
    }

    static String read(Context ctx, String key) {
        return ctx.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getString(key, null);
    }

    static boolean hasImage(Context ctx, String key, String url, int width, int height) {
        File file = imageFile(ctx, key, url);
        // A missing or empty file is deleted, which does nothing if it is absent, and is reported
        // as not cached.
        if (!file.isFile() || file.length() == 0) {
            file.delete();
            return false;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // Only the header is read, so no pixel memory is allocated.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
        if (bounds.outWidth <= 0
            || bounds.outHeight <= 0
            || (bounds.outWidth < width - 1 && bounds.outHeight < height - 1)) {
            file.delete();
            return false;
        }
        return true;
    }

    static void writeImage(Context ctx, String key, String url, Bitmap bitmap) throws Exception {
        File file = imageFile(ctx, key, url);
        File directory = file.getParentFile();
        if (!directory.exists() && !directory.mkdirs()) {
            throw new IllegalStateException("无法创建小组件图片目录");
        }
        // Writing to .tmp and then renaming means readers never see a half-written JPEG under the
        // final name.
        File temporary = new File(directory, file.getName() + ".tmp");
        try (FileOutputStream output = new FileOutputStream(temporary)) {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 80, output)) {
                throw new IllegalStateException("无法写入小组件图片");
            }
        }
        // On failure the temporary file is removed and an exception thrown, which the caller's
        // catch handles.
        if (!temporary.renameTo(file)) {
            temporary.delete();
            throw new IllegalStateException("无法替换小组件图片");
        }
    }

    static Bitmap readImage(Context ctx, String key, String url) {
        // decodeFile returns null for a missing or undecodable file, which the provider treats as
        // no poster.
        return BitmapFactory.decodeFile(imageFile(ctx, key, url).getAbsolutePath());
    }

    static void removeImages(Context ctx, String key, Set<String> urls) {
        File directory = imageDirectory(ctx, key);
        File[] files = directory.listFiles();
        // listFiles returns null when the key's directory does not exist yet, so there is nothing
        // to prune.
        if (files == null) return;
        Set<String> names = new HashSet<>();
        // Names are rebuilt with the same rule as imageFile, so only files for the given URLs
        // survive.
        for (String url : urls) names.add(hash(url) + ".jpg");
        for (File file : files) {
            if (!names.contains(file.getName())) file.delete();
        }
    }

    static File imageFile(Context ctx, String key, String url) {
        return new File(imageDirectory(ctx, key), hash(url) + ".jpg");
    }

    private static File imageDirectory(Context ctx, String key) {
        File root = new File(ctx.getFilesDir(), "WidgetImages");
        return new File(root, hash(key));
    }

    private static String hash(String text) {
        try {
            // Every input maps to a fixed 64-character hex name, so the same URL always reuses the
            // same file.
            byte[] bytes = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder(bytes.length * 2);
            // For a byte, %02x adds 256 to negative values, so each byte gives exactly two hex
            // digits.
            for (byte value : bytes) builder.append(String.format(Locale.US, "%02x", value));
            return builder.toString();
        } catch (Exception error) {
            // SHA-256 and UTF-8 are required on every Java platform, so this wrap only turns a
            // checked exception into an unchecked one.
            throw new IllegalStateException(error);
        }
    }
}
