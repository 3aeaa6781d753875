/*
 * Horizontal rail scroller. It holds one row inside safe-area padding, and add appends fixed-size
 * views separated by the card gutter. When focus moves, the overridden scroll delta scrolls only
 * if the focused rect crosses a padded edge. It then overshoots by PEEK so part of the next item
 * shows, clamped to the scroll range.
 */
package com.allenix.tv.ui;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * A horizontal scroller that keeps a peeking sliver of the next item visible
 * so a rail always announces itself as scrollable.
 */
public class HStrip extends HorizontalScrollView {

    /**
     * In dp, converted with Theme.dp in the scroll override.
     */
    private static final int PEEK = 44;
    private final LinearLayout row;

    public HStrip(Context context) {
        super(context);
        setHorizontalScrollBarEnabled(false);
        setClipChildren(false);
        setClipToPadding(false);
        // Turning off padding clipping lets cards scroll through the side padding instead of being
        // cut off at it.
        setPadding(Theme.dp(Theme.SAFE_X), Theme.dp(6), Theme.dp(Theme.SAFE_X), Theme.dp(10));

        row = Views.row(context);
        row.setClipChildren(false);
        row.setClipToPadding(false);
        addView(row, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
    }

    public LinearLayout row() { return row; }

    public void clear() {
        row.removeAllViews();
        // Returns to the start so a refilled rail shows its first item.
        scrollTo(0, 0);
    }

    public void add(View view, int widthDp, int heightDp) {
        LinearLayout.LayoutParams p = Views.linear(widthDp, heightDp);
        p.rightMargin = Theme.dp(Theme.CARD_GUTTER);
        row.addView(view, p);
    }

    @Override
    protected int computeScrollDeltaToGetChildRectOnScreen(Rect rect) {
        int peek = Theme.dp(PEEK);
        int viewStart = getScrollX() + getPaddingLeft();
        int viewEnd = getScrollX() + getWidth() - getPaddingRight();
        // The maximum scroll is the row width minus the padded viewport width. It is 0 when the row fits.
        int max = Math.max(0, getChildAt(0).getWidth() - (getWidth() - getPaddingLeft() - getPaddingRight()));

        // A rect already between the padded edges keeps the current scroll, so the delta is 0.
        int desired = getScrollX();
        if (rect.left < viewStart) {
            // With scrollX 300, rect.left 100, padding 48 and a peek of 44, desired is 100 − 48 −
            // 44 = 8.
            desired = rect.left - getPaddingLeft() - peek;
        } else if (rect.right > viewEnd) {
            desired = rect.right - getWidth() + getPaddingRight() + peek;
        }
        // Clamps to 0…max, so the first and last items never overshoot into blank space.
        desired = Math.max(0, Math.min(desired, max));
        return desired - getScrollX();
    }
}
