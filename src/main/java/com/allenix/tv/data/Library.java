/*
 * Keeps favorites, watch history and playback resume positions in one private SharedPreferences
 * file. The two lists are read into memory once, in the constructor. After each change the whole
 * list is written back as a JSON array built with MediaItem.toJson. Resume positions are not held
 * in memory; each one is a long stored under its own key and read on demand.
 */
package com.allenix.tv.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Favorites, history and resume positions, kept in shared preferences. */
public final class Library {
    private static final String PREFS = "allenix_tv";
    private static final String KEY_FAVORITES = "favorites";
    private static final String KEY_HISTORY = "history";
    private static final String KEY_RESUME = "resume";
    private static final int HISTORY_LIMIT = 40;
    private static final long RESUME_MIN_MS = 15_000;
    private static final long RESUME_END_MS = 120_000;   // near the end means "finished"

    private final SharedPreferences prefs;
    private final List<MediaItem> favorites = new ArrayList<>();
    private final List<MediaItem> history = new ArrayList<>();

    public Library(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        read(KEY_FAVORITES, favorites);
        read(KEY_HISTORY, history);
    }

    /**
     * Returns the live list itself, so a caller's direct edits are not saved until the next
     * toggleFavorite call writes the list.
     */
    public List<MediaItem> favorites() {
        return favorites;
    }

    public List<MediaItem> history() {
        return history;
    }

    public boolean isFavorite(MediaItem item) {
        for (MediaItem fav : favorites) if (fav.same(item)) return true;
        return false;
    }

    /** Toggle and persist. Returns the new favorite state. */
    public boolean toggleFavorite(MediaItem item) {
        boolean now = !isFavorite(item);
        if (now) {
            // New favorites go to the front. Removal walks the list backwards, so a removal does
            // not shift an unvisited index, and every entry matching by id and type is dropped.
            favorites.add(0, item);
        } else {
            for (int i = favorites.size() - 1; i >= 0; i--) {
                if (favorites.get(i).same(item)) favorites.remove(i);
            }
        }
        write(KEY_FAVORITES, favorites);
        return now;
    }

    public void recordWatch(MediaItem item) {
        // Any earlier entry for the same title is removed, and the title moves to the front. Past
        // 40 entries the oldest ones at the end are dropped.
        for (int i = history.size() - 1; i >= 0; i--) {
            if (history.get(i).same(item)) history.remove(i);
        }
        history.add(0, item);
        while (history.size() > HISTORY_LIMIT) history.remove(history.size() - 1);
        write(KEY_HISTORY, history);
    }

    public void saveResume(MediaItem item, int season, int episode, long positionMs, long durationMs) {
        String key = resumeKey(item, season, episode);
        // Example: with a duration of 2,700,000 ms, a position above 2,580,000 counts as finished
        // and clears the key. A duration of 0 or less never counts as finished.
        boolean finished = durationMs > 0 && positionMs > durationMs - RESUME_END_MS;
        if (finished) {
            prefs.edit().remove(key).apply();
            return;
        }
        // Positions under 15 s write nothing and leave any position saved earlier in place.
        if (positionMs < RESUME_MIN_MS) return;
        prefs.edit().putLong(key, positionMs).apply();
    }

    public long resumeOf(MediaItem item, int season, int episode) {
        return prefs.getLong(resumeKey(item, season, episode), 0);
    }

    private String resumeKey(MediaItem item, int season, int episode) {
        // Gives "resume:movie:42" for a movie and "resume:tv:42:2:5" for season 2, episode 5 of a
        // show, so each episode resumes on its own.
        return KEY_RESUME + ":" + item.type + ":" + item.id
                + (item.isTv() ? ":" + season + ":" + episode : "");
    }

    private void read(String key, List<MediaItem> out) {
        // A missing key reads as an empty array; stored text that will not parse leaves the list
        // empty.
        try {
            JSONArray array = new JSONArray(prefs.getString(key, "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.optJSONObject(i);
                if (o != null) out.add(MediaItem.fromSaved(o));
            }
        } catch (Exception ignored) {
        }
    }

    private void write(String key, List<MediaItem> list) {
        JSONArray array = new JSONArray();
        for (MediaItem item : list) array.put(item.toJson());
        prefs.edit().putString(key, array.toString()).apply();
    }
}
