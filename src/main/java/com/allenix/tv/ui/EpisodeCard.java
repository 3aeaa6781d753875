/*
 * Builds one focusable episode tile: a rounded thumbnail frame holding the still image and an
 * "E<n>" badge, then a single-line title, an accent meta line and a synopsis of up to two lines.
 * The constructor creates every view once, and bind fills them for a given show and episode, so a
 * card can be rebound without rebuilding. Its children cannot take focus, so the whole card is one
 * focus target. onFocusChanged hands each focus change to applyFocus, which swaps the thumbnail
 * ring, the title colour and the lift scale together.
 */
package com.allenix.tv.ui;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allenix.tv.data.Episode;
import com.allenix.tv.data.Images;
import com.allenix.tv.data.MediaItem;
import com.allenix.tv.data.Tmdb;

/**
 * Episode tile — still art on top, number badge over it, title, meta and
 * synopsis below. The still falls back to the show backdrop when the episode
 * has none.
 */
public class EpisodeCard extends LinearLayout {

    /**
     * Every text line below uses this same width, so titles and synopses ellipsize at the
     * thumbnail's right edge instead of spilling past it.
     */
    public static final int WIDTH = 300;
    /**
     * Worked from the width: 300 × 9 / 16 = 168.75, rounded to 169.
     */
    private static final int THUMB_H = 169; // 16:9

    private final FrameLayout thumb;
    private final ImageView still;
    private final TextView number;
    private final TextView name;
    private final TextView meta;
    private final TextView summary;

    public EpisodeCard(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setFocusable(true);
        // Blocking descendants keeps focus on the card itself, so D-pad moves go tile to tile and
        // onFocusChanged fires here rather than on a child.
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        setClipChildren(false);
        setClipToPadding(false);

        thumb = new FrameLayout(context);
        thumb.setBackground(Views.artworkPlaceholder());
        Theme.clipRounded(thumb, Theme.RADIUS_MD);
        addView(thumb, Views.linear(WIDTH, THUMB_H));

        still = Views.image(context, ImageView.ScaleType.CENTER_CROP);
        thumb.addView(still, Views.match());

        number = Views.text(context, "", 13, Theme.TEXT, Theme.MEDIUM);
        // A 70% black pill keeps the white episode number readable over any still, light or dark.
        number.setBackground(Theme.surface(Theme.black(0.7f), Theme.RADIUS_SM, 0));
        number.setPadding(Theme.dp(8), Theme.dp(3), Theme.dp(8), Theme.dp(3));
        FrameLayout.LayoutParams np = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START);
        np.setMargins(Theme.dp(8), Theme.dp(8), 0, 0);
        thumb.addView(number, np);

        name = Views.text(context, "", 15, Theme.TEXT, Theme.MEDIUM);
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        addView(name, Views.linear(WIDTH, LayoutParams.WRAP_CONTENT, 0, 10, 0, 0));

        meta = Views.text(context, "", 12, Theme.ACCENT, Theme.REGULAR);
        meta.setSingleLine(true);
        addView(meta, Views.linear(WIDTH, LayoutParams.WRAP_CONTENT, 0, 2, 0, 0));

        summary = Views.text(context, "", 12, Theme.TEXT_MUTED, Theme.REGULAR);
        summary.setMaxLines(2);
        summary.setEllipsize(TextUtils.TruncateAt.END);
        summary.setLineSpacing(0, 1.2f);
        addView(summary, Views.linear(WIDTH, LayoutParams.WRAP_CONTENT, 0, 4, 0, 0));

        // Run once with false so a new card starts with no ring, the normal title colour and scale
        // 1 before it ever gains focus.
        applyFocus(false);
    }

    /**
     * Overwrites every text and reloads the image on each call, so a card can be rebound to
     * another episode.
     */
    public void bind(MediaItem show, Episode episode) {
        number.setText("E" + episode.number);
        name.setText(episode.name);
        meta.setText(episode.meta());
        // A null overview and an empty one both show the placeholder sentence.
        summary.setText(episode.overview == null || episode.overview.isEmpty()
                ? "No synopsis for this episode yet." : episode.overview);
        // For episode 3 named "Pilot", this reads "Episode 3, Pilot".
        setContentDescription("Episode " + episode.number + ", " + episode.name);

        // An episode still is requested at the smaller W342 size. Without one, the show's backdrop
        // is requested at W500 instead.
        String url = episode.stillPath != null
                ? Tmdb.image(Tmdb.IMG_W342, episode.stillPath)
                : Tmdb.image(Tmdb.IMG_W500, show.backdropPath);
        Images.into(url, still, null);
    }

    @Override
    protected void onFocusChanged(boolean gained, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gained, direction, previouslyFocusedRect);
        // The base class runs first, then the card's look is updated to match the new focus state.
        applyFocus(gained);
    }

    private void applyFocus(boolean focused) {
        // The ring is set as the thumbnail's foreground, so it is drawn above both the still and
        // the number badge.
        thumb.setForeground(focused ? Theme.ringOnly(Theme.RADIUS_MD) : null);
        name.setTextColor(focused ? Theme.ACCENT : Theme.TEXT);
        // Scales the card to 1.04 when it gains focus and back to 1 when it loses focus, with the
        // shared Focus timing.
        Focus.lift(this, focused, 1.04f);
    }
}
