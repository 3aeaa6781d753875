/*
 * Builds loading placeholders shaped like a Rail: a heading block above seven poster-sized blocks,
 * with the same side padding and gutter. Each placeholder rail pulses its alpha with an animator
 * that starts when the rail is attached to a window and is cancelled on detach. fill appends the
 * requested number of them to a container.
 */
package com.allenix.tv.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;

public final class Skeleton {

  private Skeleton() {}

  /** One loading rail: a heading block and seven poster placeholders. */
  public static View rail(Context context) {
    LinearLayout row = Views.column(context);
    row.setPadding(Theme.dp(Theme.SAFE_X), 0, Theme.dp(Theme.SAFE_X), Theme.dp(30));

    View heading = block(context);
    row.addView(heading, Views.linear(200, 22, 0, 0, 0, 16));

    LinearLayout cards = Views.row(context);
    row.addView(cards, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT));

    for (int i = 0; i < 7; i++) {
      View card = block(context);
      cards.addView(card, Views.linear(Theme.POSTER_W, Theme.POSTER_H,
          0, 0, Theme.CARD_GUTTER, 0));
    }

    pulse(row);
    return row;
  }

  /** Adds the given number of placeholder rails to the container. */
  public static void fill(LinearLayout container, int rows) {
    for (int i = 0; i < rows; i++) container.addView(rail(container.getContext()));
  }

  private static View block(Context context) {
    View v = new View(context);
    v.setBackground(Theme.surface(Theme.SURFACE, Theme.RADIUS_MD, Theme.HAIRLINE));
    return v;
  }

  private static void pulse(View view) {
    // Alpha runs 0.45 to 0.90 in 900ms and back, a full cycle of 1.8s.
    ValueAnimator a = ValueAnimator.ofFloat(0.45f, 0.90f);
    a.setDuration(900);
    a.setRepeatMode(ValueAnimator.REVERSE);
    a.setRepeatCount(ValueAnimator.INFINITE);
    a.setInterpolator(new LinearInterpolator());
    a.addUpdateListener(u -> view.setAlpha((Float) u.getAnimatedValue()));
    // The animation is bound to attachment: a rail never attached never animates, and reattaching
    // starts it again.
    view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
      @Override public void onViewAttachedToWindow(View v) { a.start(); }
      @Override public void onViewDetachedFromWindow(View v) { a.cancel(); }
    });
  }
}
