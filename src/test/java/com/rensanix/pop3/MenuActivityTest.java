/*
 * Tests the menu screen under Robolectric on an 800 x 400 landscape screen, starting it as a
 * launcher would and clicking its buttons by label through Fixtures. Before each test the update
 * check is marked as just made, so the menu starts no check of its own. Writing a crash file and a
 * 130-line log before the start makes the menu open on a crash report instead of its buttons. The
 * other tests check that each button opens its screen and finishes the menu, cycles the render
 * height, or builds an issue link with the device in it.
 */
package com.rensanix.pop3;

import static com.rensanix.pop3.Fixtures.button;
import static com.rensanix.pop3.Fixtures.click;
import static com.rensanix.pop3.Fixtures.context;
import static com.rensanix.pop3.Fixtures.settings;
import static com.rensanix.pop3.Fixtures.texts;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land-mdpi")
public class MenuActivityTest {
  @Before
  public void noUpdateCheck() {
    Fixtures.checkedNow();
  }

  private static MenuActivity start() {
    Context app = context();
    // The launch intent is the one a launcher sends; setup() takes the menu through create, start
    // and resume, so its buttons exist when the test clicks them.
    return Robolectric.buildActivity(MenuActivity.class,
        app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
  }

  private static File crash() throws Exception {
    File dir = context().getExternalFilesDir(null);
    File crash = new File(dir, "crash.txt");
    // The first line is padded with spaces and followed by an empty line, so the report test can
    // see both trimmed away.
    Files.write(crash.toPath(), Arrays.asList("  FATAL: null pointer  ", "", "at engine"));
    List<String> log = new ArrayList<>();
    for (int i = 1; i <= 130; i++) log.add("log line " + i);
    Files.write(new File(dir, "last_log.txt").toPath(), log, StandardCharsets.UTF_8);
    return crash;
  }

  /** Asserts that the menu opened the screen and finished itself. */
  private static Intent opened(MenuActivity menu, Class<?> screen) {
    // Takes the next start that the shadow recorded; with none it is null and the test fails on
    // it.
    Intent next = shadowOf(menu).getNextStartedActivity();
    assertEquals(screen.getName(), next.getComponent().getClassName());
    assertTrue(menu.isFinishing());
    return next;
  }

  @Test
  public void crashScreenReportsCopiesSharesAndContinues() throws Exception {
    File crash = crash();
    MenuActivity menu = start();
    assertTrue(texts(menu).contains("THE GAME CLOSED UNEXPECTEDLY"));
    // Once shown, the crash file is gone, so the next start opens on the plain menu.
    assertFalse(crash.exists());

    click(menu, "Copy report");
    String report = ((ClipboardManager) menu.getSystemService(Context.CLIPBOARD_SERVICE))
        .getPrimaryClip().getItemAt(0).getText().toString();
    assertTrue(report, report.contains("App 0.1.2, " + Build.MANUFACTURER + " " + Build.MODEL));
    assertTrue(report, report.contains("\nFATAL: null pointer\nat engine\n"));
    // The last 120 of 130 log lines: 11 to 130.
    assertTrue(report, report.contains("log (last lines):\nlog line 11\n"));
    assertTrue(report, report.endsWith("log line 130\n"));
    assertFalse(report, report.contains("log line 10\n"));
    click(menu, "Share report");
    Intent chooser = shadowOf(menu).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    // Share hands over the same text that Copy put on the clipboard, wrapped in a chooser.
    assertEquals(report, chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));

    click(menu, "Continue");
    assertNotNull(button(menu, "Play"));
    assertNull(button(menu, "Copy report"));
  }

  @Test
  public void backOnTheCrashScreenGoesToTheMenu() throws Exception {
    crash();
    MenuActivity menu = start();
    // Back on the crash screen swaps in the menu's buttons in the same activity instead of
    // finishing it.
    menu.onBackPressed();
    assertNotNull(button(menu, "Play"));
    assertFalse(menu.isFinishing());
  }

  @Test
  public void playOpensTheGame() throws Exception {
    MenuActivity menu = start();
    click(menu, "Play");
    opened(menu, GameActivity.class);
  }

  @Test
  @Config(qualifiers = "w640dp-h360dp-land-xxhdpi")
  public void resolutionCyclesTheHeightsThatTheScreenOffers() throws Exception {
    // A 1080 px short side offers 480, 540, 720, 900 and 1080.
    MenuActivity menu = start();
    // Five clicks pass each offered height once: 720 first and 540 last, so the cycle begins just
    // after 540 and wraps from 1080 to 480.
    int[] seen = new int[5];
    for (int i = 0; i < seen.length; i++) {
      click(menu, "Resolution");
      seen[i] = settings().getInt("render_height", 0);
    }
    assertArrayEquals(new int[] { 720, 900, 1080, 480, 540 }, seen);

    // A height that this screen doesn't offer falls back to the lowest.
    settings().edit().putInt("render_height", 1440).commit();
    // A fresh menu reads the stored 1440, finds it outside this screen's heights and goes to 480.
    click(start(), "Resolution");
    assertEquals(480, settings().getInt("render_height", 0));
  }

  @Test
  public void gameFilesOpensTheSetupToManage() throws Exception {
    MenuActivity menu = start();
    click(menu, "Game files");
    // The "manage" extra makes the game files screen go back to the menu on Continue or Back.
    assertTrue(opened(menu, SetupActivity.class).getBooleanExtra("manage", false));
  }

  @Test
  public void checkForUpdatesOpensTheUpdateScreen() throws Exception {
    MenuActivity menu = start();
    click(menu, "Check for updates");
    opened(menu, UpdateActivity.class);
  }

  @Test
  public void reportAProblemOpensTheIssuePageWithTheDevice() throws Exception {
    MenuActivity menu = start();
    click(menu, "Report a problem");
    Intent view = shadowOf(menu).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    Uri issue = view.getData();
    assertEquals("https://code.example/pop-sot-android/issues/new", issue.buildUpon().clearQuery().toString());
    // The body is percent-encoded: %20 a space, %3A a colon, %0A a newline, so it opens with a
    // bold heading and two blank lines for the user's words.
    assertTrue(issue.getEncodedQuery(), issue.getEncodedQuery().startsWith("body=**What%20happened%3A**%0A%0A%0A"));
    assertTrue(issue.getQueryParameter("body").contains("**Phone:** " + Build.MANUFACTURER + " " + Build.MODEL + "\n"));
    assertTrue(issue.getQueryParameter("body").endsWith("**App version:** 0.1.2\n"));
  }
}
