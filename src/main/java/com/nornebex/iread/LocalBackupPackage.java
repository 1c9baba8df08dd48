/*
 * Exposes a React Native module named LocalBackup that lists, picks, authorizes and deletes backup
 * files and folders on shared storage. listFiles reads this app's own finished entries from
 * MediaStore Downloads, while listDocuments walks a folder tree granted through the system
 * document picker. pickDirectory launches that picker and parks its promise in directoryPromise,
 * and the activity listener set up in the constructor settles it when the result arrives. Listing
 * and deleting run on a new thread per call, while the picker and permission methods run on the
 * caller's thread.
 */
package com.nornebex.iread;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ViewManager;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

public class LocalBackupPackage implements ReactPackage {
  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    // One module instance is created for each React context that asks this package for its
    // modules.
    return Collections.singletonList(new LocalBackupModule(reactContext));
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    return Collections.emptyList();
  }

  public static class LocalBackupModule extends ReactContextBaseJavaModule {
    /**
     * Request code that lets the shared activity listener pick out the folder picker's result from
     * other activities' results.
     */
    private static final int PICK_DIRECTORY_REQUEST = 7301;
    /**
     * Promise of the open picker, non-null only between a launch and its result, so at most one
     * picker is pending at a time.
     */
    private Promise directoryPromise;

    LocalBackupModule(ReactApplicationContext reactContext) {
      super(reactContext);
      reactContext.addActivityEventListener(new BaseActivityEventListener() {
        @Override
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
          // Results for other request codes, or arriving with no pending picker, are left alone.
          if (requestCode != PICK_DIRECTORY_REQUEST || directoryPromise == null) return;
          Promise promise = directoryPromise;
          // Cleared before settling so the promise is settled only once and a new pickDirectory
          // call can start at once.
          directoryPromise = null;
          // A dismissed picker resolves null instead of rejecting, so callers can tell a cancel
          // from a failure.
          if (resultCode == Activity.RESULT_CANCELED) {
            promise.resolve(null);
          } else if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            promise.resolve(data.getData().toString());
          } else {
            // Any other result code, or RESULT_OK without a data URI, ends up here.
            promise.reject("local_backup_picker_failed", "未能获取所选文件夹");
          }
        }
      });
    }

    @Override
    public String getName() {
      return "LocalBackup";
    }

    @ReactMethod
    public void listFiles(String relativePath, Promise promise) {
      // Each call starts its own thread, so the content query runs off the thread that invoked the
      // method.
      new Thread(() -> {
        // Only rows whose relative path matches exactly, whose owner is this package and that are
        // no longer pending are returned, newest id first.
        try (Cursor cursor = getReactApplicationContext().getContentResolver().query(
          MediaStore.Downloads.EXTERNAL_CONTENT_URI,
          new String[] { MediaStore.Downloads._ID, MediaStore.Downloads.DISPLAY_NAME, MediaStore.Downloads.SIZE },
          MediaStore.Downloads.RELATIVE_PATH + " = ? AND " +
            MediaStore.Downloads.OWNER_PACKAGE_NAME + " = ? AND " +
            MediaStore.Downloads.IS_PENDING + " = 0",
          new String[] { relativePath, getReactApplicationContext().getPackageName() },
          MediaStore.Downloads._ID + " DESC")) {
          // A null cursor becomes an exception so it reaches the same rejection as other errors.
          if (cursor == null) throw new IOException("无法读取目录");
          WritableArray files = Arguments.createArray();
          while (cursor.moveToNext()) {
            WritableMap file = Arguments.createMap();
            // Column indexes follow the projection order: 0 is the id, 1 the name, 2 the size.
            file.putString("name", cursor.getString(1));
            file.putDouble("size", cursor.getLong(2));
            // The entry URI is the collection URI with the row id appended, for example id 42
            // gives the Downloads URI ending in /42, which deleteFile can take back.
            file.putString("uri", ContentUris.withAppendedId(
              MediaStore.Downloads.EXTERNAL_CONTENT_URI,
              cursor.getLong(0)).toString());
            files.pushMap(file);
          }
          promise.resolve(files);
        } catch (Exception error) {
          promise.reject("local_backup_list_failed", "读取目录失败", error);
        }
      }, "LocalBackup").start();
    }

    @ReactMethod
    public void listDocuments(String uriString, Promise promise) {
      new Thread(() -> {
        try {
          Uri uri = Uri.parse(uriString);
          // A document URI names a folder inside the tree and a bare tree URI names the tree root,
          // so the parent id is read the way that fits each.
          String parentId = DocumentsContract.isDocumentUri(getReactApplicationContext(), uri)
            ? DocumentsContract.getDocumentId(uri)
            : DocumentsContract.getTreeDocumentId(uri);
          // Children are addressed through the tree URI so the query uses the grant held on that
          // tree.
          Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(uri, parentId);
          try (Cursor cursor = getReactApplicationContext().getContentResolver().query(
            childrenUri,
            new String[] {
              DocumentsContract.Document.COLUMN_DOCUMENT_ID,
              DocumentsContract.Document.COLUMN_DISPLAY_NAME,
              DocumentsContract.Document.COLUMN_SIZE,
              DocumentsContract.Document.COLUMN_MIME_TYPE
            },
            null, null, null)) {
            if (cursor == null) throw new IOException("无法读取目录");
            WritableArray files = Arguments.createArray();
            while (cursor.moveToNext()) {
              WritableMap file = Arguments.createMap();
              file.putString("name", cursor.getString(1));
              file.putDouble("size", cursor.getLong(2));
              // Each child URI is built under the same tree, so a folder entry can be passed back
              // to listDocuments and a file entry to deleteFile.
              file.putString(
                "uri",
                DocumentsContract.buildDocumentUriUsingTree(
                  uri,
                  cursor.getString(0)).toString());
              file.putBoolean(
                "isDirectory",
                DocumentsContract.Document.MIME_TYPE_DIR.equals(cursor.getString(3)));
              files.pushMap(file);
            }
            promise.resolve(files);
          }
        } catch (Exception error) {
          promise.reject("local_backup_list_failed", "读取目录失败", error);
        }
      }, "LocalBackup").start();
    }

    @ReactMethod
    public void pickDirectory(String initialUri, Promise promise) {
      // The picker needs a foreground activity to launch from.
      Activity activity = getCurrentActivity();
      if (activity == null) {
        promise.reject("local_backup_picker_failed", "当前页面不可用");
        return;
      }
      if (directoryPromise != null) {
        promise.reject("local_backup_picker_failed", "文件夹选择器已打开");
        return;
      }
      try {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse(initialUri));
        // Set before launching so the listener can find it, and reset in the catch below if the
        // launch throws.
        directoryPromise = promise;
        activity.startActivityForResult(intent, PICK_DIRECTORY_REQUEST);
      } catch (Exception error) {
        directoryPromise = null;
        promise.reject("local_backup_picker_failed", "无法打开文件夹选择器", error);
      }
    }

    @ReactMethod
    public void persistDirectoryPermission(String uriString, Promise promise) {
      try {
        // Asks for a persistable read and write grant on the picked URI; a failure here rejects
        // the promise instead of throwing.
        getReactApplicationContext().getContentResolver().takePersistableUriPermission(
          Uri.parse(uriString),
          Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        promise.resolve(null);
      } catch (Exception error) {
        promise.reject("local_backup_permission_failed", "保存目录授权失败", error);
      }
    }

    @ReactMethod
    public void deleteFile(String uriString, Promise promise) {
      new Thread(() -> {
        try {
          Uri uri = Uri.parse(uriString);
          // Document URIs are deleted through the documents provider, which reports failure as
          // false; other URIs, such as MediaStore entries from listFiles, go through
          // ContentResolver.delete, whose row count is not checked.
          if (DocumentsContract.isDocumentUri(getReactApplicationContext(), uri)) {
            if (!DocumentsContract.deleteDocument(getReactApplicationContext().getContentResolver(), uri)) {
              throw new IOException("无法删除文件");
            }
          } else {
            getReactApplicationContext().getContentResolver().delete(uri, null, null);
          }
          promise.resolve(null);
        } catch (Exception error) {
          promise.reject("local_backup_delete_failed", "删除文件失败", error);
        }
      }, "LocalBackup").start();
    }
  }
}
