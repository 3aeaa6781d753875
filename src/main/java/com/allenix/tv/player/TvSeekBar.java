/*
 * Draws playback and buffer progress as a focusable track and turns left/right D-pad presses into
 * relative seek requests. The owner pushes position, duration and buffered amount through
 * setProgress, which redraws. The bar keeps no seek state: it only reports deltas through OnSeek
 * and shows a new position once setProgress is called again. Focus stretches it vertically and
 * adds a thumb.
 */
package com.allenix.tv.player;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.KeyEvent;
import android.view.View;

import com.allenix.tv.ui.Focus;
import com.allenix.tv.ui.Theme;

public class TvSeekBar extends View {

    public interface OnSeek {
        void seekBy(long deltaMs);
    }

    private static final long STEP_MS = 10_000L;
    // Holding the arrow key past this many repeats jumps further, like a hold fast-forward.
    private static final int FAST_AFTER_REPEATS = 4;
    /**
     * Example: holding right, repeats 0 to 3 move 10 s each and repeats 4 and 5 move 30 s each,
     * for 4×10 + 2×30 = 100 s.
     */
    private static final long FAST_STEP_MS = 30_000L;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private OnSeek onSeek;
    private long durationMs;
    private long positionMs;
    private long bufferedMs;

    public TvSeekBar(Context context) {
        super(context);
        // Focusable so D-pad navigation can land on the bar and deliver key events to it.
        setFocusable(true);
        setContentDescription("Seek bar");
    }

    public void setOnSeek(OnSeek onSeek) {
        this.onSeek = onSeek;
    }

    public void setProgress(long positionMs, long durationMs, long bufferedMs) {
        // Negative values clamp to zero; a zero duration hides the fills and the thumb.
        this.positionMs = Math.max(0L, positionMs);
        this.durationMs = Math.max(0L, durationMs);
        this.bufferedMs = Math.max(0L, bufferedMs);
        invalidate();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean left = keyCode == KeyEvent.KEYCODE_DPAD_LEFT;
        boolean right = keyCode == KeyEvent.KEYCODE_DPAD_RIGHT;
        // Without a listener the arrows fall through to super, so focus can move away.
        if ((left || right) && onSeek != null) {
            // Holding the key accelerates; each press/repeat moves one step so focus never leaves.
            long step = event.getRepeatCount() >= FAST_AFTER_REPEATS ? FAST_STEP_MS : STEP_MS;
            onSeek.seekBy(left ? -step : step);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        animate()
            .scaleY(gainFocus ? 1.6f : 1.0f)
            .setInterpolator(Focus.OUT_EXPO)
            .setDuration(160)
            .start();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float h = Theme.dp(6);
        // The track is centred vertically; a radius of half its height gives round ends.
        float y = (getHeight() - h) / 2f;
        float r = h / 2f;
        float w = getWidth();

        drawBar(canvas, 0, w, y, h, r, Theme.white(0.16f));
        if (durationMs > 0) {
            // Buffered is drawn before position so the played part covers it.
            drawBar(canvas, 0, w * fraction(bufferedMs), y, h, r, Theme.white(0.32f));
            drawBar(canvas, 0, w * fraction(positionMs), y, h, r, Theme.ACCENT);
        }
        if (hasFocus() && durationMs > 0) {
            paint.setColor(Theme.ACCENT);
            // Dividing by the current scaleY offsets the vertical stretch; at 1.6 the drawn radius
            // is about 4.4 dp.
            canvas.drawCircle(w * fraction(positionMs), getHeight() / 2f, Theme.dp(7) / getScaleY(), paint);
        }
    }

    private void drawBar(Canvas canvas, float left, float right, float y, float h, float r, int color) {
        paint.setColor(color);
        rect.set(left, y, Math.max(left, right), y + h);
        canvas.drawRoundRect(rect, r, r, paint);
    }

    private float fraction(long value) {
        if (durationMs <= 0) return 0f;
        // Clamped to 0..1, so a position past the end, such as 130 s of 120 s, fills the bar
        // exactly.
        return Math.max(0f, Math.min(1f, (float) value / durationMs));
    }
}
