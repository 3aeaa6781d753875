/*
 * Describes a playback source as a movie URL template and a TV URL template, filled in from a
 * MediaItem. forItem builds the list for an item: an optional DIRECT source from build-config
 * templates first, then the four built-in embed pages, then extra embeds parsed from a JSON array
 * in build config, keeping only sources with a usable template for that item. A TV item falls back
 * to the movie template when its TV template is blank. host extracts the host of the filled URL.
 * The lists are rebuilt on every forItem call.
 */
package com.allenix.tv.player;

import android.net.Uri;

import com.allenix.tv.BuildConfig;
import com.allenix.tv.data.MediaItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class StreamSource {

    /**
     * DIRECT marks only the source built from build-config templates; every built-in and
     * JSON-configured page is EMBED.
     */
    public enum Kind { DIRECT, EMBED }

    // Built-in embed pages, loaded so the site runs its real player and
    // requests the media — which is exactly what the StreamCatcher sniffs.
    // Templates: {type} (movie/tv), {tmdbId}/{id}, {imdbId}, {season}/{s}, {episode}/{e}.
    private static final StreamSource[] BUILT_IN_EMBEDS = new StreamSource[] {
        new StreamSource("vidnest", "VidNest", Kind.EMBED,
            "https://vidnest.fun/movie/{tmdbId}",
            "https://vidnest.fun/tv/{tmdbId}/{season}/{episode}"),
        new StreamSource("vidking", "VidKing", Kind.EMBED,
            "https://www.vidking.net/embed/movie/{tmdbId}?color=e9b949&nextEpisode=true&episodeSelector=false",
            "https://www.vidking.net/embed/tv/{tmdbId}/{season}/{episode}?color=e9b949&nextEpisode=true&episodeSelector=false"),
        new StreamSource("vidsrc", "VidSrc", Kind.EMBED,
            "https://vidsrc-embed.ru/embed/movie?tmdb={tmdbId}&autoplay=1",
            "https://vidsrc-embed.ru/embed/tv?tmdb={tmdbId}&season={season}&episode={episode}&autoplay=1"),
        new StreamSource("vidfast", "VidFast", Kind.EMBED,
            "https://vidfast.vc/movie/{tmdbId}",
            "https://vidfast.vc/tv/{tmdbId}/{season}/{episode}")
    };

    public final String id;
    public final String name;
    public final Kind kind;
    private final String movieTemplate;
    private final String tvTemplate;

    public StreamSource(String id, String name, Kind kind, String movieTemplate, String tvTemplate) {
        this.id = id;
        this.name = name;
        this.kind = kind;
        this.movieTemplate = movieTemplate;
        this.tvTemplate = tvTemplate;
    }

    public boolean supports(MediaItem item) {
        // True when the template chosen for the item, after the TV-to-movie fallback and trimming,
        // is non-empty.
        return !template(item).isEmpty();
    }

    public String url(MediaItem item, int season, int episode) {
        String template = template(item);
        if (template.isEmpty()) return "";
        // Each placeholder is a literal replacement, so unknown ones stay in the URL. Example: TV
        // template ".../tv/{tmdbId}/{season}/{episode}" with id 1399, season 2, episode 5 gives
        // ".../tv/1399/2/5"; a null imdbId becomes an empty string.
        return template
            .replace("{type}", item.isTv() ? "tv" : "movie")
            .replace("{tmdbId}", String.valueOf(item.id))
            .replace("{id}", String.valueOf(item.id))
            .replace("{imdbId}", item.imdbId != null ? item.imdbId : "")
            .replace("{season}", String.valueOf(season))
            .replace("{episode}", String.valueOf(episode))
            .replace("{s}", String.valueOf(season))
            .replace("{e}", String.valueOf(episode));
    }

    // Provider host, used to keep navigation on-domain.
    public String host(MediaItem item, int season, int episode) {
        String url = url(item, season, episode);
        // String.valueOf turns a missing host into the text "null" rather than a null reference.
        return url.isEmpty() ? "" : String.valueOf(Uri.parse(url).getHost());
    }

    private String template(MediaItem item) {
        String template = item.isTv() ? tvTemplate : movieTemplate;
        // Only TV items fall back; a movie with a blank movie template is unsupported even if a TV
        // template exists. Trimming below makes a whitespace-only template count as empty.
        if ((template == null || template.isEmpty()) && item.isTv()) template = movieTemplate;
        return template == null ? "" : template.trim();
    }

    public static List<StreamSource> forItem(MediaItem item) {
        List<StreamSource> sources = new ArrayList<>();
        StreamSource direct = configuredDirect();
        // The direct source, when present and supported, always comes first.
        if (direct != null && direct.supports(item)) sources.add(direct);
        for (StreamSource embed : configuredEmbeds()) {
            if (embed.supports(item)) sources.add(embed);
        }
        return sources;
    }

    private static StreamSource configuredDirect() {
        String movie = BuildConfig.STREAM_URL_TEMPLATE;
        String tv = BuildConfig.TV_STREAM_URL_TEMPLATE;
        // Both build-config strings are dereferenced here, so they must be non-null; if both are
        // blank there is no direct source.
        if (movie.trim().isEmpty() && tv.trim().isEmpty()) return null;

        return new StreamSource("direct", "AlleNix", Kind.DIRECT, movie, tv);
    }

    private static List<StreamSource> configuredEmbeds() {
        List<StreamSource> embeds = new ArrayList<>();
        // A fresh list each call, so added JSON entries never touch the static array.
        for (StreamSource e : BUILT_IN_EMBEDS) embeds.add(e);

        String raw = BuildConfig.EMBED_SOURCES;
        if (raw.trim().isEmpty()) return embeds;

        // The JSONArray constructor parses the whole string before any entry is read, so malformed
        // text leaves only the built-ins.
        try {
            JSONArray array = new JSONArray(raw);
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.optJSONObject(i);
                if (object == null) continue;

                // optString yields "" for a missing key, so entries without both "id" and "name"
                // are dropped.
                String id = object.optString("id");
                String name = object.optString("name");
                // An id already present is skipped, so built-ins win over JSON entries with the
                // same id, and the first of duplicate JSON entries wins.
                if (!id.isEmpty() && !name.isEmpty() && !contains(embeds, id)) {
                    embeds.add(new StreamSource(
                        id,
                        name,
                        Kind.EMBED,
                        object.optString("movieTemplate"),
                        object.optString("tvTemplate")
                    ));
                }
            }
        } catch (Exception ignored) {
            // Malformed JSON is ignored; the built-in embeds remain.
        }

        return embeds;
    }

    private static boolean contains(List<StreamSource> embeds, String id) {
        for (StreamSource embed : embeds) {
            if (embed.id.equals(id)) return true;
        }
        return false;
    }
}
