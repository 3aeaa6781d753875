/*
 * Builds a bottom-anchored featured panel whose content comes from one MediaItem. bind shows a
 * logo or a title and fills the text, or hides the whole panel when given null. on stores three
 * callbacks, and the buttons reach them only through fire, which does nothing unless both the
 * callback and a bound item exist. setListState is called by bind and can also be called alone
 * after a list toggle to update the My List button's label and icon. slot supplies the
 * fixed-height layout params reserved for the panel.
 */
package com.allenix.tv.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allenix.tv.R;
import com.allenix.tv.data.Images;
import com.allenix.tv.data.MediaItem;
import com.allenix.tv.data.Tmdb;

import java.util.Locale;

/**
 * A bottom-anchored featured panel: eyebrow label, logo-mark (or title when
 * there is no logo), meta line, synopsis and the Play / More Info / My List
 * actions.
 *
 * <p>Sized in design points at a fixed {@link #HEIGHT}.
 */
public class Hero extends LinearLayout {

    /** Panel height in design points. */
    public static final int HEIGHT = 340;

    /**
     * Receives the item bound at click time, not the one bound when the callback was set.
     */
    public interface Action {
        void run(MediaItem item);
    }

    private final TextView eyebrow;
    private final ImageView logo;
    private final TextView title;
    private final TextView meta;
    private final TextView overview;
    private final TextView playButton;
    private final TextView listButton;

    /**
     * Read by fire at click time. It becomes null after bind(null), which turns the buttons into
     * no-ops.
     */
    private MediaItem item;
    private Action onPlay;
    private Action onDetails;
    private Action onToggleList;

    public Hero(Context context) {
        super(context);
        setOrientation(VERTICAL);
        // With bottom gravity, longer or shorter text grows upward while the action row stays at
        // the bottom of the fixed-height slot.
        setGravity(Gravity.BOTTOM);
        setClipChildren(false);
        setClipToPadding(false);
        setPadding(Theme.dp(Theme.SAFE_X), Theme.dp(Theme.SAFE_Y), Theme.dp(Theme.SAFE_X), Theme.dp(28));

        eyebrow = Views.eyebrow(context, "Featured", Theme.ACCENT);
        addView(eyebrow);

        logo = Views.image(context, ImageView.ScaleType.FIT_START);
        // Stays hidden until bind finds a logoPath.
        logo.setVisibility(GONE);
        addView(logo, Views.linear(LayoutParams.WRAP_CONTENT, 84, 0, 10, 0, 0));

        title = Views.display(context, "", 46);
        addView(title, Views.linear(560, LayoutParams.WRAP_CONTENT, 0, 8, 0, 0));

        meta = Views.text(context, "", 16, Theme.TEXT_MUTED, Theme.MEDIUM);
        meta.setSingleLine(true);
        meta.setEllipsize(TextUtils.TruncateAt.END);
        addView(meta, Views.linear(560, LayoutParams.WRAP_CONTENT, 0, 10, 0, 0));

        overview = Views.body(context, "", 16, Theme.white(0.82f));
        overview.setMaxLines(3);
        overview.setEllipsize(TextUtils.TruncateAt.END);
        addView(overview, Views.linear(560, LayoutParams.WRAP_CONTENT, 0, 12, 0, 0));

        LinearLayout actions = Views.row(context);
        actions.setClipChildren(false);
        addView(actions, Views.linear(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0, 22, 0, 0));

        playButton = Views.button(context, "Play", Views.ButtonStyle.PRIMARY);
        // The Play icon is tinted with the background colour, so it shows against the primary
        // button fill.
        withIcon(playButton, R.drawable.ic_play, Theme.BG);
        playButton.setOnClickListener(v -> fire(onPlay));
        actions.addView(playButton, Views.linear(LayoutParams.WRAP_CONTENT, 52));

        TextView detailsButton = Views.button(context, "More Info", Views.ButtonStyle.GHOST);
        withIcon(detailsButton, R.drawable.ic_info, Theme.TEXT);
        detailsButton.setOnClickListener(v -> fire(onDetails));
        actions.addView(detailsButton, Views.linear(LayoutParams.WRAP_CONTENT, 52, 12, 0, 0, 0));

        listButton = Views.button(context, "My List", Views.ButtonStyle.GHOST);
        withIcon(listButton, R.drawable.ic_add, Theme.TEXT);
        listButton.setOnClickListener(v -> fire(onToggleList));
        actions.addView(listButton, Views.linear(LayoutParams.WRAP_CONTENT, 52, 12, 0, 0, 0));
    }

    /**
     * Returns this for chaining. Any of the three actions may be null, and fire skips it.
     */
    public Hero on(Action play, Action details, Action toggleList) {
        this.onPlay = play;
        this.onDetails = details;
        this.onToggleList = toggleList;
        return this;
    }

    /** Populates the panel. A null item hides it. */
    public void bind(MediaItem media, boolean inList, CharSequence label) {
        item = media;
        if (media == null) {
            setVisibility(GONE);
            return;
        }
        setVisibility(VISIBLE);

        // Locale.US keeps uppercasing independent of the device locale, so a label like "title"
        // never becomes a dotted-İ form under a Turkish locale.
        eyebrow.setText(String.valueOf(label).toUpperCase(Locale.US));
        meta.setText(media.metaLine(0, 0));
        overview.setText(media.overview == null || media.overview.isEmpty()
                ? "No synopsis available." : media.overview);
        setListState(inList);

        // A logo replaces the text title. Exactly one of the two is visible after bind.
        if (media.logoPath != null) {
            title.setVisibility(GONE);
            logo.setVisibility(VISIBLE);
            Images.into(Tmdb.image(Tmdb.IMG_W500, media.logoPath), logo, null);
        } else {
            logo.setVisibility(GONE);
            // Drops the previous item's logo drawable while the title is shown instead.
            logo.setImageDrawable(null);
            title.setVisibility(VISIBLE);
            title.setText(media.title);
        }
    }

    public void setListState(boolean inList) {
        listButton.setText(inList ? "In My List" : "My List");
        // Replaces the start icon each time, so toggling never stacks icons.
        withIcon(listButton, inList ? R.drawable.ic_check : R.drawable.ic_add, Theme.TEXT);
    }

    /** Sends focus to the Play button. */
    public boolean focusPlay() {
        // Returns false if focus could not be taken, for example while the panel is hidden.
        return playButton.requestFocus();
    }

    private void fire(Action action) {
        if (action != null && item != null) action.run(item);
    }

    private void withIcon(TextView button, int drawableRes, int color) {
        Drawable icon = getContext().getDrawable(drawableRes);
        // A missing drawable leaves the button text-only instead of failing.
        if (icon == null) return;
        icon.setTint(color);
        int px = Theme.dp(18);
        // setCompoundDrawablesRelative uses the drawable's own bounds, so they are set explicitly
        // to an 18dp square.
        icon.setBounds(0, 0, px, px);
        button.setCompoundDrawablesRelative(icon, null, null, null);
        button.setCompoundDrawablePadding(Theme.dp(10));
    }

    /** Layout params for the hero's fixed reserved slot. */
    public static LinearLayout.LayoutParams slot() {
        // Matches the parent's width, and its height is HEIGHT converted with Theme.dp.
        return new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Theme.dp(HEIGHT));
    }
}
