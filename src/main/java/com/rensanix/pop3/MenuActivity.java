package com.rensanix.pop3;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Main menu and crash intake. A launch finding "crash.txt" shows the crash report with options to
 * share or copy it, then the menu. Play opens GameActivity; the other entries pick the resolution,
 * manage the game files, check for updates and report a problem.
 */
public class MenuActivity extends Activity {
  /** Game title used in crash report headers. */
  private static final String GAME = "Prince of Persia: The Sands of Time";
  /** True while the main menu (not the crash screen) is on display. */
  private boolean mMain;

  /** Session-local so the menu's background update check happens at most once per process. */
  private static boolean sChecked;

  /** A found update, kept for the process lifetime so reopening the menu shows it again. */
  private static UpdateActivity.Release sUpdate;

  private LinearLayout mRoot;

  @Override
  protected void onCreate(Bundle state) {
    super.onCreate(state);

    mRoot = Ui.page(this);
    File crash = new File(getExternalFilesDir(null), "crash.txt");
    if (crash.isFile()) {
      showCrash(crash, this::showMain);
    } else {
      showMain();
    }
  }

  /** The crash screen: a friendly explanation and ways to send the report off. The report is
   *  assembled before the crash file is deleted. */
  private void showCrash(File crash, Runnable next) {
    mMain = false;
    Ui.clear(mRoot);
    Ui.heading(mRoot, "The game closed unexpectedly");
    text("Help get it fixed: share or copy the crash report and send it to the developer any way you like, on Reddit, GitHub or in a message. It has your phone model, Android version and the game's log; nothing personal.", 15, Ui.SOFT);
    // The report must be read into memory first because the file is deleted next. Deleting it
    // means the crash screen appears only once per crash.
    String report = crashReport(crash);
    crash.delete();
    button("Share report", v -> {
      Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
          .putExtra(Intent.EXTRA_SUBJECT, GAME + " crash report").putExtra(Intent.EXTRA_TEXT, report);
      try { startActivity(Intent.createChooser(share, "Send the crash report")); }
      catch (ActivityNotFoundException e) { /* no app to share to */ }
    });
    button("Copy report", v -> {
      ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText(GAME + " crash report", report));
      Toast.makeText(this, "Copied", Toast.LENGTH_SHORT).show();
    });
    Ui.button(mRoot, "Continue", true, v -> next.run());
  }

  /** The crash plus the tail of the game's log, with the phone and Android version, ready to paste. */
  private String crashReport(File crash) {
    StringBuilder report = new StringBuilder(GAME + " crash report\n");
    String app = "?";
    try { app = getPackageManager().getPackageInfo(getPackageName(), 0).versionName; } catch (Exception ignore) {}
    report.append("App ").append(app).append(", ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
        .append(", Android ").append(Build.VERSION.RELEASE).append(" (API ").append(Build.VERSION.SDK_INT).append(')');
    // The SoC fields exist only from API 31.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) report.append(", ").append(Build.SOC_MANUFACTURER).append(' ').append(Build.SOC_MODEL);
    report.append("\n\n");
    for (String line : readLines(crash)) report.append(line).append('\n');
    List<String> log = readLines(new File(getExternalFilesDir(null), "last_log.txt"));
    report.append("\nlog (last lines):\n");
    // Keeps only the last 120 log lines. A 50-line log starts at 0, and a 300-line log starts at
    // 180.
    for (int i = Math.max(0, log.size() - 120); i < log.size(); i++) report.append(log.get(i)).append('\n');
    return report.toString();
  }

  /** Non-blank lines of a file, trimmed, or no lines if it can't be read. */
  static List<String> readLines(File file) {
    List<String> lines = new ArrayList<>();
    try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
      // Blank lines are dropped, and the kept lines are trimmed. An unreadable file gives an empty
      // list, so the report keeps only its header.
      for (String line; (line = in.readLine()) != null;) if (!line.trim().isEmpty()) lines.add(line.trim());
    } catch (IOException ignore) {}
    return lines;
  }

  @Override
  public void onBackPressed() {
    // On the crash screen, Back goes to the menu instead of closing the app.
    if (mMain) super.onBackPressed();
    else showMain();
  }

  private TextView text(String body, int sp, int color) { return Ui.text(mRoot, body, sp, color); }
  private View button(String label, View.OnClickListener onClick) { return Ui.button(mRoot, label, onClick); }

  /** (Re)builds the main menu in place. */
  private void showMain() {
    mMain = true;
    Ui.clear(mRoot);

    Ui.title(mRoot, "for Android");
    button("Play", v -> {
      startActivity(new Intent(this, GameActivity.class));
      finish();
    });
    // Each tap cycles the remembered render height to the next offered one.
    SharedPreferences prefs = getSharedPreferences("settings", MODE_PRIVATE);
    int[] resolutions = resolutions();
    Ui.MenuButton resolution = Ui.button(mRoot, "Resolution", true, null);
    // The default 540 is shown even when this screen does not offer it.
    resolution.setNote(resolutionLabel(prefs.getInt("render_height", 540)));
    resolution.setOnClickListener(v -> {
      int current = prefs.getInt("render_height", 540);
      // This fallback applies when the stored height is not offered on this screen. For example, a
      // stored 1440 on a 1080 short side goes back to the lowest level.
      int choice = resolutions[0];
      for (int i = 0; i < resolutions.length; i++) {
        if (resolutions[i] == current) {
          // The modulo wraps the last level back to the first, so 1080 goes to 480 when 1080 is
          // the highest.
          choice = resolutions[(i + 1) % resolutions.length];
          break;
        }
      }
      prefs.edit().putInt("render_height", choice).apply();
      resolution.setNote(resolutionLabel(choice));
    });

    // Only builds without bundled game files offer the game files screen.
    if (!bundled()) {
      Ui.button(mRoot, "Game files", true, v -> {
        startActivity(new Intent(this, SetupActivity.class).putExtra("manage", true));
        finish();
      });
    }

    Ui.button(mRoot, "Check for updates", true, v -> {
      startActivity(new Intent(this, UpdateActivity.class));
      finish();
    });

    // Opens the new-issue form with the device details prefilled in the body.
    Ui.button(mRoot, "Report a problem", true, v -> {
      String body = "**What happened:**\n\n\n"
          + "**Phone:** " + Build.MANUFACTURER + " " + Build.MODEL + "\n"
          + "**Android:** " + Build.VERSION.RELEASE + "\n"
          + "**App version:** " + UpdateActivity.currentVersion() + "\n";
      // appendQueryParameter encodes the body, so the newlines and asterisks survive in the URL.
      Uri issue = Uri.parse(
          "https://code.example/pop-sot-android/issues/new").buildUpon()
          .appendQueryParameter("body", body).build();
      try { startActivity(new Intent(Intent.ACTION_VIEW, issue)); }
      catch (ActivityNotFoundException e) {
        Toast.makeText(this, "No browser found", Toast.LENGTH_SHORT).show();
      }
    });

    if (sUpdate != null) {
      showUpdateNote();
    } else if (!sChecked && UpdateActivity.due(this)) {
      // Set before the thread starts, so rebuilding the menu never starts a second check. A failed
      // check is also not retried in this process.
      sChecked = true;
      new Thread(() -> {
        try {
          UpdateActivity.Release release = UpdateActivity.check(this);
          // The result is stored and shown on the UI thread, because the menu views belong to it.
          if (release != null) runOnUiThread(() -> {
            sUpdate = release;
            // The update is still kept in sUpdate, so the note appears the next time the main menu
            // is built.
            if (mMain) showUpdateNote();
          });
        } catch (IOException ignore) {}
      }, "update-check").start();
    }
  }

  /** The gold note announcing an update found in the background. */
  private void showUpdateNote() {
    TextView note = Ui.text(mRoot,
        "Version " + sUpdate.version + " is available: tap Check for updates",
        14, Ui.GOLD_LIGHT);
    note.setTypeface(note.getTypeface(), android.graphics.Typeface.BOLD);
  }

  /** {longer side, shorter side} of the screen in pixels, orientation-independent. */
  private int[] screenSize() {
    DisplayMetrics m = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getRealMetrics(m);
    // Uses real metrics, so system bars are counted. A 1080x2400 portrait screen gives {2400,
    // 1080}.
    return new int[] { Math.max(m.widthPixels, m.heightPixels), Math.min(m.widthPixels, m.heightPixels) };
  }

  /** Resolution levels (internal render heights) at or below the screen's short side; just 540
   *  when none fit. */
  private int[] resolutions() {
    int[] all = { 480, 540, 720, 900, 1080, 1440 };
    int shortSide = screenSize()[1];
    int count = 0;
    for (int a : all) if (a <= shortSide) count++;
    // For example, a short side of 400 still gets 540 as its only level.
    if (count == 0) return new int[] { 540 };
    int[] out = new int[count];
    // This relies on all being ascending, so the first count entries are exactly those that fit. A
    // 1080 short side gives {480, 540, 720, 900, 1080}.
    for (int i = 0; i < count; i++) out[i] = all[i];
    return out;
  }

  private String resolutionLabel(int height) { return height + "p"; }

  /** True when the APK bundles the game files. */
  private boolean bundled() {
    // Only the existence of the asset matters; its contents are not read.
    try (InputStream probe = getAssets().open("game_manifest.txt")) { return true; }
    catch (IOException missing) { return false; }
  }
}
