/*
 * A titled horizontal row of PosterCards backed by a RecyclerView. bind copies the given list,
 * refreshes the whole adapter and hides the rail when the list is empty. Each Holder wires its
 * card once; click and focus-gain forward whatever item the card currently holds, so recycled
 * cards report their newly bound item to onClicked and onSelected. AlignedList replaces the
 * default scroll-into-view step so a card near an edge comes fully into view plus a PEEK margin,
 * showing part of the next card.
 */
package com.allenix.tv.ui;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.allenix.tv.data.MediaItem;

import java.util.ArrayList;
import java.util.List;

public class Rail extends LinearLayout {

  public interface OnItem { void accept(MediaItem item); }

  private final TextView heading;
  private final RecyclerView list;
  /**
   * A private copy; later changes to the caller's list do not show until bind is called again.
   */
  private final List<MediaItem> items = new ArrayList<>();
  private OnItem onSelected;
  private OnItem onClicked;

  public Rail(Context context, CharSequence title) {
    super(context);
    setOrientation(VERTICAL);
    setClipChildren(false);
    setClipToPadding(false);

    heading = Views.heading(context, title, 21);
    heading.setSingleLine(true);
    addView(heading, Views.linear(ViewGroup.LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
        Theme.SAFE_X, 0, Theme.SAFE_X, 12));

    list = new AlignedList(context);
    list.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
    list.setAdapter(new Adapter());
    list.setHasFixedSize(true);
    list.setClipChildren(false);
    list.setClipToPadding(false);
    list.setPadding(Theme.dp(Theme.SAFE_X), Theme.dp(8), Theme.dp(Theme.SAFE_X), Theme.dp(16));
    // Keeps up to 12 off-screen cards bound for quick return while scrolling.
    list.setItemViewCacheSize(12);
    // No item animator, so a full data refresh swaps cards without fade or move effects.
    list.setItemAnimator(null);
    addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
  }

  public Rail onSelected(OnItem listener) { this.onSelected = listener; return this; }
  public Rail onClicked(OnItem listener) { this.onClicked = listener; return this; }

  public Rail bind(List<MediaItem> media) {
    items.clear();
    if (media != null) items.addAll(media);
    // The whole list is replaced, so every position is rebound.
    list.getAdapter().notifyDataSetChanged();
    setVisibility(items.isEmpty() ? GONE : VISIBLE);
    return this;
  }

  public boolean isEmpty() { return items.isEmpty(); }

  /** Focuses the first card if it is laid out. */
  public boolean focusFirst() {
    // findViewByPosition returns null when position 0 is not laid out, e.g. an empty rail or one
    // scrolled past it; the method then returns false.
    View first = list.getLayoutManager() == null ? null : list.getLayoutManager().findViewByPosition(0);
    return first != null && first.requestFocus();
  }

  private class Holder extends RecyclerView.ViewHolder {
    private final PosterCard card;

    Holder(PosterCard card) {
      super(card);
      this.card = card;
      card.setOnClickListener(v -> {
        // The null check skips cards that have not been bound yet.
        if (onClicked != null && card.item() != null) onClicked.accept(card.item());
      });
      card.setOnFocusChangeListener((v, focused) -> {
        if (focused && onSelected != null && card.item() != null) onSelected.accept(card.item());
      });
    }

    void bind(MediaItem media) { card.bind(media); }
  }

  private class Adapter extends RecyclerView.Adapter<Holder> {
    @Override public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
      PosterCard card = new PosterCard(parent.getContext());
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
          LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
      // Adds the gutter after each card.
      lp.rightMargin = Theme.dp(Theme.CARD_GUTTER);
      card.setLayoutParams(lp);
      return new Holder(card);
    }

    @Override public void onBindViewHolder(Holder holder, int position) {
      holder.bind(items.get(position));
    }

    @Override public int getItemCount() { return items.size(); }
  }

  /** Extra scroll, in dp, past the edge of a card that is brought into view. */
  private static final int PEEK = 44;

  private static class AlignedList extends RecyclerView {

    AlignedList(Context context) {
      super(context);
    }

    /**
     * The requested rectangle is ignored; only the child's edges against the padded area matter.
     * Example at density 2: padding start 96px, child left 80px, peek 88px gives delta 80 - 96 -
     * 88 = -104, scrolling left 104px; a fully visible child gives 0 and returns false without
     * scrolling.
     */
    @Override public boolean requestChildRectangleOnScreen(View child, Rect rectangle, boolean immediate) {
      int peek = Theme.dp(PEEK);
      int start = getPaddingLeft();
      int end = getWidth() - getPaddingRight();
      int delta = 0;
      if (child.getLeft() < start) delta = child.getLeft() - start - peek;
      else if (child.getRight() > end) delta = child.getRight() - end + peek;
      if (delta == 0) return false;
      // Immediate requests jump; others glide with the shared OUT_EXPO curve.
      if (immediate) scrollBy(delta, 0);
      else smoothScrollBy(delta, 0, Focus.OUT_EXPO);
      return true;
    }
  }
}
