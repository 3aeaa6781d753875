package com.allenix.tv.ui;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.PathInterpolator;

/**
 * Focus language — scale + lift with one easing, one timing everywhere, so
 * rails, cards and buttons all move as a single family.
 */
public final class Focus {

    private static final long DURATION = 180L;
    /**
     * The control points give a fast start and a long settle, a strong ease-out.
     */
    public static final Interpolator OUT_EXPO = new PathInterpolator(0.16f, 1f, 0.3f, 1f);

    private Focus() {
    }

    /** Lifts (or settles) a view when focus enters or leaves it. */
    public static void lift(View view, boolean focused, float scale) {
        view.animate()
                .scaleX(focused ? scale : 1f)
                .scaleY(focused ? scale : 1f)
                .setInterpolator(OUT_EXPO)
                .setDuration(DURATION)
                .start();
        // Elevation is set at once, not animated, so the focused view draws above its siblings
        // during the scale.
        view.setElevation(focused ? Theme.dp(12) : 0f);
    }

    /** Requests focus on the first focusable element inside a container. */
    public static boolean firstIn(View container) {
        // Invisible or gone subtrees are skipped entirely.
        if (container == null || container.getVisibility() != View.VISIBLE) return false;
        // A focusable container that refuses focus falls through to its children. The search is
        // depth-first, and the first child in order that accepts wins.
        if (container.isFocusable() && container.requestFocus()) return true;
        if (container instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) container;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (firstIn(group.getChildAt(i))) return true;
            }
        }
        return false;
    }
}
