package com.rensanix.pop3;

import static com.rensanix.pop3.Fixtures.context;
import static com.rensanix.pop3.Fixtures.idle;
import static com.rensanix.pop3.Fixtures.settings;
import static com.rensanix.pop3.Fixtures.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.hardware.input.InputManager;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The game screen as Play starts it, on an 800 x 400 screen: the layout unit is 400 / 9. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land-mdpi")
public class GameActivityTest {
  private static final float W = 800, H = 400, U = H / 9;

  private GameActivity mGame;
  private TouchOverlay mOverlay;
  /** The engine's calls since the last look. */
  private String mCalls = "";
  /** The engine's calls while the game screen started. */
  private String mStarted;

  @Before
  public void play() throws Exception {
    Fixtures.checkedNow();
    Fixtures.installGame();
    settings().edit().putInt("render_height", 720).commit();
    start();
  }

  /** Starts the game screen and waits until the engine ran its main entry and shows its menu. */
  private void start() throws Exception {
    Engine.take();
    mGame = Robolectric.buildActivity(GameActivity.class, new Intent(context(), GameActivity.class)).setup().get();
    mOverlay = views(mGame, TouchOverlay.class).get(0);
    Fixtures.await(() -> calls().contains("main "));
    idle(100);
    mStarted = sent();
  }

  private String calls() {
    mCalls += Engine.take();
    return mCalls;
  }

  /** The calls since the last look, and forgets them. */
  private String sent() {
    String sent = calls();
    mCalls = "";
    return sent;
  }

  private void touch(int action, float x, float y) {
    long now = SystemClock.uptimeMillis();
    MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
    mOverlay.dispatchTouchEvent(event);
    event.recycle();
  }

  /** A second finger goes down at x, y while the first stays at x0, y0. */
  private void secondFinger(float x0, float y0, float x, float y) {
    MotionEvent.PointerProperties[] ids = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
    MotionEvent.PointerCoords[] at = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
    ids[1].id = 1;
    at[0].x = x0;
    at[0].y = y0;
    at[1].x = x;
    at[1].y = y;
    long now = SystemClock.uptimeMillis();
    MotionEvent event = MotionEvent.obtain(now, now, MotionEvent.ACTION_POINTER_DOWN
        | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
    mOverlay.dispatchTouchEvent(event);
    event.recycle();
  }

  private void tap(float x, float y) {
    touch(MotionEvent.ACTION_DOWN, x, y);
    touch(MotionEvent.ACTION_UP, x, y);
    idle(150);
  }

  /** Taps a button at its default place, in the layout units that TouchOverlay uses. */
  private void tapButton(boolean right, float xu, float yu) {
    tap(right ? W - xu * U : xu * U, H - yu * U);
  }

  private void tapSelect() { tapButton(true, 0.95f, 1.3f); }

  /** Enter in the game's menu: the engine goes to play. */
  private void toPlay() {
    tapSelect();
    idle(100);
    assertTrue(sent().contains("key 40 down"));
  }

  /** Draws the overlay, which lays out the settings panel and the edit bar. */
  private void draw() {
    mOverlay.draw(new Canvas(Bitmap.createBitmap((int) W, (int) H, Bitmap.Config.ARGB_8888)));
  }

  private RectF box(String name, int index) throws Exception {
    Field field = TouchOverlay.class.getDeclaredField(name);
    field.setAccessible(true);
    Object box = field.get(mOverlay);
    return box instanceof RectF[] ? ((RectF[]) box)[index] : (RectF) box;
  }

  private void tapBox(String name) throws Exception { tapBox(name, 0); }

  private void tapBox(String name, int index) throws Exception {
    draw();
    RectF box = box(name, index);
    tap(box.centerX(), box.centerY());
  }

  private void openSettings() { tapButton(false, 2.0f, 8.15f); }

  private static SharedPreferences controls() {
    return context().getSharedPreferences("touch_layout", Context.MODE_PRIVATE);
  }

  @Test
  public void engineStartsWithTheGameFolderAndHeightUnderTheControls() {
    assertTrue(mStarted, mStarted.contains("main --data " + SetupActivity.gameDir(context()).getPath() + " --height 720\n"));
    ViewGroup layout = (ViewGroup) mOverlay.getParent();
    View knob = mOverlay.knob();
    assertTrue(mOverlay.isAttachedToWindow());
    assertSame(layout, knob.getParent());
    assertEquals(layout.indexOfChild(mOverlay) + 1, layout.indexOfChild(knob));
    assertNotNull(knob.getLayoutParams());
    assertEquals(W, mOverlay.getWidth(), 0);
  }

  @Test
  public void controlsFollowThePhaseAndTheMenuIsRemembered() {
    assertTrue(settings().getBoolean("reached_menu", false));
    // The menu's Select sends Enter; the engine goes to play, where Jump sends Space.
    toPlay();
    tapButton(true, 1.65f, 1.65f);
    assertTrue(mCalls, sent().contains("key 44 down"));
    // Pause sends Escape: the menu's layout is back.
    tapButton(false, 0.85f, 8.15f);
    idle(100);
    tapSelect();
    assertTrue(sent().contains("key 40 down"));
  }

  @Test
  public void aQuickTapIsHeldForTheMinimumHold() {
    float x = W - 0.95f * U, y = H - 2.65f * U; // the menu's Back sends Escape (41)
    touch(MotionEvent.ACTION_DOWN, x, y);
    touch(MotionEvent.ACTION_UP, x, y);
    assertEquals("key 41 down\n", sent());
    idle(60);
    assertEquals("", sent());
    idle(50);
    assertEquals("key 41 up\n", sent());
  }

  @Test
  public void aHeldKeyGoesUpWhenTheSettingsOrAnotherLayoutTakeOver() throws Exception {
    toPlay();
    float x = W - 1.65f * U, y = H - 1.65f * U; // Jump sends Space (44)
    touch(MotionEvent.ACTION_DOWN, x, y);
    secondFinger(x, y, 2.0f * U, H - 8.15f * U); // the settings button
    assertTrue(mCalls, sent().contains("key 44 up"));
    tapBox("mSetClose");
    touch(MotionEvent.ACTION_DOWN, x, y);
    secondFinger(x, y, 0.85f * U, H - 8.15f * U); // Pause: the engine goes back to its menu
    idle(300);
    assertTrue(mCalls, sent().contains("key 44 up"));
  }

  @Test
  public void theStickPressesAndReleasesWasdInPlay() {
    toPlay();
    float x = 160, y = 240, far = U; // the stick's ring is 1.4 U
    float[][] pushes = { { 0, -far }, { -far, 0 }, { 0, far }, { far, 0 } };
    int[] keys = { 26, 4, 22, 7 };
    for (int i = 0; i < 4; i++) {
      touch(MotionEvent.ACTION_DOWN, x, y);
      touch(MotionEvent.ACTION_MOVE, x + pushes[i][0], y + pushes[i][1]);
      assertEquals("key " + keys[i] + " down\n", sent());
      touch(MotionEvent.ACTION_UP, x + pushes[i][0], y + pushes[i][1]);
      assertEquals("key " + keys[i] + " up\n", sent());
    }
  }

  @Test
  public void theTouchpadTapsAndMovesTheMouseInTheMenus() {
    tap(400, 200);
    assertEquals("menu tap 0.500 0.500\n", sent());
    touch(MotionEvent.ACTION_DOWN, 400, 200);
    touch(MotionEvent.ACTION_MOVE, 500, 250);
    touch(MotionEvent.ACTION_UP, 500, 250);
    // 0.9 mouse counts a dp in the menus, with no tap at the end of a drag.
    assertTrue(sent().matches("mouse -1 (89|90) (44|45)\n"));
  }

  @Test
  public void theSettingsPanelChangesAndKeepsTheControls() throws Exception {
    toPlay();
    openSettings();
    tapBox("mSetClassic");
    tapBox("mSetDrag");
    tapBox("mSetCamSpeed", 2);
    draw();
    RectF slider = box("mSetOpacity", 0);
    tap(slider.left, slider.centerY());
    tapBox("mSetFps");
    assertTrue(sent().contains("fps on"));
    tapBox("mSetClose");
    assertEquals(60, TouchOverlay.nativeFps());

    SharedPreferences controls = controls();
    assertTrue(controls.getBoolean("classic", false));
    assertFalse(controls.getBoolean("invert_x", true));
    assertEquals(2, controls.getInt("cam_speed", 1));
    assertEquals(0.15f, controls.getFloat("opacity", 1f), 0.001f);
    assertTrue(controls.getBoolean("show_fps", false));

    // Turning the head at the fast speed: a 50 dp drag right moves the mouse 80 counts right.
    touch(MotionEvent.ACTION_DOWN, 500, 200);
    touch(MotionEvent.ACTION_MOVE, 550, 200);
    touch(MotionEvent.ACTION_UP, 550, 200);
    assertTrue(mCalls, sent().matches("(?s).*mouse -1 (79|80) 0\n.*"));

    // A new game screen keeps the classic controller: its cross button holds pad bit A.
    start();
    float x = W - 2.2f * U, y = H - 1.3f * U;
    touch(MotionEvent.ACTION_DOWN, x, y);
    assertTrue(sent().contains("pad 1 0 0"));
  }

  @Test
  public void editModeMovesButtonsThatStayUntilReset() throws Exception {
    float x = W - 0.95f * U, y = H - 1.3f * U; // Select in the menu's layout
    openSettings();
    tapBox("mSetEdit");
    touch(MotionEvent.ACTION_DOWN, x, y);
    touch(MotionEvent.ACTION_MOVE, x - 300, y - 150);
    touch(MotionEvent.ACTION_UP, x - 300, y - 150);
    tapBox("mEditDone");
    sent();

    start();
    tap(x, y);
    assertFalse(mCalls, sent().contains("key 40"));
    tap(x - 300, y - 150);
    assertTrue(sent().contains("key 40 down"));
    // Back in the menu, Reset layout brings Select back to its place.
    tapButton(false, 0.85f, 8.15f);
    idle(100);
    openSettings();
    tapBox("mSetEdit");
    tapBox("mEditReset");
    tapBox("mEditDone");
    sent();
    tap(x, y);
    assertTrue(sent().contains("key 40 down"));
  }

  @Test
  public void theKeyboardButtonShowsAndHidesTheKeyboard() {
    InputMethodManager keyboard = (InputMethodManager) mGame.getSystemService(Context.INPUT_METHOD_SERVICE);
    tapButton(false, 0.85f, 6.95f);
    assertTrue(shadowOf(keyboard).isSoftInputVisible());
    tapButton(false, 0.85f, 6.95f);
    assertFalse(shadowOf(keyboard).isSoftInputVisible());
  }

  @Test
  public void aControllerHidesTheControlsUntilATouch() {
    InputDevice pad = new InputDevice.Builder().setId(7).setName("pad")
        .setSources(InputDevice.SOURCE_GAMEPAD).build();
    shadowOf(mGame.getSystemService(InputManager.class)).addInputDevice(pad);
    mGame.onInputDeviceAdded(7);
    tapSelect();
    assertFalse(mCalls, sent().contains("key 40"));
    tapSelect();
    assertTrue(sent().contains("key 40 down"));
  }
}
