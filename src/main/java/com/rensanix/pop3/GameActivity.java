package com.rensanix.pop3;

import android.content.Context;
import android.content.Intent;
import android.hardware.input.InputManager;
import android.os.Bundle;
import android.view.InputDevice;
import android.view.ViewGroup;

import org.libsdl.app.SDLActivity;

/**
 * The game screen: SDL's activity runs the engine with the game folder and the render height, and
 * the touch controls are drawn over its picture. A connected game controller hides them.
 */
public class GameActivity extends SDLActivity implements InputManager.InputDeviceListener {
  private TouchOverlay mOverlay;
  private InputManager mInput;

  @Override
  protected void onCreate(Bundle state) {
    super.onCreate(state);
    // Without the supported game files the engine can't start: the game files screen comes first.
    if (!SetupActivity.installed(this)) {
      startActivity(new Intent(this, SetupActivity.class));
      finish();
      return;
    }
    mOverlay = new TouchOverlay(this);
    mLayout.addView(mOverlay, new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    // The knob goes over the overlay; placeKnob sizes it through these params.
    mLayout.addView(mOverlay.knob(), new ViewGroup.LayoutParams(0, 0));
    mInput = getSystemService(InputManager.class);
    mInput.registerInputDeviceListener(this, null);
    mOverlay.setControllerConnected(controllerConnected());
  }

  @Override
  protected void onDestroy() {
    if (mInput != null) mInput.unregisterInputDeviceListener(this);
    super.onDestroy();
  }

  /** The game folder and the render height that the menu's Resolution stores. */
  @Override
  protected String[] getArguments() {
    int height = getSharedPreferences("settings", MODE_PRIVATE).getInt("render_height", 540);
    return new String[] { "--data", SetupActivity.gameDir(this).getPath(), "--height", String.valueOf(height) };
  }

  @Override
  public void onInputDeviceAdded(int id) { mOverlay.setControllerConnected(controllerConnected()); }

  @Override
  public void onInputDeviceRemoved(int id) { mOverlay.setControllerConnected(controllerConnected()); }

  @Override
  public void onInputDeviceChanged(int id) {}

  /** True while a gamepad or joystick is connected. */
  private static boolean controllerConnected() {
    for (int id : InputDevice.getDeviceIds()) {
      InputDevice device = InputDevice.getDevice(id);
      if (device == null) continue;
      int sources = device.getSources();
      if ((sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
          || (sources & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK) return true;
    }
    return false;
  }

  /** Remembers, in the settings, that the game reached its menu. */
  static void reachedMenu(Context context) {
    context.getSharedPreferences("settings", MODE_PRIVATE).edit().putBoolean("reached_menu", true).apply();
  }
}
