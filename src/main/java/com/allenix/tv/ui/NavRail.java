/*
 * A side navigation rail that widens while focus is inside it and narrows when focus leaves. A
 * window-wide focus listener, registered only while attached, calls setOpen with hasFocus().
 * setOpen animates the backdrop and item column widths along one curve, slides the gradient tail
 * with the edge, and fades the wordmark, hint and item labels. Destinations are appended with add;
 * clicking one marks it active through setActive before notifying the listener. The open flag and
 * activeId are shared state that every NavItem refresh reads to choose its label, marker and tint.
 */
package com.allenix.tv.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import com.allenix.tv.R;

import java.util.ArrayList;
import java.util.List;

public class NavRail extends FrameLayout {

  /**
   * Width in dp of the gradient strip right of the backdrop; its left margin follows the animated
   * rail width.
   */
  private static final int TAIL = 56;

  public interface OnDestination { void accept(String id); }

  /**
   * Solid rail background; setOpen reads its current width as the starting point of each resize.
   */
  private final View backdrop;
  private final View tail;
  private final LinearLayout items;
  private final TextView wordmark;
  private final TextView hint;

  /**
   * Kept in add order, so focusActive falls back to the first destination added.
   */
  private final List<NavItem> destinations = new ArrayList<>();
  private OnDestination onDestination;
  /**
   * Null until setActive is called; comparisons use item.id.equals(activeId), so a null id matches
   * no item and no marker is shown.
   */
  private String activeId;
  private boolean open;
  /**
   * The running width animation, kept so a new toggle can cancel it before starting from the
   * current width.
   */
  private ValueAnimator grow;

  /**
   * Fires on any focus move in the window, not only inside the rail; hasFocus() is true when this
   * view or a descendant holds focus, so moving to content closes the rail, and setOpen ignores
   * repeats of the same state.
   */
  private final ViewTreeObserver.OnGlobalFocusChangeListener focusWatcher =
      (oldFocus, newFocus) -> setOpen(hasFocus());

  public NavRail(Context context) {
    super(context);
    // Children are not clipped to this frame's bounds, so the tail can still draw when its margin
    // moves past the frame's width.
    setClipChildren(false);

    backdrop = new View(context);
    backdrop.setBackgroundColor(Theme.BG);
    addView(backdrop, new LayoutParams(Theme.dp(Theme.RAIL_CLOSED), ViewGroup.LayoutParams.MATCH_PARENT));

    tail = new View(context);
    // Fades from the rail background to transparent so the rail edge blends into the content;
    // hidden until the rail opens.
    tail.setBackground(Theme.scrimRight(Theme.BG, Theme.black(0f)));
    tail.setAlpha(0f);
    LayoutParams tailLp = new LayoutParams(Theme.dp(TAIL), ViewGroup.LayoutParams.MATCH_PARENT);
    // Starts just right of the closed backdrop; setOpen moves this margin as the width animates.
    tailLp.leftMargin = Theme.dp(Theme.RAIL_CLOSED);
    addView(tail, tailLp);

    items = Views.column(context);
    items.setPadding(Theme.dp(16), Theme.dp(Theme.SAFE_Y), Theme.dp(16), Theme.dp(Theme.SAFE_Y));
    addView(items, new LayoutParams(Theme.dp(Theme.RAIL_CLOSED), ViewGroup.LayoutParams.MATCH_PARENT));

    LinearLayout brand = Views.row(context);
    brand.setPadding(Theme.dp(6), 0, 0, 0);
    ImageView mark = Views.image(context, ImageView.ScaleType.FIT_CENTER);
    mark.setImageResource(R.drawable.ic_allenix_mark);
    brand.addView(mark, Views.linear(32, 32));
    wordmark = Views.text(context, "AlleNix", 19, Theme.TEXT, Theme.BLACK);
    wordmark.setLetterSpacing(Theme.TRACK_TIGHTER);
    wordmark.setSingleLine(true);
    wordmark.setAlpha(0f);
    brand.addView(wordmark, Views.linear(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 12, 0, 0, 0));
    items.addView(brand, Views.linear(ViewGroup.LayoutParams.MATCH_PARENT, 40, 0, 0, 0, 28));

    hint = Views.eyebrow(context, "Menu opens the rail", Theme.TEXT_MUTED);
    hint.setAlpha(0f);
    // The weighted Space pushes the hint to the bottom; add() relies on the Space and hint staying
    // the last two children.
    items.addView(new Space(context), new LinearLayout.LayoutParams(1, 0, 1f));
    items.addView(hint, Views.linear(ViewGroup.LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 6, 0, 0, 0));
  }

  public NavRail onDestination(OnDestination listener) { this.onDestination = listener; return this; }

  public NavRail add(String id, CharSequence label, int iconRes) {
    NavItem item = new NavItem(getContext(), id, label, iconRes);
    item.setOnClickListener(v -> {
      setActive(id);
      if (onDestination != null) onDestination.accept(id);
    });
    destinations.add(item);
    // Inserting at childCount - 2 keeps each new item above the Space and hint, e.g. with brand,
    // Space and hint present the first item goes to index 1, just under the brand.
    items.addView(item, items.getChildCount() - 2, Views.linear(ViewGroup.LayoutParams.MATCH_PARENT, 52, 0, 0, 0, 6));
    return this;
  }

  /**
   * Refreshes every item with the current open state; id must be non-null because id.equals is
   * called on it.
   */
  public void setActive(String id) {
    activeId = id;
    for (NavItem item : destinations) item.refresh(open, id.equals(item.id));
  }

  /** Focuses the active destination, or the first one if none is active. */
  public boolean focusActive() {
    for (NavItem item : destinations) {
      if (item.id.equals(activeId)) return item.requestFocus();
    }
    return !destinations.isEmpty() && destinations.get(0).requestFocus();
  }

  /**
   * Assumes the view was added with this FrameLayout's LayoutParams, as backdrop and items are;
   * setLayoutParams requests a new layout at the new width.
   */
  private static void resize(View view, int width) {
    LayoutParams lp = (LayoutParams) view.getLayoutParams();
    lp.width = width;
    view.setLayoutParams(lp);
  }

  /**
   * Same value as the backdrop's initial width, for callers that need to inset content by the
   * closed rail.
   */
  public static int closedWidth() { return Theme.dp(Theme.RAIL_CLOSED); }

  /* Open while anything inside has focus; resize along one curve, labels fade with it. */
  private void setOpen(boolean value) {
    if (open == value) return;
    open = value;

    // Starting from the measured width lets a reversal mid-animation continue smoothly, e.g.
    // closing at 150dp animates 150 to 76; before the first layout the width is 0, so the closed
    // width is assumed.
    int from = backdrop.getWidth() > 0 ? backdrop.getWidth() : Theme.dp(Theme.RAIL_CLOSED);
    int to = Theme.dp(value ? Theme.RAIL_OPEN : Theme.RAIL_CLOSED);
    // Cancelling first keeps two animators from writing conflicting widths.
    if (grow != null) grow.cancel();
    grow = ValueAnimator.ofInt(from, to);
    grow.setDuration(220L);
    grow.setInterpolator(Focus.OUT_EXPO);
    grow.addUpdateListener(a -> {
      int w = (int) a.getAnimatedValue();
      resize(backdrop, w);
      resize(items, w);
      // The tail's left margin tracks w so the gradient stays attached to the moving edge.
      LayoutParams tailLp = (LayoutParams) tail.getLayoutParams();
      tailLp.leftMargin = w;
      tail.setLayoutParams(tailLp);
    });
    grow.start();

    wordmark.animate().alpha(value ? 1f : 0f).setDuration(200L).start();
    hint.animate().alpha(value ? 0.75f : 0f).setDuration(200L).start();
    tail.animate().alpha(value ? 1f : 0f).setDuration(200L).start();

    // Labels follow the new open state while each marker keeps reflecting activeId.
    for (NavItem item : destinations) item.refresh(value, item.id.equals(activeId));
  }

  @Override protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // The observer is attached only while this view is in a window and removed on detach, so the
    // listener does not outlive the window.
    getViewTreeObserver().addOnGlobalFocusChangeListener(focusWatcher);
  }

  @Override protected void onDetachedFromWindow() {
    getViewTreeObserver().removeOnGlobalFocusChangeListener(focusWatcher);
    super.onDetachedFromWindow();
  }

  /**
   * One focusable row of accent marker, icon and label; FOCUS_BLOCK_DESCENDANTS keeps focus on the
   * row itself.
   */
  private static class NavItem extends LinearLayout {

    final String id;
    private final ImageView icon;
    private final TextView label;
    private final View marker;
    /**
     * Stored so paint, which also runs on focus changes, can pick a tint without asking the rail.
     */
    private boolean active;

    NavItem(Context context, String id, CharSequence title, int iconRes) {
      super(context);
      this.id = id;
      setOrientation(HORIZONTAL);
      setGravity(Gravity.CENTER_VERTICAL);
      setFocusable(true);
      setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
      setContentDescription(title);

      // Marker shown beside the active destination.
      marker = new View(context);
      marker.setBackground(Theme.surface(Theme.ACCENT, Theme.RADIUS_PILL, 0));
      marker.setAlpha(0f);
      addView(marker, Views.linear(3, 22, 0, 0, 9, 0));

      icon = Views.image(context, ImageView.ScaleType.FIT_CENTER);
      icon.setImageResource(iconRes);
      addView(icon, Views.linear(24, 24));

      label = Views.text(context, title, 16, Theme.TEXT, Theme.MEDIUM);
      label.setSingleLine(true);
      label.setAlpha(0f);
      addView(label, Views.linear(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 16, 0, 0, 0));

      // Starts closed and inactive: label and marker hidden.
      refresh(false, false);
    }

    void refresh(boolean open, boolean active) {
      this.active = active;
      label.animate().alpha(open ? 1f : 0f)
          .translationX(open ? 0f : -Theme.dp(8))
          .setDuration(200L).setInterpolator(Focus.OUT_EXPO).start();
      marker.animate().alpha(active ? 1f : 0f).setDuration(200L).start();
      // Repaints with the current focus so a focused row keeps its accent background after a
      // refresh.
      paint(hasFocus());
    }

    private void paint(boolean focused) {
      // Focus outranks active: a focused row gets the dark background tint on an accent fill,
      // otherwise accent when active and muted when not.
      int tint = focused ? Theme.BG : (active ? Theme.ACCENT : Theme.TEXT_MUTED);
      icon.setColorFilter(tint);
      label.setTextColor(tint);
      setBackground(focused ? Theme.surface(Theme.ACCENT, Theme.RADIUS_MD, 0)
          : Theme.surface(active ? Theme.white(0.06f) : Color.TRANSPARENT, Theme.RADIUS_MD, 0));
    }

    @Override protected void onFocusChanged(boolean gained, int direction, Rect prev) {
      super.onFocusChanged(gained, direction, prev);
      paint(gained);
    }
  }
}
