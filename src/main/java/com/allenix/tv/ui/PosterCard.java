/*
 * A focusable poster tile: a rounded artwork frame stacking the image, a dark scrim, a centered
 * play badge and a top-start rating badge, with a one-line title and caption below. Focus changes
 * go through onFocusChanged to applyFocus, which swaps the ring and title color and animates the
 * scrim, badge, poster zoom and the card's lift. bind stores the MediaItem in a field read by
 * item() and in a view tag, sets the texts and rating badge, and starts loading the poster through
 * Images. bind sets or clears every item-dependent view, so a card can be rebound to another item.
 */
package com.allenix.tv.ui;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allenix.tv.R;
import com.allenix.tv.data.Images;
import com.allenix.tv.data.MediaItem;
import com.allenix.tv.data.Tmdb;

import java.util.Locale;

public class PosterCard extends LinearLayout {

  private final FrameLayout artwork;
  private final ImageView poster;
  private final TextView ratingBadge;
  private final FrameLayout playBadge;
  private final View scrim;
  private final TextView title;
  private final TextView caption;
  private MediaItem item;

  public PosterCard(Context context) {
    super(context);
    setOrientation(VERTICAL);
    setFocusable(true);
    // Focus stays on the card; the inner views never take it.
    setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
    setClipChildren(false);
    // Children are not clipped to this layout's bounds or padding, leaving room for focus scaling.
    setClipToPadding(false);

    artwork = new FrameLayout(context);
    artwork.setBackground(Views.artworkPlaceholder());
    // Clipping artwork to a rounded outline keeps the zoomed poster inside the corners.
    Theme.clipRounded(artwork, Theme.RADIUS_MD);
    addView(artwork, new LinearLayout.LayoutParams(Theme.dp(Theme.POSTER_W), Theme.dp(Theme.POSTER_H)));

    poster = Views.image(context, ImageView.ScaleType.CENTER_CROP);
    artwork.addView(poster, Views.match());

    scrim = new View(context);
    // Bottom-to-top gradient: 72% black at the bottom, clear in the middle, 12% black at the top.
    scrim.setBackground(Theme.scrimUp(Theme.black(0.72f), Theme.black(0f), Theme.black(0.12f)));
    scrim.setAlpha(0f);
    artwork.addView(scrim, Views.match());

    playBadge = new FrameLayout(context);
    playBadge.setBackground(Theme.surface(Theme.ACCENT, Theme.RADIUS_PILL, 0));
    // Hidden until focus; applyFocus fades it in while scaling from 0.8 to full size.
    playBadge.setAlpha(0f);
    ImageView play = Views.image(context, ImageView.ScaleType.FIT_CENTER);
    play.setImageResource(R.drawable.ic_play);
    play.setColorFilter(Theme.BG);
    playBadge.addView(play, new FrameLayout.LayoutParams(Theme.dp(20), Theme.dp(20), Gravity.CENTER));
    artwork.addView(playBadge, new FrameLayout.LayoutParams(Theme.dp(44), Theme.dp(44), Gravity.CENTER));

    ratingBadge = Views.text(context, "", 12, Theme.TEXT, Theme.MEDIUM);
    ratingBadge.setGravity(Gravity.CENTER_VERTICAL);
    ratingBadge.setBackground(Theme.surface(Theme.black(0.65f), Theme.RADIUS_SM, 0));
    ratingBadge.setPadding(Theme.dp(6), Theme.dp(2), Theme.dp(7), Theme.dp(2));
    ratingBadge.setCompoundDrawablePadding(Theme.dp(4));
    // Made visible only by bind when the rating is above zero.
    ratingBadge.setVisibility(GONE);
    FrameLayout.LayoutParams ratingLp = new FrameLayout.LayoutParams(
        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START);
    ratingLp.setMargins(Theme.dp(8), Theme.dp(8), 0, 0);
    artwork.addView(ratingBadge, ratingLp);

    title = Views.text(context, "", 14, Theme.TEXT, Theme.MEDIUM);
    title.setSingleLine(true);
    title.setEllipsize(TextUtils.TruncateAt.END);
    // Matching the poster width makes long titles ellipsize at the poster's edge.
    addView(title, Views.linear(Theme.POSTER_W, LayoutParams.WRAP_CONTENT, 0, 10, 0, 0));

    caption = Views.text(context, "", 12, Theme.TEXT_MUTED, Theme.REGULAR);
    caption.setSingleLine(true);
    caption.setEllipsize(TextUtils.TruncateAt.END);
    addView(caption, Views.linear(Theme.POSTER_W, LayoutParams.WRAP_CONTENT, 0, 2, 0, 0));

    // Applies the unfocused styling so the initial state matches later focus loss.
    applyFocus(false);
  }

  @Override protected void onFocusChanged(boolean gained, int direction, Rect prev) {
    super.onFocusChanged(gained, direction, prev);
    applyFocus(gained);
  }

  /* Focus styling: ring, accent title, scrim, play badge and poster zoom. */
  private void applyFocus(boolean focused) {
    // The ring is a foreground drawn over the artwork contents; null removes it.
    artwork.setForeground(focused ? Theme.ringOnly(Theme.RADIUS_MD) : null);
    title.setTextColor(focused ? Theme.ACCENT : Theme.TEXT);

    scrim.animate().alpha(focused ? 1f : 0f).setInterpolator(Focus.OUT_EXPO).setDuration(200L).start();
    playBadge.animate().alpha(focused ? 1f : 0f)
        .scaleX(focused ? 1f : 0.8f).scaleY(focused ? 1f : 0.8f)
        .setInterpolator(Focus.OUT_EXPO).setDuration(200L).start();
    // A 5% zoom within the clipped artwork, running slightly longer than the other effects.
    poster.animate().scaleX(focused ? 1.05f : 1f).scaleY(focused ? 1.05f : 1f)
        .setInterpolator(Focus.OUT_EXPO).setDuration(240L).start();
    Focus.lift(this, focused, 1.06f);
  }

  public MediaItem item() { return item; }

  /**
   * media must be non-null; its fields are read directly.
   */
  public void bind(MediaItem media) {
    item = media;
    // The tag lets code that holds only the View reach the bound item.
    setTag(R.id.tag_media, media);
    title.setText(media.title);
    caption.setText(media.caption());
    setContentDescription(media.title + ", " + media.caption());

    // A rating of zero or below counts as absent; Locale.US forces a period separator, so 8 shows
    // as 8.0 on any device locale.
    if (media.rating > 0) {
      ratingBadge.setVisibility(VISIBLE);
      ratingBadge.setText(String.format(Locale.US, "%.1f", media.rating));
      ratingBadge.setCompoundDrawablesRelative(starIcon(), null, null, null);
    } else {
      ratingBadge.setVisibility(GONE);
    }

    Images.into(Tmdb.image(Tmdb.IMG_W342, media.posterPath), poster, null);
  }

  private Drawable starIcon() {
    // Compound drawables need explicit bounds, so the star is sized to 11dp here; if the resource
    // cannot be loaded, no icon is shown.
    Drawable d = getContext().getDrawable(R.drawable.ic_star);
    if (d != null) {
      d.setTint(Theme.ACCENT);
      d.setBounds(0, 0, Theme.dp(11), Theme.dp(11));
    }
    return d;
  }
}
