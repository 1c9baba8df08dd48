package com.nornebex.iread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.nornebex.iread.providers.FolderDocumentsProvider;
import com.nornebex.iread.providers.MediaStoreProvider;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LocalBackupTest {
  private AppRun run;
  private LocalBackupPackage.LocalBackupModule backup;
  private File folder;
  private final Uri tree = DocumentsContract.buildTreeDocumentUri(FolderDocumentsProvider.AUTHORITY, "primary:");

  @Before
  public void start() throws Exception {
    run = new AppRun();
    backup = run.module("LocalBackup");
    Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    folder = new File(run.app.getFilesDir(), "picked");
    new File(folder, "old/inner.zip").getParentFile().mkdirs();
    Files.write(new File(folder, "backup.zip").toPath(), new byte[5]);
    Files.write(new File(folder, "old/inner.zip").toPath(), new byte[7]);
    FolderDocumentsProvider.register(run.app, folder);
  }

  @Test
  public void listFilesReturnsTheAppsFinishedDownloadsInThatPathNewestFirst() throws Exception {
    download("a.zip", "Download/iread/", run.app.getPackageName(), 0);
    download("b.zip", "Download/iread/", run.app.getPackageName(), 0);
    download("pending.zip", "Download/iread/", run.app.getPackageName(), 1);
    download("elsewhere.zip", "Download/other/", run.app.getPackageName(), 0);
    download("foreign.zip", "Download/iread/", "com.other.app", 0);
    Result result = new Result();
    backup.listFiles("Download/iread/", result);
    ReadableArray files = (ReadableArray) result.await().value;
    assertEquals(2, files.size());
    assertEquals("b.zip", files.getMap(0).getString("name"));
    assertEquals(50.0, files.getMap(0).getDouble("size"), 0);
    assertEquals("content://media/external/downloads/2", files.getMap(0).getString("uri"));
    assertEquals("a.zip", files.getMap(1).getString("name"));
  }

  @Test
  public void listDocumentsListsTheChildrenOfAPickedFolderOrOfADocumentInIt() throws Exception {
    ReadableArray children = listDocuments(tree);
    assertEquals(2, children.size());
    ReadableMap file = children.getMap(0).getString("name").equals("backup.zip") ? children.getMap(0) : children.getMap(1);
    ReadableMap directory = file == children.getMap(0) ? children.getMap(1) : children.getMap(0);
    assertEquals(5.0, file.getDouble("size"), 0);
    assertFalse(file.getBoolean("isDirectory"));
    assertEquals(DocumentsContract.buildDocumentUriUsingTree(tree, "primary:backup.zip").toString(), file.getString("uri"));
    assertTrue(directory.getBoolean("isDirectory"));

    ReadableArray inner = listDocuments(Uri.parse(directory.getString("uri")));
    assertEquals(1, inner.size());
    assertEquals("inner.zip", inner.getMap(0).getString("name"));
    assertEquals(7.0, inner.getMap(0).getDouble("size"), 0);
  }

  @Test
  public void pickDirectoryResolvesThePickedFolderNullOnCancelAndRejectsWhenItCannotOpen() throws Exception {
    Result noActivity = new Result();
    backup.pickDirectory(tree.toString(), noActivity);
    assertEquals("local_backup_picker_failed", noActivity.await().code);

    Activity activity = run.resume();
    Result picked = new Result();
    backup.pickDirectory(tree.toString(), picked);
    ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
    assertEquals(tree, picker.intent.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI));
    Result busy = new Result();
    backup.pickDirectory(tree.toString(), busy);
    assertEquals("local_backup_picker_failed", busy.await().code);
    run.context.onActivityResult(activity, picker.requestCode, Activity.RESULT_OK, new Intent().setData(tree));
    assertEquals(tree.toString(), picked.await().value);

    Result cancelled = new Result();
    backup.pickDirectory(tree.toString(), cancelled);
    run.context.onActivityResult(activity, picker.requestCode, Activity.RESULT_CANCELED, null);
    assertTrue(cancelled.await().isSettled());
    assertNull(cancelled.value);
    assertNull(cancelled.code);
  }

  @Test
  public void persistDirectoryPermissionKeepsReadAndWriteAccess() throws Exception {
    Result result = new Result();
    backup.persistDirectoryPermission(tree.toString(), result);
    assertNull(result.await().code);
    UriPermission permission = run.app.getContentResolver().getPersistedUriPermissions().get(0);
    assertEquals(tree, permission.getUri());
    assertTrue(permission.isReadPermission() && permission.isWritePermission());
  }

  @Test
  public void deleteFileDeletesADocumentOrAMediaStoreRowAndRejectsAFailure() throws Exception {
    Uri document = DocumentsContract.buildDocumentUriUsingTree(tree, "primary:backup.zip");
    assertNull(delete(document).code);
    assertFalse(new File(folder, "backup.zip").exists());
    assertEquals("local_backup_delete_failed", delete(document).code);

    Uri row = download("a.zip", "Download/iread/", run.app.getPackageName(), 0);
    assertNull(delete(row).code);
    assertEquals(0, run.app.getContentResolver().query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, null, null, null, null).getCount());
  }

  private Uri download(String name, String path, String owner, int pending) {
    ContentValues values = new ContentValues();
    values.put(MediaStore.Downloads.DISPLAY_NAME, name);
    values.put(MediaStore.Downloads.SIZE, name.length() * 10);
    values.put(MediaStore.Downloads.RELATIVE_PATH, path);
    values.put(MediaStore.Downloads.OWNER_PACKAGE_NAME, owner);
    values.put(MediaStore.Downloads.IS_PENDING, pending);
    return run.app.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
  }

  private ReadableArray listDocuments(Uri uri) throws Exception {
    Result result = new Result();
    backup.listDocuments(uri.toString(), result);
    return (ReadableArray) result.await().value;
  }

  private Result delete(Uri uri) throws Exception {
    Result result = new Result();
    backup.deleteFile(uri.toString(), result);
    return result.await();
  }
}
