/*
 * Draws the touch controls over the game and turns the player's fingers into pad, key and mouse
 * input for the native side. A loop every 80 ms reads the game phase and picks one of nine button
 * layouts, or the fixed pad layout when that setting is on. Touches go in a set order: first to a
 * button, then to a floating stick on the left, then to a touchpad area that moves the mouse. send
 * merges held buttons, toggles and the stick into one pad state and sends it only when it changes.
 * Settings and edit modes take over all touches while open, and button positions and options are
 * stored in shared preferences.
 */
package com.rensanix.pop3;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.libsdl.app.SDLActivity;

/**
 * Touch controls drawn over the game: buttons that follow the game phase,
 * a virtual stick on the left and a touchpad area that drives the mouse.
 * Buttons and stick are sent to the native side as a pad state, keys as
 * USB HID usage ids.
 */
public class TouchOverlay extends View {
    private static final boolean RELATIVE_MOUSE = true;
    // Mouse counts per game pixel when placing the cursor
    private static final float MOUSE_PER_PIXEL = 0.78125f;
    // Mouse counts per dp dragged in the menus
    private static final float MENU_MOUSE_PER_DP = 0.9f;
    /**
     * Display density in pixels per dp. The touchpad slop, stroke widths and the menu drag rate
     * are all scaled by it.
     */
    private final float mDp;
    /**
     * Layout unit in pixels, set in onSizeChanged to a ninth of the shorter side. Button offsets
     * and radii are multiples of it, and it starts at 1 so that arithmetic run before the first
     * size is finite.
     */
    private float mU = 1f;

    /**
     * The stick centre is wherever the stick finger first touched, so the stick floats. The radius
     * is 1.4 units.
     */
    private float mStickCx, mStickCy, mStickRadius;

    /**
     * One round button. xu, yu and ru are the fixed defaults in layout units, and x, y and r are
     * the current pixel placement. bits is the pad mask it adds while held, and flags holds the F_
     * behaviours.
     */
    static final class Btn {
        final String id;
        final String label;
        final int icon;
        final int bits;
        final int flags;
        final boolean right;
        /**
         * xu counts from the right edge when right is set and from the left edge otherwise, and yu
         * always counts up from the bottom edge.
         */
        final float xu, yu, ru;
        /**
         * Pixel values, overwritten by place and placeGlobal on every resize and by dragging or
         * pinching in edit mode.
         */
        float x, y, r;
        int key, mouse; // key sent through nativeKey, and mouse button (0 none, 1 or 2)
        boolean on; // toggle buttons keep their state until tapped again

        Btn(String id, String label, int icon, int bits, int flags, boolean right, float xu, float yu, float ru) {
            this.id = id;
            this.label = label;
            this.icon = icon;
            this.bits = bits;
            this.flags = flags;
            this.right = right;
            this.xu = xu;
            this.yu = yu;
            this.ru = ru;
        }

        /**
         * Accepts touches slightly outside the drawn circle, since the squared radius is
         * multiplied by 1.35. That gives about 1.16 r, so a button of radius 60 px takes touches
         * up to about 69.7 px from its centre.
         */
        boolean hit(float px, float py) {
            float dx = px - x, dy = py - y;
            return dx * dx + dy * dy <= r * r * 1.35f;
        }
    }

    /**
     * The flags are single bits combined with OR. press handles settings, Escape, keyboard and
     * toggle first and returns early for each, so those buttons never enter the held map.
     */
    static final int F_TOGGLE = 1;     // tap flips the on state
    static final int F_SHOT = 2;       // pressing it in batting marks the shot as played
    static final int F_DELIVERY = 4;   // carried by the eight number buttons of Bowling: choose
    static final int F_SETTINGS = 8;   // opens the settings panel
    static final int F_ESCAPE = 16;    // taps Escape
    static final int F_FIELD_OPEN = 32; // opens the field view from bowling: choose
    static final int F_FIELD_CLOSE = 64; // leaves the field view
    static final int F_MOVE_LEFT = 128; // in batting: pushes the stick left
    static final int F_MOVE_RIGHT = 256; // in batting: pushes the stick right
    static final int F_KEYBOARD = 512;  // toggles the on-screen text keyboard

    // Icons drawn by drawIcon
    static final int I_CHECK = 1;
    static final int I_BACK = 2;
    static final int I_BAT = 3;
    static final int I_LOFT = 4;
    static final int I_RUN = 5;
    static final int I_HAND = 6;
    static final int I_DIVE = 7;
    static final int I_SIDE = 8;
    static final int I_FIELD = 9;
    static final int I_LOCK = 10;
    static final int I_TARGET = 11;
    static final int I_FAKE = 12;
    static final int I_UP = 13;
    static final int I_DOWN = 14;
    static final int I_DIRECT = 15;
    static final int I_SKIP = 16;
    static final int I_PAUSE = 17;
    static final int I_GEAR = 18;
    static final int I_NUMBER = 19;
    static final int I_CROSS = 20;
    static final int I_CIRCLE = 21;
    static final int I_SQUARE = 22;
    static final int I_TRIANGLE = 23;
    static final int I_LEFT = 24;
    static final int I_RIGHT = 25;
    static final int I_JUMP = 26;
    static final int I_SWORD = 27;
    static final int I_WALLRUN = 28;
    static final int I_DAGGER = 29;
    static final int I_SANDS = 30;
    static final int I_CAMERA = 31;
    static final int I_EYE = 32;
    static final int I_KEYBOARD = 33;
    static final int I_MAP = 34;

    /** USB HID usage id of Escape */
    private static final int KEY_ESCAPE = 41;

    private static final int HID_ENTER = 40;
    private static final int HID_TAB = 43;
    private static final int HID_SPACE = 44;
    private static final int HID_C = 0x06;
    private static final int HID_F = 0x09;
    private static final int HID_E = 0x08;
    private static final int HID_R = 0x15;
    private static final int HID_X = 0x1B;

    // Keys pressed by the stick per layout; order = up, left, down, right
    private static final int[][] STICK_KEYS = {
            {26, 4, 22, 7}, // W, A, S, D
            null, null, null, null, null, null, null, null};
    // Which layouts have the stick, and which a touchpad for the mouse
    private static final boolean[] HAS_STICK = {true, true, false, false, true, true, false, false, true};
    /**
     * Indexed by layout. Only layouts 0 and 2 get a touchpad here, and for the pad layout
     * hasTouchpad decides by the game phase instead.
     */
    private static final boolean[] HAS_TOUCHPAD = {true, false, true, false, false, false, false, false, false};
    /**
     * Stick movement below a fifth of the radius sends a centred stick. With a radius of 168 px,
     * anything under 33.6 px from the centre counts as no input.
     */
    private static final float STICK_DEADZONE = 0.20f;

    // Bits of the button mask sent through nativeTouchPad
    private static final int A = 0, B = 1, X = 2, Y = 3, LB = 4, RB = 5, LT = 6, RT = 7;
    /**
     * These are bit positions in the pad mask, not masks. rightButton and leftButton shift them,
     * so Y = 3 becomes 8 and DUP = 12 becomes 4096.
     */
    private static final int DUP = 12, DDOWN = 13, DLEFT = 14, DRIGHT = 15;
    /**
     * Layout indices select a row of mLayouts and an entry of LAYOUT_NAMES, HAS_STICK,
     * HAS_TOUCHPAD and STICK_KEYS. The order of the arrays in buildLayouts has to match these
     * numbers.
     */
    static final int L_MENU = 0;
    static final int L_BAT = 1;
    static final int L_RUN = 2;
    static final int L_CHOOSE = 3;
    static final int L_AIM = 4;
    static final int L_FIELD = 5;
    static final int L_SCENE = 6;
    static final int L_FIELDSET = 7;
    /**
     * L_PAD is the classic controller layout. L_N is the number of layouts.
     */
    static final int L_PAD = 8;
    /**
     * Every per-layout table above holds exactly this many entries, and onSizeChanged places
     * layouts 0 to L_N - 1.
     */
    static final int L_N = 9;
    static final String[] LAYOUT_NAMES = {"Two Thrones", "Batting", "Menus",
            "Bowling: choose", "Bowling: aim", "Fielding", "Cut-scene",
            "Bowling: field", "Classic controller"};
    private static final String[] CAM_SPEED_NAMES = {"Slow", "Normal", "Fast"};
    /**
     * Multiplier applied to touchpad drags in game, picked by mCamSpeed, which is stored as
     * cam_speed and defaults to 1 (Normal).
     */
    private static final float[] CAM_SPEED = {0.6f, 1.0f, 1.6f};
    private static final String[] ASPECT_NAMES = {"4:3", "Stretch", "Widescreen"};
    private static final int[] ASPECT_ORDER = {2, 1, 0};
    /**
     * setOpacity maps the slider onto MIN_OPACITY plus a 0.85 span, and drawSettings inverts the
     * mapping, so the two have to change together.
     */
    private static final float MIN_OPACITY = 0.15f;

    /**
     * Built per instance because each Btn carries mutable placement and on state.
     */
    private final Btn[][] mLayouts = buildLayouts();

    /**
     * A negative bit gives an empty mask, for buttons that act only through their flags, such as
     * the batting move buttons.
     */
    private static Btn rightButton(String id, String label, int icon, int bit, int flags,
            float xu, float yu, float ru) {
        return new Btn(id, label, icon, bit < 0 ? 0 : 1 << bit, flags, true, xu, yu, ru);
    }

    private static Btn leftButton(String id, String label, int icon, int bit, int flags,
            float xu, float yu, float ru) {
        return new Btn(id, label, icon, bit < 0 ? 0 : 1 << bit, flags, false, xu, yu, ru);
    }

    /**
     * Key buttons carry no pad bits. key is a HID usage id sent through nativeKey, and mouse picks
     * the first (1) or second (2) mouse button.
     */
    private static Btn keyButton(String id, String label, int icon, int key, int mouse,
            boolean right, float xu, float yu, float ru) {
        Btn b = new Btn(id, label, icon, 0, 0, right, xu, yu, ru);
        b.key = key;
        b.mouse = mouse;
        return b;
    }

    /**
     * The skip button also sets the A bit while held. Because its icon is I_SKIP, press calls
     * nativeSkipMovie on top of that.
     */
    private static Btn skipButton() {
        return new Btn("skip", "Skip", I_SKIP, 1 << A, 0, true, 1.45f, 1.45f, 0.58f);
    }

    // === Buttons of each layout
    private static Btn[][] buildLayouts() {
        // Rows follow the L_ numbering: 0 keys and mouse, 1 batting, 2 menus, 3 choose, 4 aim, 5
        // fielding, 6 cut-scene, 7 field view and 8 pad.
        return new Btn[][]{
                // Two Thrones: keys and mouse buttons
                {keyButton("jump", "Jump", I_JUMP, HID_SPACE, 0, true, 1.65f, 1.65f, 0.85f),
                        keyButton("attack", "Attack", I_SWORD, 0, 1, true, 3.55f, 1.35f, 0.62f),
                        keyButton("wall", "Wall/Block", I_WALLRUN, 0, 2, true, 1.5f, 3.75f, 0.62f),
                        keyButton("kill", "Speed kill", I_DAGGER, HID_E, 0, true, 3.25f, 3.3f, 0.50f),
                        keyButton("down", "Down", I_DOWN, HID_C, 0, true, 5f, 1.2f, 0.45f),
                        keyButton("rewind", "Rewind", I_SANDS, HID_R, 0, true, 1.25f, 5.45f, 0.5f),
                        keyButton("cam", "Camera", I_CAMERA, HID_X, 0, true, 2.6f, 5.6f, 0.4f),
                        keyButton("look", "Look", I_EYE, HID_F, 0, true, 3.85f, 5.6f, 0.4f),
                        keyButton("enter", "Enter", I_CHECK, HID_ENTER, 0, true, 1f, 8.15f, 0.42f)
                },
                // Batting
                {rightButton("shot", "Shot", I_BAT, Y, F_SHOT, 1.6f, 1.6f, 0.80f),
                        rightButton("charge", "Charge", I_RUN, B, F_SHOT, 1.55f, 3.55f, 0.55f),
                        rightButton("leave", "Leave", I_HAND, X, 0, 3.3f, 1.45f, 0.55f),
                        rightButton("shot2", "Shot 2", I_BAT, A, F_SHOT, 3.2f, 3.2f, 0.45f),
                        leftButton("loft", "Loft", I_LOFT, LB, F_TOGGLE, 1.35f, 5.1f, 0.58f),
                        rightButton("mleft", "Left", I_LEFT, -1, F_MOVE_LEFT, 2.5f, 5.4f, 0.55f),
                        rightButton("mright", "Right", I_RIGHT, -1, F_MOVE_RIGHT, 1.1f, 5.4f, 0.55f),
                },
                // Menus
                {keyButton("mselect", "Select", I_CHECK, HID_ENTER, 0, true, 0.95f, 1.3f, 0.45f),
                        keyButton("mback", "Back", I_BACK, KEY_ESCAPE, 0, true, 0.95f, 2.65f, 0.42f),
                },
                // Bowling: choose
                {rightButton("d2", "2", I_NUMBER, A, F_DELIVERY, 0.9f, 7.3f, 0.52f),
                        rightButton("d1", "1", I_NUMBER, X, F_DELIVERY, 0.9f, 5.9f, 0.52f),
                        rightButton("d3", "3", I_NUMBER, B, F_DELIVERY, 0.9f, 4.5f, 0.52f),
                        rightButton("d4", "4", I_NUMBER, Y, F_DELIVERY, 0.9f, 3.1f, 0.52f),
                        rightButton("d5", "5", I_NUMBER, LB, F_DELIVERY, 2.2f, 7.3f, 0.52f),
                        rightButton("d6", "6", I_NUMBER, RB, F_DELIVERY, 2.2f, 5.9f, 0.52f),
                        rightButton("d7", "7", I_NUMBER, LT, F_DELIVERY, 2.2f, 4.5f, 0.52f),
                        rightButton("d8", "8", I_NUMBER, RT, F_DELIVERY, 2.2f, 3.1f, 0.52f),
                        leftButton("side", "Side", I_SIDE, DRIGHT, 0, 1.1f, 1.6f, 0.52f),
                        leftButton("field", "Field", I_FIELD, DUP, F_FIELD_OPEN, 2.55f, 1f, 0.50f),
                },
                // Bowling: aim
                {rightButton("lock", "Lock", I_LOCK, A, 0, 1.65f, 1.65f, 0.85f),
                        rightButton("set", "Set", I_TARGET, X, 0, 3.45f, 1.45f, 0.58f),
                        rightButton("fake", "Fake", I_FAKE, B, 0, 1.6f, 3.65f, 0.52f),
                },
                // Fielding
                {rightButton("keeper", "Keeper", I_UP, Y, 0, 1.55f, 3.35f, 0.62f),
                        rightButton("bowler", "Bowler", I_DOWN, A, 0, 1.55f, 1.5f, 0.62f),
                        rightButton("direct", "Direct", I_DIRECT, RB, F_TOGGLE, 3.3f, 2.4f, 0.5f),
                },
                // Cut-scene: skip only
                {skipButton()},
                // Bowling: field view
                {rightButton("fselect", "Select", I_CHECK, 0, F_FIELD_CLOSE, 1.6f, 1.6f, 0.75f),
                        rightButton("fclose", "Close", I_BACK, Y, F_FIELD_CLOSE, 3.35f, 1.45f, 0.55f),
                        leftButton("fnext", "Next", I_UP, DUP, 0, 1.2f, 2.6f, 0.55f),
                        leftButton("fprev", "Previous", I_DOWN, DDOWN, 0, 1.2f, 1.2f, 0.55f),
                },
                // Classic controller: pad buttons and D-pad
                {rightButton("pa", "", I_CROSS, A, 0, 2.2f, 1.3f, 0.55f),
                        rightButton("pb", "", I_CIRCLE, B, 0, 1.1f, 2.4f, 0.55f),
                        rightButton("px", "", I_SQUARE, X, 0, 3.3f, 2.4f, 0.55f),
                        rightButton("py", "", I_TRIANGLE, Y, 0, 2.2f, 3.5f, 0.55f),
                        rightButton("pr1", "R1", I_NUMBER, RB, 0, 1.1f, 6.5f, 0.48f),
                        rightButton("pr2", "R2", I_NUMBER, RT, 0, 2.5f, 6.5f, 0.48f),
                        leftButton("pl1", "L1", I_NUMBER, LB, 0, 1.1f, 6.5f, 0.48f),
                        leftButton("pl2", "L2", I_NUMBER, LT, 0, 2.5f, 6.5f, 0.48f),
                        leftButton("pup", "", I_UP, DUP, 0, 1.9f, 5.05f, 0.42f),
                        leftButton("pdown", "", I_DOWN, DDOWN, 0, 1.9f, 3.55f, 0.42f),
                        leftButton("pleft", "", I_LEFT, DLEFT, 0, 1.15f, 4.3f, 0.42f),
                        leftButton("pright", "", I_RIGHT, DRIGHT, 0, 2.65f, 4.3f, 0.42f),
                },
        };
    }

    /**
     * The global buttons are tested before the layout's own buttons in buttonAt, so they win where
     * circles overlap. Their positions are stored under the g prefix, so moving one in any layout
     * moves it in all of them.
     */
    private final Btn[] mGlobal = {
            // Shown in every layout: pause (Escape), settings and the text keyboard
            leftButton("pause", "", I_PAUSE, -1, F_ESCAPE, 0.85f, 8.15f, 0.42f),
            leftButton("edit", "", I_GEAR, -1, F_SETTINGS, 2.0f, 8.15f, 0.36f),
            leftButton("keyboard", "ABC", I_KEYBOARD, -1, F_KEYBOARD, 0.85f, 6.95f, 0.36f),
    };

    // === Settings retrieved from the preferences
    private final SharedPreferences mPrefs;
    private boolean mClassic;     // classic controller layout instead of the phase-dependent ones
    private boolean mMoveButtons; // shows the batting move buttons
    private boolean mInvertX;     // true: dragging moves the view (default); false: turns the head
    private int mAspect;          // bridge aspect state: 2 widescreen, 1 stretch, 0 4:3
    private int mCamSpeed;        // index into CAM_SPEED
    private float mOpacity;       // button opacity, MIN_OPACITY to 1
    private boolean mShowFps;

    /**
     * Only used to ignore repeated calls of setControllerConnected with the same value.
     */
    private boolean mPadConnected;
    private boolean mHidden;     // hidden while a controller is connected, until the screen is touched
    /**
     * Index of the layout being shown and used for input. It starts at L_MENU and is switched by
     * setLayout.
     */
    private int mLayout = L_MENU;
    /**
     * Last value from nativeGamePhase. It stays -1 until the first poll, and phaseLayout maps -1
     * to L_MENU.
     */
    private int mPhase = -1;
    private boolean mShotPlayed; // set once a shot button was pressed in the batting layout
    /**
     * Start time of the 220 ms fade-in that drawOverlay runs after each layout change.
     */
    private long mFadeStart;

    // === State of each finger (pointer id)
    private final SparseArray<Btn> mHeld = new SparseArray<>();
    private final HashMap<Btn, Long> mPending = new HashMap<>(); // quick taps held until their release time
    /**
     * Pointer id of the finger driving the stick, or -1. Only one finger can own the stick at a
     * time.
     */
    private int mStickPointer = -1;
    private float mStickX, mStickY;
    /**
     * The key held for each stick direction, in the order up, left, down, right, with 0 for none.
     * send compares it against the wanted keys so that only changes reach nativeKey.
     */
    private final int[] mStickKeys = new int[4];
    /**
     * Pointer id of the touchpad finger, or -1. Only one finger drives the mouse at a time.
     */
    private int mMousePointer = -1;
    private boolean mMouseMoved;
    private long mMouseDownAt;
    /**
     * Rest is the touch-down point used for the slop test. Last is the previous sample used for
     * deltas, and Frac keeps the fraction of a mouse count that has not been sent yet.
     */
    private float mMouseRestX, mMouseRestY, mMouseFracX, mMouseFracY, mMouseLastX, mMouseLastY;
    // Cursor position in game pixels as last sent by cursorTo
    private float mCursorGx, mCursorGy;
    /**
     * While false, the next first call of cursorTo pushes the cursor back to the corner before
     * placing it. It is cleared on layout and aspect changes.
     */
    private boolean mCursorKnown;
    private long mCursorReadyAt;
    /**
     * Button code 0 releases the first mouse button, as afterRelease also uses it. This is a field
     * so that removeCallbacks can cancel a release still queued before a new one is posted.
     */
    private final Runnable mMouseRelease = () -> nativeTouchMouse(0, 0, 0);
    /**
     * mSentButtons starts at -1, which no real mask equals, so the first send always reaches
     * nativeTouchPad.
     */
    private int mSentButtons = -1, mSentX, mSentY;
    private final Paint mFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLine = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mText = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mIcon = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * One scratch path shared by diamondAt and drawIcon. It is reset before each shape, so the two
     * must not build paths at the same time.
     */
    private final Path mPath = new Path();

    // === State of the button edit mode
    private boolean mEdit, mSettings;
    /**
     * Layout being edited. It starts as the current one and can be stepped with the arrows without
     * changing what the game receives.
     */
    private int mEditLayout;
    private Btn mEditSel;
    /**
     * -1 when no button is being dragged. A pinch sets it back to -1, so after a pinch the button
     * keeps its place until a new touch.
     */
    private int mDragPointer = -1;
    /**
     * Offset from the finger to the button centre, so a drag moves the button without making it
     * jump under the finger.
     */
    private float mDragDx, mDragDy;
    /**
     * Finger distance and radius at the start of a pinch. A distance of 0 means no pinch is going
     * on.
     */
    private float mPinchDist, mPinchR;

    // === State of the field view, the settings panel and the keyboard
    private boolean mFieldPreview;
    private boolean mOpacityDrag;
    private boolean mKeyboardOpen;
    /**
     * These hit rectangles are filled in by drawSettings and drawEdit on each frame. The touch
     * handlers test against wherever they were last drawn.
     */
    private final RectF mSetClassic = new RectF();
    private final RectF[] mSetCamSpeed = {new RectF(), new RectF(), new RectF()};
    private final RectF mSetDynamic = new RectF();

    private final RectF mSetInvert = new RectF();
    private final RectF mSetDrag = new RectF();

    private final RectF mSetOpacity = new RectF();
    private final RectF mSetEdit = new RectF();
    private final RectF mSetFps = new RectF();
    private final RectF mSetClose = new RectF();
    private final RectF mEditPrev = new RectF();
    private final RectF mEditNext = new RectF();
    private final RectF mEditReset = new RectF();
    private final RectF mEditDone = new RectF();

    public TouchOverlay(Context context) {
        super(context);
        // A hardware layer keeps the many circles and paths of the overlay in one cached texture
        // between redraws.
        setLayerType(LAYER_TYPE_HARDWARE, null);
        mDp = context.getResources().getDisplayMetrics().density;
        mPrefs = context.getSharedPreferences(
                "touch_layout", Context.MODE_PRIVATE);
        mClassic = mPrefs.getBoolean("classic", false);
        mMoveButtons = mPrefs.getBoolean("move_buttons", true);
        mInvertX = mPrefs.getBoolean("invert_x", true);
        mAspect = mPrefs.getInt("aspect", 2);
        mCamSpeed = mPrefs.getInt("cam_speed", 1);
        mOpacity = mPrefs.getFloat("opacity", 1f);
        mShowFps = mPrefs.getBoolean("show_fps", false);
        nativeShowFps(mShowFps);
        nativeSetAspect(mAspect);
        // The pad layout is chosen at once, and mPhaseTick keeps it while mClassic is set.
        if (mClassic) mLayout = L_PAD;
        mLine.setStyle(Paint.Style.STROKE);
        mIcon.setStyle(Paint.Style.STROKE);
        mIcon.setStrokeCap(Paint.Cap.ROUND);
        mIcon.setStrokeJoin(Paint.Join.ROUND);
        mText.setTextAlign(Paint.Align.CENTER);
        mText.setTypeface(Ui.SERIF_BOLD);
        // Without this, a plain View skips onDraw and none of the controls would appear.
        setWillNotDraw(false);
        // FPS and network polling start after a second, and phase polling runs at the next frame.
        postDelayed(mFpsTick, 1000);
        post(mPhaseTick);
    }

    // === Layout for the current game phase
    private int phaseLayout() {
        // Game phase to layout. For example, phase 4 shows batting until a shot button is pressed,
        // then the L_RUN layout. Phase 5 shows the field view while mFieldPreview is set, and
        // unknown phases fall back to L_MENU.
        switch (mPhase) {
            case 1:
                return L_RUN;
            case 2:
                return L_SCENE;
            case 3:
                return L_BAT;
            case 4:
                return mShotPlayed ? L_RUN : L_BAT;
            case 5:
                return mFieldPreview ? L_FIELDSET : L_CHOOSE;
            case 6:
                return L_FIELD;
            case 7:
                return L_AIM;
            default:
                return L_MENU;
        }
    }

    private void setLayout(int layout) {
        // Held keys and mouse buttons go up and fingers are forgotten, so that a button or stick
        // held across the change does not carry over. send then pushes the emptied state.
        if (layout == mLayout) return;
        // mLayout changes before the releases and the send, so heldBits in send already reads the
        // toggles of the new layout.
        mLayout = layout;
        releaseHeld();
        mHeld.clear();
        mPending.clear();
        mStickPointer = -1;
        mMousePointer = -1;
        mCursorKnown = false;
        // Starts the fade, so drawOverlay draws the new buttons from transparent up to full over
        // 220 ms.
        mFadeStart = SystemClock.uptimeMillis();
        // With mStickPointer at -1, send also releases any keys the stick was holding.
        send();
        invalidate();
    }

    /** Sends the key and mouse releases of every held or deferred button before they are dropped. */
    private void releaseHeld() {
        // afterRelease sends the key and mouse releases but does not take the button out of either
        // map, so every caller clears mHeld and mPending itself afterwards.
        for (int i = 0; i < mHeld.size(); ++i) afterRelease(mHeld.valueAt(i));
        // A copy, because afterRelease can switch the field view, and setLayout clears mPending.
        for (Btn b : new ArrayList<>(mPending.keySet())) afterRelease(b);
    }

    public void setControllerConnected(boolean connected) {
        // Hiding releases held keys and mouse buttons, drops all fingers and leaves edit mode and
        // settings; send then pushes the emptied state and releases the stick keys.
        if (connected == mPadConnected) return;
        mPadConnected = connected;
        // A connected controller hides the touch controls
        mHidden = connected;
        releaseHeld();
        mHeld.clear();
        mPending.clear();
        mStickPointer = -1;
        mEdit = false;
        mSettings = false;
        send();
        invalidate();
    }

    // === Callback of the View
    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        // The layout unit mU is a ninth of the shorter side
        mU = Math.min(w, h) / 9f;
        // For example, a 1080 px tall landscape screen gives mU = 120 px and a stick radius of 168
        // px.
        mStickRadius = mU * 1.40f;
        // Saved positions are fractions of the view, so placing again after each resize keeps
        // buttons in proportion, for example after a rotation.
        for (int i = 0; i < L_N; ++i) place(i);
        placeGlobal();
    }

    /**
     * For example, a right-side button at xu 1.65, yu 1.65, ru 0.85 on a 2400 x 1080 view with mU
     * = 120 lands at x = 2202, y = 882 with r = 102.
     */
    private void placeDefault(Btn btn) {
        final int w = getWidth(), h = getHeight();
        btn.x = btn.right ? w - btn.xu * mU : btn.xu * mU;
        btn.y = h - btn.yu * mU;
        btn.r = btn.ru * mU;
    }

    /**
     * Starts from the default position and then applies the saved entry stored under "layout.id".
     * For example, "0.5,0.8,0.6" on 2400 x 1080 with mU = 120 gives x = 1200, y = 864 and r = 72.
     */
    private void place(int layout) {
        final int w = getWidth(), h = getHeight();
        for (Btn btn : mLayouts[layout]) {
            placeDefault(btn);
            final String saved = mPrefs.getString(layout + "." + btn.id, null);
            if (saved == null) continue;
            // x and y as fractions of the view, r in units of mU
            final String[] f = saved.split(",");
            // Too few fields throw ArrayIndexOutOfBoundsException and a bad number throws
            // NumberFormatException. Both are RuntimeExceptions and are caught below.
            try {
                btn.x = Float.parseFloat(f[0]) * w;
                btn.y = Float.parseFloat(f[1]) * h;
                btn.r = Float.parseFloat(f[2]) * mU;
            } catch (RuntimeException e) {
                // a broken preference entry falls back to the default position
                placeDefault(btn);
            }
        }
    }

    /**
     * Same as place, but with the shared g prefix, since the global buttons are the same objects
     * in every layout.
     */
    private void placeGlobal() {
        final int w = getWidth(), h = getHeight();
        for (Btn btn : mGlobal) {
            placeDefault(btn);
            final String saved = mPrefs.getString("g." + btn.id, null);
            if (saved == null) continue;
            final String[] f = saved.split(",");
            try {
                btn.x = Float.parseFloat(f[0]) * w;
                btn.y = Float.parseFloat(f[1]) * h;
                btn.r = Float.parseFloat(f[2]) * mU;
            } catch (RuntimeException e) {
                placeDefault(btn);
            }
        }
    }

    /**
     * Inverse of place: x and y are divided by the view size and r by mU. apply writes in the
     * background, so a drag does not block the touch thread.
     */
    private void save(int layout, Btn btn) {
        final String prefix = isGlobal(btn) ? "g" : String.valueOf(layout);
        mPrefs.edit().putString(prefix + "." + btn.id, btn.x / getWidth()
                + "," + btn.y / getHeight() + "," + btn.r / mU).apply();
    }

    /** false for the move buttons while they are switched off */
    private boolean shown(Btn btn) {
        // The batting move buttons are skipped by buttonAt and the draw loops while they are
        // switched off. Every other button is always shown.
        return mMoveButtons || (btn.flags & (F_MOVE_LEFT | F_MOVE_RIGHT)) == 0;
    }

    private boolean isGlobal(Btn btn) {
        for (Btn g : mGlobal) if (g == btn) return true;
        return false;
    }

    /**
     * Global buttons come first, and the first match wins. Two overlapping layout buttons resolve
     * to the one that comes first in its array.
     */
    private Btn buttonAt(int layout, float px, float py) {
        for (Btn btn : mGlobal) if (btn.hit(px, py)) return btn;
        for (Btn btn : mLayouts[layout]) if (shown(btn) && btn.hit(px, py)) return btn;
        return null;
    }

    /**
     * In the pad layout the touchpad is only active for phases up to 2 (including -1, before the
     * first poll). Other layouts read HAS_TOUCHPAD.
     */
    private boolean hasTouchpad() {
        return mLayout == L_PAD ? mPhase <= 2 : HAS_TOUCHPAD[mLayout];
    }

    /** Width of the game picture on screen */
    private float pictureWidth() {
        // Only mode 0 (4:3) narrows the picture. On 2400 x 1080, for example, the width is
        // min(2400, 1440) = 1440, centred with 480 px on each side.
        if (mAspect == 0) return Math.min(getWidth(), getHeight() * 4f / 3);
        return getWidth();
    }

    /**
     * True when the x position falls on the game picture, so the black bars of the 4:3 mode do not
     * start touchpad drags.
     */
    private boolean inGame(float px) {
        final float pw = pictureWidth();
        final float left = (getWidth() - pw) / 2f;
        return px >= left && px <= left + pw;
    }

    /**
     * The left 40 % of the width. This zone limits the stick only in layouts that also have a
     * touchpad.
     */
    private boolean inStickZone(float px) {
        return px < getWidth() * 0.4f;
    }

    /**
     * Every event is consumed. Hidden, edit and settings modes are checked in that order before
     * normal handling.
     */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // While hidden, a touch only brings the controls back
        if (mHidden) {
            // Only the first finger down unhides the controls. The gesture is still consumed, so
            // that touch does not press anything.
            if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
                mHidden = false;
                invalidate();
            }
            return true;
        }
        if (mEdit) {
            editTouch(e);
            return true;
        }
        if (mSettings) {
            settingsTouch(e);
            return true;
        }
        final int action = e.getActionMasked();
        final int index = e.getActionIndex();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                final int id = e.getPointerId(index);
                final float x = e.getX(index), y = e.getY(index);
                // A new finger goes to a button first. Otherwise it goes to the stick if the
                // layout has one, it is on the left half (left 40 % when a touchpad exists) and
                // the stick is free. Failing that, it goes to the touchpad if it lands on the
                // picture and the touchpad is free.
                final Btn btn = buttonAt(mLayout, x, y);
                if (btn != null) {
                    press(id, btn);
                } else if (HAS_STICK[mLayout] && x < getWidth() / 2f
                        && (!hasTouchpad() || inStickZone(x)) && mStickPointer < 0) {
                    // The stick centre snaps to the touch point, so the deflection starts at zero
                    // wherever the thumb lands.
                    mStickPointer = id;
                    mStickX = mStickCx = x;
                    mStickY = mStickCy = y;
                } else if (hasTouchpad() && inGame(x) && mMousePointer < 0) {
                    mMousePointer = id;
                    mMouseRestX = x;
                    mMouseRestY = y;
                    mMouseMoved = false;
                    // The event time is kept to measure the tap length on release. It uses the
                    // same clock as getEventTime on the up event.
                    mMouseDownAt = e.getEventTime();
                    mMouseLastX = x;
                    mMouseLastY = y;
                    mMouseFracX = mMouseFracY = 0f;
                }
                break;
            }
            case MotionEvent.ACTION_MOVE:
                // A move event reports every pointer, so each one is checked against the stick and
                // touchpad owners. Fingers on buttons ignore moves.
                for (int i = 0; i < e.getPointerCount(); ++i) {
                    final int id = e.getPointerId(i);
                    final float x = e.getX(i), y = e.getY(i);
                    if (id == mStickPointer) {
                        mStickX = x;
                        mStickY = y;
                    } else if (id == mMousePointer) {
                        // Slop: a tap must not move the mouse
                        final float slop = 12 * mDp;
                        // Once the finger passes the slop it stays in drag mode until lifted. At a
                        // density of 2.75 the slop is 33 px.
                        if (mMouseMoved || Math.abs(x - mMouseRestX) >= slop
                                || Math.abs(y - mMouseRestY) >= slop) {
                            mMouseMoved = true;
                            // mMouseLastX still holds the down point on the first drag, so the
                            // first delta includes the distance covered inside the slop.
                            mouseDrag(x, y);
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL: {
                // A cancel releases each held button at once, without the minimum hold, and frees
                // the stick and touchpad fingers.
                if (action == MotionEvent.ACTION_CANCEL) {
                    for (int j = 0; j < mHeld.size(); ++j) afterRelease(mHeld.valueAt(j));
                    mHeld.clear();
                    mStickPointer = -1;
                    mMousePointer = -1;
                    break;
                }
                final int id = e.getPointerId(index);
                final Btn held = mHeld.get(id);
                // A button is released only by the finger that pressed it, found by pointer id.
                if (held != null) release(id, held);
                if (id == mStickPointer) {
                    mStickPointer = -1;
                }
                if (id == mMousePointer) {
                    mMousePointer = -1;
                    // A quick tap on the touchpad: a tap on the menu spot,
                    // elsewhere a short left click
                    if (!mMouseMoved && e.getEventTime() - mMouseDownAt < 500) {
                        // A tap under 500 ms with no drag counts as a tap. In phase 1 it is sent
                        // as a point in fractions of the view, so a tap at 1200, 540 on 2400 x
                        // 1080 sends 0.5, 0.5.
                        if (mPhase == 1) {
                            nativeMenuTap(e.getX(index) / getWidth(), e.getY(index) / getHeight());
                        } else {
                            // Other phases get a click: the press is posted to run next, and the
                            // release follows 90 ms later. Any earlier release still queued is
                            // removed first, so it cannot cut the new click short.
                            postDelayed(() -> nativeTouchMouse(1, 0, 0), 0);
                            removeCallbacks(mMouseRelease);
                            postDelayed(mMouseRelease, 90);
                        }
                    }
                }
                break;
            }
            default:
        }
        // Sent after every event, because stick and touchpad moves change the state without going
        // through press or release.
        send();
        // Redraw only when the held buttons or the stick centre changed, or
        // on anything but a move
        final long sig = heldBits() * 1000003L + (mStickPointer < 0 ? -1
                : ((long) mStickCx << 20) ^ (long) mStickCy) + (mHidden ? 7 : 0);
        // The knob view is moved on every event, so the stick follows the finger without redrawing
        // the whole overlay.
        placeKnob();
        // The signature mixes the pad mask, the stick centre and the hidden flag. A move event
        // only redraws the overlay when one of these changed, while other events always redraw.
        if (sig != mDrawnSig || e.getActionMasked() != MotionEvent.ACTION_MOVE) {
            mDrawnSig = sig;
            invalidate();
        }
        return true;
    }

    /**
     * Signature of the last redraw triggered from onTouchEvent.
     */
    private long mDrawnSig;

    /** The stick knob is a separate view placed over the overlay */
    private final View mKnob = new View(getContext()) {
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

        @Override
        protected void onDraw(Canvas c) {
            p.setColor(mKnobColor);
            c.drawCircle(getWidth() / 2f, getHeight() / 2f, getWidth() / 2f, p);
        }
    };
    private int mKnobColor;

    /**
     * Returned so that the host can add the knob to a parent. Until it has layout params,
     * placeKnob only moves it and cannot set its size.
     */
    View knob() {
        return mKnob;
    }

    /**
     * The knob is hidden whenever no stick finger is down, or the layout has no stick, or the
     * overlay is hidden or in edit or settings mode, or no size is known yet.
     */
    private void placeKnob() {
        if (!HAS_STICK[mLayout] || mStickPointer < 0 || mHidden || mEdit || mSettings
                || mStickRadius <= 0) {
            if (mKnob.getVisibility() != View.GONE) mKnob.setVisibility(View.GONE);
            return;
        }
        // Knob diameter is 0.9 of the ring radius
        final int s = Math.max(2, Math.round(mStickRadius * 0.9f));
        // The size is only reset when it differs, because each setLayoutParams asks the parent for
        // a new layout pass.
        final ViewGroup.LayoutParams lp = mKnob.getLayoutParams();
        if (lp != null && lp.width != s) {
            lp.width = lp.height = s;
            mKnob.setLayoutParams(lp);
        }
        // Keep the knob centre inside the ring
        float px = mStickX - mStickCx, py = mStickY - mStickCy;
        // A finger beyond the ring is scaled back onto it. With radius 168, a finger 336 px to the
        // right puts the knob at 168 px.
        final float len = (float) Math.sqrt(px * px + py * py);
        if (len > mStickRadius) {
            px *= mStickRadius / len;
            py *= mStickRadius / len;
        }
        // Half the knob size is subtracted because translation places the view's top-left corner,
        // not its centre.
        mKnob.setTranslationX(mStickCx + px - s / 2f);
        mKnob.setTranslationY(mStickCy + py - s / 2f);
        if (mKnob.getVisibility() != View.VISIBLE) mKnob.setVisibility(View.VISIBLE);
    }

    // === Touchpad
    /** Moves the mouse cursor to a screen point, in the game's 640x480
     *  coordinates. A fresh cursor is first pushed into the top-left corner
     *  and then moved from there. */
    private void cursorTo(float px, float py, boolean first) {
        // Maps the point into the 640 x 480 picture and clamps it to 0..639 and 0..479. Mouse
        // counts are 0.78125 per game pixel, so the full width is 500 counts.
        final float pw = pictureWidth();
        final float left = (getWidth() - pw) / 2f;
        final float gx = Math.max(0f, Math.min(639f, (px - left) / pw * 640f));
        final float gy = Math.max(0f, Math.min(479f, py / getHeight() * 480f));
        // The cursor is re-homed when its place is unknown, or on every first call while the
        // network state is non-zero.
        if (first && (!mCursorKnown || mNet != 0)) {
            mCursorKnown = true;
            // Moves of -4000 counts each way are far more than the whole picture (500 by 375
            // counts), which pushes the cursor into the top-left corner.
            nativeTouchMouse(-1, -4000, -4000);
            mCursorGx = 0;
            mCursorGy = 0;
            final int tx = Math.round(gx * MOUSE_PER_PIXEL);
            final int ty = Math.round(MOUSE_PER_PIXEL * gy);
            // The real move goes out 60 ms after the corner push. For example, gx = 320 sends
            // round(320 × 0.78125) = 250 counts.
            postDelayed(() -> nativeTouchMouse(-1, tx, ty), 60);
            mCursorGx = gx;
            mCursorGy = gy;
            mCursorReadyAt = SystemClock.uptimeMillis() + 130;
            return;
        }
        // Later moves send only the difference from the last place sent, rounded to whole counts.
        // No move is sent when both round to zero.
        int dx = Math.round((gx - mCursorGx) * MOUSE_PER_PIXEL);
        int dy = Math.round((gy - mCursorGy) * MOUSE_PER_PIXEL);
        if (dx == 0 && dy == 0) return;
        nativeTouchMouse(-1, dx, dy);
        // The tracked place advances by what was actually sent, so rounding does not build up. A 1
        // px target gives 1 count, which is 1.28 game pixels.
        mCursorGx += dx / MOUSE_PER_PIXEL;
        mCursorGy += dy / MOUSE_PER_PIXEL;
        if (first) {
            mCursorReadyAt = SystemClock.uptimeMillis() + 50;
        }
    }

    /**
     * Each drag sample becomes whole mouse counts. The unsent fractions are kept for the next
     * sample, so slow drags still move the cursor.
     */
    private void mouseDrag(float px, float py) {
        final boolean menu = mPhase == 1;
        // In the menus the drag moves the cursor at a fixed rate; in game it
        // turns the camera at the chosen speed
        final float factor = menu ? MENU_MOUSE_PER_DP : CAM_SPEED[mCamSpeed];
        // In game, with mInvertX set, the x delta is negated; in the menus, x always follows the
        // finger. Vertical is never inverted.
        final float dx = (mInvertX && !menu) ? mMouseLastX - px : px - mMouseLastX;
        float fx = dx / mDp * factor + mMouseFracX;
        float fy = (py - mMouseLastY) / mDp * factor + mMouseFracY;
        mMouseLastX = px;
        mMouseLastY = py;
        // The cast truncates toward zero, so the kept fractions can be negative. For example, 10
        // px at density 2.75 in the menus gives 3.27, which sends 3 and keeps 0.27.
        final int mx = (int) fx, my = (int) fy;
        mMouseFracX = fx - mx;
        mMouseFracY = fy - my;
        if (mx != 0 || my != 0) nativeTouchMouse(-1, mx, my);
    }

    /**
     * Open or closed is tracked only by this flag, flipped on each press of the keyboard button.
     */
    private void toggleKeyboard() {
        if (!mKeyboardOpen) {
            SDLActivity.showTextInput(0, getHeight() / 3, getWidth(), 1);
            mKeyboardOpen = true;
        } else {
            final InputMethodManager imm =
                    (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) imm.hideSoftInputFromWindow(getWindowToken(), 0);
            mKeyboardOpen = false;
        }
    }

    /** Press time per pointer id: buttons released sooner than MIN_HOLD_MS
     *  stay held until it has passed */
    private long[] mPressAt = new long[16];
    private static final long MIN_HOLD_MS = 100;

    /**
     * Settings, Escape, keyboard and toggle buttons act at once and return without entering mHeld,
     * so lifting them later does nothing.
     */
    private void press(int id, Btn btn) {
        if ((btn.flags & F_SETTINGS) != 0) {
            openSettings();
            return;
        }
        if ((btn.flags & F_ESCAPE) != 0) {
            nativeKey(KEY_ESCAPE, true);
            // Escape is released MIN_HOLD_MS after the press, so even a very short tap is held
            // long enough.
            postDelayed(() -> nativeKey(KEY_ESCAPE, false), MIN_HOLD_MS);
            return;
        }
        if ((btn.flags & F_KEYBOARD) != 0) {
            toggleKeyboard();
            return;
        }
        if ((btn.flags & F_TOGGLE) != 0) {
            btn.on = !btn.on;
            return;
        }
        if (btn.icon == I_SKIP) nativeSkipMovie();
        if (btn.key != 0) nativeKey(btn.key, true);
        if (btn.mouse != 0) {
            // Button codes as used here: 1 presses the first mouse button and 3 the second.
            // afterRelease sends 0 and 2 to release them.
            nativeTouchMouse(btn.mouse == 2 ? 3 : 1, 0, 0);
        }
        mHeld.put(id, btn);
        // Pressing a button whose release is still pending drops that pending entry, so the
        // earlier quick tap cannot release the new press.
        mPending.remove(btn);
        if (id < 16) mPressAt[id] = SystemClock.uptimeMillis();
        // Setting this makes phaseLayout switch to the L_RUN layout while the phase stays 4.
        if ((btn.flags & F_SHOT) != 0 && mLayout == L_BAT) mShotPlayed = true;
    }

    /**
     * A button lifted within MIN_HOLD_MS stays active until that time. For example, a release 30
     * ms after the press is kept 70 ms more, with a tick posted after 75 ms.
     */
    private void release(int id, Btn btn) {
        mHeld.remove(id);
        final long held = id < 16
                ? SystemClock.uptimeMillis() - mPressAt[id] : MIN_HOLD_MS;
        if (held < MIN_HOLD_MS) {
            // Defer the release until the minimum hold has passed
            mPending.put(btn, SystemClock.uptimeMillis() + MIN_HOLD_MS - held);
            // The extra 5 ms makes sure the tick runs after the due time, since it only takes
            // entries whose time is at or before now.
            postDelayed(mPendingTick, MIN_HOLD_MS - held + 5);
        } else {
            afterRelease(btn);
        }
    }

    /**
     * Several ticks can be queued, one per quick release. Each takes only the entries that are due
     * and leaves later ones for their own tick.
     */
    private final Runnable mPendingTick = () -> {
        final long now = SystemClock.uptimeMillis();
        final ArrayList<Btn> due = new ArrayList<>();
        for (Map.Entry<Btn, Long> e : mPending.entrySet()) {
            if (e.getValue() <= now) due.add(e.getKey());
        }
        for (Btn b : due) mPending.remove(b);
        // send runs after the removal, so the pad bits drop before the key and mouse releases and
        // any field view switch in afterRelease.
        send();
        for (Btn b : due) afterRelease(b);
        invalidate();
    };

    /**
     * Releases the key and mouse button of a button once it is let go, or once its minimum hold
     * ends. The field view buttons switch layouts only on release.
     */
    private void afterRelease(Btn btn) {
        if (btn.key != 0) nativeKey(btn.key, false);
        if (btn.mouse != 0) {
            nativeTouchMouse(btn.mouse == 2 ? 2 : 0, 0, 0);
        }
        // The field button also carries DUP, so the pad sees up while it is held. The view only
        // opens once the finger is lifted in the choose layout.
        if ((btn.flags & F_FIELD_OPEN) != 0 && mLayout == L_CHOOSE) {
            mFieldPreview = true;
            setLayout(L_FIELDSET);
        }
        if ((btn.flags & F_FIELD_CLOSE) != 0 && mLayout == L_FIELDSET) {
            mFieldPreview = false;
            setLayout(L_CHOOSE);
        }
    }

    /**
     * Clamps to ±1 radius and scales to ±32767. Half the radius gives 16383.
     */
    private int stickAxis(float d) {
        d /= mStickRadius;
        if (d > 1f) d = 1f;
        if (d < -1f) d = -1f;
        return (int) (d * 32767f);
    }

    /**
     * Combines held buttons, pending quick taps and the on toggles of the current layout only.
     * Toggles of other layouts add nothing until their layout is shown again.
     */
    private int heldBits() {
        int bits = 0;
        for (int i = 0; i < mHeld.size(); ++i) bits |= mHeld.valueAt(i).bits;
        for (Btn b : mPending.keySet()) bits |= b.bits;
        for (Btn btn : mLayouts[mLayout]) {
            if ((btn.flags & F_TOGGLE) != 0 && btn.on) bits |= btn.bits;
        }
        return bits;
    }

    /** Sends buttons and stick to the game, and presses or releases the
     *  stick keys of layouts that map the stick to keys */
    private void send() {
        // While edit or settings is open, the mask is 0 and the stick stays centred.
        final boolean idle = mEdit || mSettings;
        final int buttons = idle ? 0 : heldBits();
        int ax = 0, ay = 0;
        if (mStickPointer >= 0 && !idle) {
            float dx = mStickX - mStickCx, dy = mStickY - mStickCy;
            final float len = (float) Math.sqrt(dx * dx + dy * dy);
            if (len > mStickRadius) {
                dx *= mStickRadius / len;
                dy *= mStickRadius / len;
            }
            // The stronger axis is scaled to the magnitude, and the other keeps its ratio. With
            // radius 100, a drag of (60, 0) gives magnitude 60/90 = 0.67 and x = 21844, while (50,
            // 50) sends 25746 on both axes.
            if (len >= mStickRadius * STICK_DEADZONE) {
                // The stronger axis reaches full deflection at 0.9 of the radius
                final float most = Math.max(Math.abs(dx), Math.abs(dy));
                final float mag = Math.min(1f, len / (mStickRadius * 0.9f));
                final float k = most > 0f ? mag * mStickRadius / most : 0f;
                ax = stickAxis(dx * k);
                ay = stickAxis(dy * k);
            }
        }
        // In batting, until a shot is played, the move buttons replace the stick's x axis. Left
        // gives -32767, right gives +32767, and both held cancel to 0.
        if (mLayout == L_BAT && mMoveButtons && !mShotPlayed && !idle) {
            ax = 0;
            for (Btn btn : mLayouts[L_BAT]) {
                if ((btn.flags & F_MOVE_LEFT) != 0 && isHeld(btn)) ax -= 32767;
                if ((btn.flags & F_MOVE_RIGHT) != 0 && isHeld(btn)) ax += 32767;
            }
        }
        // Layouts with a key row drive keys instead of the analog axes. A null row still runs the
        // loop below, so keys left over from an earlier layout are released.
        final int[] keys = STICK_KEYS[mLayout];
        int dirs = 0;
        if (keys != null) {
            if (mStickPointer >= 0 && !idle) {
                final float dx = mStickX - mStickCx, dy = mStickY - mStickCy;
                final float len = (float) Math.sqrt(dx * dx + dy * dy);
                // Keys need 30 % deflection, more than the analog deadzone. A drag up and to the
                // left at 45° passes both the up and left tests and holds both keys.
                if (len >= mStickRadius * 0.3f) {
                    // 0.383 = sin 22.5 degrees: eight directions
                    if (dy < -0.383f * len) dirs |= 1;
                    if (dx < -0.383f * len) dirs |= 2;
                    if (dy > len * 0.383f) dirs |= 4;
                    if (dx > len * 0.383f) dirs |= 8;
                }
            }
            // Key layouts always send a centred analog stick, so the game does not get both kinds
            // of input at once.
            ax = 0;
            ay = 0;
        }
        // Only changes are sent. A direction that switches key releases the old one before
        // pressing the new one.
        for (int i = 0; i < 4; ++i) {
            final int want = keys != null && (dirs >> i & 1) != 0 ? keys[i] : 0;
            final int had = mStickKeys[i];
            if (had != want) {
                if (had != 0) nativeKey(had, false);
                if (want != 0) nativeKey(want, true);
                mStickKeys[i] = want;
            }
        }
        // nativeTouchPad is skipped when mask and axes match what was last sent, which covers most
        // move events.
        if (buttons == mSentButtons && ax == mSentX && ay == mSentY) return;
        mSentButtons = buttons;
        mSentX = ax;
        mSentY = ay;
        nativeTouchPad(buttons, ax, ay);
    }

    /**
     * The settings flag is set first, so the send below already counts as idle and clears every
     * pad bit.
     */
    private void openSettings() {
        // Fingers are dropped after their keys and mouse buttons go up, and send clears all pad
        // bits because settings counts as idle.
        mSettings = true;
        releaseHeld();
        mHeld.clear();
        mPending.clear();
        mStickPointer = -1;
        mMousePointer = -1;
        send();
    }

    /**
     * Settings use the first pointer only. Taps act on touch-down, except the opacity slider,
     * which follows the finger until it lifts.
     */
    private void settingsTouch(MotionEvent e) {
        final int action = e.getActionMasked();
        final float x = e.getX(), y = e.getY();
        // During a slider drag, all events go to the slider. The value is stored only on up or
        // cancel, so dragging does not write the preferences on every move.
        if (mOpacityDrag) {
            if (action == MotionEvent.ACTION_MOVE) setOpacity(x, false);
            else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                mOpacityDrag = false;
                setOpacity(x, true);
            }
            invalidate();
            return;
        }
        if (action != MotionEvent.ACTION_DOWN) return;
        // The slider's hit area is 0.3 units wider and 0.35 units taller on each side than the
        // thin drawn bar.
        final RectF slider = new RectF(mSetOpacity);
        slider.inset(-0.30f * mU, -0.35f * mU);
        if (slider.contains(x, y)) {
            mOpacityDrag = true;
            setOpacity(x, false);
            invalidate();
            return;
        }
        // The three camera speed choices
        for (int i = 0; i < 3; ++i) {
            // The boxes do not overlap, so at most one of them matches, and the loop needs no
            // break.
            if (mSetCamSpeed[i].contains(x, y)) {
                mCamSpeed = i;
                mPrefs.edit().putInt("cam_speed", i).apply();
            }
        }
        // Only the first matching box acts. Controls, camera drag, edit, FPS and close are tested
        // in that order.
        if (mSetDynamic.contains(x, y)) setClassic(false);
        else if (mSetClassic.contains(x, y)) setClassic(true);
        else if (mSetInvert.contains(x, y)) setInvertX(true);
        else if (mSetDrag.contains(x, y)) setInvertX(false);
        else if (mSetEdit.contains(x, y)) {
            // Going straight from settings to edit skips a separate send, since enterEdit sends
            // the idle state itself.
            mSettings = false;
            enterEdit();
        } else if (mSetFps.contains(x, y)) {
            mShowFps = !mShowFps;
            mPrefs.edit().putBoolean("show_fps", mShowFps).apply();
            nativeShowFps(mShowFps);
            // Setting -1 hides the counter at once, because drawOverlay draws it only for values
            // of 0 and up.
            if (!mShowFps) mFps = -1;
        } else if (mSetClose.contains(x, y)) {
            mSettings = false;
            // Closing sends again, now as active input. The fingers were dropped when settings
            // opened, so only on toggles remain.
            send();
        }
        invalidate();
    }

    /**
     * Switching the control style changes the layout at once: the pad layout, or the one for the
     * current phase.
     */
    private void setClassic(boolean on) {
        if (on == mClassic) return;
        mClassic = on;
        mPrefs.edit().putBoolean("classic", on).apply();
        setLayout(on ? L_PAD : phaseLayout());
    }

    private void setInvertX(boolean invert) {
        mInvertX = invert;
        mPrefs.edit().putBoolean("invert_x", invert).apply();
        invalidate();
    }

    /**
     * Stores the setting that shows the batting move buttons and lets them override the stick.
     */
    private void setMoveButtons(boolean on) {
        mMoveButtons = on;
        mPrefs.edit().putBoolean("move_buttons", on).apply();
    }

    /**
     * Forgets the cursor place, because pictureWidth, and with it the picture-to-screen mapping,
     * depends on the aspect mode.
     */
    private void setAspect(int mode) {
        if (mode == mAspect) return;
        mAspect = mode;
        mCursorKnown = false; // the picture area changed
        mPrefs.edit().putInt("aspect", mode).apply();
        nativeSetAspect(mode);
    }

    /**
     * Maps the finger onto 0.15..1 along the slider. The middle gives 0.15 + 0.85 × 0.5 = 0.575,
     * and positions past either end are clamped.
     */
    private void setOpacity(float x, boolean save) {
        final float t = (x - mSetOpacity.left) / mSetOpacity.width();
        mOpacity = MIN_OPACITY + 0.85f * Math.max(0f, Math.min(1f, t));
        if (save) mPrefs.edit().putFloat("opacity", mOpacity).apply();
    }

    // === Handling in edit mode
    private void enterEdit() {
        // Edit starts from the layout in use. Key and mouse releases already went out when
        // settings opened, so the fingers are only forgotten here.
        mEdit = true;
        mEditLayout = mLayout;
        mEditSel = null;
        mHeld.clear();
        mPending.clear();
        mStickPointer = -1;
        send();
    }

    /**
     * Done, reset and the arrows are checked before any button. A touch on none of them picks the
     * button under the finger, or clears the selection.
     */
    private void editTouch(MotionEvent e) {
        final int action = e.getActionMasked();
        final int index = e.getActionIndex();
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                final float x = e.getX(index), y = e.getY(index);
                if (mEditDone.contains(x, y)) {
                    mEdit = false;
                    mEditSel = null;
                } else if (mEditReset.contains(x, y)) {
                    resetLayout(mEditLayout);
                } else if (!mClassic && mEditPrev.contains(x, y)) {
                    // cycles through the eight phase layouts
                    mEditLayout = (mEditLayout + 7) % 8;
                    mEditSel = null;
                } else if (!mClassic && mEditNext.contains(x, y)) {
                    // Cycles layouts 0 to 7, so 7 goes to 0. Prev adds 7 instead of subtracting 1,
                    // which keeps the remainder non-negative, and the pad layout at 8 is never
                    // reached this way.
                    mEditLayout = (mEditLayout + 1) % 8;
                    mEditSel = null;
                } else {
                    // Global buttons can be picked too, and saving them uses the g prefix shared
                    // by all layouts.
                    mEditSel = buttonAt(mEditLayout, x, y);
                    if (mEditSel != null) {
                        mDragPointer = e.getPointerId(index);
                        mDragDx = mEditSel.x - x;
                        mDragDy = mEditSel.y - y;
                    }
                }
                break;
            }
            case MotionEvent.ACTION_POINTER_DOWN:
                // The pinch starts only when a second finger joins a selected button. It stops the
                // drag, so the button does not move while it is resized.
                if (mEditSel != null && e.getPointerCount() == 2) {
                    mPinchDist = dist(e);
                    mPinchR = mEditSel.r;
                    mDragPointer = -1; // the pinch resizes, dragging stops
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mEditSel == null) break;
                if (e.getPointerCount() >= 2 && mPinchDist > 0) {
                    // The radius follows the pinch ratio, clamped to 0.3..1.6 units. Spreading the
                    // fingers to twice the start distance doubles a 60 px button to 120 px, up to
                    // 192 px when mU is 120.
                    mEditSel.r = Math.max(mU * 0.3f,
                            Math.min(mU * 1.6f, mPinchR * dist(e) / mPinchDist));
                } else if (mDragPointer >= 0) {
                    final int i = e.findPointerIndex(mDragPointer);
                    if (i >= 0) {
                        // The centre is clamped at least one radius from each edge, so the whole
                        // circle stays on screen.
                        mEditSel.x = Math.max(mEditSel.r, Math.min(getWidth() - mEditSel.r,
                                e.getX(i) + mDragDx));
                        mEditSel.y = Math.max(mEditSel.r, Math.min(getHeight() - mEditSel.r,
                                e.getY(i) + mDragDy));
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Lifting one finger ends the pinch and saves the new radius, and the remaining
                // finger no longer drags.
                mPinchDist = 0;
                if (mEditSel != null) save(mEditLayout, mEditSel);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mPinchDist = 0;
                mDragPointer = -1;
                if (mEditSel != null) save(mEditLayout, mEditSel);
                break;
            default:
        }
        invalidate();
    }

    /**
     * Distance between the first two pointers by index. It is only called while at least two are
     * down.
     */
    private static float dist(MotionEvent e) {
        final float dx = e.getX(0) - e.getX(1), dy = e.getY(0) - e.getY(1);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Deletes the saved entries of the edited layout and of all global buttons, so resetting any
     * layout also puts the global buttons back in every layout.
     */
    private void resetLayout(int layout) {
        final SharedPreferences.Editor ed = mPrefs.edit();
        for (Btn btn : mLayouts[layout]) ed.remove(layout + "." + btn.id);
        for (Btn btn : mGlobal) ed.remove("g." + btn.id);
        ed.apply();
        place(layout);
        placeGlobal();
    }

    // === Drawing the overlay
    private int mFps = -1;
    /**
     * Network state from nativeNetState. 2, 3 and 4 show a banner, and any non-zero value speeds
     * up polling and makes cursorTo re-home the cursor.
     */
    private int mNet;
    /**
     * Reads FPS and network state and redraws only when one of them changed. It posts itself again
     * each time, so it runs for the life of the view.
     */
    private final Runnable mFpsTick = new Runnable() {
        @Override
        public void run() {
            final int fps = nativeFps();
            if (fps != mFps) {
                mFps = fps;
                invalidate();
            }
            final int net = nativeNetState();
            if (net != mNet) {
                mNet = net;
                invalidate();
            }
            // Poll faster during a network match
            postDelayed(this, mNet != 0 ? 250 : 1000);
        }
    };

    /**
     * Polls the phase every 80 ms. When it changes, batting state is reset and the field view flag
     * is updated before the layout is chosen.
     */
    private final Runnable mPhaseTick = new Runnable() {
        @Override
        public void run() {
            final int phase = nativeGamePhase();
            if (phase != mPhase) {
                // Entering batting: a new shot, toggles off
                if (phase == 3 && mPhase != 3) {
                    mShotPlayed = false;
                    for (Btn btn : mLayouts[L_BAT]) {
                        if ((btn.flags & F_TOGGLE) != 0) btn.on = false;
                    }
                    invalidate();
                }
                if (phase != 5) mFieldPreview = false;
                // Reported each time the phase changes to 1, not on every poll.
                if (phase == 1) GameActivity.reachedMenu(getContext());
                mPhase = phase;
            }
            // Called on every poll, but setLayout returns at once when the layout did not change.
            setLayout(mClassic ? L_PAD : phaseLayout());
            postDelayed(this, 80);
        }
    };

    @Override
    protected void onDraw(Canvas c) {
        drawOverlay(c);
        placeKnob();
    }

    /**
     * The FPS counter and network banner are drawn in every mode. After them, hidden mode stops,
     * and edit or settings replace the normal buttons.
     */
    private void drawOverlay(Canvas c) {
        mText.setColor(Color.argb(200, 255, 255, 255));
        if (mFps >= 0) {
            // Beside the settings button, or in the corner while hidden
            mText.setTextAlign(Paint.Align.LEFT);
            mText.setTextSize(mU * 0.32f);
            // Anchored to the second global button, the gear. The text is centred on it vertically
            // by half its ascent plus descent.
            final Btn anchor = mGlobal[1];
            final float fx = mHidden ? mDp * 8 : anchor.x + anchor.r + mU * 0.30f;
            final float fy = mHidden ? mDp * 4 + mText.getTextSize()
                    : anchor.y - (mText.descent() + mText.ascent()) / 2f;
            mText.setShadowLayer(mDp * 3, 0, mDp * 1, Color.argb(200, 0, 0, 0));
            c.drawText(mFps + " fps", fx, fy, mText);
            mText.clearShadowLayer();
            mText.setTextAlign(Paint.Align.CENTER);
        }
        drawNetMessage(c);
        if (mHidden) {
            return;
        }
        if (mEdit) {
            drawEdit(c);
            return;
        }
        if (mSettings) {
            drawSettings(c);
            return;
        }
        // Fade the controls in after a layout change
        final float fade = Math.min(1f, (SystemClock.uptimeMillis() - mFadeStart) / 220f);
        // Asks for another frame until the fade is done, since nothing else redraws during it.
        if (fade < 1f) postInvalidateOnAnimation();
        final float alpha = fade * mOpacity;
        final int active = heldBits();
        for (Btn btn : mGlobal) {
            drawButton(c, btn, (btn.bits & active) != 0, alpha);
        }
        for (Btn btn : mLayouts[mLayout]) {
            // Toggle buttons light up by their on state and other buttons while held or pending,
            // so a quick tap stays lit for the full minimum hold.
            if (shown(btn)) drawButton(c, btn, (btn.flags & F_TOGGLE) != 0
                    ? btn.on : isHeld(btn), alpha);
        }
        if (HAS_STICK[mLayout]) {
            mLine.setStrokeWidth(mDp * 2);
            mLine.setColor(Color.argb((int) (170 * alpha), 222, 178, 96));
            // With a stick finger down, the ring is drawn around its centre. Otherwise a dimmer
            // hint ring shows at a fixed spot in the lower left.
            if (mStickPointer >= 0) {
                mFill.setColor(Color.argb((int) (60 * alpha), 0, 0, 0));
                c.drawCircle(mStickCx, mStickCy, mStickRadius, mFill);
                c.drawCircle(mStickCx, mStickCy, mStickRadius, mLine);
                // The knob is drawn by its own view (see placeKnob)
                final int grip = Color.argb((int) (150 * alpha), 222, 178, 96);
                // The knob is redrawn only when its colour changes, which during a fade happens
                // each frame.
                if (grip != mKnobColor) {
                    mKnobColor = grip;
                    mKnob.invalidate();
                }
            } else {
                mLine.setColor(Color.argb((int) (110 * alpha), 222, 178, 96));
                c.drawCircle(mU * 1.9f, getHeight() - mU * 1.9f, mStickRadius * 0.80f, mLine);
            }
        }
    }

    /** Network status banner at the top */
    private void drawNetMessage(Canvas c) {
        // The banner shows only for states 2, 3 and 4, centred in a dark pill one unit from the
        // top.
        final String msg = mNet == 2 ? "Waiting for the other player..."
                : mNet == 3 ? "The other player has left"
                : mNet == 4 ? "Out of sync: please restart the match" : null;
        if (msg == null) return;
        mText.setTextSize(mU * 0.36f);
        // Half-width of the pill: half the text plus 0.4 units of padding on each side.
        final float hw = mText.measureText(msg) / 2 + mU * 0.4f;
        final float cy = mU * 1.0f;
        mFill.setColor(Color.argb(210, 0, 0, 0));
        c.drawRoundRect(new RectF(getWidth() / 2f - hw, cy - mU * 0.6f,
                getWidth() / 2f + hw, cy + mU * 0.3f), mU * 0.2f, mU * 0.2f, mFill);
        mText.setColor(Color.WHITE);
        c.drawText(msg, getWidth() / 2f, cy, mText);
    }

    /**
     * Linear scan of the held buttons, then the pending ones. Both sets stay small, one entry per
     * finger or quick tap.
     */
    private boolean isHeld(Btn btn) {
        for (int i = 0; i < mHeld.size(); ++i) if (mHeld.valueAt(i) == btn) return true;
        return mPending.containsKey(btn);
    }

    private static int gold(float alpha) {
        return Color.argb((int) (alpha * 255), 226, 184, 104);
    }

    private static int goldLight(float alpha) {
        return Color.argb((int) (alpha * 255), 255, 236, 186);
    }

    /**
     * Fills with whatever colour mFill has, so callers set it first. The shape is 0.7 times as
     * wide as it is tall.
     */
    private void diamondAt(Canvas c, float x, float y, float s) {
        mPath.reset();
        mPath.moveTo(x, y - s);
        final float w = 0.7f * s;
        mPath.lineTo(x + w, y);
        mPath.lineTo(x, y + s);
        mPath.lineTo(x - w, y);
        mPath.close();
        c.drawPath(mPath, mFill);
    }

    /**
     * Layers, from the bottom: the filled disc, an inner glow when pressed, two gold rings, four
     * diamonds on the outer ring, then the icon and caption.
     */
    private void drawButton(Canvas c, Btn btn, boolean pressed, float alpha) {
        // Pressed buttons light up cyan, idle ones are dark blue
        if (pressed) mFill.setColor(Color.argb((int) (215 * alpha), 52, 196, 202));
        else mFill.setColor(Color.argb((int) (120 * alpha), 6, 12, 24));
        c.drawCircle(btn.x, btn.y, btn.r, mFill);
        if (pressed) {
            mFill.setColor(Color.argb((int) (150 * alpha), 170, 255, 250));
            c.drawCircle(btn.x, btn.y, btn.r * 0.62f, mFill);
        }
        mLine.setStrokeWidth(Math.max(mDp * 1.5f, btn.r * 0.05f));
        mLine.setColor(pressed ? goldLight(alpha * 0.95f) : gold(0.85f * alpha));
        c.drawCircle(btn.x, btn.y, btn.r, mLine);
        mLine.setStrokeWidth(Math.max(mDp * 1f, btn.r * 0.018f));
        mLine.setColor(pressed ? Color.argb((int) (170 * alpha), 214, 255, 252) : gold(0.45f * alpha));
        c.drawCircle(btn.x, btn.y, btn.r * 0.86f, mLine);
        mFill.setColor(pressed ? goldLight(alpha) : gold(0.9f * alpha));
        final float d = Math.max(mDp * 2.5f, btn.r * 0.08f);
        diamondAt(c, btn.x, btn.y - btn.r, d);
        diamondAt(c, btn.x, btn.y + btn.r, d);
        diamondAt(c, btn.x - btn.r, btn.y, d);
        diamondAt(c, btn.x + btn.r, btn.y, d);
        final int ink = pressed ? Color.argb((int) (245 * alpha), 4, 28, 34) : goldLight(alpha * 0.95f);
        // Number and keyboard icons show the label themselves
        final boolean caption = btn.label.length() > 0 && btn.icon != I_NUMBER && btn.icon != I_KEYBOARD;
        // With a caption, the icon is shifted up and drawn smaller, leaving room for the label in
        // the lower part of the circle.
        final float iy = caption ? btn.y - btn.r * 0.14f : btn.y;
        drawIcon(c, btn, btn.x, iy, btn.r * (caption ? 0.42f : 0.5f), ink);
        if (caption) {
            mText.setColor(ink);
            mText.setTextSize(Math.max(mDp * 9, btn.r * 0.26f));
            mText.setLetterSpacing(0.04f);
            final float w = mText.measureText(btn.label);
            // The label shrinks to fit 1.5 r. With r = 60, a label 120 px wide is scaled by 90/120
            // = 0.75.
            if (w > btn.r * 1.5f) mText.setTextSize(mText.getTextSize() * btn.r * 1.5f / w);
            if (!pressed) {
                mText.setShadowLayer(2 * mDp, 0, mDp * 1, Color.argb((int) (200 * alpha), 0, 0, 0));
            }
            c.drawText(btn.label, btn.x, btn.y + btn.r * 0.62f, mText);
            // mText is shared with every other text drawn here, so the shadow and letter spacing
            // are reset right after use.
            mText.clearShadowLayer();
            mText.setLetterSpacing(0f);
        }
    }

    /** Draws the button's icon centred at (x, y) with size s */
    private void drawIcon(Canvas c, Btn btn, float x, float y, float s, int color) {
        // s is about half the button radius. Strokes are 0.16 s, but never thinner than 1.5 dp.
        mIcon.setColor(color);
        final float stroke = 0.16f * s;
        mIcon.setStrokeWidth(Math.max(mDp * 1.5f, stroke));
        mIcon.setStyle(Paint.Style.STROKE);
        final Path p = mPath;
        p.reset();
        switch (btn.icon) {
            case I_CHECK:
                p.moveTo(x - s * 0.7f, y);
                p.lineTo(x - s * 0.2f, y + s * 0.5f);
                p.lineTo(x + s * 0.75f, y - s * 0.55f);
                break;
            case I_BACK: {
                final float tipX = x - s * 0.2f;
                p.moveTo(tipX, y - s * 0.75f);
                final float left = x - s * 0.7f;
                final float mid = y - s * 0.3f;
                p.lineTo(left, mid);
                p.lineTo(tipX, y + s * 0.15f);
                p.moveTo(left, mid);
                p.lineTo(x + s * 0.25f, mid);
                final float right = x + s * 0.8f;
                p.quadTo(right, mid, right, y + s * 0.2f);
                final float bottom = y + s * 0.7f;
                p.quadTo(right, bottom, x + s * 0.2f, bottom);
                break;
            }
            case I_BAT: {
                // Rotated icons save and restore the canvas, draw straight away and return, so
                // they skip the shared drawPath at the end.
                c.save();
                c.rotate(-40f, x, y);
                final float hw = s * 0.28f;
                final float top = y - 0.35f * s;
                final float rr = s * 0.2f;
                c.drawRoundRect(new RectF(x - hw, top, x + hw, y + s * 0.9f), rr, rr, mIcon);
                c.drawLine(x, top, x, y - 0.95f * s, mIcon);
                c.restore();
                return;
            }
            case I_LOFT: {
                p.moveTo(x - s * 0.7f, y + s * 0.7f);
                final float ex = x + s * 0.7f, ey = y - s * 0.7f;
                p.quadTo(x - s * 0.1f, y - s * 0.2f, ex, ey);
                p.moveTo(x + s * 0.1f, y - s * 0.75f);
                p.lineTo(ex, ey);
                p.lineTo(x + s * 0.6f, y - s * 0.1f);
                break;
            }
            case I_RUN: {
                c.drawCircle(x + s * 0.25f, y - s * 0.7f, 0.18f * s, mIcon);
                p.moveTo(x + s * 0.1f, y - s * 0.4f);
                final float hipX = x - s * 0.15f, hipY = y + s * 0.15f;
                p.lineTo(hipX, hipY);
                p.moveTo(hipX, hipY);
                p.lineTo(x + s * 0.3f, y + s * 0.45f);
                p.lineTo(x + s * 0.2f, y + 0.9f * s);
                p.moveTo(hipX, hipY);
                p.lineTo(x - s * 0.45f, y + s * 0.55f);
                p.lineTo(x - s * 0.8f, y + s * 0.5f);
                p.moveTo(x - s * 0.6f, y - s * 0.15f);
                p.lineTo(x - s * 0.05f, y - s * 0.3f);
                p.lineTo(x + s * 0.55f, y - s * 0.05f);
                break;
            }
            case I_HAND: {
                final float top = y - s * 0.1f;
                final float right = x + s * 0.45f;
                final float rr = s * 0.3f;
                c.drawRoundRect(new RectF(x - s * 0.55f, top, right, y + s * 0.85f), rr, rr, mIcon);
                for (int i = 0; i < 4; ++i) {
                    final float fx = x - s * 0.42f + i * s * 0.28f;
                    c.drawLine(fx, top, fx, y - (i != 0 && i != 3 ? 0.8f : 0.55f) * s, mIcon);
                }
                c.drawLine(right, y + rr, x + s * 0.8f, y - s * 0.05f, mIcon);
                return;
            }
            case I_DIVE: {
                c.drawCircle(x + s * 0.7f, y - s * 0.05f, stroke, mIcon);
                p.moveTo(x + s * 0.5f, y + s * 0.05f);
                final float lx = x - s * 0.6f;
                p.lineTo(lx, y + s * 0.45f);
                p.moveTo(x + s * 0.2f, y + s * 0.15f);
                p.lineTo(x + s * 0.55f, y + s * 0.55f);
                p.moveTo(lx, y - s * 0.7f);
                p.lineTo(lx, y - s * 0.15f);
                p.moveTo(x - s * 0.85f, y - s * 0.4f);
                p.lineTo(lx, y - s * 0.15f);
                p.lineTo(x - 0.35f * s, y - s * 0.4f);
                break;
            }
            case I_SIDE: {
                final float l = x - s * 0.8f;
                p.moveTo(l, y);
                final float r = x + s * 0.8f;
                p.lineTo(r, y);
                final float lh = x - s * 0.45f;
                final float top = y - 0.35f * s;
                p.moveTo(lh, top);
                p.lineTo(l, y);
                final float bottom = y + 0.35f * s;
                p.lineTo(lh, bottom);
                final float rh = x + s * 0.45f;
                p.moveTo(rh, top);
                p.lineTo(r, y);
                p.lineTo(rh, bottom);
                break;
            }
            case I_FIELD:
                for (int i = -1; i <= 1; ++i) {
                    for (int j = -1; j <= 1; ++j) {
                        c.drawCircle(x + i * s * 0.6f, y + j * s * 0.6f, 0.12f * s, mIcon);
                    }
                }
                return;
            case I_LOCK: {
                final float hw = s * 0.6f;
                final float top = y - s * 0.1f;
                final float rr = s * 0.15f;
                c.drawRoundRect(new RectF(x - hw, top, x + hw, y + s * 0.8f), rr, rr, mIcon);
                final float sw = 0.38f * s;
                final float l = x - sw;
                p.moveTo(l, top);
                final float mid = y - s * 0.4f;
                p.lineTo(l, mid);
                final float peak = y - s * 0.85f;
                p.quadTo(l, peak, x, peak);
                final float r = x + sw;
                p.quadTo(r, peak, r, mid);
                p.lineTo(r, top);
                break;
            }
            case I_TARGET:
                c.drawCircle(x, y, s * 0.75f, mIcon);
                c.drawCircle(x, y, 0.38f * s, mIcon);
                c.drawCircle(x, y, s * 0.05f, mIcon);
                return;
            case I_FAKE: {
                // The dash effect is removed again at once, because mIcon is shared with every
                // other icon.
                mIcon.setPathEffect(new DashPathEffect(new float[]{s * 0.25f, s * 0.2f}, 0f));
                c.drawCircle(x, y, s * 0.75f, mIcon);
                mIcon.setPathEffect(null);
                c.drawCircle(x, y, s * 0.3f, mIcon);
                return;
            }
            case I_UP: {
                p.moveTo(x, y + s * 0.8f);
                final float tip = y - s * 0.8f;
                p.lineTo(x, tip);
                final float wing = y - s * 0.3f;
                p.moveTo(x - s * 0.5f, wing);
                p.lineTo(x, tip);
                p.lineTo(x + s * 0.5f, wing);
                break;
            }
            case I_DOWN: {
                p.moveTo(x, y - s * 0.8f);
                final float tip = y + s * 0.8f;
                p.lineTo(x, tip);
                final float wing = y + s * 0.3f;
                p.moveTo(x - s * 0.5f, wing);
                p.lineTo(x, tip);
                p.lineTo(x + s * 0.5f, wing);
                break;
            }
            case I_DIRECT: {
                for (int i = -1; i <= 1; ++i) {
                    final float lx = x + i * s * 0.35f;
                    c.drawLine(lx, y - s * 0.5f, lx, y + s * 0.8f, mIcon);
                }
                final float hw = s * 0.5f;
                final float top = y - 0.65f * s;
                c.drawLine(x - hw, top, x + hw, top, mIcon);
                return;
            }
            case I_SKIP:
                for (int i = 0; i < 2; ++i) {
                    final float lx = x - s * 0.45f + i * s * 0.55f;
                    final float h = s * 0.55f;
                    p.moveTo(lx, y - h);
                    p.lineTo(lx + s * 0.4f, y);
                    p.lineTo(lx, y + h);
                }
                break;
            case I_PAUSE: {
                final float l = x - s * 0.3f;
                final float top = y - s * 0.6f, bottom = y + s * 0.6f;
                c.drawLine(l, top, l, bottom, mIcon);
                final float r = x + s * 0.3f;
                c.drawLine(r, top, r, bottom, mIcon);
                return;
            }
            case I_GEAR:
                c.drawCircle(x, y, s * 0.45f, mIcon);
                c.drawCircle(x, y, s * 0.15f, mIcon);
                for (int i = 0; i < 8; ++i) {
                    final double ang = i * Math.PI / 4;
                    c.drawLine(x + (float) Math.cos(ang) * s * 0.5f, y + (float) Math.sin(ang) * s * 0.5f,
                            x + (float) Math.cos(ang) * s * 0.82f, y + (float) Math.sin(ang) * s * 0.82f, mIcon);
                }
                return;
            case I_NUMBER:
                // The number is drawn with mText centred on x, and shifted by half its ascent plus
                // descent so it is centred vertically as well.
                mText.setColor(color);
                mText.setTextSize(1.25f * s);
                c.drawText(btn.label, x, y - (mText.descent() + mText.ascent()) / 2f, mText);
                return;
            case I_CROSS: {
                final float l = x - s * 0.55f, top = y - s * 0.55f;
                p.moveTo(l, top);
                final float r = x + s * 0.55f, bottom = y + s * 0.55f;
                p.lineTo(r, bottom);
                p.moveTo(r, top);
                p.lineTo(l, bottom);
                break;
            }
            case I_CIRCLE:
                c.drawCircle(x, y, s * 0.6f, mIcon);
                return;
            case I_SQUARE: {
                final float half = s * 0.55f;
                c.drawRect(x - half, y - half, x + half, y + half, mIcon);
                return;
            }
            case I_TRIANGLE: {
                p.moveTo(x, y - 0.65f * s);
                final float base = y + s * 0.5f;
                p.lineTo(x + 0.65f * s, base);
                p.lineTo(x - 0.65f * s, base);
                p.close();
                break;
            }
            case I_LEFT: {
                p.moveTo(x + s * 0.8f, y);
                final float tip = x - s * 0.8f;
                p.lineTo(tip, y);
                final float wx = x - s * 0.3f;
                p.moveTo(wx, y - s * 0.5f);
                p.lineTo(tip, y);
                p.lineTo(wx, y + s * 0.5f);
                break;
            }
            case I_RIGHT: {
                p.moveTo(x - s * 0.8f, y);
                final float tip = x + s * 0.8f;
                p.lineTo(tip, y);
                final float wx = x + s * 0.3f;
                p.moveTo(wx, y - s * 0.5f);
                p.lineTo(tip, y);
                p.lineTo(wx, y + s * 0.5f);
                break;
            }
            case I_JUMP: {
                final float l = x - s * 0.55f;
                final float low = y - s * 0.2f;
                p.moveTo(l, low);
                p.lineTo(x, y - s * 0.75f);
                final float r = x + s * 0.55f;
                p.lineTo(r, low);
                final float low2 = y + s * 0.25f;
                p.moveTo(l, low2);
                p.lineTo(x, y - s * 0.3f);
                p.lineTo(r, low2);
                final float ground = y + s * 0.75f;
                p.moveTo(x - s * 0.75f, ground);
                p.lineTo(x + s * 0.75f, ground);
                break;
            }
            case I_SWORD: {
                c.save();
                c.rotate(40f, x, y);
                final float hilt = y + 0.35f * s;
                p.moveTo(x - 0.08f * s, hilt);
                p.quadTo(x - s * 0.2f, y - 0.35f * s, x + s * 0.25f, y - 0.95f * s);
                p.quadTo(x + 0.22f * s, y - s * 0.3f, x + s * 0.1f, hilt);
                final float guard = y + 0.38f * s;
                p.moveTo(x - s * 0.4f, guard);
                p.lineTo(x + s * 0.42f, guard);
                p.moveTo(x, guard);
                p.lineTo(x, y + s * 0.85f);
                c.drawPath(p, mIcon);
                c.restore();
                return;
            }
            case I_WALLRUN: {
                final float wall = x + s * 0.6f;
                p.moveTo(wall, y - s * 0.9f);
                p.lineTo(wall, y + s * 0.9f);
                for (int i = 0; i < 4; ++i) {
                    final float by = y - s * 0.55f + i * s * 0.4f;
                    p.moveTo(wall, by);
                    p.lineTo(x + s * 0.9f, by);
                }
                p.moveTo(x - s * 0.85f, y + s * 0.75f);
                final float cx = x + s * 0.25f;
                p.quadTo(cx, y + s * 0.7f, cx, y - 0.65f * s);
                final float wing = y - 0.35f * s;
                p.moveTo(x - s * 0.05f, wing);
                p.lineTo(cx, y - s * 0.7f);
                p.lineTo(x + s * 0.55f, wing);
                break;
            }
            case I_DAGGER: {
                c.save();
                c.rotate(35f, x, y);
                p.moveTo(x, y - 0.95f * s);
                final float base = y + 0.12f * s;
                p.lineTo(x + 0.17f * s, base);
                p.lineTo(x - 0.17f * s, base);
                p.close();
                p.moveTo(x, y - s * 0.7f);
                final float guardY = y + s * 0.05f;
                p.lineTo(x, guardY);
                final float gw = s * 0.45f;
                p.moveTo(x - gw, guardY);
                final float cw = s * 0.4f;
                final float cy = y + 0.22f * s;
                p.quadTo(x - cw, cy, x, cy);
                p.quadTo(x + cw, cy, x + gw, guardY);
                p.moveTo(x, cy);
                p.lineTo(x, y + s * 0.7f);
                c.drawPath(p, mIcon);
                c.drawCircle(x, y + s * 0.82f, 0.11f * s, mIcon);
                c.restore();
                return;
            }
            case I_SANDS: {
                final float l = x - s * 0.6f;
                final float top = y - s * 0.82f;
                p.moveTo(l, top);
                final float r = x + s * 0.6f;
                p.lineTo(r, top);
                final float bottom = y + s * 0.82f;
                p.moveTo(l, bottom);
                p.lineTo(r, bottom);
                final float gl = x - s * 0.42f;
                p.moveTo(gl, top);
                final float up = y - s * 0.15f;
                p.quadTo(gl, up, x, y);
                final float down = y + s * 0.15f;
                p.quadTo(gl, down, gl, bottom);
                final float gr = x + s * 0.42f;
                p.moveTo(gr, top);
                p.quadTo(gr, up, x, y);
                p.quadTo(gr, down, gr, bottom);
                final float sandTop = y - s * 0.42f;
                p.moveTo(x - s * 0.2f, sandTop);
                p.lineTo(x + s * 0.2f, sandTop);
                p.moveTo(x, y + s * 0.05f);
                p.lineTo(x, y + s * 0.45f);
                final float pile = y + 0.62f * s;
                p.moveTo(x - s * 0.28f, pile);
                p.quadTo(x, y + s * 0.4f, x + s * 0.28f, pile);
                break;
            }
            case I_CAMERA: {
                final float hw = s * 0.8f;
                final float top = y - s * 0.42f;
                final float rr = s * 0.15f;
                c.drawRoundRect(new RectF(x - hw, top, x + hw, y + 0.62f * s), rr, rr, mIcon);
                c.drawCircle(x, y + s * 0.1f, s * 0.3f, mIcon);
                p.moveTo(x - 0.32f * s, top);
                final float bump = y - 0.66f * s;
                p.lineTo(x - s * 0.2f, bump);
                p.lineTo(x + s * 0.2f, bump);
                p.lineTo(x + 0.32f * s, top);
                break;
            }
            case I_EYE: {
                final float l = x - 0.88f * s;
                p.moveTo(l, y);
                p.quadTo(x, y - 0.78f * s, x + 0.88f * s, y);
                p.quadTo(x, y + 0.78f * s, l, y);
                c.drawCircle(x, y, 0.27f * s, mIcon);
                c.drawCircle(x, y, 0.04f * s, mIcon);
                break;
            }
            case I_KEYBOARD: {
                final float hw = s * 0.9f, hh = s * 0.55f;
                final float rr = 0.14f * s;
                c.drawRoundRect(new RectF(x - hw, y - hh, x + hw, y + hh), rr, rr, mIcon);
                for (int row = 0; row < 2; ++row) {
                    for (int col = 0; col < 4; ++col) {
                        final float kx = x - 0.51f * s + col * s * 0.34f;
                        final float ky = y - 0.27f * s + row * s * 0.26f;
                        p.moveTo(kx, ky);
                        p.lineTo(kx + 0.02f * s, ky);
                    }
                }
                final float sw = s * 0.4f;
                final float sy = y + s * 0.3f;
                p.moveTo(x - sw, sy);
                p.lineTo(x + sw, sy);
                break;
            }
            case I_MAP: {
                final float l = x - s * 0.85f;
                final float topA = y - s * 0.55f;
                p.moveTo(l, topA);
                final float ml = x - s * 0.3f;
                final float topB = y - s * 0.75f;
                p.lineTo(ml, topB);
                final float mr = x + s * 0.3f;
                p.lineTo(mr, topA);
                final float r = x + s * 0.85f;
                p.lineTo(r, topB);
                final float botA = y + s * 0.55f;
                p.lineTo(r, botA);
                final float botB = y + s * 0.75f;
                p.lineTo(mr, botB);
                p.lineTo(ml, botA);
                p.lineTo(l, botB);
                p.close();
                p.moveTo(ml, topB);
                p.lineTo(ml, botA);
                p.moveTo(mr, topA);
                p.lineTo(mr, botB);
                break;
            }
            // An icon id with no case draws nothing.
            default:
                return;
        }
        // Every case that ends in break has built mPath, which is stroked here once.
        c.drawPath(p, mIcon);
    }

    /**
     * Draws the edited layout's buttons at the saved opacity over a dark veil, and sets the hit
     * rectangles that editTouch uses.
     */
    private void drawEdit(Canvas c) {
        final float w = getWidth(), h = getHeight();
        mFill.setColor(Color.argb(110, 0, 0, 0));
        c.drawRect(0, 0, w, h, mFill);
        for (Btn btn : mGlobal) drawButton(c, btn, false, mOpacity);
        for (Btn btn : mLayouts[mEditLayout]) {
            // Only toggles show their state here. Held state does not apply, since edit mode drops
            // all fingers.
            if (shown(btn)) drawButton(c, btn, (btn.flags & F_TOGGLE) != 0 && btn.on, mOpacity);
        }
        if (mEditSel != null) {
            // Dashed ring around the selected button
            mLine.setColor(Color.argb(240, 60, 210, 214));
            mLine.setStrokeWidth(mDp * 2.5f);
            mLine.setPathEffect(new DashPathEffect(new float[]{8 * mDp, mDp * 6}, 0));
            c.drawCircle(mEditSel.x, mEditSel.y, mEditSel.r + mDp * 5, mLine);
            mLine.setPathEffect(null);
        }
        mText.setColor(goldLight(0.95f));
        mText.setTextSize(mU * 0.36f);
        final float ty = mU * 0.75f;
        final String title = "Edit: " + LAYOUT_NAMES[mEditLayout];
        final float cx = w / 2;
        c.drawText(title, cx, ty, mText);
        final float hw = mText.measureText(title) / 2;
        final float l = cx - hw;
        // Prev and next sit just outside the title and move with its measured width. They are
        // placed even in classic mode, where they are neither drawn nor accepted.
        mEditPrev.set(l - mU * 1.1f, ty - mU * 0.55f, l - mU * 0.2f, ty + mU * 0.35f);
        final float r = cx + hw;
        mEditNext.set(r + mU * 0.2f, ty - mU * 0.55f, r + 1.1f * mU, ty + mU * 0.35f);
        if (!mClassic) {
            c.drawText("<", mEditPrev.centerX(), ty, mText);
            c.drawText(">", mEditNext.centerX(), ty, mText);
        }
        mText.setTextSize(mU * 0.28f);
        c.drawText("Drag to move, pinch to resize", cx, ty + mU * 0.55f, mText);
        final float by = h - 0.9f * mU;
        // Reset and Done sit side by side, centred 0.9 units above the bottom edge.
        mEditReset.set(cx - mU * 2.4f, by - mU * 0.45f, cx - mU * 0.2f, by + mU * 0.45f);
        mEditDone.set(cx + mU * 0.2f, by - mU * 0.45f, cx + 2.4f * mU, by + mU * 0.45f);
        mLine.setColor(gold(0.85f));
        mLine.setStrokeWidth(mDp * 1.5f);
        mFill.setColor(Color.argb(190, 6, 12, 24));
        c.drawRoundRect(mEditReset, mU * 0.2f, mU * 0.2f, mFill);
        c.drawRoundRect(mEditReset, mU * 0.2f, mU * 0.2f, mLine);
        mFill.setColor(gold(0.95f));
        c.drawRoundRect(mEditDone, mU * 0.2f, mU * 0.2f, mFill);
        c.drawRoundRect(mEditDone, mU * 0.2f, mU * 0.2f, mLine);
        mText.setTextSize(mU * 0.34f);
        final float ly = by - (mText.descent() + mText.ascent()) / 2;
        mText.setColor(goldLight(0.95f));
        c.drawText("Reset layout", mEditReset.centerX(), ly, mText);
        mText.setColor(Color.argb(240, 4, 28, 34));
        c.drawText("Done", mEditDone.centerX(), ly, mText);
    }

    /**
     * Draws the panel and sets every settings hit box. settingsTouch tests only the positions set
     * here, so they follow any change of the view size.
     */
    private void drawSettings(Canvas c) {
        final float w = getWidth(), h = getHeight();
        mFill.setColor(Color.argb(150, 0, 0, 0));
        c.drawRect(0, 0, w, h, mFill);
        final float cx = w / 2;
        // The panel is at most 12.4 units wide and keeps 0.2 units clear of each side. At mU = 120
        // on 2400 px that is 1488 px.
        final float hw = Math.min(6.2f * mU, cx - mU * 0.2f);
        final float cy = h / 2;
        final RectF panel = new RectF(cx - hw, cy - mU * 4.3f, cx + hw, cy + mU * 4.3f);
        mFill.setColor(Color.argb(240, 10, 18, 34));
        c.drawRoundRect(panel, mU * 0.12f, mU * 0.12f, mFill);
        mLine.setStrokeWidth(mDp * 1.5f);
        mLine.setColor(gold(0.85f));
        c.drawRoundRect(panel, mU * 0.12f, mU * 0.12f, mLine);
        mLine.setStrokeWidth(mDp * 1f);
        mLine.setColor(gold(0.4f));
        final float in = mU * 0.14f;
        c.drawRect(panel.left + in, panel.top + in, panel.right - in, panel.bottom - in, mLine);
        mFill.setColor(gold(0.95f));
        final float d = mU * 0.12f;
        diamondAt(c, panel.left, panel.top, d);
        diamondAt(c, panel.right, panel.top, d);
        diamondAt(c, panel.left, panel.bottom, d);
        diamondAt(c, panel.right, panel.bottom, d);
        mText.setColor(goldLight(0.95f));
        mText.setTextSize(mU * 0.42f);
        mText.setLetterSpacing(0.15f);
        c.drawText("SETTINGS", cx, panel.top + mU * 0.8f, mText);
        mText.setLetterSpacing(0f);
        final float labelX = panel.left + mU * 0.5f;
        final float left = panel.left + mU * 3.6f;
        final float right = panel.right - mU * 0.5f;
        // Rows are 1.2 units apart: control style, camera drag, camera speed, opacity, and then
        // the edit and FPS row.
        final float step = mU * 1.2f;
        float y = panel.top + 1.75f * mU;
        rowLabel(c, "Controls", labelX, y);
        split(left, right, y, 2, mSetDynamic, mSetClassic);
        drawChoice(c, mSetDynamic, "Dynamic", !mClassic);
        drawChoice(c, mSetClassic, "Classic controller", mClassic);
        y += step;
        rowLabel(c, "Camera drag", labelX, y);
        split(left, right, y, 2, mSetInvert, mSetDrag);
        drawChoice(c, mSetInvert, "Drag the view", mInvertX);
        drawChoice(c, mSetDrag, "Turn the head", !mInvertX);
        y += step;
        rowLabel(c, "Camera speed", labelX, y);
        split(left, right, y, 3, mSetCamSpeed);
        for (int i = 0; i < 3; ++i) {
            drawChoice(c, mSetCamSpeed[i], CAM_SPEED_NAMES[i], mCamSpeed == i);
        }
        y += step;
        rowLabel(c, "Button opacity", labelX, y);
        final String pct = Math.round(mOpacity * 100) + "%";
        mText.setTextSize(mU * 0.33f);
        final float pw = mText.measureText("100%");
        // The slider track ends short of the right edge, leaving room for the widest percent text,
        // 100%, plus padding.
        mSetOpacity.set(left + mU * 0.3f, y - mU * 0.06f, right - (pw + mU * 0.3f) - 0.3f * mU,
                y + mU * 0.06f);
        mFill.setColor(gold(0.35f));
        c.drawRoundRect(mSetOpacity, mU * 0.06f, mU * 0.06f, mFill);
        // The inverse of setOpacity. An opacity of 0.575 puts the knob halfway along the track.
        final float t = (mOpacity - MIN_OPACITY) / 0.85f;
        final float knobX = mSetOpacity.left + t * mSetOpacity.width();
        mFill.setColor(gold(0.95f));
        c.drawRoundRect(new RectF(mSetOpacity.left, mSetOpacity.top, knobX, mSetOpacity.bottom),
                mU * 0.06f, mU * 0.06f, mFill);
        c.drawCircle(knobX, y, mU * 0.26f, mFill);
        mText.setTextAlign(Paint.Align.RIGHT);
        mText.setColor(goldLight(0.95f));
        c.drawText(pct, right, y - (mText.descent() + mText.ascent()) / 2, mText);
        mText.setTextAlign(Paint.Align.CENTER);
        // Sample button at the chosen opacity, drawn with the pause button
        // moved there for the moment
        final Btn sample = mGlobal[0];
        // The pause button is borrowed as the sample, and its position is put back right after
        // drawing, so its real placement is unchanged.
        final float sx = sample.x, sy = sample.y, sr = sample.r;
        sample.x = labelX + mU * 3f;
        sample.y = y;
        sample.r = mU * 0.4f;
        drawButton(c, sample, false, mOpacity);
        sample.x = sx;
        sample.y = sy;
        sample.r = sr;
        // The edit and FPS boxes span the full panel width, one step below the opacity row.
        split(panel.left + mU * 0.5f, panel.right - mU * 0.5f, y + step, 2, mSetEdit, mSetFps);
        drawChoice(c, mSetEdit, "Move and resize buttons", false);
        drawChoice(c, mSetFps, mShowFps ? "FPS counter: on" : "FPS counter: off", mShowFps);
        final float closeY = panel.bottom - 0.8f * mU;
        mSetClose.set(cx - mU * 1.6f, closeY - mU * 0.45f, cx + 1.6f * mU, closeY + mU * 0.45f);
        drawChoice(c, mSetClose, "Close", true);
    }

    /**
     * Draws the label left-aligned and centred on y, then sets centre alignment back for the
     * shared paint.
     */
    private void rowLabel(Canvas c, String text, float x, float y) {
        mText.setTextAlign(Paint.Align.LEFT);
        mText.setTextSize(mU * 0.31f);
        mText.setColor(gold(0.85f));
        c.drawText(text, x, y - (mText.descent() + mText.ascent()) / 2, mText);
        mText.setTextAlign(Paint.Align.CENTER);
    }

    /** Lays n boxes side by side between left and right, centred on y */
    private void split(float left, float right, float y, int n, RectF... boxes) {
        // Boxes share the width equally, with 0.2-unit gaps. From 0 to 1000 with n = 2 and mU =
        // 100, each is 490 px wide, and every box is 0.9 units tall.
        final float gap = mU * 0.2f;
        final float bw = (right - left - (n - 1) * gap) / n;
        for (int i = 0; i < n; ++i) {
            final float bx = i * (bw + gap) + left;
            boxes[i].set(bx, y - mU * 0.45f, bx + bw, y + mU * 0.45f);
        }
    }

    private void drawChoice(Canvas c, RectF box, String text, boolean selected) {
        mFill.setColor(selected ? gold(0.95f) : Color.argb(150, 0, 0, 0));
        c.drawRoundRect(box, mU * 0.2f, mU * 0.2f, mFill);
        mLine.setColor(selected ? goldLight(0.9f) : gold(0.6f));
        mLine.setStrokeWidth(mDp * 1.5f);
        c.drawRoundRect(box, mU * 0.2f, mU * 0.2f, mLine);
        // Text is sized at most 0.33 units, and smaller for long labels: 1.7 times the box width
        // per character.
        mText.setTextSize(Math.min(mU * 0.33f, box.width() / Math.max(1, text.length()) * 1.7f));
        mText.setColor(selected ? Color.argb(240, 4, 28, 34) : goldLight(0.9f));
        c.drawText(text, box.centerX(), box.centerY() - (mText.descent() + mText.ascent()) / 2, mText);
    }

    /**
     * Frames per second from the game. The counter is drawn only for values of 0 and up.
     */
    static native int nativeFps();

    /**
     * Game phase number, read every 80 ms and mapped to a layout by phaseLayout.
     */
    static native int nativeGamePhase();

    /**
     * key is a USB HID usage id, and down selects press or release.
     */
    static native void nativeKey(int key, boolean down);

    /**
     * x and y are fractions of the view size.
     */
    static native void nativeMenuTap(float x, float y);

    /**
     * Read on each FPS poll. drawNetMessage shows text for 2, 3 and 4.
     */
    static native int nativeNetState();

    /**
     * Called at start-up with the stored mode, and again from setAspect.
     */
    static native void nativeSetAspect(int mode);

    static native void nativeShowFps(boolean show);

    static native void nativeSkipMovie();

    /**
     * Codes as used here: -1 moves by dx and dy only, 1 and 0 press and release the first button,
     * 3 and 2 press and release the second.
     */
    static native void nativeTouchMouse(int button, int dx, int dy);

    /**
     * buttons is the mask of 1 << bit values, and x and y run from -32767 to 32767 with 0 as
     * centred.
     */
    static native void nativeTouchPad(int buttons, int x, int y);
}
