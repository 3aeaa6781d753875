/*
 * Shared colors, sizes, fonts and drawable factories. Sizes are kept in dp and converted by dp(),
 * which uses the density stored by init and assumes 2 before init runs. Each drawable helper
 * builds a new GradientDrawable per call, so callers can change one without affecting the others.
 */
package com.allenix.tv.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewOutlineProvider;

/**
 * Design tokens and drawable helpers.
 */
public final class Theme {

  private Theme() {}

  /**
   * Used by every dp() call; pixel sizes computed before init are based on 2.
   */
  private static float density = 2f;

  public static void init(Context context) {
    density = context.getResources().getDisplayMetrics().density;
  }

  /**
   * Rounds to whole pixels, e.g. dp(76) at density 2.75 gives 209.
   */
  public static int dp(float value) { return Math.round(density * value); }

  /* Surfaces. */
  public static final int BG = 0xFF0B0B0E;
  public static final int BG_SOFT = 0xFF101015;
  public static final int SURFACE = 0xFF15151B;
  public static final int SURFACE_HI = 0xFF1D1D25;
  public static final int BORDER = 0xFF23232B;
  public static final int HAIRLINE = 0x0FFFFFFF;
  public static final int HAIRLINE_HI = 0x1FFFFFFF;

  /* Text. */
  public static final int TEXT = 0xFFF4F4F5;
  public static final int TEXT_MUTED = 0xFF9B9BA5;

  /* Accent. */
  public static final int ACCENT = 0xFFE9B949;
  public static final int ACCENT_SOFT = 0xFFF5D48A;
  public static final int ACCENT_HOVER = 0xFFD4A43A;

  /* Radii. */
  public static final int RADIUS_SM = 8;
  public static final int RADIUS_MD = 12;
  public static final int RADIUS_LG = 16;
  /**
   * Larger than half of any side used here, giving fully rounded ends.
   */
  public static final int RADIUS_PILL = 999;

  /* Rail geometry. */
  public static final int RAIL_CLOSED = 76;
  public static final int RAIL_OPEN = 240;
  public static final int SAFE_X = 48;
  public static final int SAFE_Y = 27;

  /* Poster geometry, 2:3. */
  public static final int POSTER_W = 148;
  public static final int POSTER_H = 222;
  public static final int CARD_GUTTER = 16;

  /* Letter-spacing (em). */
  public static final float TRACK_LABEL = 0.18f;
  public static final float TRACK_TIGHTER = -0.03f;
  public static final float TRACK_TIGHT = -0.02f;

  /* Fonts, system stack. */
  public static final Typeface REGULAR = Typeface.create("sans-serif", Typeface.NORMAL);
  public static final Typeface MEDIUM = Typeface.create("sans-serif-medium", Typeface.NORMAL);
  public static final Typeface BOLD = Typeface.create("sans-serif", Typeface.BOLD);
  public static final Typeface BLACK = Typeface.create("sans-serif-black", Typeface.NORMAL);

  public static GradientDrawable surface(int color, int radiusDp, int strokeColor) {
    GradientDrawable d = new GradientDrawable();
    d.setColor(color);
    d.setCornerRadius(dp(radiusDp));
    // A border is drawn only when the stroke color has some alpha; callers passing 0 get no
    // border.
    if (Color.alpha(strokeColor) > 0) d.setStroke(dp(1), strokeColor);
    return d;
  }

  /**
   * The two-argument form adds the hairline border.
   */
  public static GradientDrawable surface(int color, int radiusDp) {
    return surface(color, radiusDp, HAIRLINE);
  }

  /** Solid fill with the accent focus ring. */
  public static GradientDrawable focusRing(int fill, int radiusDp) {
    GradientDrawable d = new GradientDrawable();
    d.setColor(fill);
    d.setCornerRadius(dp(radiusDp));
    d.setStroke(dp(2), ACCENT);
    return d;
  }

  /** Transparent fill, ring only. */
  public static GradientDrawable ringOnly(int radiusDp) {
    GradientDrawable d = new GradientDrawable();
    d.setColor(Color.TRANSPARENT);
    d.setCornerRadius(dp(radiusDp));
    d.setStroke(dp(2), ACCENT);
    return d;
  }

  public static GradientDrawable scrimUp(int... colors) {
    return new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, colors);
  }

  public static GradientDrawable scrimRight(int... colors) {
    return new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
  }

  /**
   * Alpha from 0 to 1 scales to 0 to 255 and rounds, e.g. 0.72 gives 184.
   */
  public static int black(float alpha) { return Color.argb(Math.round(alpha * 255), 0, 0, 0); }

  public static int accent(float alpha) {
    // Same RGB as ACCENT with a chosen alpha.
    return Color.argb(Math.round(alpha * 255), 0xE9, 0xB9, 0x49);
  }

  public static int white(float alpha) {
    return Color.argb(Math.round(alpha * 255), 255, 255, 255);
  }

  /** Clips a view to a rounded rectangle (artwork edges). */
  public static void clipRounded(View view, int radiusDp) {
    // The radius is converted once when this is called; the outline itself uses the view's current
    // size on each query.
    final float radius = dp(radiusDp);
    view.setOutlineProvider(new ViewOutlineProvider() {
      @Override public void getOutline(View v, Outline outline) {
        outline.setRoundRect(0, 0, v.getWidth(), v.getHeight(), radius);
      }
    });
    // Turning on outline clipping makes the rounded outline cut off drawing, children included.
    view.setClipToOutline(true);
  }
}
