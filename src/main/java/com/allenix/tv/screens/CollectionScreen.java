/*
 * Builds one of three library pages from the host's saved favorites and history, chosen by Mode.
 * The constructor clears the backdrop, fills the scroll column through buildCollection or
 * buildProfile, and then moves focus to the first focusable view, so content must be added before
 * that call. Collection pages show a header and either a grid or an empty state; the profile page
 * shows three stat cards and up to two rails. Empty states offer a button back to home, while grid
 * and rail items update the backdrop and open details through the host.
 */
package com.allenix.tv.screens;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allenix.tv.data.MediaItem;
import com.allenix.tv.data.Tmdb;
import com.allenix.tv.ui.BrowseScroll;
import com.allenix.tv.ui.Focus;
import com.allenix.tv.ui.Grid;
import com.allenix.tv.ui.Rail;
import com.allenix.tv.ui.Theme;
import com.allenix.tv.ui.Views;

import java.util.List;

// Pages for the saved collections: My List, History, and a Profile page
// summarising the activity stored on this device.
public class CollectionScreen extends FrameLayout {

    /**
     * PROFILE has no case of its own; the switch's default branch builds it.
     */
    public enum Mode { FAVORITES, HISTORY, PROFILE }

    private final Host host;

    public CollectionScreen(Context context, Host host, Mode mode) {
        super(context);
        this.host = host;

        BrowseScroll scroll = new BrowseScroll(context);
        addView(scroll, Views.match());

        LinearLayout column = scroll.content();
        // The page starts with no backdrop; grids and rails set one only when an item is selected.
        host.backdrop().clear();

        switch (mode) {
            case FAVORITES:
                buildCollection(column, "My List", "Titles you saved for later.",
                        host.library().favorites(), "Nothing saved yet. Open a title and choose Add to My List.");
                break;
            case HISTORY:
                buildCollection(column, "History", "Everything you have opened on this device.",
                        host.library().history(), "Your watch history will build up as you play titles.");
                break;
            default:
                buildProfile(column);
                break;
        }
        // Runs after the switch so the built content is present to receive focus.
        Focus.firstIn(this);
    }

    private void buildCollection(LinearLayout into, String title, String blurb,
                                 List<MediaItem> items, String empty) {
        LinearLayout column = padded();
        into.addView(column, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        column.addView(Views.eyebrow(getContext(), "Your library", Theme.ACCENT));
        column.addView(Views.display(getContext(), title, 40), Views.linear(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 0, 6, 0, 0));
        column.addView(Views.body(getContext(), blurb, 16, Theme.TEXT_MUTED),
                Views.linear(640, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 4, 0, 24));

        // The empty text is passed in per mode, so each page explains how its own list gets
        // filled.
        if (items.isEmpty()) {
            column.addView(emptyState(empty));
        } else {
            column.addView(grid(items), new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    private void buildProfile(LinearLayout into) {
        // Both lists are read once and reused for the counts, the leaning stat and the rails.
        List<MediaItem> favorites = host.library().favorites();
        List<MediaItem> history = host.library().history();

        LinearLayout column = padded();
        into.addView(column, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        column.addView(Views.eyebrow(getContext(), "Profile", Theme.ACCENT));
        column.addView(Views.display(getContext(), "Your activity", 40), Views.linear(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 6, 0, 0));
        column.addView(Views.body(getContext(), "Saved on this device. Sign in on the "
                        + "web app to sync across screens.", 16, Theme.TEXT_MUTED),
                Views.linear(640, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 4, 0, 24));

        LinearLayout stats = Views.row(getContext());
        // Counts are plain list sizes, so an empty library shows 0 twice and Nothing yet for the
        // leaning.
        stats.addView(statCard("In My List", String.valueOf(favorites.size())), statParams());
        stats.addView(statCard("Titles Opened", String.valueOf(history.size())), statParams());
        stats.addView(statCard("Mostly Watches", leaning(history)), statParams());
        column.addView(stats, Views.linear(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 8));

        // Rails go into the outer column rather than the padded one, so they sit below it without
        // the page padding.
        if (!history.isEmpty()) into.addView(rail("Pick Up Where You Left Off", history));
        if (!favorites.isEmpty()) into.addView(rail("From My List", favorites));
        // The empty state appears only when both lists are empty, inside the padded column under
        // the stat cards.
        if (history.isEmpty() && favorites.isEmpty()) {
            column.addView(emptyState("Play something and this page starts filling in."));
        }
        into.addView(Views.space(getContext(), Theme.SAFE_Y));
    }

    private LinearLayout padded() {
        LinearLayout column = Views.column(getContext());
        // With clipping off, children can draw past the column's bounds and padding.
        column.setClipChildren(false);
        column.setClipToPadding(false);
        column.setPadding(Theme.dp(Theme.SAFE_X), Theme.dp(47), Theme.dp(Theme.SAFE_X), Theme.dp(24));
        return column;
    }

    private View rail(String title, List<MediaItem> items) {
        Rail rail = new Rail(getContext(), title);
        rail.onSelected(m -> host.backdrop().show(Tmdb.image(Tmdb.IMG_W1280, m.backdropPath)))
                .onClicked(host::openDetails)
                .bind(items);
        return rail;
    }

    private View grid(List<MediaItem> items) {
        // Grid takes its selection and click handlers in the constructor, unlike Rail's chained
        // setters, with the same backdrop and details behaviour.
        Grid grid = new Grid(getContext(),
                m -> host.backdrop().show(Tmdb.image(Tmdb.IMG_W1280, m.backdropPath)),
                host::openDetails);
        grid.bind(items);
        return grid;
    }

    private View statCard(String label, String value) {
        LinearLayout card = Views.column(getContext());
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setPadding(Theme.dp(22), Theme.dp(18), Theme.dp(22), Theme.dp(18));
        card.setBackground(Theme.surface(Theme.SURFACE, Theme.RADIUS_LG, Theme.HAIRLINE));
        TextView number = Views.display(getContext(), value, 34);
        number.setTextColor(Theme.ACCENT);
        card.addView(number);
        card.addView(Views.eyebrow(getContext(), label, Theme.TEXT_MUTED),
                Views.linear(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 6, 0, 0));
        return card;
    }

    private LinearLayout.LayoutParams statParams() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        params.rightMargin = Theme.dp(16);
        return params;
    }

    private String leaning(List<MediaItem> history) {
        if (history.isEmpty()) return "Nothing yet";
        int tv = 0;
        for (MediaItem item : history) if (item.isTv()) tv++;
        // Series needs a strict majority: with 6 history items, 4 series gives 8 > 6 and Series,
        // while 3 gives 6 > 6, false, so a tie counts as Films.
        return tv * 2 > history.size() ? "Series" : "Films";
    }

    private View emptyState(String message) {
        LinearLayout box = Views.column(getContext());
        box.setPadding(Theme.dp(28), Theme.dp(30), Theme.dp(28), Theme.dp(30));
        box.setBackground(Theme.surface(Theme.white(0.03f), Theme.RADIUS_LG, Theme.HAIRLINE));
        box.addView(Views.body(getContext(), message, 16, Theme.TEXT_MUTED));

        TextView go = Views.button(getContext(), "Browse titles", Views.ButtonStyle.GHOST);
        // Leaves this page through the host's navigation using the home route name.
        go.setOnClickListener(v -> host.navigate("home"));
        box.addView(go, Views.linear(ViewGroup.LayoutParams.WRAP_CONTENT, 50, 0, 18, 0, 0));
        return box;
    }
}
