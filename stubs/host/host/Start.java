// The host's part of a start: Robolectric stands in for the Android device. This launcher starts
// the activity that the manifest names as the launcher, as the device's launcher would, and writes
// a PNG of the screen that it shows to target/screen.png. Run it with the README's start command.
package host;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land-xhdpi")
public class Start {
  @Test
  public void start() throws Exception {
    Context device = RuntimeEnvironment.getApplication();
    // The release feed setting points at this machine's feed stand-in (see the README).
    device.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
        .putString("update_feed", System.getProperty("feed", "http://127.0.0.1:8000/latest.json")).apply();
    Intent launch = device.getPackageManager().getLaunchIntentForPackage(device.getPackageName());
    Class<? extends Activity> launcher =
        Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
    Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
    ShadowLooper.idleMainLooper();
    View screen = activity.getWindow().getDecorView();
    Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
    screen.draw(new Canvas(picture));
    try (OutputStream out = new FileOutputStream("target/screen.png")) {
      picture.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Started " + launcher.getName() + ": target/screen.png");
  }
}
