package com.rensanix.pop3;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The update screen: checks the release feed and shows that the app is up to date, a newer
 * version with a way to get it, or a failure with a way to retry. The checks themselves are shared
 * with the menu's background check.
 */
public class UpdateActivity extends Activity {
  /** The release feed used until the "update_feed" setting names another. */
  static final String FEED = "https://code.example/pop-sot-android/releases/latest";
  private static final long DAY = 24 * 60 * 60 * 1000L;

  private LinearLayout mRoot;

  /** A published release: its version and the address where it is got. */
  static final class Release {
    final String version;
    final String url;

    Release(String version, String url) {
      this.version = version;
      this.url = url;
    }
  }

  static String currentVersion() { return BuildConfig.VERSION_NAME; }

  private static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences("settings", MODE_PRIVATE);
  }

  /** True when no check was made in the last day. */
  static boolean due(Context context) {
    return System.currentTimeMillis() - prefs(context).getLong("update_checked", 0) >= DAY;
  }

  /** Reads the latest release from the feed and records the check.
   *  @return the release when it is newer than this app, else null */
  static Release check(Context context) throws IOException {
    SharedPreferences prefs = prefs(context);
    HttpURLConnection connection = (HttpURLConnection) new URL(prefs.getString("update_feed", FEED)).openConnection();
    connection.setConnectTimeout(10000);
    connection.setReadTimeout(10000);
    try (InputStream in = connection.getInputStream()) {
      JSONObject feed = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
      Release latest = new Release(feed.getString("version"), feed.getString("url"));
      prefs.edit().putLong("update_checked", System.currentTimeMillis()).apply();
      return newer(latest.version, currentVersion()) ? latest : null;
    } catch (JSONException | NumberFormatException e) {
      throw new IOException("The release feed can't be read", e);
    } finally {
      connection.disconnect();
    }
  }

  /** Compares versions part by part as numbers, ignoring a leading v: 0.1.10 is newer than 0.1.9. */
  static boolean newer(String version, String than) {
    String[] a = version.replaceFirst("^[vV]", "").split("\\.");
    String[] b = than.replaceFirst("^[vV]", "").split("\\.");
    for (int i = 0; i < Math.max(a.length, b.length); i++) {
      int x = i < a.length ? Integer.parseInt(a[i].trim()) : 0;
      int y = i < b.length ? Integer.parseInt(b[i].trim()) : 0;
      if (x != y) return x > y;
    }
    return false;
  }

  @Override
  protected void onCreate(Bundle state) {
    super.onCreate(state);
    mRoot = Ui.page(this);
    checkNow();
  }

  /** Shows that a check is running and checks off the UI thread. */
  private void checkNow() {
    Ui.clear(mRoot);
    Ui.heading(mRoot, "Updates");
    Ui.text(mRoot, "Checking for updates...", 15, Ui.SOFT);
    new Thread(() -> {
      try {
        Release release = check(this);
        runOnUiThread(() -> show(release));
      } catch (IOException e) {
        runOnUiThread(this::failed);
      }
    }, "update-check").start();
  }

  private void show(Release release) {
    Ui.clear(mRoot);
    Ui.heading(mRoot, "Updates");
    if (release == null) {
      Ui.text(mRoot, "The app is up to date: version " + currentVersion() + ".", 16, Ui.WHITE);
    } else {
      Ui.text(mRoot, "Version " + release.version + " is available. You have " + currentVersion() + ".", 16, Ui.GOLD_LIGHT);
      Ui.button(mRoot, "Get version " + release.version, v -> {
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(release.url))); }
        catch (ActivityNotFoundException e) {
          Toast.makeText(this, "No browser found", Toast.LENGTH_SHORT).show();
        }
      });
    }
    Ui.button(mRoot, "Back", true, v -> onBackPressed());
  }

  private void failed() {
    Ui.clear(mRoot);
    Ui.heading(mRoot, "Updates");
    Ui.text(mRoot, "The check failed. Check the connection and try again.", 16, Ui.WHITE);
    Ui.button(mRoot, "Try again", v -> checkNow());
    Ui.button(mRoot, "Back", true, v -> onBackPressed());
  }

  @Override
  public void onBackPressed() {
    // The menu finished itself when it opened this screen.
    startActivity(new Intent(this, MenuActivity.class));
    finish();
  }
}
