/*
 * Lays out media posters as a vertical stack of horizontal rows, with the number of cards per row
 * derived from the grid's inner width. bind replaces the items and forces a rebuild. onSizeChanged
 * posts another rebuild after each resize. rebuild skips work when the width is zero or unchanged,
 * so cards are recreated only when the data or the width changes. Each card reports focus to
 * onSelected and clicks to onClicked, passing its own item.
 */
package com.allenix.tv.ui;

import android.content.Context;
import android.widget.LinearLayout;

import com.allenix.tv.data.MediaItem;

import java.util.ArrayList;
import java.util.List;

/**
 * A wrapping poster grid built from plain rows of focusable cards; the column
 * count follows the available width.
 */
public class Grid extends LinearLayout {

    /**
     * bind copies elements into this list, so later changes to the caller's list do not change the
     * grid.
     */
    private final List<MediaItem> items = new ArrayList<>();
    private final Rail.OnItem onSelected;
    private final Rail.OnItem onClicked;
    /**
     * The inner width of the last build. Zero means a rebuild must not be skipped.
     */
    private int laidOutForWidth;

    public Grid(Context context, Rail.OnItem onSelected, Rail.OnItem onClicked) {
        super(context);
        this.onSelected = onSelected;
        this.onClicked = onClicked;
        setOrientation(VERTICAL);
        setClipChildren(false);
        setClipToPadding(false);
    }

    public void bind(List<MediaItem> data) {
        items.clear();
        if (data != null) items.addAll(data);
        // Resetting to 0 stops rebuild from skipping when the width has not changed. If the view
        // is not laid out yet, rebuild returns early and the rebuild posted from onSizeChanged
        // builds it later.
        laidOutForWidth = 0;
        rebuild();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Views added during the layout pass would not be laid out in it, so rebuild after it.
        post(this::rebuild);
    }

    private void rebuild() {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        if (width <= 0 || width == laidOutForWidth) return;
        laidOutForWidth = width;
        removeAllViews();

        int cell = Theme.dp(164);
        // The gutter is added back because the last card in a row has no right margin. If dp(164)
        // is 164 px and the gutter is 16 px, an inner width of 1000 gives (1000 + 16) / 164 = 6
        // columns. max(1) keeps one column when the width is narrower than a single cell.
        int perRow = Math.max(1, (width + Theme.dp(Theme.CARD_GUTTER)) / cell);

        LinearLayout row = null;
        for (int i = 0; i < items.size(); i++) {
            // Index 0 always starts a row, so row is non-null before any card is added.
            if (i % perRow == 0) {
                row = Views.row(getContext());
                row.setClipChildren(false);
                row.setClipToPadding(false);
                LayoutParams rp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                rp.bottomMargin = Theme.dp(22);
                addView(row, rp);
            }
            MediaItem item = items.get(i);
            PosterCard card = new PosterCard(getContext());
            card.bind(item);
            // item is a fresh local on each pass, so each listener reports its own card's item.
            card.setOnClickListener(v -> {
                if (onClicked != null) onClicked.accept(item);
            });
            card.setOnFocusChangeListener((v, focused) -> {
                if (focused && onSelected != null) onSelected.accept(item);
            });
            LayoutParams cp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // The last card in each row gets no right margin. With 6 per row, indices 5, 11, 17
            // and so on end their rows flush.
            if (i % perRow != perRow - 1) cp.rightMargin = Theme.dp(Theme.CARD_GUTTER);
            row.addView(card, cp);
        }
    }
}
