package com.rensanix.pop3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.LinearLayout;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The game files screen: shows whether the game files are installed and whether their .exe is the
 * supported one, and imports them from a .zip of the installed game's folder. With "manage" (from
 * the menu) it returns to the menu; in the first setup a successful import goes on to the game.
 */
public class SetupActivity extends Activity {
  private static final int PICK = 1;

  /** Start of the supported .exe's SHA-256 in hex; the tests point it at their own .exe. */
  static String sExeSha256 = BuildConfig.EXE_SHA256;

  private boolean mManage;
  private LinearLayout mRoot;

  @Override
  protected void onCreate(Bundle state) {
    super.onCreate(state);
    mManage = getIntent().getBooleanExtra("manage", false);
    mRoot = Ui.page(this);
    show(null);
  }

  /** The game folder, in the app's external files folder. */
  static File gameDir(Context context) {
    return new File(context.getExternalFilesDir(null), "game");
  }

  /** True when the game folder holds the supported .exe. */
  static boolean installed(Context context) {
    return supported(exes(gameDir(context))) != null;
  }

  /** Every .exe below a folder. */
  private static List<File> exes(File dir) {
    List<File> exes = new ArrayList<>();
    File[] files = dir.listFiles();
    if (files != null) for (File file : files) {
      if (file.isDirectory()) exes.addAll(exes(file));
      else if (file.getName().toLowerCase(Locale.US).endsWith(".exe")) exes.add(file);
    }
    return exes;
  }

  /** The supported .exe among them, or null. */
  private static File supported(List<File> exes) {
    for (File exe : exes) if (supported(exe)) return exe;
    return null;
  }

  /** True when the file's SHA-256 starts with the supported one; false when it can't be read. */
  private static boolean supported(File exe) {
    try (InputStream in = new FileInputStream(exe)) {
      MessageDigest sha = MessageDigest.getInstance("SHA-256");
      byte[] buffer = new byte[1 << 16];
      for (int n; (n = in.read(buffer)) > 0;) sha.update(buffer, 0, n);
      StringBuilder hex = new StringBuilder();
      for (byte b : sha.digest()) hex.append(String.format(Locale.US, "%02x", b));
      return hex.toString().startsWith(sExeSha256);
    } catch (IOException | NoSuchAlgorithmException e) {
      return false;
    }
  }

  /** (Re)builds the screen with the installed state and, after a failed import, what went wrong. */
  private void show(String problem) {
    Ui.clear(mRoot);
    Ui.heading(mRoot, "Game files");
    List<File> exes = exes(gameDir(this));
    File exe = supported(exes);
    String state = exes.isEmpty() ? "The game files are not installed."
        : exe != null ? "The game files are installed: " + exe.getName() + " is the supported version."
        : "The game files are installed, but " + exes.get(0).getName() + " is not the supported version.";
    Ui.text(mRoot, state, 16, Ui.WHITE);
    if (problem != null) Ui.text(mRoot, problem, 15, Ui.GOLD_LIGHT);
    Ui.text(mRoot, "Import a .zip of the folder where the game is installed on your PC.", 14, Ui.SOFT);
    Ui.button(mRoot, "Import game files", v -> {
      Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
          .setType("application/zip");
      startActivityForResult(pick, PICK);
    });
    if (mManage) Ui.button(mRoot, "Continue", true, v -> onBackPressed());
  }

  @Override
  protected void onActivityResult(int request, int result, Intent data) {
    // A cancelled pick changes nothing.
    if (request != PICK || result != RESULT_OK || data == null || data.getData() == null) return;
    Uri zip = data.getData();
    Ui.clear(mRoot);
    Ui.heading(mRoot, "Game files");
    Ui.text(mRoot, "Importing the game files...", 16, Ui.WHITE);
    new Thread(() -> {
      String problem = importZip(zip);
      runOnUiThread(() -> {
        if (problem == null && !mManage) {
          startActivity(new Intent(this, GameActivity.class));
          finish();
        } else {
          show(problem);
        }
      });
    }, "import").start();
  }

  /** Unpacks the zip beside the game folder and puts it in place only when it holds the supported
   *  .exe. @return what went wrong, or null */
  private String importZip(Uri zip) {
    File game = gameDir(this);
    File unpacked = new File(game.getParentFile(), "import");
    delete(unpacked);
    try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(getContentResolver().openInputStream(zip)))) {
      for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
        if (entry.isDirectory()) continue;
        File out = new File(unpacked, entry.getName());
        out.getParentFile().mkdirs();
        Files.copy(in, out.toPath());
      }
    } catch (IOException | RuntimeException e) {
      delete(unpacked);
      return "The file could not be read: pick a .zip of the game's folder.";
    }
    List<File> exes = exes(unpacked);
    String problem = exes.isEmpty() ? "That .zip holds no .exe: pick a .zip of the game's installed folder."
        : supported(exes) == null ? exes.get(0).getName() + " is another version of the game, which this app does not support."
        : null;
    if (problem == null) {
      delete(game);
      if (!unpacked.renameTo(game)) problem = "The game files could not be put in place.";
    }
    delete(unpacked);
    return problem;
  }

  /** Deletes a file or a folder with all it holds. */
  private static void delete(File file) {
    File[] files = file.listFiles();
    if (files != null) for (File child : files) delete(child);
    file.delete();
  }

  @Override
  public void onBackPressed() {
    // From the menu, Back returns to it; the menu finished itself when it opened this screen.
    if (mManage) startActivity(new Intent(this, MenuActivity.class));
    finish();
  }
}
