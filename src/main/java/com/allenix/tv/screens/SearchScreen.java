/*
 * Search page driven by the D-pad. On-screen keys edit a query buffer, and each edit mirrors the
 * buffer into the query text, then either reverts to trending titles when the query is blank or
 * schedules a debounced search. Trending titles and search results share one Grid inside a
 * BrowseScroll. Selecting a tile previews its backdrop, and clicking one opens its details through
 * the host. Late responses are dropped: search results whose term no longer matches the query, and
 * trending lists that arrive after typing has started.
 */
package com.allenix.tv.screens;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allenix.tv.R;
import com.allenix.tv.data.Jobs;
import com.allenix.tv.data.MediaItem;
import com.allenix.tv.data.Tmdb;
import com.allenix.tv.ui.BrowseScroll;
import com.allenix.tv.ui.Focus;
import com.allenix.tv.ui.Grid;
import com.allenix.tv.ui.Theme;
import com.allenix.tv.ui.Views;

import java.util.List;

/**
 * Search: an on-screen keyboard on the left, the trending/results grid on the
 * right. Everything is driven by the D-pad.
 */
public class SearchScreen extends FrameLayout {

    /**
     * PANEL fixes the keyboard column's width (via Theme.dp) and KEY sizes each square key.
     */
    private static final int PANEL = 346;
    private static final int KEY = 42;
    private static final int KEY_GAP = 6;
    /**
     * How long after the last edit the search request fires.
     */
    private static final long DEBOUNCE_MS = 420;

    /**
     * Six rows of six keys cover the 26 letters and the 10 digits.
     */
    private static final String[] KEY_ROWS = {
            "ABCDEF", "GHIJKL", "MNOPQR", "STUVWX", "YZ0123", "456789",
    };

    private final Host host;
    /**
     * The only source of the search term; queryView merely displays it.
     */
    private final StringBuilder query = new StringBuilder();
    private final TextView queryView;
    private final TextView resultsLabel;
    private final Grid grid;
    private final BrowseScroll results;

    /**
     * The one scheduled search. It is cancelled on every edit, so only the last edit inside the
     * debounce window produces a request.
     */
    private Runnable pendingSearch;

    public SearchScreen(Context context, Host host) {
        super(context);
        this.host = host;

        LinearLayout split = Views.row(context);
        split.setGravity(Gravity.TOP);
        addView(split, Views.match());

        // Left: keyboard panel.
        LinearLayout panel = Views.column(context);
        panel.setPadding(Theme.dp(Theme.SAFE_X), Theme.dp(45), Theme.dp(16), 0);
        // The fixed-width panel leaves the remaining width to the results column, which uses
        // weight 1.
        split.addView(panel, new LinearLayout.LayoutParams(Theme.dp(PANEL), ViewGroup.LayoutParams.MATCH_PARENT));

        panel.addView(Views.eyebrow(context, "Search", Theme.ACCENT));
        panel.addView(Views.display(context, "Find something", 30),
                Views.linear(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 6, 0, 16));

        queryView = Views.text(context, "", 20, Theme.TEXT, Theme.MEDIUM);
        queryView.setHint("Type with the D-pad");
        queryView.setHintTextColor(Theme.TEXT_MUTED);
        queryView.setGravity(Gravity.CENTER_VERTICAL);
        queryView.setSingleLine(true);
        queryView.setEllipsize(TextUtils.TruncateAt.START);
        queryView.setPadding(Theme.dp(16), 0, Theme.dp(16), 0);
        queryView.setBackground(Theme.surface(Theme.white(0.04f), Theme.RADIUS_MD,
                Theme.HAIRLINE));
        panel.addView(queryView, Views.linear(ViewGroup.LayoutParams.MATCH_PARENT, 56, 0, 0, 0, 18));

        panel.addView(buildKeyboard(context));

        // Right: trending / results.
        LinearLayout right = Views.column(context);
        split.addView(right, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));

        resultsLabel = Views.heading(context, "Trending now", 21);
        resultsLabel.setSingleLine(true);
        right.addView(resultsLabel, Views.linear(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 51, Theme.SAFE_X, 14));

        results = new BrowseScroll(context);
        // A height of 0 with weight 1 lets the results fill the space below the label.
        right.addView(results, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        grid = new Grid(context,
                item -> host.backdrop().show(Tmdb.image(Tmdb.IMG_W1280, item.backdropPath)),
                host::openDetails);
        results.content().setPadding(0, 0, Theme.dp(Theme.SAFE_X), 0);
        results.content().addView(grid, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The query starts empty, so trending titles fill the grid first.
        showTrending();
    }

    private View buildKeyboard(Context context) {
        LinearLayout keyboard = Views.column(context);
        keyboard.setClipChildren(false);

        for (String row : KEY_ROWS) {
            LinearLayout line = Views.row(context);
            line.setClipChildren(false);
            for (int i = 0; i < row.length(); i++) {
                // Each key's listener captures its own one-character string.
                final String letter = String.valueOf(row.charAt(i));
                TextView key = Views.button(context, letter, Views.ButtonStyle.GHOST);
                key.setPadding(0, 0, 0, 0);
                key.setOnClickListener(v -> append(letter));
                // Square KEY-sized keys with KEY_GAP margins on the right and bottom only.
                line.addView(key, Views.linear(KEY, KEY, 0, 0, KEY_GAP, KEY_GAP));
            }
            keyboard.addView(line);
        }

        LinearLayout actions = Views.row(context);
        actions.setClipChildren(false);

        TextView space = Views.button(context, "Space", Views.ButtonStyle.GHOST);
        space.setOnClickListener(v -> append(" "));
        actions.addView(space, Views.linear(ViewGroup.LayoutParams.WRAP_CONTENT, KEY, 0, 0, KEY_GAP, 0));

        TextView delete = Views.button(context, "Delete", Views.ButtonStyle.GHOST);
        delete.setOnClickListener(v -> backspace());
        actions.addView(delete, Views.linear(ViewGroup.LayoutParams.WRAP_CONTENT, KEY, 0, 0, KEY_GAP, 0));

        TextView clear = Views.button(context, "Clear", Views.ButtonStyle.GHOST);
        withIcon(clear, R.drawable.ic_back);
        clear.setOnClickListener(v -> clear());
        actions.addView(clear, Views.linear(ViewGroup.LayoutParams.WRAP_CONTENT, KEY));

        keyboard.addView(actions, Views.linear(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 6, 0, 0));
        return keyboard;
    }

    // Editing ----------------------------------------------------------------

    private void append(String text) {
        query.append(text);
        onQueryChanged();
    }

    private void backspace() {
        // An empty query is left alone, which also skips a needless refresh.
        if (query.length() == 0) return;
        query.deleteCharAt(query.length() - 1);
        onQueryChanged();
    }

    private void clear() {
        query.setLength(0);
        onQueryChanged();
    }

    /**
     * The previous pending search is cancelled before anything else. A whitespace-only query
     * counts as empty and restores trending. Typing A then B within 420 ms cancels the search for
     * "A", so only "AB" runs.
     */
    private void onQueryChanged() {
        queryView.setText(query.toString());
        Jobs.cancel(pendingSearch);
        if (query.toString().trim().isEmpty()) {
            showTrending();
            return;
        }
        // Debounce so each keystroke doesn't fire its own request.
        pendingSearch = this::runSearch;
        Jobs.main(pendingSearch, DEBOUNCE_MS);
    }

    /**
     * The term is captured and trimmed when the search starts, and the label updates before the
     * request. A response is compared with the current trimmed query: results for "AB" that arrive
     * after the user typed "ABC" are dropped. The loading indicator is cleared either way. An
     * empty result still binds, which empties the grid.
     */
    private void runSearch() {
        String term = query.toString().trim();
        resultsLabel.setText("Results for “" + term + "”");
        host.setLoading(true);
        Jobs.run(() -> Tmdb.search(term), items -> {
            host.setLoading(false);
            if (!term.equals(query.toString().trim())) return; // stale response
            if (items.isEmpty()) {
                resultsLabel.setText("No matches for “" + term + "”");
            }
            grid.bind(items);
        }, error -> {
            host.setLoading(false);
            host.message("Search failed. Try again.");
        });
    }

    /**
     * No loading indicator is shown here; the list goes through bindResults, which can discard it.
     */
    private void showTrending() {
        resultsLabel.setText("Trending now");
        Jobs.run(() -> Tmdb.list("/trending/all/week", null), this::bindResults,
                error -> host.message("Could not load trending titles."));
    }

    private void bindResults(List<MediaItem> items) {
        // Drops the trending list if the user has typed a query since the request began.
        if (!query.toString().trim().isEmpty()) return; // a search started meanwhile
        grid.bind(items);
    }

    /**
     * Same as DetailsScreen's helper, but always tinted with the text colour and sized to 16dp
     * with 8dp padding.
     */
    private void withIcon(TextView button, int icon) {
        Drawable drawable = getContext().getDrawable(icon);
        if (drawable == null) return;
        drawable.setTint(Theme.TEXT);
        drawable.setBounds(0, 0, Theme.dp(16), Theme.dp(16));
        button.setCompoundDrawablesRelative(drawable, null, null, null);
        button.setCompoundDrawablePadding(Theme.dp(8));
    }

    /** Moves focus to the first focusable view in this screen. */
    public void focusEntry() {
        Focus.firstIn(this);
    }
}
