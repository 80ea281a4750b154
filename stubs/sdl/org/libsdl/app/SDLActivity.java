// Stand-in for SDL's Java activity, which no registry serves here. Written from the app's calls
// alone: it loads the engine stand-in (stubs/engine), makes a view group for the game picture and
// the app's views the content view, starts the engine's main entry with the arguments that the
// subclass gives, and shows the soft keyboard for showTextInput.
package org.libsdl.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

public class SDLActivity extends Activity {
  /** The activity on display, for the static calls. */
  protected static SDLActivity mSingleton;
  /** The game picture and, over it, the app's views. */
  protected static ViewGroup mLayout;
  /** The game picture; it also takes the soft keyboard's text. */
  protected static View mSurface;

  private Thread mSDLThread;

  @Override
  protected void onCreate(Bundle state) {
    super.onCreate(state);
    System.loadLibrary("main");
    mSingleton = this;
    mSurface = new View(this);
    mSurface.setBackgroundColor(Color.BLACK);
    mSurface.setFocusableInTouchMode(true);
    mLayout = new FrameLayout(this);
    mLayout.addView(mSurface);
    setContentView(mLayout);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // The engine starts once, when the screen first shows, on its own thread.
    if (mSDLThread != null || isFinishing()) return;
    String[] arguments = getArguments();
    mSDLThread = new Thread(() -> nativeRunMain(arguments), "SDLThread");
    mSDLThread.start();
  }

  /** The arguments of the engine's main entry. */
  protected String[] getArguments() {
    return new String[0];
  }

  /** Shows the soft keyboard for text typed into the game. */
  public static void showTextInput(int x, int y, int w, int h) {
    SDLActivity activity = mSingleton;
    activity.runOnUiThread(() -> {
      mSurface.requestFocus();
      ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
          .showSoftInput(mSurface, 0);
    });
  }

  private static native int nativeRunMain(String[] arguments);
}
