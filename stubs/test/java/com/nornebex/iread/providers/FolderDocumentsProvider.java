package com.nornebex.iread.providers;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;

import org.robolectric.Robolectric;

/**
 * Test stand-in for a phone's external storage documents provider, the source of the folder-tree
 * picker, which Robolectric lacks: it serves a real folder on disk through the documents protocol
 * (children of a document, and deleting one). A document id is "primary:" and the path inside it.
 */
public class FolderDocumentsProvider extends ContentProvider {
  public static final String AUTHORITY = "com.android.externalstorage.documents";

  private File folder;

  /** Serves the folder and lists it as a documents provider, as a phone's package manager does. */
  public static void register(Context context, File folder) {
    ProviderInfo info = new ProviderInfo();
    info.authority = AUTHORITY;
    info.name = FolderDocumentsProvider.class.getName();
    info.packageName = context.getPackageName();
    info.exported = true;
    Robolectric.buildContentProvider(FolderDocumentsProvider.class).create(info).get().folder = folder;
    shadowOf(context.getPackageManager()).addOrUpdateProvider(info);
    shadowOf(context.getPackageManager()).addIntentFilterForProvider(
      new ComponentName(info.packageName, info.name), new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
  }

  @Override
  public boolean onCreate() {
    return true;
  }

  /** Answers a query for the children of a document, in a tree or not. */
  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order) {
    String parentId = DocumentsContract.getDocumentId(uri);
    File[] children = file(parentId).listFiles();
    if (children == null) return null;
    MatrixCursor cursor = new MatrixCursor(projection);
    for (File child : children) {
      cursor.newRow()
        .add(Document.COLUMN_DOCUMENT_ID, (parentId.endsWith(":") ? parentId : parentId + "/") + child.getName())
        .add(Document.COLUMN_DISPLAY_NAME, child.getName())
        .add(Document.COLUMN_SIZE, child.isDirectory() ? 0 : child.length())
        .add(Document.COLUMN_MIME_TYPE, child.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream");
    }
    return cursor;
  }

  /** DocumentsContract.deleteDocument's call; a document that cannot be deleted fails it. */
  @Override
  public Bundle call(String method, String arg, Bundle extras) {
    Uri uri = extras.getParcelable(DocumentsContract.EXTRA_URI);
    if (!"android:deleteDocument".equals(method) || !delete(file(DocumentsContract.getDocumentId(uri)))) {
      throw new IllegalArgumentException(method + " failed for " + uri);
    }
    return null;
  }

  /**
   * Null in this stub; a documents provider answers a document's MIME type.
   */
  @Override
  public String getType(Uri uri) {
    return null;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    return null;
  }

  /**
   * Gives 0 in this stub, where a documents provider throws UnsupportedOperationException for
   * insert, update and delete.
   */
  @Override
  public int delete(Uri uri, String selection, String[] arguments) {
    return 0;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] arguments) {
    return 0;
  }

  private File file(String documentId) {
    return new File(folder, documentId.substring(documentId.indexOf(':') + 1));
  }

  private static boolean delete(File file) {
    File[] children = file.listFiles();
    if (children != null) for (File child : children) delete(child);
    return file.delete();
  }
}
