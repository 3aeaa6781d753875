/*
 * Models a movie or TV title and builds the separator-joined caption and metadata lines shown for
 * it. fromJson reads list and search results, and rejects any kind other than movie or tv.
 * fromDetail adds tagline, runtime, IMDb id and genres from a detail response. toJson and
 * fromSaved are a matched pair used for stored favorites and history. Tagline, logo, runtime and
 * genres are not written, so a saved item comes back without them. Two items are the same title
 * when id and type match.
 */
package com.allenix.tv.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The slice of a TMDB title this app needs: movies and TV shows only. */
public class MediaItem {
    public int id;
    public String type;          // "movie" | "tv"
    public String title;
    public String overview;
    public String posterPath;
    public String backdropPath;
    public String releaseDate;   // yyyy-MM-dd for movies, first_air_date for TV
    public String tagline;
    public String logoPath;      // transparent PNG wordmark (for the billboard title)
    public String imdbId;        // tt-id once detail is loaded; null otherwise
    public int runtime;          // minutes (episode runtime for TV)
    public double rating;
    public final List<String> genres = new ArrayList<>();

    public boolean isTv() {
        return "tv".equals(type);
    }

    public boolean same(MediaItem other) {
        // A null type never matches, even against another null type.
        return other != null && id == other.id && type != null && type.equals(other.type);
    }

    public String year() {
        // Returns "" for a missing or too-short date, and append() then skips that part.
        return releaseDate != null && releaseDate.length() >= 4 ? releaseDate.substring(0, 4) : "";
    }

    public String kindLabel() {
        return isTv() ? "Series" : "Film";
    }

    /** Cinematic one-liner for card badges and the billboard: "2026 · Series · Drama · Action". */
    public String caption() {
        StringBuilder sb = new StringBuilder();
        append(sb, year());
        append(sb, kindLabel());
        // Example: a 2026 series with genres Drama, Action and Crime gives "2026  ·  Series  ·
        // Drama  ·  Action".
        for (int i = 0; i < Math.min(2, genres.size()); i++) append(sb, genres.get(i));
        return sb.toString();
    }

    /** Metadata line: kind, year, episode or runtime, rating and up to three genres. */
    public String metaLine(int season, int episode) {
        StringBuilder sb = new StringBuilder();
        append(sb, kindLabel());
        append(sb, year());
        // Season 0 or less leaves out the episode part. Example: season 2, episode 5, rating 7.46
        // and genre Drama give "Series  ·  2019  ·  S2 E5  ·  7.5  ·  Drama".
        if (isTv() && season > 0) append(sb, "S" + season + " E" + episode);
        // Example: runtime 135 gives "2h 15m", and 45 gives "0h 45m".
        if (!isTv() && runtime > 0) append(sb, (runtime / 60) + "h " + (runtime % 60) + "m");
        if (rating > 0) append(sb, String.format(Locale.US, "%.1f", rating));
        for (int i = 0; i < Math.min(3, genres.size()); i++) append(sb, genres.get(i));
        return sb.toString();
    }

    private static void append(StringBuilder sb, String part) {
        // Null or empty parts are skipped, so no separator is doubled or left hanging.
        if (part == null || part.isEmpty()) return;
        if (sb.length() > 0) sb.append("  ·  ");
        sb.append(part);
    }

    // ---- parsing ----

    public static MediaItem fromJson(JSONObject o, String forcedType) {
        // forcedType wins over media_type; this matters for endpoints whose results carry no
        // media_type.
        String type = forcedType != null ? forcedType : o.optString("media_type");
        if (!("movie".equals(type) || "tv".equals(type))) return null;
        MediaItem item = new MediaItem();
        item.id = o.optInt("id");
        item.type = type;
        // Movies carry their name in "title", shows in "name"; the same split applies to the date
        // field below.
        item.title = o.optString("movie".equals(type) ? "title" : "name");
        item.overview = o.optString("overview");
        item.posterPath = clean(o.optString("poster_path"));
        item.backdropPath = clean(o.optString("backdrop_path"));
        item.releaseDate = "movie".equals(type) ? o.optString("release_date") : o.optString("first_air_date");
        item.rating = o.optDouble("vote_average", 0);
        return item;
    }

    /** Parse the append_to_response=external_ids,images payload into a detailed item. */
    public static MediaItem fromDetail(JSONObject o, String type) {
        MediaItem item = fromJson(o, type);
        if (item == null) return null;
        item.tagline = o.optString("tagline");
        if ("movie".equals(type)) {
            item.runtime = o.optInt("runtime");
            item.imdbId = clean(o.optString("imdb_id"));
        } else {
            JSONArray runtimes = o.optJSONArray("episode_run_time");
            // Only the first value of episode_run_time is used, and the runtime stays 0 when that
            // array is empty or missing.
            if (runtimes != null && runtimes.length() > 0) item.runtime = runtimes.optInt(0);
        }
        JSONArray genres = o.optJSONArray("genres");
        if (genres != null) {
            for (int i = 0; i < genres.length(); i++) {
                JSONObject g = genres.optJSONObject(i);
                if (g != null) item.genres.add(g.optString("name"));
            }
        }
        return item;
    }

    /** Restore a saved item (favorites/history) without any network calls. */
    public static MediaItem fromSaved(JSONObject o) {
        // Reads the camel-case keys that toJson writes, so a saved item needs no network call to
        // rebuild.
        MediaItem item = new MediaItem();
        item.id = o.optInt("id");
        item.type = o.optString("type");
        item.title = o.optString("title");
        item.overview = o.optString("overview");
        item.posterPath = clean(o.optString("posterPath"));
        item.backdropPath = clean(o.optString("backdropPath"));
        item.releaseDate = o.optString("releaseDate");
        item.imdbId = clean(o.optString("imdbId"));
        item.rating = o.optDouble("rating", 0);
        return item;
    }

    public JSONObject toJson() {
        JSONObject o = new JSONObject();
        try {
            // put only throws for a non-finite rating; a failure there stops the keys that follow,
            // and the object is still returned.
            o.put("id", id);
            o.put("type", type);
            o.put("title", title);
            o.put("overview", overview);
            o.put("posterPath", posterPath);
            o.put("backdropPath", backdropPath);
            o.put("releaseDate", releaseDate);
            o.put("imdbId", imdbId);
            o.put("rating", rating);
        } catch (JSONException ignored) {
        }
        return o;
    }

    private static String clean(String value) {
        // Folds null, empty text and the literal "null" from optString into a single null.
        return value == null || value.isEmpty() || "null".equals(value) ? null : value;
    }
}
