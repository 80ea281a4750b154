package com.rensanix.pop3;

import static java.util.concurrent.TimeUnit.MILLISECONDS;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** What the tests share: settings, game files, and the views on a screen. */
final class Fixtures {
  /** The .exe that the tests install; the tests take its SHA-256 as the supported one. */
  static final byte[] EXE = "the supported game".getBytes(StandardCharsets.UTF_8);

  private Fixtures() {}

  static Context context() { return RuntimeEnvironment.getApplication(); }

  static SharedPreferences settings() {
    return context().getSharedPreferences("settings", Context.MODE_PRIVATE);
  }

  /** Marks an update check as made just now, so that the menu makes none. */
  static void checkedNow() {
    settings().edit().putLong("update_checked", System.currentTimeMillis()).commit();
  }

  /** Makes EXE the supported .exe. */
  static void supportEXE() throws Exception {
    StringBuilder hex = new StringBuilder();
    for (byte b : MessageDigest.getInstance("SHA-256").digest(EXE)) hex.append(String.format("%02x", b));
    SetupActivity.sExeSha256 = hex.substring(0, 16);
  }

  /** Puts the supported .exe in the game folder. */
  static void installGame() throws Exception {
    supportEXE();
    File dir = SetupActivity.gameDir(context());
    dir.mkdirs();
    Files.write(new File(dir, "game.exe").toPath(), EXE);
  }

  /** Runs the main looper for the given time. */
  static void idle(long ms) { ShadowLooper.idleMainLooper(ms, MILLISECONDS); }

  /** Runs the main looper until the condition holds, for at most ten seconds. */
  static void await(BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
      Thread.sleep(10);
      ShadowLooper.idleMainLooper();
    }
    if (!condition.getAsBoolean()) throw new AssertionError("timed out");
  }

  /** Every view of a kind on the activity's screen. */
  static <T extends View> List<T> views(Activity activity, Class<T> kind) {
    List<T> found = new ArrayList<>();
    collect(activity.getWindow().getDecorView(), kind, found);
    return found;
  }

  private static <T extends View> void collect(View view, Class<T> kind, List<T> found) {
    if (kind.isInstance(view)) found.add(kind.cast(view));
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), kind, found);
    }
  }

  /** The texts on the screen, one a line. */
  static String texts(Activity activity) {
    StringBuilder all = new StringBuilder();
    for (TextView text : views(activity, TextView.class)) all.append(text.getText()).append('\n');
    return all.toString();
  }

  /** The menu button with the label, or null. */
  static Ui.MenuButton button(Activity activity, String label) throws Exception {
    Field name = Ui.MenuButton.class.getDeclaredField("mLabel");
    name.setAccessible(true);
    for (Ui.MenuButton button : views(activity, Ui.MenuButton.class)) {
      if (name.get(button).equals(label.toUpperCase(Locale.US))) return button;
    }
    return null;
  }

  static void click(Activity activity, String label) throws Exception {
    Ui.MenuButton button = button(activity, label);
    if (button == null) throw new AssertionError("no button " + label + " in\n" + texts(activity));
    button.performClick();
    ShadowLooper.idleMainLooper();
  }
}
