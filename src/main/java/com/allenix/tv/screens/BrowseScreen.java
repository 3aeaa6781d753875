/*
 * Builds a scrollable browse page: the constructor shows placeholder skeletons, then hands fetch,
 * render and an error handler to Jobs.run. fetch loads one TMDB list per RailSpec, keyed by title
 * in spec order, and stores the featured title in a field that render later reads. render rebuilds
 * the column with the hero, optional library rails, one rail per spec and a trailing spacer, then
 * sends focus to the hero's play control. The static home, movies and series methods supply the
 * spec lists for each section.
 */
package com.allenix.tv.screens;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.allenix.tv.data.Jobs;
import com.allenix.tv.data.MediaItem;
import com.allenix.tv.data.Tmdb;
import com.allenix.tv.ui.BrowseScroll;
import com.allenix.tv.ui.Hero;
import com.allenix.tv.ui.Rail;
import com.allenix.tv.ui.Skeleton;
import com.allenix.tv.ui.Theme;
import com.allenix.tv.ui.Views;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// Shared renderer for Home and the section pages: a hero banner for the featured
// title, the backdrop layer, and titled rails fetched from TMDB. Library
// collections (Continue Watching, My List) can be shown above the fetched rails.
public class BrowseScreen extends FrameLayout {

    private final Host host;
    private final List<RailSpec> specs;
    private final boolean includeLibrary;

    private final BrowseScroll scroll;
    private final Hero hero = new Hero(getContext());
    /**
     * Written by fetch and read by render; it stays null when every fetched list is empty, and
     * render then hides the hero.
     */
    private MediaItem featured;

    public BrowseScreen(Context context, Host host, List<RailSpec> specs, boolean includeLibrary) {
        super(context);
        this.host = host;
        this.specs = specs;
        this.includeLibrary = includeLibrary;

        scroll = new BrowseScroll(context);
        addView(scroll, Views.match());

        // Hero play, details and My List actions are routed to this screen and the host; this same
        // hero instance is added to the column later by render.
        hero.on(this::play, host::openDetails, this::toggleList);

        // Placeholders go in before load so the page is not blank while rails are fetched; both
        // render and the error handler reset the scroll before adding their own content.
        showSkeletons();
        load();
    }

    private void showSkeletons() {
        LinearLayout column = scroll.content();
        column.addView(Views.space(context(), 300));
        Skeleton.fill(column, 3);
    }

    private void load() {
        // On failure no partial rails are kept: the scroll is reset and only the message box is
        // added.
        Jobs.run(this::fetch, this::render, err -> {
            scroll.reset();
            scroll.content().addView(emptyState("Could not reach TMDB. Check the connection and try again."));
        });
    }

    private Map<String, List<MediaItem>> fetch() throws Exception {
        // Insertion order keeps rails in spec order; keys are titles, so two specs sharing a title
        // would keep only the later list, and render would show it twice.
        Map<String, List<MediaItem>> rails = new LinkedHashMap<>();
        // One list call per spec; an exception from any of them ends fetch through its throws
        // clause instead of returning partial rails.
        for (RailSpec spec : specs) rails.put(spec.title, Tmdb.list(spec.path, spec.type));

        // Feature the first title of the first non-empty rail, using its full
        // details when they can be loaded.
        for (List<MediaItem> items : rails.values()) {
            if (!items.isEmpty()) {
                MediaItem first = items.get(0);
                MediaItem detail = Tmdb.detail(Tmdb.detailJson(first.id, first.type), first.type);
                // A null detail falls back to the list entry, so a title is still featured with
                // the lighter list data.
                featured = detail != null ? detail : first;
                break;
            }
        }
        return rails;
    }

    private void render(Map<String, List<MediaItem>> rails) {
        scroll.reset();
        LinearLayout column = scroll.content();

        // The hero is always added first, then set to GONE when nothing is featured so it takes no
        // space.
        column.addView(hero, Hero.slot());
        if (featured != null) {
            hero.bind(featured, host.library().isFavorite(featured), "Featured");
            // The backdrop starts on the featured title; rails then change it as their items are
            // selected.
            host.backdrop().show(Tmdb.image(Tmdb.IMG_W1280, featured.backdropPath));
        } else {
            hero.setVisibility(GONE);
        }

        // Library rails come from local history and favorites and sit above the fetched rails;
        // addRail skips either one when it is empty.
        if (includeLibrary) {
            addRail(column, "Continue Watching", host.library().history());
            addRail(column, "My List", host.library().favorites());
        }
        // Lookup by title gives null for a spec with no entry, which addRail treats like an empty
        // list.
        for (RailSpec spec : specs) addRail(column, spec.title, rails.get(spec.title));

        column.addView(Views.space(context(), Theme.SAFE_Y));
        // Focus goes to the hero's play control once every rail is in place.
        hero.focusPlay();
    }

    private void addRail(LinearLayout column, String title, List<MediaItem> items) {
        // Null or empty lists add nothing, so a section with no items leaves no empty heading.
        if (items == null || items.isEmpty()) return;
        Rail rail = new Rail(context(), title);
        // Selecting an item swaps the backdrop to its wide image; clicking opens its details page.
        rail.onSelected(m -> host.backdrop().show(Tmdb.image(Tmdb.IMG_W1280, m.backdropPath)))
                .onClicked(host::openDetails)
                .bind(items);
        column.addView(rail, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private View emptyState(String message) {
        LinearLayout box = Views.column(context());
        box.setPadding(Theme.dp(Theme.SAFE_X), Theme.dp(120), Theme.dp(Theme.SAFE_X), 0);
        box.addView(Views.heading(context(), "Nothing to show", 26));
        box.addView(Views.body(context(), message, 16, Theme.TEXT_MUTED),
                Views.linear(560, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 8, 0, 0));
        return box;
    }

    private void play(MediaItem item) {
        // Every hero play request passes the item with these same fixed trailing arguments.
        host.play(item, 1, 1, 0, null);
    }

    private void toggleList(MediaItem item) {
        // The returned flag is taken as whether the item is now saved; it drives both the hero's
        // button state and the message shown.
        boolean added = host.library().toggleFavorite(item);
        hero.setListState(added);
        host.message(added ? "Added to My List" : "Removed from My List");
    }

    private Context context() { return getContext(); }

    /** Titled rail source: heading + TMDB list path (+ media type). */
    public static class RailSpec {
        /**
         * Package-private so BrowseScreen reads them directly; title also serves as the key in
         * fetch's map.
         */
        final String title, path, type;
        public RailSpec(String title, String path, String type) {
            this.title = title; this.path = path; this.type = type;
        }
    }

    // ---- Section row definitions -------------------------------------------------------------

    public static List<RailSpec> home() {
        // Each call builds a new list; titles must stay distinct within one list because fetch
        // keys its results by title.
        List<RailSpec> rails = new ArrayList<>();
        rails.add(new RailSpec("Trending Movies", "/trending/movie/week", "movie"));
        rails.add(new RailSpec("Trending Series", "/trending/tv/week", "tv"));
        rails.add(new RailSpec("Popular Movies", "/movie/popular", "movie"));
        rails.add(new RailSpec("Popular Series", "/tv/popular", "tv"));
        // Discover paths carry their query string inside the path, and the minimum vote counts
        // differ between films and series.
        rails.add(new RailSpec("Highest Rated Films", "/discover/movie?sort_by=vote_average.desc&vote_count.gte=1000", "movie"));
        rails.add(new RailSpec("Highest Rated Series", "/discover/tv?sort_by=vote_average.desc&vote_count.gte=500", "tv"));
        return rails;
    }

    public static List<RailSpec> movies() {
        List<RailSpec> rails = new ArrayList<>();
        // Section lists reuse some of Home's paths under shorter titles, since each list feeds its
        // own screen.
        rails.add(new RailSpec("Trending", "/trending/movie/week", "movie"));
        rails.add(new RailSpec("In Cinemas", "/movie/now_playing", "movie"));
        rails.add(new RailSpec("Popular", "/movie/popular", "movie"));
        rails.add(new RailSpec("Top Rated", "/movie/top_rated", "movie"));
        rails.add(new RailSpec("Action", "/discover/movie?with_genres=28&sort_by=popularity.desc", "movie"));
        rails.add(new RailSpec("Comedy", "/discover/movie?with_genres=35&sort_by=popularity.desc", "movie"));
        return rails;
    }

    public static List<RailSpec> series() {
        List<RailSpec> rails = new ArrayList<>();
        rails.add(new RailSpec("Trending", "/trending/tv/week", "tv"));
        rails.add(new RailSpec("On The Air", "/tv/on_the_air", "tv"));
        rails.add(new RailSpec("Popular", "/tv/popular", "tv"));
        rails.add(new RailSpec("Top Rated", "/tv/top_rated", "tv"));
        rails.add(new RailSpec("Drama", "/discover/tv?with_genres=18&sort_by=popularity.desc", "tv"));
        rails.add(new RailSpec("Sci-Fi and Fantasy", "/discover/tv?with_genres=10765&sort_by=popularity.desc", "tv"));
        return rails;
    }
}
