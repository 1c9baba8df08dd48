/*
 * Tests the native modules that JavaScript reaches, each taken from a fresh AppRun and called with
 * a Result promise, then checked by its resolved value or rejection code. start() sets up the
 * shared fixtures: a MediaStore provider for download rows, and a picked folder holding a 5-byte
 * zip and a nested 7-byte zip, served by FolderDocumentsProvider under the tree URI. The two
 * shadow classes at the end replace UMeng's SDK and append each call to the static umeng list, so
 * tests clear that list before acting. Activity results are fed back through
 * run.context.onActivityResult with the request code the module used.
 */
package com.nornebex.iread;

import static android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
import static android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.webkit.MimeTypeMap;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.modules.core.PermissionAwareActivity;
import com.facebook.react.modules.core.PermissionListener;
import com.nornebex.iread.providers.FolderDocumentsProvider;
import com.nornebex.iread.providers.MediaStoreProvider;
import com.nornebex.iread.wxapi.WXEntryActivity;
import com.nornebex.iread.wxapi.WXPayEntryActivity;
import com.nornebex.reactnativetoolkit.CheckPackageInstallationModule;
import com.nornebex.reactnativetoolkit.HuaweiLoginModule;
import com.nornebex.reactnativetoolkit.NCYAPI;
import com.nornebex.reactnativetoolkit.NCYReport;
import com.nornebex.reactnativetoolkit.PreferencesManager;
import com.nornebex.reactnativetoolkit.ReactNativeToolkitModule;
import com.nornebex.reactnativetoolkit.UMengManager;
import com.sun.net.httpserver.HttpServer;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;
import com.wechatlib.WeChatLibModule;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** The native modules JavaScript calls, made as the app registers them, and the WeChat entries. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ModulesTest.UMengInit.class, ModulesTest.UMengEvents.class})
public class ModulesTest {
  /** What UMeng's SDK received, in order. */
  static final List<String> umeng = new ArrayList<>();

  // Rebuilt in start(), so each test gets its own context and modules.
  private AppRun run;
  private NCYAPI api;
  private LocalBackupPackage.LocalBackupModule backup;
  private File folder;
  // Tree URI of the picked folder's root document "primary:". Documents inside it have ids of
  // "primary:" plus their name, for example "primary:backup.zip".
  private final Uri tree = DocumentsContract.buildTreeDocumentUri(FolderDocumentsProvider.AUTHORITY, "primary:");

  @Before
  public void start() throws Exception {
    run = new AppRun();
    api = run.module("NCYAPI");
    backup = run.module("LocalBackup");
    // Registers the test MediaStoreProvider under MediaStore's authority, so Downloads inserts,
    // queries and deletes in download(), listFiles and deleteFile reach it.
    Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    folder = new File(run.app.getFilesDir(), "picked");
    // Making the parent of old/inner.zip also creates the picked folder itself, before either file
    // is written.
    new File(folder, "old/inner.zip").getParentFile().mkdirs();
    // The sizes 5 and 7 are the byte counts that listDocuments must report.
    Files.write(new File(folder, "backup.zip").toPath(), new byte[5]);
    Files.write(new File(folder, "old/inner.zip").toPath(), new byte[7]);
    // Serves folder through FolderDocumentsProvider, which tree and the document URIs built from
    // it address.
    FolderDocumentsProvider.register(run.app, folder);
  }

  @Test
  public void multiplyResolvesTheProduct() throws Exception {
    // 6 × 7 = 42.
    assertEquals(42, Result.of(p -> ((ReactNativeToolkitModule) run.module("ReactNativeToolkit")).multiply(6, 7, p)).value);
  }

  @Test
  public void dataLastsInThePreferencesAndAMissingKeyReadsEmpty() {
    api.setData("theme", "dark");
    // A second AppRun builds a new NCYAPI, so "dark" reaching it shows the value was kept in
    // preferences, not in the module.
    assertEquals("dark", ((NCYAPI) new AppRun().module("NCYAPI")).getData("theme"));
    assertEquals("", api.getData("missing"));
  }

  @Test
  public void consentInitsUMengOnceAndAtOnceOnTheNextStart() {
    // The three calls a start records once consent is given: preInit and init with the manifest
    // key, then manual page collection.
    List<String> start = List.of("preInit umeng-appkey-placeholder", "init umeng-appkey-placeholder", "pageMode MANUAL");
    umeng.clear();
    // onCreate before consent records nothing. Only the first onAgree records the start, and the
    // second adds nothing.
    run.app.onCreate();
    api.onAgree();
    api.onAgree();
    assertEquals(start, umeng);
    umeng.clear();
    // With consent stored, the next onCreate records the full start without waiting for onAgree.
    run.app.onCreate();
    assertEquals(start, umeng);
    // With the stored consent cleared and setup given an empty key, onAgree records no call.
    PreferencesManager.getInstance(run.app).setBoolean("umeng_agreed", false);
    umeng.clear();
    UMengManager.getInstance().setup(run.app, "");
    api.onAgree();
    assertEquals(List.of(), umeng);
  }

  @Test
  public void reportHandsEventsToUMeng() {
    NCYReport report = run.module("NCYReport");
    umeng.clear();
    // Each call maps to one UMeng call, in order: report becomes an event with its properties as a
    // map, signOut becomes onProfileSignOff, and enterPage and leavePage become page start and
    // end.
    report.report("read", JavaOnlyMap.of("book", "b1"));
    report.signIn("u1");
    report.signOut();
    report.enterPage("Home");
    report.leavePage("Home");
    assertEquals(List.of("event read {book=b1}", "signIn u1", "signOff", "pageStart Home", "pageEnd Home"), umeng);
  }

  @Test
  public void setAppIconSwitchesTheLauncherEntryAndAnUnknownOneChangesNothing() throws Exception {
    // App icons are launcher entries that are switched by enabling one component and disabling the
    // other.
    PackageManager manager = run.app.getPackageManager();
    ComponentName main = new ComponentName(run.app, MainActivity.class);
    ComponentName round = new ComponentName(run.app, "com.nornebex.iread.MainActivityIcon_Round");
    // A null code means the promise resolved. "Round" enables MainActivityIcon_Round and disables
    // MainActivity.
    assertEquals(null, Result.of(p -> api.setAppIcon("Round", p)).code);
    assertEquals(COMPONENT_ENABLED_STATE_ENABLED, manager.getComponentEnabledSetting(round));
    assertEquals(COMPONENT_ENABLED_STATE_DISABLED, manager.getComponentEnabledSetting(main));
    // An unknown name rejects and leaves the entry that was enabled as it was.
    assertEquals("APP_ICON_CHANGE_FAILED", Result.of(p -> api.setAppIcon("Missing", p)).code);
    assertEquals(COMPONENT_ENABLED_STATE_ENABLED, manager.getComponentEnabledSetting(round));
    // "" goes back to MainActivity and disables the round entry.
    Result.of(p -> api.setAppIcon("", p));
    assertEquals(COMPONENT_ENABLED_STATE_ENABLED, manager.getComponentEnabledSetting(main));
    assertEquals(COMPONENT_ENABLED_STATE_DISABLED, manager.getComponentEnabledSetting(round));
  }

  @Test
  public void permissionRequestsOpenSettingsAndResolveTheGrantWhenTheResultComesBack() throws Exception {
    // With no resumed activity the request cannot open a settings screen, so it rejects.
    assertEquals("ACTIVITY_NOT_FOUND", Result.of(api::requestInstallPackagesPermission).code);
    Activity activity = run.resume();
    ShadowEnvironment.addExternalDir("sdcard");
    Result storage = new Result();
    // Opens the all-files access settings screen for a result and stays pending until that result
    // comes back.
    api.requestManagePermission(storage);
    ShadowActivity.IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, opened.intent.getAction());
    // The grant is made in AppOps between the screen opening and the result. The true that follows
    // therefore comes from reading the grant when the result arrives.
    shadowOf(run.app.getSystemService(AppOpsManager.class)).setMode(
      AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, run.app.getApplicationInfo().uid, run.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
    run.context.onActivityResult(activity, opened.requestCode, Activity.RESULT_OK, null);
    assertEquals(true, storage.await().value);
    assertEquals(true, Result.of(api::checkManagePermission).value);

    Result install = new Result();
    api.requestInstallPackagesPermission(install);
    opened = shadowOf(activity).getNextStartedActivityForResult();
    // The install-sources screen is opened for this app's package URI.
    assertEquals(Uri.parse("package:com.nornebex.iread"), opened.intent.getData());
    assertEquals(false, install.isSettled());
    shadowOf(run.app.getPackageManager()).setCanRequestPackageInstalls(true);
    // RESULT_CANCELED still resolves true, because the module reads the current permission when
    // the result arrives rather than the result code.
    run.context.onActivityResult(activity, opened.requestCode, Activity.RESULT_CANCELED, null);
    assertEquals(true, install.await().value);
    assertEquals(true, Result.of(api::canRequestPackageInstalls).value);
  }

  /** A React host: it hands the prompt's answer to the listener that asked. */
  public static class Host extends Activity implements PermissionAwareActivity {
    /**
     * Names from the last request, so the test can grant exactly those.
     */
    String[] asked;
    /**
     * Kept so the test can deliver the answer as the system would.
     */
    PermissionListener listener;

    /**
     * Records the request instead of showing a prompt.
     */
    @Override
    public void requestPermissions(String[] names, int requestCode, PermissionListener listener) {
      asked = names;
      this.listener = listener;
    }
  }

  @Test
  public void beforeAndroid11TheFirstStorageRequestPromptsAndItsAnswerSettlesIt() {
    // Android 10: here the request goes to the host's runtime permission prompt instead of the
    // settings screen.
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
    Host host = Robolectric.buildActivity(Host.class).setup().get();
    run.context.onHostResume(host);
    Result storage = new Result();
    api.requestManagePermission(storage);
    // The asked names are granted first. The listener is then called with request code 0 and no
    // arrays, and the promise still resolves true from the permissions now held.
    shadowOf(run.app).grantPermissions(host.asked);
    host.listener.onRequestPermissionsResult(0, null, null);
    // No await is needed: the listener settles the promise before it returns.
    assertEquals(true, storage.value);
  }

  @Test
  public void shareFileOffersTheFileThroughTheProviderOrRejectsAMissingOne() throws Exception {
    Activity activity = run.resume();
    File file = new File(run.app.getFilesDir(), "backup.json");
    file.createNewFile();
    // Registers the json type so the module can look it up from the file's extension.
    shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("json", "application/json");
    // The title option becomes the EXTRA_TITLE of a chooser, which wraps the send intent as
    // EXTRA_INTENT.
    assertEquals(true, Result.of(p -> api.shareFile(file.getPath(), JavaOnlyMap.of("title", "Backup"), p)).value);
    Intent chooser = shadowOf(activity).getNextStartedActivity();
    assertEquals("Backup", chooser.getStringExtra(Intent.EXTRA_TITLE));
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("application/json", send.getType());
    // A file in the app's files directory is offered as a content URI of the app's provider under
    // its files path, not as a file path.
    assertEquals(Uri.parse("content://com.nornebex.iread.provider/files/backup.json"), send.getParcelableExtra(Intent.EXTRA_STREAM));
    // An explicit mimeType option wins over the type found from the extension.
    Result.of(p -> api.shareFile(file.getPath(), JavaOnlyMap.of("mimeType", "text/plain"), p));
    assertEquals("text/plain", shadowOf(activity).getNextStartedActivity().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getType());
    // Options may be null; a path that does not exist rejects.
    assertEquals("FILE_NOT_FOUND", Result.of(p -> api.shareFile(file.getPath() + ".gone", null, p)).code);
  }

  @Test
  public void isPackageInstalledAsksThePackageManager() throws Exception {
    PackageInfo weChat = new PackageInfo();
    // The shadow PackageManager needs only the package name to report a package as installed.
    weChat.packageName = "com.tencent.mm";
    shadowOf(run.app.getPackageManager()).installPackage(weChat);
    CheckPackageInstallationModule check = run.module("CheckPackageInstallation");
    assertEquals(true, Result.of(p -> check.isPackageInstalled("com.tencent.mm", p)).value);
    assertEquals(false, Result.of(p -> check.isPackageInstalled("com.absent.app", p)).value);
  }

  @Test
  public void huaweiSignInFallsBackToTheSignInScreenThenSignsInSilently() throws Exception {
    HuaweiLoginModule huawei = run.module("HuaweiLoginModule");
    Activity activity = run.resume();
    Result cancelled = new Result();
    // There is no account yet, so signIn opens the sign-in screen for a result.
    huawei.signIn(cancelled);
    int screen = shadowOf(activity).getNextStartedActivityForResult().requestCode;
    // A second call while the first one waits rejects at once and leaves the first pending.
    assertEquals("E_BUSY", Result.of(huawei::signIn).code);
    // Every later sign-in in this test is answered with this same request code.
    run.context.onActivityResult(activity, screen, Activity.RESULT_CANCELED, null);
    assertEquals("E_CANCELED", cancelled.await().code);

    Result failed = new Result();
    huawei.signIn(failed);
    // A result carrying a status code rejects with that code as text: 2012 becomes "2012".
    run.context.onActivityResult(activity, screen, Activity.RESULT_OK, new Intent().putExtra("statusCode", 2012));
    assertEquals("2012", failed.await().code);

    Result signedIn = new Result();
    huawei.signIn(signedIn);
    // The extras are returned under new keys: openId as openid, unionId as unionid, displayName as
    // nickname and avatarUri as headimgurl.
    run.context.onActivityResult(activity, screen, Activity.RESULT_OK, new Intent()
      .putExtra("openId", "o1").putExtra("unionId", "u1").putExtra("displayName", "Reader").putExtra("avatarUri", "https://a/1.png"));
    assertEquals(Map.of("openid", "o1", "unionid", "u1", "nickname", "Reader", "headimgurl", "https://a/1.png"),
      ((ReadableMap) signedIn.await().value).toHashMap());
    Result silent = new Result();
    // After a success the next signIn settles at once, without opening the screen.
    huawei.signIn(silent);
    assertTrue(silent.isSettled());
    assertEquals("Reader", ((ReadableMap) silent.value).getString("nickname"));
  }

  @Test
  public void metroHostsRemembersFiveHostsAndRunSetsTheFirstRunningOne() throws Exception {
    List<String> probed = new ArrayList<>();
    // Two loopback servers, one answering running and one answering stopped. probed collects each
    // host whose /status was asked.
    HttpServer running = metro("packager-status:running", probed);
    HttpServer stopped = metro("packager-status:stopped", probed);
    String live = host(running.getAddress().getPort());
    String other = host(stopped.getAddress().getPort());
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(run.app);
    // Made before the writes below, and each later write of debug_http_host lands in its list.
    MetroHosts hosts = new MetroHosts(run.app);
    // Writing ports 1, 2, 3, 4, 5, 6, 3 leaves [3, 6, 5, 4, 2]. The newest is first, a repeat
    // moves to the front, and only five are kept, so port 1 drops out.
    for (int port : new int[] {1, 2, 3, 4, 5, 6, 3}) preferences.edit().putString("debug_http_host", host(port)).commit();
    assertEquals(new JSONArray(List.of(host(3), host(6), host(5), host(4), host(2))).toString(), preferences.getString("iread_metro_hosts", ""));

    // The list is now [1, other, live, 3, 6].
    for (String host : List.of(live, other, host(1))) preferences.edit().putString("debug_http_host", host).commit();
    // Result.of waits until run calls back.
    Result.of(p -> hosts.run(() -> p.resolve(null)));
    // Probing follows list order. Port 1 has no server, so it is never recorded; other answers
    // stopped; live answers running and becomes debug_http_host.
    assertEquals(List.of(other, live), probed);
    assertEquals(live, preferences.getString("debug_http_host", ""));

    // With no server left running, run still calls back and leaves debug_http_host as it was.
    running.stop(0);
    preferences.edit().putString("debug_http_host", host(1)).commit();
    Result.of(p -> hosts.run(() -> p.resolve(null)));
    assertEquals(host(1), preferences.getString("debug_http_host", ""));
    stopped.stop(0);
    hosts.close();
  }

  @Test
  public void weChatEntriesHandTheirIntentToTheModuleAndFinish() {
    WeChatLibModule weChat = run.module("RCTWeChat");
    // The module is initialised and the app registered before either entry is created; it is torn
    // down after the loop.
    weChat.initialize();
    weChat.registerApp("wx1", "https://example.invalid/", args -> { });
    for (Class<? extends Activity> entry : List.of(WXEntryActivity.class, WXPayEntryActivity.class)) {
      // Logs are cleared per entry, so the handleIntent line found belongs to that entry.
      ShadowLog.clear();
      // Each entry, created with its intent, hands it to the WeChat SDK (seen in the handleIntent
      // log under that tag) and is finishing by the end of onCreate.
      assertTrue(Robolectric.buildActivity(entry, new Intent("com.tencent.mm.test")).create().get().isFinishing());
      assertTrue(ShadowLog.getLogsForTag("MicroMsg.SDK.WXApiImplV10").stream().anyMatch(log -> log.msg.startsWith("handleIntent")));
    }
    weChat.onCatalystInstanceDestroy();
  }

  @Test
  public void listFilesReturnsTheAppsFinishedDownloadsInThatPathNewestFirst() throws Exception {
    // Of the five rows, only a and b are in this path, owned by this app and not pending.
    download("a.zip", "Download/iread/", "com.nornebex.iread", 0);
    download("b.zip", "Download/iread/", "com.nornebex.iread", 0);
    download("pending.zip", "Download/iread/", "com.nornebex.iread", 1);
    download("elsewhere.zip", "Download/other/", "com.nornebex.iread", 0);
    download("foreign.zip", "Download/iread/", "com.other.app", 0);
    // Newest first: b, inserted after a, comes first. Its size is 5 characters × 10 = 50 and its
    // row id is 2.
    ReadableArray files = (ReadableArray) Result.of(p -> backup.listFiles("Download/iread/", p)).value;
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
    // The order of the children isn't fixed, so first is the index of the file: 1 if child 0 is
    // the directory, else 0.
    int first = children.getMap(0).getBoolean("isDirectory") ? 1 : 0;
    ReadableMap file = children.getMap(first);
    ReadableMap directory = children.getMap(1 - first);
    assertEquals("backup.zip", file.getString("name"));
    assertEquals(5.0, file.getDouble("size"), 0);
    // Child URIs are built under the same tree with document ids such as "primary:backup.zip".
    assertEquals(DocumentsContract.buildDocumentUriUsingTree(tree, "primary:backup.zip").toString(), file.getString("uri"));
    assertTrue(directory.getBoolean("isDirectory"));

    // Listing a child directory's URI gives that directory's own children.
    ReadableArray inner = listDocuments(Uri.parse(directory.getString("uri")));
    assertEquals(1, inner.size());
    assertEquals("inner.zip", inner.getMap(0).getString("name"));
    assertEquals(7.0, inner.getMap(0).getDouble("size"), 0);
  }

  @Test
  public void pickDirectoryResolvesThePickedFolderNullOnCancelAndRejectsWhenItCannotOpen() throws Exception {
    // Without a resumed activity the picker cannot open, so the call rejects.
    assertEquals("local_backup_picker_failed", Result.of(p -> backup.pickDirectory(tree.toString(), p)).code);

    Activity activity = run.resume();
    Result picked = new Result();
    backup.pickDirectory(tree.toString(), picked);
    ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
    // The picker is an open-document-tree request that starts at the URI given.
    assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
    assertEquals(tree, picker.intent.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI));
    // A second call while the picker is open rejects with the same code and leaves the first
    // pending.
    assertEquals("local_backup_picker_failed", Result.of(p -> backup.pickDirectory(tree.toString(), p)).code);
    run.context.onActivityResult(activity, picker.requestCode, Activity.RESULT_OK, new Intent().setData(tree));
    // Resolves with the returned tree URI as a string.
    assertEquals(tree.toString(), picked.await().value);

    Result cancelled = new Result();
    backup.pickDirectory(tree.toString(), cancelled);
    // Cancelling resolves null with no rejection; the module reuses the same request code.
    run.context.onActivityResult(activity, picker.requestCode, Activity.RESULT_CANCELED, null);
    assertNull(cancelled.await().value);
    assertNull(cancelled.code);
  }

  @Test
  public void persistDirectoryPermissionKeepsReadAndWriteAccess() throws Exception {
    // Resolves with no code, and the content resolver then lists the tree as persisted with both
    // read and write access.
    assertNull(Result.of(p -> backup.persistDirectoryPermission(tree.toString(), p)).code);
    UriPermission permission = run.app.getContentResolver().getPersistedUriPermissions().get(0);
    assertEquals(tree, permission.getUri());
    assertTrue(permission.isReadPermission() && permission.isWritePermission());
  }

  @Test
  public void deleteFileDeletesADocumentOrAMediaStoreRowAndRejectsAFailure() throws Exception {
    Uri document = DocumentsContract.buildDocumentUriUsingTree(tree, "primary:backup.zip");
    // Deleting a document removes its file. A second delete of the same document, now gone,
    // rejects.
    assertNull(delete(document).code);
    assertFalse(new File(folder, "backup.zip").exists());
    assertEquals("local_backup_delete_failed", delete(document).code);

    Uri row = download("a.zip", "Download/iread/", "com.nornebex.iread", 0);
    // A MediaStore row URI is deleted through the resolver, leaving the Downloads table empty.
    assertNull(delete(row).code);
    assertEquals(0, run.app.getContentResolver().query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, null, null, null, null).getCount());
  }

  // Inserts a Downloads row and returns its URI. The size is ten times the name length, so "a.zip"
  // gives 50, and pending 1 marks the download unfinished.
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
    return (ReadableArray) Result.of(p -> backup.listDocuments(uri.toString(), p)).value;
  }

  private Result delete(Uri uri) throws Exception {
    return Result.of(p -> backup.deleteFile(uri.toString(), p));
  }

  // A loopback host:port, the form kept in debug_http_host.
  private static String host(int port) {
    return "127.0.0.1:" + port;
  }

  /** A loopback Metro server whose /status answers the given text; it records its host when asked. */
  private static HttpServer metro(String status, List<String> probed) throws Exception {
    // Port 0 lets the system pick a free port, which getAddress() reports back.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/status", exchange -> {
      // Recording happens only when a request reaches the handler, so hosts with no server never
      // appear in probed.
      probed.add(host(server.getAddress().getPort()));
      byte[] body = status.getBytes(StandardCharsets.UTF_8);
      // A fixed-length response of the body's byte count.
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    return server;
  }

  /** Test-only shadows: record what UMeng's SDK receives instead of running it. */
  @Implements(UMConfigure.class)
  public static class UMengInit {
    /**
     * Each shadowed UMeng method only appends a line, so the tests compare calls and their order
     * as strings.
     */
    @Implementation protected static void preInit(Context c, String key, String channel) { umeng.add("preInit " + key); }
    @Implementation protected static void init(Context c, String key, String channel, int type, String secret) { umeng.add("init " + key); }
  }

  @Implements(MobclickAgent.class)
  public static class UMengEvents {
    @Implementation protected static void setPageCollectionMode(MobclickAgent.PageMode mode) { umeng.add("pageMode " + mode); }
    @Implementation protected static void onEventObject(Context c, String name, Map<String, Object> properties) { umeng.add("event " + name + " " + properties); }
    @Implementation protected static void onProfileSignIn(String userId) { umeng.add("signIn " + userId); }
    @Implementation protected static void onProfileSignOff() { umeng.add("signOff"); }
    @Implementation protected static void onPageStart(String page) { umeng.add("pageStart " + page); }
    @Implementation protected static void onPageEnd(String page) { umeng.add("pageEnd " + page); }
  }
}
