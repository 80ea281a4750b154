package com.rensanix.pop3;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;
import java.util.Random;

// Shared palette, typography, ornamental drawing primitives and chrome
// (background scene, buttons, title lockup). Sizes are fractions of the
// drawable bounds or scaled by the display density.
final class Ui {
    // Palette — gold leaf, limestone and lantern teal over a lamp-lit
    // night.
    static final int WHITE = Color.rgb(0xF8, 0xF0, 0xDE);     // parchment
    static final int SOFT = Color.rgb(0xE2, 0xD4, 0xB8);      // sandstone
    static final int DIM = Color.rgb(0x96, 0x8C, 0x78);       // withered stone
    static final int GOLD = Color.rgb(0xDE, 0xB2, 0x60);      // gilt
    static final int GOLD_LIGHT = Color.rgb(0xFF, 0xEA, 0xB2); // leaf highlight
    static final int GOLD_DARK = Color.rgb(0x6C, 0x48, 0x1C);  // bronze
    static final int EMBER = Color.rgb(0x3E, 0xC8, 0xCE);     // lantern flame

    static final Typeface SERIF = Typeface.create(Typeface.SERIF, Typeface.NORMAL);
    static final Typeface SERIF_BOLD = Typeface.create(Typeface.SERIF, Typeface.BOLD);

    private Ui() {}

    // ---- The page ----------------------------------------------------
    // Every screen lives on two columns — copy on the left, actions on
    // the right — over one shared backdrop. The helper sets the backdrop
    // and both columns as the content view and returns the left column;
    // side() reaches the right one.
    static LinearLayout page(Activity activity) {
        FrameLayout root = new FrameLayout(activity);
        // The density lets the frame, studs and sand be sized in dp.
        root.setBackground(new Backdrop(activity.getResources()
                .getDisplayMetrics().density));

        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout left = column(activity);
        LinearLayout right = column(activity);
        // side() and clear() find the right-hand column through this tag. A column without the tag
        // falls back to itself.
        left.setTag(right);
        // The weights 1.1 : 1 give the copy column about 52% of the width (1.1 / 2.1) and the
        // actions about 48%.
        row.addView(scroller(activity, left), new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.MATCH_PARENT, 1.1f));
        row.addView(scroller(activity, right), new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        root.addView(row, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        TextView credit = new TextView(activity);
        credit.setText("Made by Northwind Studio");
        credit.setTextSize(11);
        // The credit uses the gilt colour at alpha 170 of 255, so it stays below the copy.
        credit.setTextColor(Color.argb(170, 0xDE, 0xB2, 0x60));
        credit.setTypeface(SERIF);
        credit.setLetterSpacing(0.12f);
        FrameLayout.LayoutParams creditParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.START | Gravity.BOTTOM);
        creditParams.leftMargin = dp(activity, 30);
        creditParams.bottomMargin = dp(activity, 22);
        root.addView(credit, creditParams);

        // The frame becomes the whole content view and replaces whatever the activity showed
        // before.
        activity.setContentView(root);
        return left;
    }

    // Empties a page column and its side column.
    static void clear(LinearLayout layout) {
        // On a plain column side() returns the column itself, so both calls empty the same layout.
        side(layout).removeAllViews();
        layout.removeAllViews();
    }

    // The right-hand action column of a page() column, or the column
    // itself when it has none.
    static LinearLayout side(LinearLayout column) {
        return column.getTag() instanceof LinearLayout
                ? (LinearLayout) column.getTag() : column;
    }

    private static LinearLayout column(Context context) {
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        // Content is centred; the enclosing scroller handles overflow.
        column.setGravity(Gravity.CENTER);
        column.setPadding(dp(context, 24), dp(context, 18), dp(context, 24),
                dp(context, 30));
        return column;
    }

    // Wraps a column in a scroll view without scrollbar or focus
    // highlight.
    private static ScrollView scroller(Context context, View content) {
        ScrollView scroll = new ScrollView(context);
        // fillViewport stretches the column to the scroller height, so its CENTER gravity centres
        // short content vertically.
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setDefaultFocusHighlightEnabled(false);
        scroll.addView(content);
        return scroll;
    }

    // ---- Typography & controls ----------------------------------------
    // The title lockup (see Logo) with an optional small label beneath.
    static void title(LinearLayout layout, String subtitle) {
        Context c = layout.getContext();
        // The mark is drawn as vector graphics so it stays crisp on every
        // display density.
        layout.addView(new Logo(c), new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(c, 96)));
        if (subtitle != null) {
            // Upper-cased with Locale.US so the device locale cannot change the letters.
            TextView label = text(layout, subtitle.toUpperCase(Locale.US), 11, DIM);
            label.setTypeface(SERIF);
            label.setLetterSpacing(0.45f);
        }
    }

    static TextView heading(LinearLayout layout, String value) {
        TextView heading = text(layout, value.toUpperCase(Locale.US), 20, GOLD);
        heading.setTypeface(SERIF_BOLD);
        heading.setLetterSpacing(0.1f);
        return heading;
    }

    static TextView text(LinearLayout layout, String value, int sp, int color) {
        Context c = layout.getContext();
        TextView label = new TextView(c);
        label.setText(value);
        label.setTextSize(sp);
        label.setTextColor(color);
        label.setGravity(Gravity.CENTER);
        label.setTypeface(SERIF);
        // A dark drop shadow keeps the words readable over the backdrop.
        label.setShadowLayer(dp(c, 3), 0, dp(c, 1), Color.argb(220, 0, 0, 0));
        label.setPadding(0, dp(c, 4), 0, dp(c, 4));
        // Longer text wraps within 600 dp.
        label.setMaxWidth(dp(c, 600));
        layout.addView(label);
        return label;
    }

    static MenuButton button(LinearLayout layout, String label,
                             View.OnClickListener listener) {
        return button(layout, label, false, listener);
    }

    // @param compact draws a smaller row with a smaller label
    static MenuButton button(LinearLayout layout, String label, boolean compact,
                             View.OnClickListener listener) {
        Context c = layout.getContext();
        MenuButton button = new MenuButton(c, label, compact);
        button.setOnClickListener(listener);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                dp(c, compact ? 250 : 300), dp(c, compact ? 40 : 48));
        params.topMargin = dp(c, compact ? 8 : 10);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        // side() is a no-op on a plain column but routes action buttons
        // into the right-hand zone of a page() layout.
        side(layout).addView(button, params);
        return button;
    }

    static int dp(Context context, float value) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 rounds to the nearest pixel for non-negative values. For example, 30 dp at
        // density 1.5 is 45 px, and 3 dp at 2.625 is 7.875, which rounds to 8 px.
        return (int) (value * density + 0.5f);
    }

    // Small caps: the first letter of each word is drawn at full size,
    // the other letters at 0.78 of it. Letters are drawn one by one at
    // absolute x. A measure-only pass passes canvas = null. The paint's
    // text size is left at size. @return the advance width.
    static float smallCaps(Canvas canvas, String s, float x, float y,
                           float size, Paint paint) {
        float width = 0;
        boolean wordStart = true;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            String letter = String.valueOf(ch);
            // The word "OF" stays small throughout.
            boolean capsGlyph = !wordStart || s.startsWith("OF ", i);
            // This changes the paint's text size letter by letter. Callers see it reset to size on
            // return.
            paint.setTextSize(capsGlyph ? 0.78f * size : size);
            if (canvas != null) canvas.drawText(letter, x + width, y, paint);
            // Each letter is measured on its own with the paint's current letter spacing, so the
            // measure-only pass returns the width the drawing pass lays out.
            width += paint.measureText(letter);
            wordStart = ch == ' ';
        }
        paint.setTextSize(size);
        return width;
    }

    // A diamond centred at (cx, cy) with half-height r.
    static void diamond(Canvas canvas, float cx, float cy, float r, Paint p) {
        Path path = new Path();
        path.moveTo(cx, cy - r);
        path.lineTo(cx + r * 0.7f, cy);
        path.lineTo(cx, cy + r);
        path.lineTo(cx - r * 0.7f, cy);
        path.close();
        canvas.drawPath(path, p);
    }

    // ---- Custom drawing ------------------------------------------------
    // The backdrop: a night sky with a moon, a faint hourglass dial, a
    // palace skyline along the bottom, drifting sand, a vignette and a
    // gold frame.
    static final class Backdrop extends Drawable {
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint mLine = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path mPath = new Path();
        private final float mDp;

        Backdrop(float density) {
            mDp = density;
        }

        @Override
        public void draw(Canvas canvas) {
            // Layers are painted in this order, each over the last. The scene is rebuilt on every
            // draw from fixed seeds, so it looks the same each time.
            int w = getBounds().width(), h = getBounds().height();
            sky(canvas, w, h);
            hourglass(canvas, w, h);   // behind the skyline
            palace(canvas, w, h);
            sand(canvas, w, h);
            // Vignette: keep the centre, darken the edges.
            mPaint.setShader(new RadialGradient(w * 0.5f, h * 0.42f,
                    Math.max(w, h) * 0.75f,
                    new int[] {Color.argb(0, 0, 0, 0),
                            Color.argb(90, 0, 0, 0),
                            Color.argb(235, 0, 0, 0)},
                    new float[] {0f, 0.55f, 1f}, Shader.TileMode.CLAMP));
            // Drawn after the sky, skyline and sand so it darkens them all, and before frame() so
            // the gold rules stay at full strength.
            canvas.drawRect(0, 0, w, h, mPaint);
            // mPaint is reused for every layer, and a shader on it overrides setColor(), so each
            // shaded fill clears the shader afterwards.
            mPaint.setShader(null);
            frame(canvas, w, h);
        }

        // Night gradient, a haloed moon and faint cloud streaks.
        private void sky(Canvas canvas, int w, int h) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setShader(new LinearGradient(0, 0, 0, h,
                    new int[] {Color.rgb(0x05, 0x09, 0x16),
                            Color.rgb(0x0E, 0x1C, 0x34),
                            Color.rgb(0x1A, 0x34, 0x48),
                            Color.rgb(0x0A, 0x12, 0x1E)},
                    new float[] {0f, 0.45f, 0.78f, 1f}, Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, w, h, mPaint);

            // Moon sizes follow the height. At h = 1080 the moon radius is 102.6 px and the halo
            // reaches 4.5 times that, 461.7 px.
            float moonR = 0.095f * h;
            float mx = w * 0.29f, my = h * 0.17f;
            mPaint.setShader(new RadialGradient(mx, my, moonR * 4.5f,
                    Color.argb(90, 0xAA, 0xD2, 0xDC), Color.argb(0, 0xAA, 0xD2, 0xDC),
                    Shader.TileMode.CLAMP));
            canvas.drawCircle(mx, my, moonR * 4.5f, mPaint);
            mPaint.setShader(new RadialGradient(mx - moonR * 0.3f,
                    my - moonR * 0.3f, moonR * 1.3f,
                    Color.rgb(0xEC, 0xF0, 0xEC), Color.rgb(0xB0, 0xC4, 0xCC),
                    Shader.TileMode.CLAMP));
            canvas.drawCircle(mx, my, moonR, mPaint);
            mPaint.setShader(null);

            // Fixed seed 3 keeps the nine streaks in the same relative places on every redraw.
            Random random = new Random(3);
            for (int i = 0; i < 9; i++) {
                float sy = h * (0.08f + random.nextFloat() * 0.45f);
                float sx = random.nextFloat() * w;
                float len = w * (0.2f + random.nextFloat() * 0.35f);
                mPaint.setColor(Color.argb(18 + random.nextInt(22),
                        0x78, 0x96, 0xB0));
                canvas.drawOval(sx - len / 2, sy - h * 0.012f,
                        sx + len / 2, sy + h * 0.012f, mPaint);
            }
        }

        // A faint dial with tick marks and an hourglass inside it.
        private void hourglass(Canvas canvas, int w, int h) {
            float cx = w * 0.5f, cy = h * 0.47f;
            // The dial scales with the smaller side so it fits either orientation. On 1920×1080
            // bounds s is 475.2 px.
            float s = Math.min(w, h) * 0.44f;

            // The dial: two rings and 48 ticks, every fourth one longer.
            mLine.setStyle(Paint.Style.STROKE);
            mLine.setColor(Color.argb(46, 0xDE, 0xB2, 0x60));
            // At least 1 px, so the rings and ticks stay visible on small bounds.
            mLine.setStrokeWidth(Math.max(1f, s * 0.01f));
            canvas.drawCircle(cx, cy, s, mLine);
            canvas.drawCircle(cx, cy, s * 0.9f, mLine);
            for (int i = 0; i < 48; i++) {
                double rad = Math.PI * 2 * i / 48;
                float dx = (float) Math.cos(rad), dy = (float) Math.sin(rad);
                // The ticks are 7.5° apart. Every fourth one starts further in, giving 12 long
                // marks, one every 30°.
                float in = s * (i % 4 == 0 ? 0.91f : 0.94f);
                canvas.drawLine(cx + dx * in, cy + dy * in,
                        cx + dx * s * 0.985f, cy + dy * s * 0.985f, mLine);
            }

            // The hourglass outline, pinched at the neck.
            float nx = s * 0.36f, ny = s * 0.62f;
            float w1 = s * 0.035f;
            // mPath is shared with palace(), so it is cleared before each new shape.
            mPath.reset();
            mPath.moveTo(cx - nx, cy - ny);
            mPath.lineTo(cx + nx, cy - ny);
            mPath.cubicTo(cx + nx, cy - ny * 0.35f, cx + w1, cy - ny * 0.12f,
                    cx + w1, cy);
            mPath.cubicTo(cx + w1, cy + ny * 0.12f, cx + nx, cy + ny * 0.35f,
                    cx + nx, cy + ny);
            mPath.lineTo(cx - nx, cy + ny);
            mPath.cubicTo(cx - nx, cy + ny * 0.35f, cx - w1, cy + ny * 0.12f,
                    cx - w1, cy);
            mPath.cubicTo(cx - w1, cy - ny * 0.12f, cx - nx, cy - ny * 0.35f,
                    cx - nx, cy - ny);
            mPath.close();
            mLine.setStrokeWidth(Math.max(1f, s * 0.012f));
            mLine.setColor(Color.argb(58, 0xDE, 0xB2, 0x60));
            canvas.drawPath(mPath, mLine);

            // Sand heap in the lower bulb and the stream falling from the
            // neck.
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(Color.argb(26, 0x3E, 0xC8, 0xCE));
            mPath.reset();
            mPath.moveTo(cx - nx * 0.92f, cy + ny * 0.97f);
            mPath.quadTo(cx, cy + ny * 0.3f, cx + nx * 0.92f, cy + ny * 0.97f);
            mPath.close();
            canvas.drawPath(mPath, mPaint);
            canvas.drawRect(cx - w1 * 0.4f, cy, cx + w1 * 0.4f, cy + ny * 0.62f,
                    mPaint);

            // Top and bottom caps.
            mPaint.setColor(Color.argb(28, 0xDE, 0xB2, 0x60));
            float cap = s * 0.05f;
            canvas.drawRect(cx - nx * 1.18f, cy - ny - cap,
                    cx + nx * 1.18f, cy - ny, mPaint);
            canvas.drawRect(cx - nx * 1.18f, cy + ny,
                    cx + nx * 1.18f, cy + ny + cap, mPaint);
        }

        // A procedural palace skyline along the bottom: flat-roofed wings,
        // onion domes, slender minarets and crenellations, with a few lit
        // windows.
        private void palace(Canvas canvas, int w, int h) {
            // A fixed seed gives the same skyline on every redraw at the same size. Each branch
            // draws a different number of random values (a minaret takes two more floats), so
            // adding or reordering a draw reshuffles every segment after it.
            Random random = new Random(21);
            float base = h * 0.97f;
            mPaint.setStyle(Paint.Style.FILL);
            mPath.reset();
            mPath.moveTo(0, h);
            mPath.lineTo(0, base - h * 0.08f);
            float x = 0;
            // Each pass advances x by a segment 0.12 to 0.32 of the height wide. The last segment
            // may run past w, and the path then closes along the bottom through (w, h).
            while (x < w) {
                float sw = h * (0.12f + random.nextFloat() * 0.2f);
                float top = base - h * (0.1f + random.nextFloat() * 0.16f);
                mPath.lineTo(x, top);
                // kind 3 adds nothing here and leaves a plain flat roof at top.
                int kind = random.nextInt(4);
                if (kind == 0) {
                    // Onion dome with a spire on its crown.
                    float cx = x + sw / 2;
                    float halfW = sw * 0.36f;
                    float rim = top - h * 0.03f;
                    float crown = rim - halfW * 2.1f;
                    mPath.lineTo(cx - halfW, top);
                    mPath.lineTo(cx - halfW, rim);
                    mPath.cubicTo(cx - halfW * 1.35f, rim - halfW * 1.1f,
                            cx - halfW * 0.15f, rim - halfW * 1.5f,
                            cx, crown);
                    mPath.lineTo(cx, crown - halfW * 0.4f);        // spire
                    mPath.lineTo(cx, crown);
                    mPath.cubicTo(cx + halfW * 0.15f, rim - halfW * 1.5f,
                            cx + halfW * 1.35f, rim - halfW * 1.1f,
                            cx + halfW, rim);
                    mPath.lineTo(cx + halfW, top);
                } else if (kind == 1) {
                    // Slim minaret topped by a pointed lantern.
                    float cx = x + sw * (0.3f + random.nextFloat() * 0.4f);
                    float halfW = h * 0.012f;
                    float tip = top - h * (0.16f + random.nextFloat() * 0.12f);
                    mPath.lineTo(cx - halfW, top);
                    mPath.lineTo(cx - halfW, tip + h * 0.02f);
                    mPath.lineTo(cx - halfW * 1.8f, tip + h * 0.016f);
                    mPath.lineTo(cx - halfW * 1.8f, tip + h * 0.01f);
                    mPath.lineTo(cx - halfW, tip + h * 0.008f);
                    mPath.lineTo(cx, tip - h * 0.025f);
                    mPath.lineTo(cx + halfW, tip + h * 0.008f);
                    mPath.lineTo(cx + halfW * 1.8f, tip + h * 0.01f);
                    mPath.lineTo(cx + halfW * 1.8f, tip + h * 0.016f);
                    mPath.lineTo(cx + halfW, tip + h * 0.02f);
                    mPath.lineTo(cx + halfW, top);
                } else if (kind == 2) {
                    // Stepped crenellation.
                    float step = h * 0.018f;
                    // The loop stops a step short of the segment end so the last merlon stays
                    // inside this segment.
                    for (float sx = x; sx < x + sw - step; sx += step * 2) {
                        mPath.lineTo(sx, top - step);
                        mPath.lineTo(sx + step, top - step);
                        mPath.lineTo(sx + step, top);
                        mPath.lineTo(sx + step * 2, top);
                    }
                }
                mPath.lineTo(x + sw, top);
                x += sw;
            }
            mPath.lineTo(w, h);
            mPath.close();
            mPaint.setShader(new LinearGradient(0, base - h * 0.45f, 0, h,
                    Color.rgb(0x04, 0x08, 0x10), Color.rgb(0x01, 0x02, 0x05),
                    Shader.TileMode.CLAMP));
            canvas.drawPath(mPath, mPaint);
            mPaint.setShader(null);

            // Scattered warm-lit windows.
            Random lights = new Random(8);
            for (int i = 0; i < 14; i++) {
                float lx = lights.nextFloat() * w;
                float ly = base - h * (0.025f + lights.nextFloat() * 0.045f);
                float lw = h * 0.0035f, lh = h * 0.009f;
                mPaint.setColor(Color.argb(80 + lights.nextInt(80),
                        0xFF, 0xBE, 0x64));
                // The rectangle with a circle of the same half-width on its top edge forms an
                // arched window.
                canvas.drawRect(lx - lw, ly - lh / 2, lx + lw, ly + lh, mPaint);
                canvas.drawCircle(lx, ly - lh / 2, lw, mPaint);
            }
        }

        // Drifting grains: warm sand and a few teal motes, some drawn as
        // short streaks.
        private void sand(Canvas canvas, int w, int h) {
            Random random = new Random(7);
            mPaint.setStyle(Paint.Style.FILL);
            // mLine is shared with hourglass() and frame(). The round cap is set back to BUTT
            // below so the dial ticks on the next draw keep square ends.
            mLine.setStrokeCap(Paint.Cap.ROUND);
            for (int i = 0; i < 90; i++) {
                float x = random.nextFloat() * w;
                float y = random.nextFloat() * h;
                // Grains are sized in dp so they look the same on every density.
                float size = mDp * (0.4f + random.nextFloat() * 1.0f);
                // About one grain in six is teal.
                int color = random.nextInt(6) == 0
                        ? Color.argb(70 + random.nextInt(90), 0x78, 0xEC, 0xEC)
                        : Color.argb(40 + random.nextInt(80), 0xEC, 0xC8, 0x82);
                // About one grain in three is drawn as a streak slanting down and to the left.
                if (random.nextInt(3) == 0) {
                    mLine.setColor(color);
                    mLine.setStrokeWidth(size * 1.2f);
                    canvas.drawLine(x, y, x - mDp * (6 + random.nextFloat() * 10),
                            y + mDp * 2, mLine);
                } else {
                    mPaint.setColor(color);
                    canvas.drawCircle(x, y, size, mPaint);
                }
            }
            mLine.setStrokeCap(Paint.Cap.BUTT);
        }

        // Frame the whole scene in two gold rules with teal diamond studs
        // at the corners and at the top and bottom centres.
        private void frame(Canvas canvas, int w, int h) {
            // The outer rule sits 10 dp in and the inner rule 14 dp in, 4 dp apart. The studs mark
            // the outer rule.
            float inset = mDp * 10, r = mDp * 14;
            mLine.setStyle(Paint.Style.STROKE);
            mLine.setStrokeWidth(Math.max(1f, mDp * 1.0f));
            mLine.setColor(Color.argb(160, 0xDE, 0xB2, 0x60));
            canvas.drawRect(inset, inset, w - inset, h - inset, mLine);
            mLine.setStrokeWidth(Math.max(1f, mDp * 0.6f));
            mLine.setColor(Color.argb(80, 0xDE, 0xB2, 0x60));
            canvas.drawRect(r, r, w - r, h - r, mLine);
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(Color.argb(230, 0x3E, 0xC8, 0xCE));
            float d = mDp * 4;
            diamond(canvas, inset, inset, d, mPaint);
            diamond(canvas, w - inset, inset, d, mPaint);
            diamond(canvas, inset, h - inset, d, mPaint);
            diamond(canvas, w - inset, h - inset, d, mPaint);
            diamond(canvas, w / 2f, inset, d * 0.8f, mPaint);
            diamond(canvas, w / 2f, h - inset, d * 0.8f, mPaint);
        }

        /**
         * Alpha and colour filters have no effect on this drawable. OPAQUE holds because sky()
         * first fills the whole bounds with fully opaque colours.
         */
        @Override public void setAlpha(int alpha) {}
        @Override public void setColorFilter(ColorFilter colorFilter) {}
        @Override public int getOpacity() { return PixelFormat.OPAQUE; }
    }

    // The title lockup: "Prince of Persia" in small caps with a teal
    // gradient, two fading gold rules with a diamond stud between them,
    // and the tagline in gold beneath.
    static final class Logo extends View {
        private final Paint mText = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint mRule = new Paint(Paint.ANTI_ALIAS_FLAG);

        // Vertical metallic gradients between the given top and bottom.
        private Shader teal(float top, float bottom) {
            return new LinearGradient(0, top, 0, bottom, new int[] {
                    Color.rgb(0xD6, 0xFC, 0xFA), Color.rgb(0x60, 0xCE, 0xD2),
                    Color.rgb(0x12, 0x54, 0x60), Color.rgb(0x6E, 0xC8, 0xCC)},
                    new float[] {0f, 0.45f, 0.62f, 1f}, Shader.TileMode.CLAMP);
        }

        private Shader gold(float top, float bottom) {
            return new LinearGradient(0, top, 0, bottom, new int[] {
                    Color.rgb(0xFF, 0xF4, 0xC8), Color.rgb(0xE6, 0xBA, 0x64),
                    Color.rgb(0x70, 0x46, 0x18), Color.rgb(0xD6, 0xA8, 0x56)},
                    new float[] {0f, 0.45f, 0.62f, 1f}, Shader.TileMode.CLAMP);
        }

        Logo(Context context) {
            super(context);
            mText.setTypeface(SERIF_BOLD);
            // Lift the lockup off the sky with a dark drop shadow.
            mText.setShadowLayer(Ui.dp(context, 5), 0, Ui.dp(context, 2),
                    Color.argb(230, 0x00, 0x00, 0x00));
            // Draw in software so the blurred text shadow renders as set.
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float w = getWidth(), h = getHeight();
            // The title size is 40% of the view height. At 96 dp and density 2 (h = 192 px) that
            // is 76.8 px before any shrinking.
            float size = h * 0.4f;

            // Shrink the title to fit within 96% of the width, then
            // measure again at the final size.
            mText.setLetterSpacing(0.08f);
            mText.setShader(null);
            float rendered = smallCaps(null, "PRINCE OF PERSIA", 0, 0, size, mText);
            if (rendered > w * 0.96f) {
                // The size scales linearly to the limit. For example, w = 600 and rendered = 700
                // scale size by 576/700, about 0.82. The second pass gives the width used for
                // centring and for the rule lengths.
                size *= w * 0.96f / rendered;
                rendered = smallCaps(null, "PRINCE OF PERSIA", 0, 0, size, mText);
            }
            float baseline = h * 0.44f;
            // The teal gradient runs from 0.75 of the text size above the baseline down to the
            // baseline, roughly the height of the capitals.
            mText.setShader(teal(baseline - size * 0.75f, baseline));
            smallCaps(canvas, "PRINCE OF PERSIA", (w - rendered) / 2, baseline, size, mText);

            // Two gold rules fading outward, with a diamond stud between
            // them.
            float ruleY = h * 0.58f;
            // Each rule reaches 42% of the title width out from the centre. It stops a quarter of
            // the text size short of the centre, leaving room for the stud.
            float ruleLen = rendered * 0.42f;
            float center = w / 2f;
            mRule.setShader(new LinearGradient(center - ruleLen, 0, center, 0,
                    Color.argb(0, 0xDE, 0xB2, 0x60), GOLD, Shader.TileMode.CLAMP));
            float mid = size * 0.25f;
            float weight = 0.6f;  // hairline
            // The band is about 1.2 px plus 0.6% of the view height thick; at h = 192 that is
            // about 2.35 px.
            canvas.drawRect(center - ruleLen, ruleY - weight,
                    center - mid, ruleY + weight + h * 0.006f, mRule);
            mRule.setShader(new LinearGradient(center, 0, center + ruleLen, 0,
                    GOLD, Color.argb(0, 0xDE, 0xB2, 0x60), Shader.TileMode.CLAMP));
            canvas.drawRect(center + mid, ruleY - weight,
                    center + ruleLen, ruleY + weight + h * 0.006f, mRule);
            mRule.setShader(null);
            mRule.setColor(GOLD_LIGHT);
            // The gold diamond is drawn first and the smaller teal one on top of it.
            diamond(canvas, center, ruleY, size * 0.14f, mRule);
            mRule.setColor(EMBER);
            diamond(canvas, center, ruleY, size * 0.06f, mRule);

            // The tagline: smaller, widely letter-spaced, in gold.
            float subSize = size * 0.48f;
            mText.setLetterSpacing(0.38f);
            mText.setShader(null);
            float subWidth = smallCaps(null, "THE SANDS OF TIME", 0, 0, subSize, mText);
            float subBaseline = h * 0.84f;
            mText.setShader(gold(subBaseline - subSize * 0.75f, subBaseline));
            // Nudged right by half the letter spacing.
            smallCaps(canvas, "THE SANDS OF TIME",
                    (w - subWidth) / 2 + subSize * 0.19f, subBaseline, subSize, mText);
            // This leaves mText without a shader, so the next frame's measure pass starts plain.
            mText.setShader(null);
        }
    }

    // Menu button: a pointed tablet with a gold bevel, an inner guide
    // edge, diamond marks at both ends and a small-caps label.
    static final class MenuButton extends View {
        private final Paint mFill = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint mText = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint mEdge = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path mPath = new Path();
        private final Path mInner = new Path();
        private final String mLabel;
        // Compact rows use a slightly smaller label.
        private final boolean mSmall;
        private String mNote;
        // True while a finger is down on the button.
        private boolean mDown;

        MenuButton(Context context, String label, boolean small) {
            super(context);
            // Locale.US keeps upper-casing independent of the device locale, where rules such as
            // the Turkish dotted i would change letters.
            mLabel = label.toUpperCase(Locale.US);
            mSmall = small;
            mText.setTypeface(SERIF_BOLD);
            mEdge.setStyle(Paint.Style.STROKE);
            setClickable(true);
            setFocusable(true);
        }

        // Optional value shown right-aligned at the end of the row.
        void setNote(String value) {
            mNote = value;
            invalidate();
        }

        @Override
        public boolean onTouchEvent(android.view.MotionEvent event) {
            switch (event.getActionMasked()) {
                case android.view.MotionEvent.ACTION_DOWN:
                    mDown = true;
                    // Redraw at once so the lit fill shows while the finger is down.
                    invalidate();
                    break;
                case android.view.MotionEvent.ACTION_UP:
                case android.view.MotionEvent.ACTION_CANCEL:
                    mDown = false;
                    invalidate();
                    break;
            }
            // super still handles the press and the click. This override only tracks mDown for the
            // lit look.
            return super.onTouchEvent(event);
        }

        @Override
        public void setEnabled(boolean enabled) {
            super.setEnabled(enabled);
            // Redraw with the label's enabled or dimmed ink.
            invalidate();
        }

        // A tablet with pointed left and right ends.
        private static void panel(Path out, float x1, float y1,
                                  float x2, float y2) {
            float h = y2 - y1;
            // The points are 32% of the tablet height deep. A panel 44 px tall gets points 14.08
            // px deep at each end.
            float point = h * 0.32f;
            // The path objects are reused across frames, so each one is rebuilt from empty.
            out.reset();
            float midY = y1 + h / 2;
            out.moveTo(x1, midY);                // the left point
            out.lineTo(x1 + point, y1);          // up to the top edge
            out.lineTo(x2 - point, y1);
            out.lineTo(x2, midY);
            out.lineTo(x2 - point, y2);
            out.lineTo(x1 + point, y2);
            out.close();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float w = getWidth(), h = getHeight();
            float d = getResources().getDisplayMetrics().density;
            // Strokes are centred on the path, so the 2 dp inset keeps the 1.3 dp bevel from being
            // clipped at the view edge.
            float inset = 2.0f * d;
            panel(mPath, inset, inset, w - inset, h - inset);

            // Inner guide edge.
            float pad = inset + 3.5f * d;
            panel(mInner, pad, pad, w - pad, h - pad);

            // Pressed or focused rows light up in teal; resting rows are
            // dark.
            boolean lit = mDown || isFocused();
            if (lit) {
                mFill.setShader(new LinearGradient(0, 0, 0, h, new int[] {
                        Color.rgb(0x96, 0xF6, 0xF2), Color.rgb(0x34, 0xBE, 0xC6),
                        Color.rgb(0x0C, 0x5C, 0x68)}, null, Shader.TileMode.CLAMP));
            } else {
                mFill.setShader(new LinearGradient(0, 0, 0, h,
                        Color.argb(230, 0x12, 0x20, 0x36),
                        Color.argb(240, 0x05, 0x09, 0x12), Shader.TileMode.CLAMP));
            }
            canvas.drawPath(mPath, mFill);
            mFill.setShader(null);
            mEdge.setStrokeWidth(Math.max(1f, 1.3f * d));
            mEdge.setShader(new LinearGradient(0, 0, 0, h,
                    GOLD_LIGHT, GOLD_DARK, Shader.TileMode.CLAMP));
            canvas.drawPath(mPath, mEdge);
            mEdge.setShader(null);

            mEdge.setStrokeWidth(Math.max(1f, 0.6f * d));
            mEdge.setColor(lit ? Color.argb(180, 0xE6, 0xFF, 0xFC)
                    : Color.argb(110, 0xDE, 0xB2, 0x60));
            canvas.drawPath(mInner, mEdge);

            // The diamonds invert with the fill: dark on the lit teal, teal on the dark resting
            // state.
            mFill.setColor(lit ? Color.rgb(0x06, 0x28, 0x30) : EMBER);
            float r = 0.2f * h;
            diamond(canvas, pad + r, h / 2, 0.1f * h, mFill);
            diamond(canvas, w - pad - r, h / 2, 0.1f * h, mFill);

            // Disabled rows draw a dimmed label.
            int ink = isEnabled() ? 255 : 110;
            float size = h * (mSmall ? 0.36f : 0.38f);
            mText.setLetterSpacing(0.14f);
            mText.setTextSize(size);
            // Dark label on the lit fill, pale otherwise.
            int face = lit ? Color.argb(ink, 0x04, 0x1E, 0x26)
                    : Color.argb(ink, 0xFA, 0xE8, 0xBE);
            mText.setColor(face);

            // Vertically centre the label, nudged slightly down.
            float baseline = h / 2 - (mText.descent() + mText.ascent()) / 2
                    + 0.02f * h;
            mText.setTextAlign(Paint.Align.LEFT);
            // smallCaps leaves the text size at size, so the note drawn below uses the full label
            // size, not the 0.78 reduction.
            float tracked = smallCaps(null, mLabel, 0, 0, size, mText);
            if (mNote == null) {
                smallCaps(canvas, mLabel, (w - tracked) / 2, baseline, size, mText);
            } else {
                // Label on the left, note right-aligned at the other end.
                float labelX = h * 0.75f;
                smallCaps(canvas, mLabel, labelX, baseline, size, mText);
                // The note's right end sits at w − labelX, mirroring the label's left margin.
                // Alignment goes back to LEFT because smallCaps draws each letter from its own
                // left x.
                mText.setTextAlign(Paint.Align.RIGHT);
                mText.setColor(lit ? face : Color.argb(ink, 0x5C, 0xD8, 0xDC));
                canvas.drawText(mNote, w - labelX, baseline, mText);
                mText.setTextAlign(Paint.Align.LEFT);
            }
        }

    }
}
