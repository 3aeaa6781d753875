/*
 * Builds themed Android widgets and layout params in code, so screens can be assembled without
 * XML. Every text helper and both button methods go through text(), which sets the text, size,
 * color and typeface. The layout helpers convert dp values with Theme.dp but pass negative size
 * constants through unchanged. Buttons keep their selected flag in a view tag. applyButtonState
 * reads that tag together with focus to choose colors and background, and both setSelected and the
 * focus listener repaint through it.
 */
package com.allenix.tv.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import com.allenix.tv.R;

import java.util.Locale;

/**
 * Factory helpers that produce themed, focus-ready widgets.
 */
public final class Views {

    /**
     * The private constructor keeps the class a holder of static helpers only.
     */
    private Views() {
    }

    /** Plain themed text view; a null value shows as empty text. */
    public static TextView text(Context context, CharSequence value, float sizeSp, int color, Typeface typeface) {
        TextView view = new TextView(context);
        view.setText(value == null ? "" : value);
        // setTextSize(float) reads the size as sp, so text scales with the user's font setting.
        view.setTextSize(sizeSp);
        view.setTextColor(color);
        view.setTypeface(typeface);
        return view;
    }

    public static TextView body(Context context, CharSequence value, float sizeSp, int color) {
        TextView view = text(context, value, sizeSp, color, Theme.REGULAR);
        // A zero extra and a multiplier of 1.25 make each line a quarter taller than its text
        // height.
        view.setLineSpacing(0f, 1.25f);
        return view;
    }

    public static TextView heading(Context context, CharSequence value, float sizeSp) {
        TextView view = text(context, value, sizeSp, Theme.TEXT, Theme.MEDIUM);
        view.setLetterSpacing(Theme.TRACK_TIGHT);
        // Headings stop at two lines, and END ellipsizing ends the second line with an ellipsis
        // when text overflows.
        view.setMaxLines(2);
        view.setEllipsize(TextUtils.TruncateAt.END);
        return view;
    }

    public static TextView display(Context context, CharSequence value, float sizeSp) {
        TextView view = text(context, value, sizeSp, Theme.TEXT, Theme.BLACK);
        view.setLetterSpacing(Theme.TRACK_TIGHTER);
        view.setMaxLines(2);
        view.setEllipsize(TextUtils.TruncateAt.END);
        return view;
    }

    public static TextView eyebrow(Context context, CharSequence value, int color) {
        // Uppercasing with Locale.US keeps the label the same whatever the device locale, for
        // example a Turkish locale would otherwise turn i into a dotted capital.
        TextView view = text(context, String.valueOf(value).toUpperCase(Locale.US), 12f, color, Theme.MEDIUM);
        view.setLetterSpacing(Theme.TRACK_LABEL);
        view.setSingleLine(true);
        return view;
    }

    public static LinearLayout column(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    public static LinearLayout row(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        // Children of a row sit centered vertically, even when they have different heights.
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    public static View space(Context context, int dp) {
        Space space = new Space(context);
        // The 1px width makes this a vertical gap inside a column, and only its height is
        // converted from dp.
        space.setLayoutParams(new LinearLayout.LayoutParams(1, Theme.dp(dp)));
        return space;
    }

    public static LinearLayout.LayoutParams linear(int widthDp, int heightDp) {
        return new LinearLayout.LayoutParams(size(widthDp), size(heightDp));
    }

    public static LinearLayout.LayoutParams linear(int widthDp, int heightDp, int l, int t, int r, int b) {
        LinearLayout.LayoutParams params = linear(widthDp, heightDp);
        // Margins are given in dp and converted one by one, in left, top, right, bottom order.
        params.setMargins(Theme.dp(l), Theme.dp(t), Theme.dp(r), Theme.dp(b));
        return params;
    }

    public static FrameLayout.LayoutParams match() {
        return new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * Zero and positive values count as dp. For example, linear(-1, 48) keeps a MATCH_PARENT width
     * and turns 48 into pixels through Theme.dp.
     */
    private static int size(int value) {
        if (value < 0) {
            return value; // ViewGroup.LayoutParams.MATCH_PARENT / WRAP_CONTENT
        }
        return Theme.dp(value);
    }

    public enum ButtonStyle {
        PRIMARY,
        GHOST,
        CHIP
    }

    /** Focusable button; chips get pill corners, other styles rounded rectangles. */
    public static TextView button(Context context, CharSequence label, ButtonStyle style) {
        return button(context, label, style, false);
    }

    public static TextView button(Context context, CharSequence label, ButtonStyle style, boolean selected) {
        // Chips use 14sp text and 18dp side padding, while PRIMARY and GHOST use 16sp and 24dp.
        boolean pill = style == ButtonStyle.CHIP;
        TextView view = text(context, label, pill ? 14f : 16f,
                style == ButtonStyle.PRIMARY ? Theme.BG : Theme.TEXT, Theme.MEDIUM);
        view.setGravity(Gravity.CENTER);
        view.setSingleLine(true);
        view.setEllipsize(TextUtils.TruncateAt.END);
        // The view must be focusable to receive focus, which is what fires the listener below.
        view.setFocusable(true);
        view.setPadding(Theme.dp(pill ? 18f : 24f), 0, Theme.dp(pill ? 18f : 24f), 0);
        // The flag has to be stored before the first applyButtonState call, because that method
        // reads it from the tag.
        view.setTag(R.id.tag_selected, selected);
        // The button is painted in its unfocused state first, and the focus listener repaints it
        // on each change.
        applyButtonState(view, style, false);

        view.setOnFocusChangeListener((v, hasFocus) -> {
            applyButtonState((TextView) v, style, hasFocus);
            Focus.lift(v, hasFocus, 1.05f);
        });
        return view;
    }

    public static void applyButtonState(TextView view, ButtonStyle style, boolean focused) {
        // Boolean.TRUE.equals makes a missing tag count as not selected.
        boolean selected = Boolean.TRUE.equals(view.getTag(R.id.tag_selected));
        // Chips get fully rounded pill ends; other styles the medium radius.
        int radius = style == ButtonStyle.CHIP ? Theme.RADIUS_PILL : Theme.RADIUS_MD;
        // For GHOST and CHIP, focus takes priority over selection. PRIMARY looks the same whether
        // or not it is selected.
        switch (style) {
            case PRIMARY:
                view.setTextColor(Theme.BG);
                view.setBackground(focused
                        ? Theme.focusRing(Theme.ACCENT_SOFT, radius)
                        : Theme.surface(Theme.ACCENT, radius, 0));
                break;
            case GHOST:
                if (focused) {
                    view.setTextColor(Theme.TEXT);
                    view.setBackground(Theme.focusRing(Theme.white(0.12f), radius));
                } else if (selected) {
                    view.setTextColor(Theme.ACCENT);
                    view.setBackground(Theme.surface(Theme.accent(0.12f), radius, Theme.accent(0.35f)));
                } else {
                    view.setTextColor(Theme.TEXT);
                    view.setBackground(Theme.surface(Theme.white(0.05f), radius, Theme.HAIRLINE));
                }
                break;
            case CHIP:
            default:
                if (focused) {
                    view.setTextColor(Theme.BG);
                    view.setBackground(Theme.surface(Theme.ACCENT, radius, 0));
                } else if (selected) {
                    view.setTextColor(Theme.ACCENT);
                    view.setBackground(Theme.surface(Theme.accent(0.15f), radius, Theme.accent(0.4f)));
                } else {
                    view.setTextColor(Theme.TEXT_MUTED);
                    view.setBackground(Theme.surface(Theme.white(0.04f), radius, Theme.HAIRLINE));
                }
                break;
        }
    }

    /**
     * Passing view.hasFocus() keeps a focused button in its focused look when its selection
     * changes, so the new selection shows once focus leaves.
     */
    public static void setSelected(TextView view, ButtonStyle style, boolean selected) {
        view.setTag(R.id.tag_selected, selected);
        applyButtonState(view, style, view.hasFocus());
    }

    public static ImageView image(Context context, ImageView.ScaleType scaleType) {
        ImageView view = new ImageView(context);
        view.setScaleType(scaleType);
        return view;
    }

    public static Drawable artworkPlaceholder() {
        // The placeholder is built by Theme.scrimUp from the surface color and the soft background
        // color.
        return Theme.scrimUp(Theme.SURFACE, Theme.BG_SOFT);
    }
}
