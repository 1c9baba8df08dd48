package com.nornebex.iread.providers;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;

import java.io.File;
import java.io.FileNotFoundException;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * Test stand-in for a phone's external storage documents provider, the source of the folder-tree
 * picker, which Robolectric lacks: it serves a real folder on disk. A document id is "primary:"
 * followed by the path inside that folder.
 */
public class FolderDocumentsProvider extends DocumentsProvider {
  public static final String AUTHORITY = "com.android.externalstorage.documents";
  private static final String[] COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
    Document.COLUMN_SIZE, Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS};

  private File folder;

  /** Serves the folder and lists the provider as a documents provider, as a phone's package manager does. */
  public static void register(Context context, File folder) {
    ProviderInfo info = new ProviderInfo();
    info.authority = AUTHORITY;
    info.name = FolderDocumentsProvider.class.getName();
    info.packageName = context.getPackageName();
    info.exported = true;
    info.grantUriPermissions = true;
    info.readPermission = Manifest.permission.MANAGE_DOCUMENTS;
    info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
    FolderDocumentsProvider documents = Robolectric.buildContentProvider(FolderDocumentsProvider.class).create(info).get();
    documents.folder = folder;
    // Robolectric's resolver calls a provider's older query form, which DocumentsProvider refuses;
    // a phone's resolver passes query arguments, as this hands them on.
    ContentProvider resolverSide = new ContentProvider() {
      @Override public boolean onCreate() { return true; }
      @Override public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order) {
        return documents.query(uri, projection, ContentResolver.createSqlQueryBundle(selection, arguments, order), null);
      }
      @Override public Bundle call(String method, String arg, Bundle extras) { return documents.call(method, arg, extras); }
      @Override public String getType(Uri uri) { return documents.getType(uri); }
      @Override public Uri insert(Uri uri, ContentValues values) { return null; }
      @Override public int delete(Uri uri, String selection, String[] arguments) { return 0; }
      @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) { return 0; }
    };
    resolverSide.attachInfo(context, info);
    ShadowContentResolver.registerProviderInternal(AUTHORITY, resolverSide);
    shadowOf(context.getPackageManager()).addOrUpdateProvider(info);
    shadowOf(context.getPackageManager()).addIntentFilterForProvider(
      new ComponentName(info.packageName, info.name), new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
  }

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public Cursor queryRoots(String[] projection) {
    MatrixCursor roots = new MatrixCursor(new String[] {Root.COLUMN_ROOT_ID, Root.COLUMN_DOCUMENT_ID, Root.COLUMN_TITLE, Root.COLUMN_FLAGS});
    roots.addRow(new Object[] {"primary", "primary:", folder.getName(), Root.FLAG_SUPPORTS_IS_CHILD});
    return roots;
  }

  @Override
  public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {
    MatrixCursor cursor = new MatrixCursor(projection != null ? projection : COLUMNS);
    addRow(cursor, documentId, file(documentId));
    return cursor;
  }

  @Override
  public Cursor queryChildDocuments(String parentId, String[] projection, String order) throws FileNotFoundException {
    MatrixCursor cursor = new MatrixCursor(projection != null ? projection : COLUMNS);
    File[] children = file(parentId).listFiles();
    if (children == null) throw new FileNotFoundException(parentId);
    String prefix = parentId.endsWith(":") ? parentId : parentId + "/";
    for (File child : children) addRow(cursor, prefix + child.getName(), child);
    return cursor;
  }

  @Override
  public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal) throws FileNotFoundException {
    return ParcelFileDescriptor.open(file(documentId), ParcelFileDescriptor.parseMode(mode));
  }

  @Override
  public boolean isChildDocument(String parentId, String documentId) {
    return documentId.startsWith(parentId.endsWith(":") ? parentId : parentId + "/");
  }

  @Override
  public void deleteDocument(String documentId) throws FileNotFoundException {
    if (!delete(file(documentId))) throw new FileNotFoundException(documentId);
  }

  private File file(String documentId) {
    return new File(folder, documentId.substring(documentId.indexOf(':') + 1));
  }

  private static boolean delete(File file) {
    File[] children = file.listFiles();
    if (children != null) for (File child : children) delete(child);
    return file.delete();
  }

  private static void addRow(MatrixCursor cursor, String documentId, File file) throws FileNotFoundException {
    if (!file.exists()) throw new FileNotFoundException(documentId);
    cursor.newRow()
      .add(Document.COLUMN_DOCUMENT_ID, documentId)
      .add(Document.COLUMN_DISPLAY_NAME, file.getName())
      .add(Document.COLUMN_SIZE, file.isDirectory() ? 0 : file.length())
      .add(Document.COLUMN_MIME_TYPE, file.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream")
      .add(Document.COLUMN_FLAGS, Document.FLAG_SUPPORTS_DELETE);
  }
}
