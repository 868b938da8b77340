/*
 * Builds the rugged-terminal look and sounds of the interface. Static helpers turn the palette
 * constants into key, power-key and switch drawables by layering GradientDrawables inside
 * StateListDrawables. Nested classes draw a bezelled display, a speaker grille, a two-trace speed
 * chart and a status lamp. Display periodically captures its own children and replays them as a
 * short rippled glitch. It asks Audio whether a recent key sound should hold the glitch back, and
 * it plays the NOISE clip. Audio loads five clips into one SoundPool, indexed by the KEY to NOISE
 * constants.
 */
package dev.aldefen.app;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.SystemClock;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

final class FieldTerminal {
    static final int CASE = 0xFF2B3629;
    static final int CASE_LIGHT = 0xFF48553E;
    static final int BODY = 0xFF252E25;
    static final int PANEL = 0xFF111912;
    static final int SHADOW = 0xFF0C150D;
    static final int RIM = 0xFF66775A;
    /**
     * KEY through NOISE index Audio's five-element arrays. They must stay 0 to 4 and in the same
     * order as the sources loaded in Audio's constructor.
     */
    static final int KEY = 0;
    static final int NAV = 1;
    static final int TOGGLE = 2;
    static final int POWER = 3;
    static final int NOISE = 4;

    static final int WELL = 0xFF151E15;
    static final int LINE = 0xFF4F5E47;
    static final int ACCENT = 0xFFD2ED91;
    static final int AMBER = 0xFFF2D493;
    static final int INK = 0xFFF0F1DC;
    static final int MUTED = 0xFFBDC6AC;
    static final int POWER_RED = 0xFF610C09;
    private static final long ENTRANCE_MILLIS = 330L;

    /**
     * Converts dp to whole pixels by rounding to the nearest. For example, 7 dp at density 1.5
     * gives 10.5, which rounds to 11.
     */
    static int dp(Context context, float value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Returns a filled rounded rectangle with a one-dp border. The radius is given in dp.
     */
    static GradientDrawable surface(Context context, int fill, int stroke, float radiusDp) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(fill);
        shape.setCornerRadius(dp(context, radiusDp));
        shape.setStroke(dp(context, 1), stroke);
        return shape;
    }

    /**
     * Builds a two-stop top-to-bottom gradient that ends in CASE, or in PANEL when pressed. A
     * pressed key therefore darkens toward its bottom.
     */
    private static Drawable keyFace(Context context, boolean pressed, int highlight, int stroke) {
        return keyFace(context, pressed,
                new int[] {highlight, pressed ? PANEL : CASE}, stroke);
    }

    /**
     * Stacks the face over a SHADOW layer of the same shape. Unpressed, the face is inset 3 dp
     * from the bottom, so a shadow lip shows below it as if raised. Pressed, the face is inset 2
     * dp from the top instead, so it appears pushed down. The highlight array needs at least two
     * colors for a gradient.
     */
    private static Drawable keyFace(Context context, boolean pressed, int[] highlight, int stroke) {
        GradientDrawable face = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, highlight);
        face.setCornerRadius(dp(context, 7));
        face.setStroke(dp(context, 1), stroke);
        LayerDrawable shadowed = new LayerDrawable(new Drawable[] {
                surface(context, SHADOW, SHADOW, 7), face
        });
        shadowed.setLayerInset(1, 0, dp(context, pressed ? 2 : 0), 0,
                dp(context, pressed ? 0 : 3));
        return shadowed;
    }

    /**
     * A StateListDrawable uses the first entry whose states match, in the order added. So disabled
     * beats pressed, pressed beats selected, and selected beats focused. The empty entry catches
     * everything else and must stay last. The raised flag gives the default face a lighter fill
     * and the RIM border.
     */
    static Drawable key(Context context, boolean raised) {
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[] {-android.R.attr.state_enabled},
                keyFace(context, false, CASE, LINE));
        states.addState(new int[] {android.R.attr.state_pressed},
                keyFace(context, true, CASE, RIM));
        states.addState(new int[] {android.R.attr.state_selected},
                keyFace(context, true, CASE, RIM));
        states.addState(new int[] {android.R.attr.state_focused},
                keyFace(context, false, CASE_LIGHT, ACCENT));
        states.addState(new int[] {}, keyFace(context, false,
                raised ? 0xFF637252 : CASE_LIGHT, raised ? RIM : LINE));
        return states;
    }

    /**
     * Has no disabled entry, so a disabled power key falls through to the default face.
     */
    static Drawable powerKey(Context context) {
        int lit = 0xFF99A87F;
        int[] highlight = new int[] {0xFF8B9E7A, 0xFF758B61, 0xFF5C6E4D};
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[] {android.R.attr.state_pressed},
                keyFace(context, true, new int[] {0xFF798E65, 0xFF546546}, lit));
        states.addState(new int[] {android.R.attr.state_focused},
                keyFace(context, false, highlight, ACCENT));
        states.addState(new int[] {}, keyFace(context, false, highlight, lit));
        return states;
    }

    /**
     * Clearing the button tint keeps the theme from recoloring the palette marks. The checked
     * entry must come before the empty catch-all.
     */
    static void switchFace(CheckBox toggle) {
        Context context = toggle.getContext();
        StateListDrawable faces = new StateListDrawable();
        faces.addState(new int[] {android.R.attr.state_checked},
                switchMark(context, true));
        faces.addState(new int[] {}, switchMark(context, false));
        toggle.setButtonTintList(null);
        toggle.setButtonDrawable(faces);
        toggle.setCompoundDrawablePadding(dp(context, 6));
    }

    /**
     * Draws a 28 by 16 dp track with a knob inset 2 dp from three edges and 16 dp from the far
     * one. This gives a knob of about 10 by 12 dp that sits on the right when on and on the left
     * when off.
     */
    private static Drawable switchMark(Context context, boolean on) {
        Drawable[] layers = new Drawable[] {
                surface(context, on ? CASE_LIGHT : PANEL, RIM, 3),
                surface(context, on ? ACCENT : MUTED, on ? ACCENT : RIM, 2)
        };
        LayerDrawable mark = new LayerDrawable(layers);
        mark.setLayerInset(1, dp(context, on ? 16 : 2), dp(context, 2),
                dp(context, on ? 2 : 16), dp(context, 2));
        mark.setLayerSize(0, dp(context, 28), dp(context, 16));
        return mark;
    }

    /**
     * Draws its children clipped to rounded glass, overlays scanlines, and draws four bolts in the
     * bezel corners. A non-null snapshot means a glitch is playing. interferenceStart holds its
     * uptime start, or -1 when idle.
     */
    static final class Display extends FrameLayout {
        private final Audio audio;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path glass = new Path();
        private final RectF interior = new RectF();
        private final Random random = new Random();
        private final long duration = ENTRANCE_MILLIS;
        /**
         * Keeping one Runnable instance lets removeCallbacks cancel the exact post that is
         * pending.
         */
        private final Runnable periodic = this::interfere;
        private Bitmap snapshot;
        private long interferenceStart = -1;
        private boolean running;

        Display(Context context, Audio audio) {
            super(context);
            this.audio = audio;
            setBackground(surface(context, CASE_LIGHT, RIM, 20));
            int side = dp(context, 15);
            int vertical = dp(context, 14);
            setPadding(side, vertical, side, vertical);
        }

        /**
         * Only an actual change reschedules, so repeated calls do not keep pushing the next glitch
         * back.
         */
        void setRunning(boolean running) {
            if (this.running == running) {
                return;
            }
            this.running = running;
            restart();
        }

        /**
         * Losing focus cancels the pending glitch. Regaining focus schedules a new one with a
         * fresh delay.
         */
        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            super.onWindowFocusChanged(hasFocus);
            restart();
        }

        /**
         * Removing the callback keeps the scheduled glitch from firing on a detached view.
         */
        @Override
        protected void onDetachedFromWindow() {
            removeCallbacks(periodic);
            clearInterference();
            super.onDetachedFromWindow();
        }

        /**
         * Recomputes the content area inside the padding and the 12 dp rounded clip path. Any
         * snapshot was sized for the old area, so it is dropped first.
         */
        @Override
        protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            super.onSizeChanged(width, height, oldWidth, oldHeight);
            clearInterference();
            interior.set(getPaddingLeft(), getPaddingTop(),
                    width - getPaddingRight(), height - getPaddingBottom());
            glass.reset();
            float radius = dp(getContext(), 12);
            glass.addRoundRect(interior, radius, radius, Path.Direction.CW);
        }

        /**
         * Cancels both the scheduled glitch and any one in progress. A new one is scheduled only
         * while running with window focus.
         */
        private void restart() {
            removeCallbacks(periodic);
            clearInterference();
            if (running && hasWindowFocus()) {
                postDelayed(periodic, nextInterferenceDelay());
            }
        }

        /**
         * Returns a uniform delay from 20,000 to 35,000 ms inclusive, because nextInt(15_001)
         * yields 0 to 15,000.
         */
        private long nextInterferenceDelay() {
            return 20_000L + random.nextInt(15_001);
        }

        // Captures the screen contents once and plays it back as a short distorted glitch.
        private void interfere() {
            if (!running || !hasWindowFocus()) {
                return;
            }
            // Rescheduling happens before the skip checks, so a skipped glitch still keeps the
            // chain going. Only stopping or losing focus ends it.
            postDelayed(periodic, nextInterferenceDelay());
            // Skips the glitch when the view is hidden or system animations are off. It also skips
            // within 1.7 s of a key sound and while a text field has focus.
            if (!isShown() || !ValueAnimator.areAnimatorsEnabled()
                    || !audio.canInterfere() || findFocus() instanceof EditText) {
                return;
            }
            int width = (int) interior.width();
            int height = (int) interior.height();
            // The long multiply avoids int overflow. The cap of 8,000,000 ARGB_8888 pixels limits
            // the capture to 32,000,000 bytes.
            if (width <= 0 || height <= 0 || (long) width * height > 8_000_000L) {
                return;
            }
            clearInterference();
            Bitmap capture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // Pre-filling with WELL makes transparent child areas match the glass background. The
            // translate maps the content area's top-left corner to the bitmap origin.
            capture.eraseColor(WELL);
            Canvas canvas = new Canvas(capture);
            canvas.translate(-interior.left, -interior.top);
            try {
                // Calling super draws only the children and bypasses this class's override. The
                // capture therefore holds no scanlines, bolts or earlier snapshot. If drawing
                // throws, the bitmap is freed, but the next glitch stays scheduled.
                super.dispatchDraw(canvas);
            } catch (IllegalArgumentException | IllegalStateException reason) {
                capture.recycle();
                return;
            }
            snapshot = capture;
            // Records the start time used by dispatchDraw to measure elapsed time. The invalidate
            // starts the frame loop.
            interferenceStart = SystemClock.uptimeMillis();
            audio.play(NOISE);
            invalidate();
        }

        /**
         * Invalidates so the next frame draws the live children again.
         */
        private void clearInterference() {
            if (snapshot != null) {
                snapshot = null;
            }
            interferenceStart = -1;
            invalidate();
        }

        /**
         * Drawing order is: clip to the glass, fill with WELL, draw the children or the ripple,
         * add scanlines, restore, then draw the bolts outside the clip. When idle, elapsed is
         * meaningless, but the snapshot is null so it goes unused. Once elapsed reaches duration
         * (330 ms), the snapshot is cleared and the live children are drawn in that same frame.
         * During a glitch, postInvalidateOnAnimation requests every following frame.
         */
        @Override
        protected void dispatchDraw(Canvas canvas) {
            canvas.save();
            canvas.clipPath(glass);
            canvas.drawColor(WELL);
            long elapsed = SystemClock.uptimeMillis() - interferenceStart;
            if (snapshot != null && elapsed >= duration) {
                clearInterference();
            }
            if (snapshot == null) {
                super.dispatchDraw(canvas);
            } else {
                drawRipple(canvas, elapsed);
                postInvalidateOnAnimation();
            }
            // Scanlines are 1 px tall and start 2 px below the top. When idle they are faint and 4
            // dp apart. During a glitch they are stronger and 6 dp apart.
            paint.setColor(snapshot == null ? 0x12C3E87C : 0x50C3E87C);
            float spacing = dp(getContext(), snapshot == null ? 4 : 6);
            for (float y = interior.top + 2f; y < interior.bottom; y += spacing) {
                canvas.drawRect(interior.left, y, interior.right, y + 1f, paint);
            }
            canvas.restore();
            float inset = dp(getContext(), 13);
            drawBolt(canvas, inset, inset, 55f);
            drawBolt(canvas, getWidth() - inset, inset, 130f);
            drawBolt(canvas, inset, getHeight() - inset, 91f);
            drawBolt(canvas, getWidth() - inset, getHeight() - inset, 181f);
        }

        /**
         * Cuts the snapshot into horizontal bands at least 2 px tall. Each band is shifted
         * sideways by the sum of two sines whose phase advances one tick per 39 ms. The shift is
         * at most (1 + 0.45) × 6 dp, about 8.7 dp. Setting white restores full alpha after the
         * translucent scanline color, which would otherwise fade the bitmap.
         */
        private void drawRipple(Canvas canvas, long elapsed) {
            Bitmap source = snapshot;
            int height = source.getHeight();
            int width = source.getWidth();
            int bandHeight = Math.max(2, dp(getContext(), 3));
            int tick = (int) (elapsed / 39L);
            Rect from = new Rect();
            RectF to = new RectF();
            paint.setColor(Color.WHITE);
            for (int top = 0; top < height; top += bandHeight) {
                int bottom = Math.min(height, top + bandHeight);
                double wave = Math.sin(top / (float) bandHeight * 0.52 + tick * 1.6)
                        + Math.sin(top / (float) bandHeight * 0.92 - tick) * 0.45;
                float offset = (float) (wave * dp(getContext(), 6));
                from.set(0, top, width, bottom);
                to.set(interior.left + offset, interior.top + top,
                        interior.right + offset, interior.top + bottom);
                canvas.drawBitmap(source, from, to, paint);
            }
            // progress runs from 0 to just under 1 because this only runs while elapsed is below
            // duration. At 165 ms, progress is 0.5 and the bright sweep is centered mid-width. The
            // sweep spans two fifths of the width and fades to transparent at both ends.
            float progress = (float) elapsed / duration;
            float center = interior.left + progress * width;
            float length = width / 5f;
            paint.setShader(new LinearGradient(center - length, 0f, center + length, 0f,
                    new int[] {0, 0x32AFD984, 0}, null,
                    Shader.TileMode.CLAMP));
            canvas.drawRect(interior, paint);
            paint.setShader(null);
        }

        /**
         * Draws a dark ring 1 px wider than the bolt head and a diagonal metal gradient on the
         * head. A slot line crosses the center at the given angle, reaching 80% of the radius on
         * each side. The slot is drawn with the shared paint at a set stroke width.
         */
        private void drawBolt(Canvas canvas, float x, float y, float degrees) {
            float radius = dp(getContext(), 4.4f);
            paint.setColor(SHADOW);
            canvas.drawCircle(x, y, radius + 1f, paint);
            paint.setShader(new LinearGradient(x - radius, y - radius, x + radius, y + radius,
                    0xFFA4AD93, 0xFF576650, Shader.TileMode.CLAMP));
            canvas.drawCircle(x, y, radius, paint);
            paint.setShader(null);
            paint.setColor(BODY);
            paint.setStrokeWidth(dp(getContext(), 1.4f));
            float length = (float) Math.cos(Math.toRadians(degrees)) * radius * .8f;
            float height = (float) Math.sin(Math.toRadians(degrees)) * radius * .8f;
            canvas.drawLine(x - length, y - height, x + length, y + height, paint);
        }
    }

    /**
     * clips holds the SoundPool sample IDs and ready marks the loaded ones. One press that arrives
     * before its clip is loaded can be queued in pending. lastPress starts at -5,000 ms so
     * canInterfere is true right after startup.
     */
    static final class Audio {
        private final int[] clips = new int[5];
        private final boolean[] ready = new boolean[5];
        private SoundPool pool;
        private long lastPress = -5_000L;
        private int pending = -1;
        private long pendingAt;

        Audio(Context context) {
            try {
                pool = new SoundPool.Builder()
                        .setMaxStreams(3)
                        .setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                .build())
                        .build();
                pool.setOnLoadCompleteListener((loaded, sound, status) -> {
                    // Ignores failed loads and callbacks from a pool that is no longer current.
                    // After release, pool is null, so no callback can match.
                    if (status != 0 || loaded != pool) {
                        return;
                    }
                    for (int index = 0; index < clips.length; index++) {
                        if (clips[index] == sound) {
                            ready[index] = true;
                            if (pending == index) {
                                pending = -1;
                                // A queued press plays only if its clip finished loading within
                                // 350 ms of the press, so a late load does not sound a stale
                                // click. Only the latest queued press is kept.
                                if (SystemClock.uptimeMillis() - pendingAt <= 350L) {
                                    playLoaded(index);
                                }
                            }
                            return;
                        }
                    }
                });
                int[] sources = new int[] {
                        R.raw.field_key, R.raw.field_nav, R.raw.field_toggle,
                        R.raw.field_power, R.raw.field_noise
                };
                for (int index = 0; index < clips.length; index++) {
                    clips[index] = pool.load(context, sources[index], 1);
                }
            } catch (RuntimeException reason) {
                release();
            }
        }

        /**
         * Returns true once 1.7 s have passed since the last non-NOISE play call.
         */
        boolean canInterfere() {
            return SystemClock.uptimeMillis() - lastPress >= 1_700L;
        }

        /**
         * lastPress is updated before the pool check, so presses hold back glitches even without
         * sound. NOISE is never queued. A clip outside 0 to 4 throws
         * ArrayIndexOutOfBoundsException.
         */
        void play(int clip) {
            long now = SystemClock.uptimeMillis();
            if (clip != NOISE) {
                lastPress = now;
            }
            if (pool == null) {
                return;
            }
            if (ready[clip]) {
                playLoaded(clip);
            } else if (clips[clip] != 0 && clip != NOISE) {
                pending = clip;
                pendingAt = now;
            }
        }

        private void playLoaded(int clip) {
            // POWER gets priority 3 against 1 for the rest, so with only three streams it wins
            // over the other clips when streams run out. It plays once at normal rate and full
            // volume.
            pool.play(clips[clip], 1f, 1f, clip == POWER ? 3 : 1, 0, 1f);
        }

        void clearPending() {
            pending = -1;
        }

        /**
         * Safe to call twice. The listener is detached before release, and the null pool
         * afterwards turns play into a no-op.
         */
        void release() {
            if (pool == null) {
                return;
            }
            pool.setOnLoadCompleteListener(null);
            pool.release();
            pool = null;
        }
    }

    /**
     * Draws up to 11 bars, each a 2 dp dark bar with a 1 px LINE edge on its right, every 5 dp,
     * centered horizontally. For example, a 40 dp width gives 8 bars starting at the left edge.
     * Math.max guards the division if the gap rounds to zero. The view is decorative, so
     * accessibility ignores it.
     */
    static final class Speaker extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Speaker(Context context) {
            super(context);
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int gap = dp(getContext(), 5);
            int barWidth = dp(getContext(), 2);
            int barHeight = dp(getContext(), 10);
            int top = (getHeight() - barHeight) / 2;
            int bars = Math.min(11, getWidth() / Math.max(1, gap));
            int left = (getWidth() - bars * gap) / 2;
            for (int index = 0; index < bars; index++) {
                int x = left + index * gap;
                paint.setColor(SHADOW);
                canvas.drawRect(x, top, x + barWidth, top + barHeight, paint);
                paint.setColor(LINE);
                canvas.drawRect(x + barWidth, top, x + barWidth + 1, top + barHeight, paint);
            }
        }
    }

    static final class SpeedChart extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final List<PointF> download = new ArrayList<>();
        private final List<PointF> upload = new ArrayList<>();
        private boolean running;

        SpeedChart(Context context) {
            super(context);
            setContentDescription("Графики скорости загрузки и отдачи");
            paint.setTypeface(Typeface.MONOSPACE);
        }

        /**
         * A stopped-to-running transition clears both series. Points are kept only while running,
         * and only when finite and non-negative. stream must be "download" or "upload", and other
         * values are dropped. Each series holds at most 256 points. Time must strictly increase,
         * so repeated or earlier timestamps are ignored.
         */
        void sample(boolean running, String stream, double elapsedSeconds, double megabits) {
            if (running && !this.running) {
                download.clear();
                upload.clear();
                invalidate();
            }
            this.running = running;
            if (!running || !Double.isFinite(elapsedSeconds)
                    || !Double.isFinite(megabits) || elapsedSeconds < 0 || megabits < 0) {
                return;
            }
            List<PointF> target = stream.equals("download") ? download
                    : stream.equals("upload") ? upload : null;
            if (target != null && target.size() < 256
                    && (target.isEmpty()
                    || elapsedSeconds > target.get(target.size() - 1).x)) {
                target.add(new PointF((float) elapsedSeconds, (float) megabits));
                invalidate();
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            Context context = getContext();
            // Both panels share scales that start at 100 Mbit/s and 8 s and grow to the largest
            // sample. The rate is then rounded up to a multiple of 50: 137 becomes 150, and 100
            // stays 100. Time is not rounded.
            float maxRate = 100f;
            float maxTime = 8f;
            for (PointF point : download) {
                maxRate = Math.max(maxRate, point.y);
                maxTime = Math.max(maxTime, point.x);
            }
            for (PointF point : upload) {
                maxRate = Math.max(maxRate, point.y);
                maxTime = Math.max(maxTime, point.x);
            }
            maxRate = (float) Math.ceil(maxRate / 50f) * 50f;
            // Reserves 13 dp at the bottom for the time labels and splits the rest into two equal
            // panels.
            float panelHeight = (getHeight() - dp(context, 13)) / 2f;
            drawTrace(canvas, download, "↓ Загрузка", ACCENT, 0f, panelHeight, maxRate, maxTime);
            drawTrace(canvas, upload, "↑ Отдача", AMBER, panelHeight, panelHeight * 2f,
                    maxRate, maxTime);
            text(canvas, "0 с", MUTED, dp(context, 94), getHeight() - 1);
            String tail = String.format(Locale.getDefault(), "%.0f с", maxTime);
            text(canvas, tail, MUTED, getWidth() - dp(context, 5) - paint.measureText(tail),
                    getHeight() - 1);
        }

        /**
         * The plot runs from 94 dp to 4 dp short of the right edge, and is skipped when there is
         * no room. The left column shows the title and the latest value, or a dash when empty. The
         * grid marks time quarters and rate halves; with maxRate 150 the labels read 150, 75 and
         * 0, right-aligned 3 dp before the plot.
         */
        private void drawTrace(Canvas canvas, List<PointF> points, String title, int color,
                               float top, float bottom, float maxRate, float maxTime) {
            Context context = getContext();
            float left = dp(context, 94);
            float right = getWidth() - dp(context, 4);
            float plotTop = top + dp(context, 7);
            float plotBottom = bottom - dp(context, 6);
            if (right <= left || plotBottom <= plotTop) {
                return;
            }
            text(canvas, title, INK, 0, plotTop + dp(context, 11));
            String current = points.isEmpty() ? "—"
                    : String.format(Locale.getDefault(), "%.1f",
                    points.get(points.size() - 1).y);
            text(canvas, current + " Мбит/с", color, 0, plotTop + dp(context, 29));
            paint.setStrokeWidth(1f);
            for (int index = 0; index <= 4; index++) {
                paint.setColor(LINE);
                float x = left + (right - left) * index / 4f;
                canvas.drawLine(x, plotTop, x, plotBottom, paint);
            }
            for (int index = 0; index <= 2; index++) {
                paint.setColor(LINE);
                float y = plotTop + (plotBottom - plotTop) * index / 2f;
                canvas.drawLine(left, y, right, y, paint);
                String label = String.format(Locale.getDefault(), "%.0f", maxRate * (2 - index) / 2f);
                text(canvas, label, MUTED, left - dp(context, 3) - paint.measureText(label),
                        y + dp(context, 3));
            }
            if (points.isEmpty()) {
                return;
            }
            Path line = new Path();
            for (int index = 0; index < points.size(); index++) {
                PointF point = points.get(index);
                // Maps time linearly across the plot and rate upward from its bottom, so a sample
                // at maxRate touches plotTop.
                float x = left + (right - left) * point.x / maxTime;
                float y = plotBottom - (plotBottom - plotTop) * point.y / maxRate;
                if (index == 0) {
                    line.moveTo(x, y);
                } else {
                    line.lineTo(x, y);
                }
            }
            paint.setColor(color);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(context, 1.5f));
            // The upload trace is the AMBER one, and it is dashed 4 dp on and 3 dp off.
            if (color == AMBER) {
                paint.setPathEffect(new DashPathEffect(new float[] {
                        dp(context, 4), dp(context, 3)}, 0));
            }
            // A path holding only moveTo draws nothing, so a lone sample is marked with a 1 px
            // circle.
            if (points.size() == 1) {
                float x = left + (right - left) * points.get(0).x / maxTime;
                float y = plotBottom - (plotBottom - plotTop) * points.get(0).y / maxRate;
                canvas.drawCircle(x, y, 1f, paint);
            } else {
                canvas.drawPath(line, paint);
            }
            // Resets the shared paint so later grid lines and text are not dashed or stroked.
            paint.setPathEffect(null);
            paint.setStyle(Paint.Style.FILL);
        }

        private void text(Canvas canvas, String value, int color, float x, float y) {
            paint.setColor(color);
            paint.setTextSize(dp(getContext(), 10));
            canvas.drawText(value, x, y, paint);
        }
    }

    /**
     * A 22 dp status lamp whose color follows a connection-state string.
     */
    static final class PowerLamp extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int size;
        private int color = SHADOW;

        PowerLamp(Context context) {
            size = dp(context, 22);
        }

        void setConnectionState(String state) {
            // Any other state draws the dark lamp.
            int next = state.equals("connected") ? ACCENT
                    : state.equals("connecting") || state.equals("degraded")
                    || state.equals("stopping")
                    ? AMBER : SHADOW;
            // Redraws only when the color actually changes.
            if (color == next) {
                return;
            }
            color = next;
            invalidateSelf();
        }

        @Override
        public int getIntrinsicWidth() {
            return size;
        }

        @Override
        public int getIntrinsicHeight() {
            return size;
        }

        /**
         * The radius is half the bounds width, and the core is 4/11 of it: 4 dp for a 22 dp lamp.
         * The connected state adds a glow over the full radius that fades to transparent. The
         * core's gradient is offset up and left, with a radius 1.35 times the core, to give it a
         * highlight.
         */
        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            if (bounds.isEmpty()) {
                return;
            }
            float center = bounds.exactCenterX();
            float middle = bounds.exactCenterY();
            float radius = bounds.width() / 2f;
            float core = radius * 4f / 11f;
            if (color == ACCENT) {
                paint.setShader(new RadialGradient(center, middle, radius,
                        new int[] {0x84E0F996, 0x42D5F687, 0x00C2ED73},
                        new float[] {0f, .44f, 1f}, Shader.TileMode.CLAMP));
                canvas.drawCircle(center, middle, radius, paint);
            }
            int highlight = color == ACCENT ? 0xFFFDFFE2
                    : color == AMBER ? AMBER : 0xFF485B3B;
            int edge = color == ACCENT ? 0xFF8CA950
                    : color == AMBER ? 0xFF997539 : 0xFF132015;
            paint.setShader(new RadialGradient(center - core * .3f, middle - core * .35f,
                    core * 1.35f, highlight, edge, Shader.TileMode.CLAMP));
            canvas.drawCircle(center, middle, core, paint);
            paint.setShader(null);
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
            invalidateSelf();
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
            invalidateSelf();
        }

        /**
         * Reports translucent because the glow and the corners outside the circle blend with what
         * lies behind.
         */
        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
