/*
 * Remembers up to five recently used debug server hosts in shared preferences as a JSON array, and
 * on request finds one that is running a Metro packager. run builds an ordered list of candidates
 * and probe tries them one after another with an HTTP GET of /status. The first host that answers
 * "packager-status:running" is written to the packager settings. complete runs on the UI thread
 * whether or not a host was found. activeCall marks the probe in flight, and the UI-thread
 * callbacks drop any response whose call is no longer that one.
 */
package com.nornebex.iread;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.modules.systeminfo.AndroidInfoHelpers;
import com.facebook.react.packagerconnection.PackagerConnectionSettings;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;

final class MetroHosts implements SharedPreferences.OnSharedPreferenceChangeListener {
  private static final String KEY = "iread_metro_hosts";
  private static final int LIMIT = 5;
  /**
   * The two-second call timeout bounds each probe, so a dead candidate costs at most about two
   * seconds before the next is tried.
   */
  private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
    .callTimeout(2, TimeUnit.SECONDS)
    .build();

  private final Context context;
  private final SharedPreferences preferences;
  private final PackagerConnectionSettings settings;
  private Call activeCall;

  MetroHosts(Context context) {
    this.context = context;
    preferences = PreferenceManager.getDefaultSharedPreferences(context);
    settings = new PackagerConnectionSettings(context);
    preferences.registerOnSharedPreferenceChangeListener(this);
    // The current host is recorded at construction because the listener only reports later
    // changes.
    rememberHost();
  }

  private LinkedHashSet<String> savedHosts() {
    LinkedHashSet<String> hosts = new LinkedHashSet<>();
    try {
      // A missing key reads as an empty list; malformed JSON is rethrown as IllegalStateException.
      JSONArray values = new JSONArray(preferences.getString(KEY, "[]"));
      for (int index = 0; index < values.length(); index++) hosts.add(values.getString(index));
    } catch (JSONException error) {
      throw new IllegalStateException(error);
    }
    return hosts;
  }

  // Keeps the current debug host first, followed by previously used hosts.
  private void rememberHost() {
    String host = preferences.getString("debug_http_host", "");
    // An empty host means no debug host is set, so nothing is stored.
    if (host.isEmpty()) return;
    LinkedHashSet<String> hosts = new LinkedHashSet<>();
    hosts.add(host);
    for (String saved : savedHosts()) {
      // With saved [a,b,c,d,e] and current c the result is [c,a,b,d,e], since the duplicate c is
      // skipped; with a new host f it is [f,a,b,c,d], because the loop stops once five are held.
      if (hosts.size() == LIMIT) break;
      hosts.add(saved);
    }
    preferences
      .edit()
      .putString(KEY, new JSONArray(hosts).toString())
      .apply();
  }

  @Override
  public void onSharedPreferenceChanged(
    SharedPreferences preferences,
    String key) {
    // Writing KEY in rememberHost also fires this listener, and the key filter keeps that from
    // recursing.
    if ("debug_http_host".equals(key)) rememberHost();
  }

  void run(Runnable complete) {
    cancelProbe();
    // Candidates in order: configured host, remembered hosts, then the default host; the set drops
    // repeats and keeps each at its first position.
    LinkedHashSet<String> candidates = new LinkedHashSet<>();
    candidates.add(settings.getDebugServerHost());
    candidates.addAll(savedHosts());
    candidates.add(AndroidInfoHelpers.getServerHost(context));
    probe(candidates.iterator(), complete);
  }

  void close() {
    cancelProbe();
    // Cancels any probe and stops preference callbacks into this object.
    preferences.unregisterOnSharedPreferenceChangeListener(this);
  }

  private void cancelProbe() {
    if (activeCall == null) return;
    activeCall.cancel();
    activeCall = null;
  }

  // Tries each candidate in turn until one reports a running Metro packager.
  private void probe(Iterator<String> candidates, Runnable complete) {
    // With every candidate tried, the settings are left unchanged but complete still runs.
    if (!candidates.hasNext()) {
      activeCall = null;
      Log.d("MetroHosts", "所有候选地址均不可用，保留当前地址");
      UiThreadUtil.runOnUiThread(complete);
      return;
    }
    String host = candidates.next();
    Log.d("MetroHosts", "探测地址：http://" + host + "/status");
    Call call = CLIENT.newCall(new Request.Builder().url("http://" + host + "/status").build());
    activeCall = call;
    call.enqueue(new Callback() {
      @Override
      public void onResponse(
        Call completed,
        Response response) {
        boolean available = false;
        // Closing the response releases the connection, and an error while reading the body counts
        // as unavailable.
        try (Response current = response) {
          available =
            current.isSuccessful() &&
            "packager-status:running".equals(current.body().string());
        } catch (IOException ignored) {}
        boolean ready = available;
        UiThreadUtil.runOnUiThread(() -> {
          // A response from a cancelled or replaced call no longer matches activeCall and is
          // ignored.
          if (completed != activeCall) return;
          if (ready) {
            Log.d("MetroHosts", "选中 Metro 地址：" + host);
            settings.setDebugServerHost(host);
            activeCall = null;
            complete.run();
          } else {
            Log.d("MetroHosts", "地址未返回 Metro 运行状态：" + host);
            // The same iterator is passed on, so the next attempt starts at the following
            // candidate.
            probe(candidates, complete);
          }
        });
      }

      @Override
      public void onFailure(Call failed, IOException error) {
        UiThreadUtil.runOnUiThread(() -> {
          // A cancelled call also reports failure here, and the identity check keeps it from
          // starting another probe.
          if (failed != activeCall) return;
          Log.d("MetroHosts", "地址不可用：" + host + "，原因：" + error.getMessage());
          probe(candidates, complete);
        });
      }
    });
  }
}
