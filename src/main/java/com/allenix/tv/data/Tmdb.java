/*
 * Wraps blocking HTTP requests to the TMDB v3 API and picks out catalog values from the JSON it
 * returns. get() adds the API key and language to every path, and returns the parsed body or
 * throws on a non-2xx status. A single detailJson request carries external ids, images, credits
 * and recommendations. detail, cast, recommendations and seasons all read from that one object
 * without further requests. Episodes come from a separate season request. The calls block, and
 * Android rejects network I/O on the main thread, so callers run them on a worker, for example
 * through Jobs.run.
 */
package com.allenix.tv.data;

import android.net.Uri;

import com.allenix.tv.BuildConfig;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * TMDB v3 client over HttpURLConnection. Catalog reads need a TMDB v3 API key
 * ({@link #hasKey()}).
 */
public final class Tmdb {
    private Tmdb() {
    }

    private static final String BASE = BuildConfig.TMDB_API_BASE;
    private static final String API_KEY = BuildConfig.TMDB_API_KEY;
    /**
     * Caps list and recommendations results at 24 kept items; skipped entries do not count toward
     * the cap.
     */
    private static final int PAGE_LIMIT = 24;

    public static final String IMG_W342 = BuildConfig.TMDB_IMAGE_BASE + "/w342";
    public static final String IMG_W500 = BuildConfig.TMDB_IMAGE_BASE + "/w500";
    public static final String IMG_W780 = BuildConfig.TMDB_IMAGE_BASE + "/w780";
    public static final String IMG_W185 = BuildConfig.TMDB_IMAGE_BASE + "/w185";
    public static final String IMG_W1280 = BuildConfig.TMDB_IMAGE_BASE + "/w1280";

    public static boolean hasKey() {
        // A key made only of whitespace counts as missing.
        return !API_KEY.trim().isEmpty();
    }

    public static JSONObject get(String path) throws Exception {
        // "/search/multi?query=x" already has a query, so the key joins with "&"; "/tv/5/season/1"
        // gets "?".
        String sep = path.contains("?") ? "&" : "?";
        URL url = new URL(BASE + path + sep + "api_key=" + Uri.encode(API_KEY) + "&language=en-US");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(12000);
            connection.setReadTimeout(12000);
            connection.setRequestProperty("Accept", "application/json");
            int code = connection.getResponseCode();
            // The error stream is read on failure too, before the status check, though only the
            // status code goes into the exception.
            InputStream in = code >= 200 && code < 300 ? connection.getInputStream() : connection.getErrorStream();
            String body = readAll(in);
            if (code < 200 || code >= 300) throw new IllegalStateException("TMDB returned HTTP " + code);
            // A body that is not a JSON object throws JSONException to the caller.
            return new JSONObject(body);
        } finally {
            connection.disconnect();
        }
    }

    /** Parse a {results:[...]} page. {@code forcedType} stamps kind where TMDB omits it. */
    public static List<MediaItem> list(String path, String forcedType) throws Exception {
        JSONObject body = get(path);
        JSONArray results = body.optJSONArray("results");
        List<MediaItem> items = new ArrayList<>();
        if (results == null) return items;
        // Items without a poster, and results of kinds other than movie or tv, are skipped, so a
        // page can give fewer than 24.
        for (int i = 0; i < results.length() && items.size() < PAGE_LIMIT; i++) {
            MediaItem item = MediaItem.fromJson(results.optJSONObject(i), forcedType);
            if (item != null && item.posterPath != null) items.add(item);
        }
        return items;
    }

    public static class CastMember {
        public final String name;
        public final String character;
        public final String profilePath;

        CastMember(String name, String character, String profilePath) {
            this.name = name;
            this.character = character;
            // Null, empty and the literal "null" all become a null profile path.
            this.profilePath = profilePath == null || profilePath.isEmpty()
                    || "null".equals(profilePath) ? null : profilePath;
        }
    }

    /** Top billed cast from a detailJson payload (credits are appended there). */
    public static List<CastMember> cast(JSONObject detailJson, int limit) {
        // limit counts only the members added; a limit of 0 or less returns an empty list, as does
        // a payload with no credits.
        List<CastMember> out = new ArrayList<>();
        JSONObject credits = detailJson == null ? null : detailJson.optJSONObject("credits");
        JSONArray cast = credits == null ? null : credits.optJSONArray("cast");
        if (cast == null) return out;
        for (int i = 0; i < cast.length() && out.size() < limit; i++) {
            JSONObject c = cast.optJSONObject(i);
            if (c == null) continue;
            out.add(new CastMember(c.optString("name"), c.optString("character"), c.optString("profile_path")));
        }
        return out;
    }

    /** "More like this" — TMDB's recommendations payload attached to a detailJson() call. */
    public static List<MediaItem> recommendations(JSONObject detailJson, String forcedType) {
        List<MediaItem> items = new ArrayList<>();
        // Uses the same filtering and 24-item cap as list(); a null payload or a missing block
        // gives an empty list.
        JSONObject rec = detailJson == null ? null : detailJson.optJSONObject("recommendations");
        JSONArray results = rec == null ? null : rec.optJSONArray("results");
        if (results == null) return items;
        for (int i = 0; i < results.length() && items.size() < PAGE_LIMIT; i++) {
            MediaItem item = MediaItem.fromJson(results.optJSONObject(i), forcedType);
            if (item != null && item.posterPath != null) items.add(item);
        }
        return items;
    }

    /** Detail page: one request returning title, tagline, imdb id (via external_ids) and genres. */
    public static JSONObject detailJson(int id, String forcedType) throws Exception {
        // include_image_language limits the images block to English and language-less images, and
        // firstLogo searches that block.
        return get("/" + forcedType + "/" + id + "?append_to_response=external_ids,images,credits,recommendations&include_image_language=en,null");
    }

    public static MediaItem detail(JSONObject o, String forcedType) {
        MediaItem item = MediaItem.fromDetail(o, forcedType);
        if (item == null) return null;
        // Fall back to external_ids when the payload itself carried no imdb_id (e.g. TV).
        if (item.imdbId == null) {
            // Movies get imdb_id from the detail body through fromDetail; only when that is absent
            // is external_ids consulted.
            JSONObject ext = o.optJSONObject("external_ids");
            if (ext != null) {
                String imdb = ext.optString("imdb_id");
                item.imdbId = imdb == null || imdb.isEmpty() || "null".equals(imdb) ? null : imdb;
            }
        }
        item.logoPath = firstLogo(o.optJSONObject("images"));
        return item;
    }

    /** First PNG logo in the images payload, or null. */
    private static String firstLogo(JSONObject images) {
        if (images == null) return null;
        JSONArray logos = images.optJSONArray("logos");
        if (logos == null) return null;
        // Logos are checked in payload order, and non-PNG files are skipped.
        for (int i = 0; i < logos.length(); i++) {
            JSONObject logo = logos.optJSONObject(i);
            if (logo == null) continue;
            String path = logo.optString("file_path");
            if (path != null && path.endsWith(".png")) return path;
        }
        return null;
    }

    /** Season list for the detail page, from the /tv/{id} payload's "seasons" array. */
    public static List<Season> seasons(JSONObject detailJson) {
        List<Season> out = new ArrayList<>();
        JSONArray arr = detailJson == null ? null : detailJson.optJSONArray("seasons");
        if (arr == null) return out;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject s = arr.optJSONObject(i);
            if (s == null) continue;
            int number = s.optInt("season_number");
            int episodes = s.optInt("episode_count");
            // Season numbers of 0 or less, and seasons whose episode count is 0 or missing, are
            // left out.
            if (number > 0 && episodes > 0) out.add(new Season(number, episodes));
        }
        return out;
    }

    /** Episodes of one season that have already aired (future air dates are dropped). */
    public static List<Episode> episodes(int tvId, int season) throws Exception {
        JSONObject body = get("/tv/" + tvId + "/season/" + season);
        JSONArray arr = body.optJSONArray("episodes");
        List<Episode> out = new ArrayList<>();
        if (arr == null) return out;
        long now = System.currentTimeMillis();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null) continue;
            Episode e = Episode.fromJson(o);
            // An unparsed air date leaves airDateMillis at 0, which is always before now, so such
            // episodes are kept.
            if (e.airDateMillis > now) continue;   // announced but not aired yet
            out.add(e);
        }
        return out;
    }

    public static List<MediaItem> search(String query) throws Exception {
        // URLEncoder turns spaces into "+", so " star wars " becomes "star+wars". No kind is
        // forced, so each result's media_type decides what is kept.
        String q = URLEncoder.encode(query.trim(), "UTF-8");
        return list("/search/multi?query=" + q + "&include_adult=false", null);
    }

    /** Full image URL for a TMDB path at the given size base (IMG_W342/IMG_W500/...). */
    public static String image(String size, String path) {
        // Plain concatenation, e.g. IMG_W500 followed by the path; a null path gives null rather
        // than an incomplete URL.
        return path == null ? null : size + path;
    }

    private static String readAll(InputStream in) {
        if (in == null) return "";
        // The "\A" delimiter matches only at the start of input, so the whole stream comes back as
        // one token; an empty stream gives "".
        try (Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return s.hasNext() ? s.next() : "";
        }
    }
}
