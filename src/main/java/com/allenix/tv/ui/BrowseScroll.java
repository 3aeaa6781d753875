package com.allenix.tv.ui;

import android.content.Context;
import android.graphics.Rect;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * The browse view's vertical page scroller.
 *
 * Instead of scrolling only as far as needed to reveal the focused child,
 * this anchors the focused content near the <em>top</em> of the viewport,
 * clamped to the scrollable range.
 */
public class BrowseScroll extends ScrollView {

    private final LinearLayout content;

    /** Where the focused element sits, as a fraction of the viewport. */
    private static final float ANCHOR = 0.28f;

    public BrowseScroll(Context context) {
        super(context);
        setFillViewport(true);
        setVerticalScrollBarEnabled(false);
        setClipChildren(false);
        setClipToPadding(false);
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);

        content = Views.column(context);
        content.setClipChildren(false);
        content.setClipToPadding(false);
        addView(content, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
    }

    public LinearLayout content() { return content; }

    /** Clears all rows and scrolls back to the top. */
    public void reset() {
        content.removeAllViews();
        scrollTo(0, 0);
    }

    @Override
    protected int computeScrollDeltaToGetChildRectOnScreen(Rect rect) {
        // With no child there is no scroll range, so the scroll never moves.
        if (getChildCount() == 0) return 0;
        // Example: a 1080px viewport gives target 302 (1080 × 0.28 = 302.4, rounded). A rect whose
        // top is at 900 asks for scrollY 598, clamped to [0, max].
        int target = Math.round(getHeight() * ANCHOR);
        int max = Math.max(0, getChildAt(0).getHeight() - getHeight());
        int desired = Math.max(0, Math.min(rect.top - target, max));
        // The caller expects a delta from the current position, not an absolute scrollY.
        return desired - getScrollY();
    }
}
