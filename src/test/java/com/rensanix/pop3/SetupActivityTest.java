/*
 * Robolectric tests of the game-file setup screen, reached from the menu's Game files button or
 * from Play when no game files are installed. Each test builds a zip in a temp file and hands it
 * to the screen as the document picker's result. It then checks what the screen shows, whether
 * SetupActivity reports the files as installed, and what is left in the app's folders. The setup
 * method runs before every test, so each test starts from the state that both Fixtures calls
 * leave.
 */
package com.rensanix.pop3;

import static com.rensanix.pop3.Fixtures.click;
import static com.rensanix.pop3.Fixtures.context;
import static com.rensanix.pop3.Fixtures.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land-mdpi")
public class SetupActivityTest {
  @Before
  public void supported() throws Exception {
    Fixtures.checkedNow();
    Fixtures.supportEXE();
  }

  /** The screen as the menu's Game files starts it. */
  private static SetupActivity manage() throws Exception {
    // The menu is built and clicked first so that SetupActivity gets the very intent the menu
    // starts, with whatever extras it adds; the Play test checks that the first-setup intent lacks
    // the "manage" extra.
    MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
    click(menu, "Game files");
    return Robolectric.buildActivity(SetupActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
  }

  /** A zip of a game folder that holds a file with the given name and bytes. */
  private static Uri zip(String name, byte[] bytes) throws Exception {
    // createTempFile picks a fresh name on each call, so one test can build several zips without
    // them clashing.
    File zip = File.createTempFile("game", ".zip");
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
      // Every entry sits under "Game/", so a good import is expected at gameDir/Game/readme.txt,
      // which the first test checks.
      out.putNextEntry(new ZipEntry("Game/"));
      out.putNextEntry(new ZipEntry("Game/readme.txt"));
      out.write("read me".getBytes(StandardCharsets.UTF_8));
      out.putNextEntry(new ZipEntry("Game/" + name));
      // Closing the stream at the end of the try block writes the zip's central directory; without
      // it the file could not be read back as a zip.
      out.write(bytes);
    }
    return Uri.fromFile(zip);
  }

  /** Imports through the picker, answered with the zip, and waits for the screen to say so. */
  private static void pick(Activity setup, Uri zip) throws Exception {
    click(setup, "Import game files");
    ShadowActivity screen = shadowOf(setup);
    Intent picker = screen.getNextStartedActivity();
    // Before answering, this checks that the button launched the system document picker.
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
    // A RESULT_OK with the zip's Uri as data stands for the user choosing that file.
    screen.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(zip));
    // The wait ends either when "Importing" leaves the screen or when the screen finishes, which
    // covers the first-setup case where a good import closes the screen instead of showing a
    // result.
    Fixtures.await(() -> setup.isFinishing() || !texts(setup).contains("Importing"));
  }

  @Test
  public void theSupportedExeInstalls() throws Exception {
    SetupActivity setup = manage();
    assertTrue(texts(setup).contains("The game files are not installed."));
    pick(setup, zip("game.exe", Fixtures.EXE));
    // Passing the screen's texts as the message shows what was on screen when the check fails.
    assertTrue(texts(setup), texts(setup).contains("installed: game.exe is the supported version"));
    assertTrue(SetupActivity.installed(context()));
    assertTrue(new File(SetupActivity.gameDir(context()), "Game/readme.txt").isFile());
  }

  @Test
  public void anotherVersionOrNoExeIsRefusedAndLeavesNothing() throws Exception {
    SetupActivity setup = manage();
    // Three refusals run on one screen: an exe with other bytes, a zip whose supported bytes sit
    // in a .txt, and a file that does not exist.
    pick(setup, zip("game.exe", "another version".getBytes(StandardCharsets.UTF_8)));
    assertTrue(texts(setup), texts(setup).contains("game.exe is another version of the game"));
    assertTrue(texts(setup).contains("The game files are not installed."));
    pick(setup, zip("game.txt", Fixtures.EXE));
    assertTrue(texts(setup), texts(setup).contains("That .zip holds no .exe"));
    pick(setup, Uri.fromFile(new File("no such file.zip")));
    assertTrue(texts(setup), texts(setup).contains("The file could not be read"));
    // After all three failures, neither the game folder nor an "import" folder under the external
    // files folder may exist.
    assertFalse(SetupActivity.gameDir(context()).exists());
    assertFalse(new File(context().getExternalFilesDir(null), "import").exists());
  }

  @Test
  public void cancellingThePickerChangesNothing() throws Exception {
    SetupActivity setup = manage();
    click(setup, "Import game files");
    ShadowActivity screen = shadowOf(setup);
    // A cancelled picker returns RESULT_CANCELED with null data.
    screen.receiveResult(screen.getNextStartedActivity(), Activity.RESULT_CANCELED, null);
    assertTrue(texts(setup).contains("The game files are not installed."));
    assertFalse(setup.isFinishing());
  }

  @Test
  public void backReturnsToTheMenu() throws Exception {
    SetupActivity setup = manage();
    setup.onBackPressed();
    assertEquals(MenuActivity.class.getName(), shadowOf(setup).getNextStartedActivity().getComponent().getClassName());
    assertTrue(setup.isFinishing());
  }

  @Test
  public void playWithoutGameFilesGoesThroughTheFirstSetupToTheGame() throws Exception {
    MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
    click(menu, "Play");
    GameActivity game = Robolectric.buildActivity(GameActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
    // With no game files, the game screen finishes at once and hands off to the setup screen.
    assertTrue(game.isFinishing());
    Intent first = shadowOf(game).getNextStartedActivity();
    assertEquals(SetupActivity.class.getName(), first.getComponent().getClassName());
    assertFalse(first.hasExtra("manage"));

    SetupActivity setup = Robolectric.buildActivity(SetupActivity.class, first).setup().get();
    // The first-setup screen has no Continue button; a good import alone moves on to GameActivity.
    assertNull(Fixtures.button(setup, "Continue"));
    pick(setup, zip("game.exe", Fixtures.EXE));
    assertTrue(setup.isFinishing());
    assertEquals(GameActivity.class.getName(), shadowOf(setup).getNextStartedActivity().getComponent().getClassName());
  }
}
