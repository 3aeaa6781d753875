/*
 * Builds the detail page for one title inside a BrowseScroll. The constructor shows the seed
 * item's backdrop, a spacer and skeleton placeholders, then load fetches the details, cast,
 * recommendations and, for TV items, the seasons and one season's episodes into a Payload that
 * render applies. The season, episode, seasons and episodes fields are shared state read by
 * playLabel, play, episodeCount and episodeName, so render sets them before it builds any views.
 * Picking another season reloads only the episodes and rebuilds the chips and the episode strip.
 */
package com.allenix.tv.screens;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allenix.tv.R;
import com.allenix.tv.data.Episode;
import com.allenix.tv.data.Images;
import com.allenix.tv.data.Jobs;
import com.allenix.tv.data.MediaItem;
import com.allenix.tv.data.Season;
import com.allenix.tv.data.Tmdb;
import com.allenix.tv.ui.BrowseScroll;
import com.allenix.tv.ui.EpisodeCard;
import com.allenix.tv.ui.Focus;
import com.allenix.tv.ui.HStrip;
import com.allenix.tv.ui.Rail;
import com.allenix.tv.ui.Skeleton;
import com.allenix.tv.ui.Theme;
import com.allenix.tv.ui.Views;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * One title, in full: the backdrop above, the logo and metadata, the actions,
 * and — for shows — a season picker over an episode rail.
 *
 * <p>Selecting a season swaps only the season chips and the episode rail, so
 * changing season never rebuilds the whole page.</p>
 */
public class DetailsScreen extends FrameLayout {

    /**
     * Every outside effect goes through the host: backdrop, library, playback, navigation, the
     * loading indicator and messages.
     */
    private final Host host;
    private final BrowseScroll scroll;

    /**
     * Starts as the seed passed to the constructor and is replaced in render by the fetched
     * detail, or stays the seed if parsing the detail returned null.
     */
    private MediaItem item;
    private List<Season> seasons = new ArrayList<>();
    private List<Episode> episodes = new ArrayList<>();
    /**
     * These are the season and episode numbers that the play button and play() act on. Both
     * default to 1 and are reset from the payload in render and from the newly loaded list in
     * selectSeason.
     */
    private int season = 1;
    private int episode = 1;

    /**
     * Both stay null unless render builds them for a TV item with at least one season, which is
     * the only path that calls buildSeasonChips, selectSeason and buildEpisodes.
     */
    private HStrip seasonStrip;
    private HStrip episodeStrip;
    /**
     * Assigned in buildHeader; render's requestFocus depends on buildHeader having already run.
     */
    private TextView playButton;
    private TextView listButton;

    public DetailsScreen(Context context, Host host, MediaItem item) {
        super(context);
        this.host = host;
        this.item = item;

        scroll = new BrowseScroll(context);
        addView(scroll, Views.match());

        host.backdrop().show(Tmdb.image(Tmdb.IMG_W1280, item.backdropPath));
        // The 260 spacer pushes the skeleton below the header band while the details load.
        scroll.content().addView(Views.space(context, 260)); // reserve the header band
        // The placeholders stay until render or the error callback resets the scroll.
        Skeleton.fill(scroll.content(), 2);

        load(item);
    }

    /**
     * The detail JSON is fetched once and cast, recommendations and seasons are all parsed from
     * it; only the episode list needs a second request. The default season is the number of the
     * first listed season, so if that entry is numbered 0, season 0's episodes are fetched. With
     * no seasons it falls back to 1. On success the payload goes to render. On failure the scroll
     * is reset and the error's message replaces the skeleton.
     */
    private void load(MediaItem seed) {
        Jobs.run(() -> {
            JSONObject detail = Tmdb.detailJson(seed.id, seed.type);
            Payload payload = new Payload();
            payload.item = Tmdb.detail(detail, seed.type);
            if (payload.item == null) payload.item = seed;
            payload.cast = Tmdb.cast(detail, 16);
            payload.recommendations = Tmdb.recommendations(detail, seed.type);
            if (seed.isTv()) {
                payload.seasons = Tmdb.seasons(detail);
                payload.season = payload.seasons.isEmpty() ? 1
                        : payload.seasons.get(0).number;
                payload.episodes = Tmdb.episodes(seed.id, payload.season);
            }
            return payload;
        }, this::render, error -> {
            scroll.reset();
            scroll.content().addView(message("Could not load this title.",
                    error.getMessage()));
        });
    }

    /**
     * Copies the whole payload into the fields before building views, because buildHeader reads
     * season and episode for the meta line and the play label. The backdrop is shown again from
     * the fetched item, whose backdrop path may differ from the seed's, and the title is recorded
     * with the library on every render.
     */
    private void render(Payload p) {
        item = p.item;
        seasons = p.seasons;
        episodes = p.episodes;
        season = p.season;
        // The first listed episode's number, or 1 when the list is empty.
        episode = firstEpisodeNumber();

        host.library().recordWatch(item);
        host.backdrop().show(Tmdb.image(Tmdb.IMG_W1280, item.backdropPath));

        // Clears the spacer and skeleton before the real sections are added.
        scroll.reset();
        LinearLayout content = scroll.content();
        content.addView(buildHeader());

        // The episode section appears only for TV items that returned at least one season; other
        // items get no season or episode strips.
        if (item.isTv() && !seasons.isEmpty()) {
            content.addView(sectionHeading("Episodes"));
            seasonStrip = new HStrip(getContext());
            content.addView(seasonStrip, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // The order of these adds sets the vertical order: heading, then season chips, then
            // the episode rail.
            buildSeasonChips();

            episodeStrip = new HStrip(getContext());
            content.addView(episodeStrip, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            buildEpisodes();
        }

        if (!p.cast.isEmpty()) {
            content.addView(sectionHeading("Cast"));
            HStrip cast = new HStrip(getContext());
            for (Tmdb.CastMember member : p.cast) {
                cast.add(castCard(member), 132, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            content.addView(cast, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        if (!p.recommendations.isEmpty()) {
            Rail more = new Rail(getContext(), "More Like This");
            // Selecting a recommendation previews its backdrop, and clicking one opens its own
            // detail page through the host.
            more.onSelected(it -> host.backdrop().show(
                            Tmdb.image(Tmdb.IMG_W1280, it.backdropPath)))
                    .onClicked(host::openDetails)
                    .bind(p.recommendations);
            content.addView(more, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        content.addView(Views.space(getContext(), Theme.SAFE_Y));
        // Initial focus lands on the play button that buildHeader just created.
        playButton.requestFocus();
    }

    /**
     * Stacks the kind label, then the logo image or the title text, then the meta line, an
     * optional tagline, the synopsis and the action row. The meta line and play label reflect
     * whatever season and episode are current when this runs.
     */
    private View buildHeader() {
        LinearLayout block = Views.column(getContext());
        block.setClipChildren(false);
        block.setClipToPadding(false);
        block.setPadding(Theme.dp(Theme.SAFE_X), Theme.dp(51), Theme.dp(Theme.SAFE_X), Theme.dp(34));

        block.addView(Views.eyebrow(getContext(), item.kindLabel(), Theme.ACCENT));

        // A logo path selects the logo image; without one, the title is drawn as large text
        // instead.
        if (item.logoPath != null) {
            ImageView logo = Views.image(getContext(), ImageView.ScaleType.FIT_START);
            block.addView(logo, Views.linear(ViewGroup.LayoutParams.WRAP_CONTENT, 76, 0, 12, 0, 0));
            Images.into(Tmdb.image(Tmdb.IMG_W500, item.logoPath),
                    logo, null);
        } else {
            block.addView(Views.display(getContext(), item.title, 42),
                    Views.linear(640, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 8, 0, 0));
        }

        // The facts line, then the optional tagline.
        TextView meta = Views.text(getContext(), item.metaLine(season, episode),
                16, Theme.TEXT_MUTED, Theme.MEDIUM);
        meta.setSingleLine(true);
        meta.setEllipsize(TextUtils.TruncateAt.END);
        block.addView(meta, Views.linear(640, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 12, 0, 0));

        if (item.tagline != null && !item.tagline.isEmpty()) {
            TextView tagline = Views.text(getContext(), item.tagline,
                    16, Theme.ACCENT_SOFT, Theme.REGULAR);
            tagline.setSingleLine(true);
            tagline.setEllipsize(TextUtils.TruncateAt.END);
            block.addView(tagline, Views.linear(640, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 10, 0, 0));
        }

        // An overview that is null or empty gets a fixed placeholder, so the synopsis block never
        // collapses.
        TextView overview = Views.body(getContext(),
                item.overview != null && !item.overview.isEmpty()
                        ? item.overview : "No synopsis available.",
                16, Theme.white(0.82f));
        overview.setMaxLines(4);
        overview.setEllipsize(TextUtils.TruncateAt.END);
        block.addView(overview, Views.linear(640, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 12, 0, 0));

        LinearLayout actions = Views.row(getContext());
        actions.setClipChildren(false);
        block.addView(actions, Views.linear(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 24, 0, 0));

        playButton = Views.button(getContext(), playLabel(), Views.ButtonStyle.PRIMARY);
        withIcon(playButton, R.drawable.ic_play, Theme.BG);
        playButton.setOnClickListener(v -> play());
        actions.addView(playButton, Views.linear(ViewGroup.LayoutParams.WRAP_CONTENT, 54));

        // Created with empty text; setListState fills in the label and icon from the library's
        // favorite state.
        listButton = Views.button(getContext(), "", Views.ButtonStyle.GHOST);
        listButton.setOnClickListener(v -> toggleList());
        actions.addView(listButton, Views.linear(ViewGroup.LayoutParams.WRAP_CONTENT, 54, 12, 0, 0, 0));
        setListState(host.library().isFavorite(item));

        TextView search = Views.button(getContext(), "Search", Views.ButtonStyle.GHOST);
        withIcon(search, R.drawable.ic_search, Theme.TEXT);
        search.setOnClickListener(v -> host.navigate("search"));
        actions.addView(search, Views.linear(ViewGroup.LayoutParams.WRAP_CONTENT, 54, 12, 0, 0, 0));
        return block;
    }

    /**
     * Resume is chosen when the library reports a positive resume position for the current season
     * and episode. TV labels carry the numbers: season 2, episode 5 with a saved position gives
     * "Resume S2 E5", and "Play S2 E5" otherwise. Movies get plain "Resume" or "Play".
     */
    private String playLabel() {
        long resume = host.library().resumeOf(item, season, episode);
        if (resume > 0) {
            return item.isTv() ? "Resume S" + season + " E" + episode : "Resume";
        }
        return item.isTv() ? "Play S" + season + " E" + episode : "Play";
    }

    /**
     * Swaps both the label and the icon, check or add, so the button always matches the given
     * state.
     */
    private void setListState(boolean inList) {
        listButton.setText(inList ? "In My List" : "Add to My List");
        withIcon(listButton, inList ? R.drawable.ic_check : R.drawable.ic_add,
                Theme.TEXT);
    }

    /**
     * Label and message follow the state returned by toggleFavorite, not a locally flipped flag.
     */
    private void toggleList() {
        boolean added = host.library().toggleFavorite(item);
        setListState(added);
        host.message(added ? "Added to My List" : "Removed from My List");
    }

    /**
     * Passes the current season and episode, the season's episode count and the current episode's
     * name, which is null if it is not in the loaded list.
     */
    private void play() {
        host.play(item, season, episode, episodeCount(), episodeName());
    }

    // Seasons ---------------------------------------------------------------

    private void buildSeasonChips() {
        // Rebuilds every chip and marks the one equal to the current season as selected, so
        // calling it again after a season change moves the highlight.
        seasonStrip.clear();
        for (Season entry : seasons) {
            TextView chip = Views.button(getContext(), "Season " + entry.number,
                    Views.ButtonStyle.CHIP, entry.number == season);
            chip.setOnClickListener(v -> selectSeason(entry.number));
            seasonStrip.add(chip, ViewGroup.LayoutParams.WRAP_CONTENT, 44);
        }
    }

    private void selectSeason(int number) {
        // Choosing the season already shown does nothing. The fields change only after the
        // episodes arrive, so a failed load keeps the old season, episodes and chips and just
        // clears the loading indicator. On success the episode resets to the first of the new
        // list, the play label is recomputed, and focus moves into the rebuilt season strip
        // because the old chip views were discarded.
        if (number == season) return;
        host.setLoading(true);
        Jobs.run(() -> Tmdb.episodes(item.id, number), loaded -> {
            host.setLoading(false);
            season = number;
            episodes = loaded;
            episode = firstEpisodeNumber();
            buildSeasonChips();
            buildEpisodes();
            playButton.setText(playLabel());
            Focus.firstIn(seasonStrip);
        }, error -> {
            host.setLoading(false);
            host.message("Could not load that season.");
        });
    }

    /**
     * An empty episode list shows a message in the strip's row instead of cards.
     */
    private void buildEpisodes() {
        episodeStrip.clear();
        if (episodes.isEmpty()) {
            episodeStrip.row().addView(message("Nothing aired yet",
                    "Episodes appear here once this season starts."));
            return;
        }
        for (Episode entry : episodes) {
            EpisodeCard card = new EpisodeCard(getContext());
            card.bind(item, entry);
            // A click makes this the current episode, so the play label and later presses of Play
            // follow it. It then starts playback with this entry's own name.
            card.setOnClickListener(v -> {
                episode = entry.number;
                playButton.setText(playLabel());
                host.play(item, season, entry.number, episodeCount(), entry.name);
            });
            episodeStrip.add(card, EpisodeCard.WIDTH, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Falls back to 1 for an empty list.
     */
    private int firstEpisodeNumber() {
        return episodes.isEmpty() ? 1 : episodes.get(0).number;
    }

    /**
     * Movies get 0. For TV, the matching Season's episodeCount wins. If the current season is
     * missing from seasons, the loaded list's size is used, so 8 loaded episodes give 8.
     */
    private int episodeCount() {
        if (!item.isTv()) return 0;
        for (Season entry : seasons) {
            if (entry.number == season) return entry.episodeCount;
        }
        return episodes.size();
    }

    private String episodeName() {
        for (Episode entry : episodes) {
            if (entry.number == episode) return entry.name;
        }
        return null;
    }

    // Cast ------------------------------------------------------------------

    private View sectionHeading(String text) {
        // The layout params are set on the view itself because callers add the heading with a bare
        // addView.
        TextView heading = Views.heading(getContext(), text, 21);
        heading.setSingleLine(true);
        LinearLayout.LayoutParams params = Views.linear(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Theme.SAFE_X, 14,
                Theme.SAFE_X, 4);
        heading.setLayoutParams(params);
        return heading;
    }

    /**
     * The card takes focus as one unit: blocking descendant focus keeps D-pad focus off its
     * children. The focus listener adds a ring to the photo, colours the name with the accent and
     * lifts the card by 1.08. The content description joins name and character.
     */
    private View castCard(Tmdb.CastMember member) {
        LinearLayout card = Views.column(getContext());
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setFocusable(true);
        card.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        card.setClipChildren(false);
        card.setContentDescription(member.name + " as " + member.character);

        FrameLayout photo = new FrameLayout(getContext());
        photo.setBackground(Theme.surface(Theme.SURFACE, Theme.RADIUS_PILL,
                Theme.HAIRLINE));
        // 56 is half of the 112 photo size used below.
        Theme.clipRounded(photo, 56);
        ImageView image = Views.image(getContext(), ImageView.ScaleType.CENTER_CROP);
        photo.addView(image, Views.match());
        Images.into(Tmdb.image(Tmdb.IMG_W185, member.profilePath),
                image, null);
        card.addView(photo, Views.linear(112, 112));

        TextView nameView = Views.text(getContext(), member.name, 13,
                Theme.TEXT, Theme.MEDIUM);
        nameView.setGravity(Gravity.CENTER);
        nameView.setMaxLines(2);
        nameView.setEllipsize(TextUtils.TruncateAt.END);
        card.addView(nameView, Views.linear(120, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 10, 0, 0));

        TextView role = Views.text(getContext(), member.character, 12,
                Theme.TEXT_MUTED, Theme.REGULAR);
        role.setGravity(Gravity.CENTER);
        role.setSingleLine(true);
        role.setEllipsize(TextUtils.TruncateAt.END);
        card.addView(role, Views.linear(120, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 2, 0, 0));

        card.setOnFocusChangeListener((view, focused) -> {
            photo.setForeground(focused ? Theme.ringOnly(56) : null);
            nameView.setTextColor(focused ? Theme.ACCENT : Theme.TEXT);
            Focus.lift(view, focused, 1.08f);
        });
        return card;
    }

    // Helpers ---------------------------------------------------------------

    private View message(String title, String detail) {
        // Passing a null detail leaves out the body line, so only the heading shows.
        LinearLayout box = Views.column(getContext());
        box.setPadding(Theme.dp(48), Theme.dp(40), Theme.dp(48), Theme.dp(40));
        box.setBackground(Theme.surface(0, Theme.RADIUS_LG, 0));
        box.addView(Views.heading(getContext(), title, 22));
        if (detail != null) {
            box.addView(Views.body(getContext(), detail, 15,
                    Theme.TEXT_MUTED), Views.linear(520, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 6, 0, 0));
        }
        return box;
    }

    /**
     * A missing drawable leaves the button untouched. Otherwise the icon is tinted, sized to 18dp
     * and placed on the start side.
     */
    private void withIcon(TextView button, int icon, int tint) {
        Drawable drawable = getContext().getDrawable(icon);
        if (drawable == null) return;
        drawable.setTint(tint);
        drawable.setBounds(0, 0, Theme.dp(18), Theme.dp(18));
        button.setCompoundDrawablesRelative(drawable, null, null, null);
        button.setCompoundDrawablePadding(Theme.dp(10));
    }

    /**
     * Holds everything one load produces, so render applies it in one step. The empty lists and
     * season 1 let a movie render without any episode data.
     */
    private static class Payload {
        MediaItem item;
        List<Tmdb.CastMember> cast = new ArrayList<>();
        List<MediaItem> recommendations = new ArrayList<>();
        List<Season> seasons = new ArrayList<>();
        List<Episode> episodes = new ArrayList<>();
        int season = 1;
    }
}
