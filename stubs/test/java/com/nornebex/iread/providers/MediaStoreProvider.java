package com.nornebex.iread.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Test stand-in for a phone's MediaStore provider (authority "media"), which Robolectric lacks: it
 * keeps download rows in an SQLite table, answers queries with the caller's projection, selection,
 * arguments and order, inserts rows and deletes a row by its URI.
 */
public class MediaStoreProvider extends ContentProvider {
  private SQLiteDatabase database;

  @Override
  public boolean onCreate() {
    database = SQLiteDatabase.create(null);
    database.execSQL("CREATE TABLE downloads (_id INTEGER PRIMARY KEY AUTOINCREMENT, _display_name TEXT, _size INTEGER,"
      + " relative_path TEXT, owner_package_name TEXT, is_pending INTEGER NOT NULL DEFAULT 0)");
    return true;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order) {
    return database.query("downloads", projection, selection, arguments, null, null, order);
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    return ContentUris.withAppendedId(uri, database.insert("downloads", null, values));
  }

  @Override
  public int delete(Uri uri, String selection, String[] arguments) {
    // Deletes by the URI's id and ignores the selection, unlike MediaStore, which applies it.
    return database.delete("downloads", "_id = ?", new String[] {uri.getLastPathSegment()});
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] arguments) {
    return 0;
  }

  @Override
  public String getType(Uri uri) {
    return null;
  }
}
