/*
 * Robolectric tests of the update check against a JSON release feed. Each test serves the feed
 * from an HttpServer on a free local port and writes its address into the "update_feed" setting.
 * It then opens UpdateActivity and waits until "Checking" leaves the screen before reading the
 * result. The tests also call the static due, check and newer methods directly and check the
 * menu's note about a newer release. The app version these tests expect is 0.1.2.
 */
package com.rensanix.pop3;

import static com.rensanix.pop3.Fixtures.click;
import static com.rensanix.pop3.Fixtures.context;
import static com.rensanix.pop3.Fixtures.settings;
import static com.rensanix.pop3.Fixtures.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The update checks against a release feed served on this machine. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land-mdpi")
public class UpdateActivityTest {
  /**
   * Set by serve and stopped after each test; it stays null in tests that never serve a feed.
   */
  private HttpServer mFeed;

  /** Serves a release feed with the version, and points the app's setting at it. */
  private void serve(String version) throws Exception {
    byte[] body = ("{\"version\": \"" + version + "\", \"url\": \"https://code.example/releases/" + version + "\"}")
        .getBytes(StandardCharsets.UTF_8);
    // Port 0 lets the system pick a free port; the line that writes the setting reads the real
    // port back from getAddress.
    mFeed = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    mFeed.createContext("/latest.json", exchange -> {
      // The body is built up front, so its exact length can go into the response headers.
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    });
    mFeed.start();
    // commit writes at once, so the setting is in place before the activity starts its check.
    settings().edit().putString("update_feed", "http://127.0.0.1:" + mFeed.getAddress().getPort() + "/latest.json").commit();
  }

  @After
  public void stop() {
    if (mFeed != null) mFeed.stop(0);
  }

  private static UpdateActivity open() throws Exception {
    UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class).setup().get();
    // Returns only after the first check has finished, whether it succeeded or failed.
    Fixtures.await(() -> !texts(update).contains("Checking"));
    return update;
  }

  @Test
  public void aNewerVersionIsShownWithItsAddress() throws Exception {
    serve("v0.1.10");
    UpdateActivity update = open();
    // The versions are compared as numbers: v0.1.10 against 0.1.2 gives 10 > 2 in the third part,
    // so it counts as newer even though the string "0.1.10" sorts before "0.1.2".
    assertTrue(texts(update), texts(update).contains("Version v0.1.10 is available. You have 0.1.2."));
    click(update, "Get version v0.1.10");
    Intent get = shadowOf(update).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, get.getAction());
    // The button opens the release address from the feed with ACTION_VIEW.
    assertEquals("https://code.example/releases/v0.1.10", get.getDataString());
  }

  @Test
  public void theSameVersionIsUpToDateAndBackGoesToTheMenu() throws Exception {
    serve("0.1.2");
    UpdateActivity update = open();
    assertTrue(texts(update), texts(update).contains("The app is up to date: version 0.1.2."));
    click(update, "Back");
    assertEquals(MenuActivity.class.getName(), shadowOf(update).getNextStartedActivity().getComponent().getClassName());
    assertTrue(update.isFinishing());
  }

  @Test
  public void aFeedThatIsDownFailsAndCanBeTriedAgain() throws Exception {
    int closed;
    // Binding port 0 and then closing the socket yields a port that nothing listens on, so the
    // check fails to connect.
    try (ServerSocket socket = new ServerSocket(0)) { closed = socket.getLocalPort(); }
    settings().edit().putString("update_feed", "http://127.0.0.1:" + closed + "/latest.json").commit();
    UpdateActivity update = open();
    assertTrue(texts(update), texts(update).contains("The check failed"));
    // A failed check leaves the check due, so it will be tried again.
    assertTrue(UpdateActivity.due(context()));

    serve("0.1.3");
    click(update, "Try again");
    Fixtures.await(() -> !texts(update).contains("Checking"));
    assertTrue(texts(update), texts(update).contains("Version 0.1.3 is available"));
  }

  @Test
  public void aCheckIsDueOnceADay() throws Exception {
    serve("0.1.2");
    assertTrue(UpdateActivity.due(context()));
    UpdateActivity.check(context());
    assertFalse(UpdateActivity.due(context()));
    // update_checked is moved 25 hours back, past one day, so the check is due again.
    settings().edit().putLong("update_checked", System.currentTimeMillis() - 25 * 60 * 60 * 1000L).commit();
    assertTrue(UpdateActivity.due(context()));
  }

  @Test
  public void versionsCompareAsNumbersPartByPart() {
    assertTrue(UpdateActivity.newer("0.1.10", "0.1.9"));
    // The leading "v" is dropped; then 0 equals 0 and 2 is greater than 1.
    assertTrue(UpdateActivity.newer("v0.2", "0.1.9"));
    // An extra part makes a version newer when all the earlier parts are equal.
    assertTrue(UpdateActivity.newer("0.1.2.1", "0.1.2"));
    assertFalse(UpdateActivity.newer("v0.1.2", "0.1.2"));
    assertFalse(UpdateActivity.newer("0.1.9", "0.1.10"));
  }

  @Test
  public void theMenuShowsTheGoldNoteOfANewerRelease() throws Exception {
    serve("0.1.3");
    // MenuActivity keeps its check state in static fields that outlive an activity, so the test
    // resets them by reflection to make the menu check again; sUpdate is cleared in the finally
    // block so later menus do not show the note.
    Field checked = MenuActivity.class.getDeclaredField("sChecked");
    Field found = MenuActivity.class.getDeclaredField("sUpdate");
    checked.setAccessible(true);
    found.setAccessible(true);
    checked.set(null, false);
    found.set(null, null);
    try {
      Activity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
      Fixtures.await(() -> texts(menu).contains("Version 0.1.3 is available: tap Check for updates"));
      // The menu's own check records when it ran, so no further check is due.
      assertFalse(UpdateActivity.due(context()));
    } finally {
      found.set(null, null);
    }
  }
}
