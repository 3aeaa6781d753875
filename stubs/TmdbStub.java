/*
 * Serves, from one local HTTP server, JSON shaped like TMDB's version 3 API, solid-colour images
 * for the image paths and HLS playlists of silent AAC for the stream paths. Every answer is
 * computed from a pipe-separated catalogue that read loads into the shared lists before start
 * opens the port. Each request goes through handle, which dispatches by path prefix. api then
 * picks a resource by regex and builds nested maps and lists, and json turns them into text.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Stand-in for the outside servers the app reads, which can't be reached here: TMDB's API
 * (/3/...), its image host (/t/p/{size}/{file}) and the stream providers (/stream/...). Every
 * answer is computed from the made-up catalogue in stubs/catalogue.txt.
 *
 * <p>Run: {@code java stubs/TmdbStub.java PORT [CATALOGUE]}; it listens on 127.0.0.1. The app
 * reaches it when built with {@code -Pstubs} (pom.xml), whose port is 18093.
 */
public final class TmdbStub {

    private static final int SEGMENT_SECONDS = 10;
    private static final int SAMPLE_RATE = 8000;

    private final Map<Integer, String> genres = new LinkedHashMap<>();
    private final List<Title> titles = new ArrayList<>();
    private final List<String[]> people = new ArrayList<>();
    private final List<String[]> cast = new ArrayList<>();
    private final List<String[]> seasons = new ArrayList<>();
    private final List<String[]> episodes = new ArrayList<>();

    /** One film or show: the fields of a "title" row, by name. */
    private static final class Title {
        String type, name, date, poster, backdrop, tagline, imdb, overview;
        int id, votes, runtime;
        double rating, popularity;
        List<String> genreIds, lists, logos, recommended;
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        start(port, Path.of(args.length > 1 ? args[1] : "stubs/catalogue.txt"));
        System.out.println("TMDB stand-in on http://127.0.0.1:" + port);
    }

    public static HttpServer start(int port, Path catalogue) throws IOException {
        TmdbStub stub = new TmdbStub();
        stub.read(catalogue);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", stub::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "tmdb-stub");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
        return server;
    }

    private void read(Path catalogue) throws IOException {
        for (String line : Files.readAllLines(catalogue, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            switch (f[0]) {
                case "genre" -> genres.put(Integer.parseInt(f[1]), f[2]);
                case "person" -> people.add(f);
                case "cast" -> cast.add(f);
                case "season" -> seasons.add(f);
                case "episode" -> episodes.add(f);
                case "title" -> {
                    Title t = new Title();
                    t.type = f[1];
                    t.id = Integer.parseInt(f[2]);
                    t.name = f[3];
                    t.date = f[4];
                    t.rating = Double.parseDouble(f[5]);
                    t.votes = Integer.parseInt(f[6]);
                    t.popularity = Double.parseDouble(f[7]);
                    t.genreIds = split(f[8]);
                    t.lists = split(f[9]);
                    t.poster = f[10];
                    t.backdrop = f[11];
                    t.logos = split(f[12]);
                    t.tagline = f[13];
                    t.runtime = Integer.parseInt(f[14]);
                    t.imdb = f[15];
                    t.recommended = split(f[16]);
                    t.overview = f[17];
                    titles.add(t);
                }
                default -> throw new IOException("Unknown catalogue row: " + line);
            }
        }
    }

    private static List<String> split(String field) {
        return field.isEmpty() ? List.of() : Arrays.asList(field.split(","));
    }

    // ---- HTTP ----------------------------------------------------------------------------------

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            if (path.startsWith("/3/")) {
                // Any non-blank api_key passes here, whereas TMDB rejects keys it did not issue
                // with this same 401. A key sent only as a Bearer Authorization header, which TMDB
                // also accepts, is refused here.
                if (query.getOrDefault("api_key", "").isBlank()) {
                    error(exchange, 401, 7, "Invalid API key: You must be granted a valid key.");
                    return;
                }
                // Only a few query parameters are read, so language has no effect here, unlike
                // TMDB, which gives translated names and overviews for the language asked for.
                Object body = api(path.substring(2), query);
                if (body == null) error(exchange, 404, 34, "The resource you requested could not be found.");
                else send(exchange, 200, "application/json;charset=utf-8", json(body).getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/t/p/")) {
                image(exchange, path);
            } else if (path.startsWith("/stream/")) {
                stream(exchange, path);
            } else {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return out;
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void error(HttpExchange exchange, int code, int status, String message) throws IOException {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("success", false);
        body.put("status_code", status);
        body.put("status_message", message);
        send(exchange, code, "application/json;charset=utf-8", json(body).getBytes(StandardCharsets.UTF_8));
    }

    // ---- API -----------------------------------------------------------------------------------

    private static final Pattern TRENDING = Pattern.compile("/trending/(movie|tv|all)/(day|week)");
    private static final Pattern LIST = Pattern.compile("/(movie|tv)/(popular|top_rated|now_playing|on_the_air)");
    private static final Pattern DISCOVER = Pattern.compile("/discover/(movie|tv)");
    private static final Pattern DETAIL = Pattern.compile("/(movie|tv)/(\\d+)");
    private static final Pattern SEASON = Pattern.compile("/tv/(\\d+)/season/(\\d+)");

    /** The body for an API path, or null for an unknown resource. */
    private Object api(String path, Map<String, String> q) {
        Matcher m;
        if ((m = TRENDING.matcher(path)).matches()) {
            // The day or week window in group 2 is ignored, so both give the same list, whereas
            // TMDB ranks trending titles for each window separately.
            return mixed(titlesOf(m.group(1)), m.group(1).equals("all") ? people : List.of());
        }
        if ((m = LIST.matcher(path)).matches()) {
            String list = m.group(2);
            List<Title> found = new ArrayList<>();
            for (Title t : titlesOf(m.group(1))) {
                if (!list.equals("now_playing") && !list.equals("on_the_air") || t.lists.contains(list)) found.add(t);
            }
            return summaries(sorted(found, list.equals("top_rated") ? "vote_average.desc" : "popularity.desc"));
        }
        if ((m = DISCOVER.matcher(path)).matches()) {
            List<Title> found = new ArrayList<>();
            int minVotes = Integer.parseInt(q.getOrDefault("vote_count.gte", "0"));
            String with = q.getOrDefault("with_genres", "");
            for (Title t : titlesOf(m.group(1))) {
                if (t.votes < minVotes) continue;
                // TMDB reads "a,b" as both genres and "a|b" as either.
                boolean any = with.contains("|");
                List<String> wanted = with.isEmpty() ? List.of() : Arrays.asList(with.split("[,|]"));
                boolean match = wanted.isEmpty() || (any ? wanted.stream().anyMatch(t.genreIds::contains) : t.genreIds.containsAll(wanted));
                if (match) found.add(t);
            }
            return summaries(sorted(found, q.getOrDefault("sort_by", "popularity.desc")));
        }
        if (path.equals("/search/multi")) {
            String term = q.getOrDefault("query", "").trim().toLowerCase(Locale.ROOT);
            List<Title> found = new ArrayList<>();
            List<String[]> named = new ArrayList<>();
            if (!term.isEmpty()) {
                for (Title t : titles) if (t.name.toLowerCase(Locale.ROOT).contains(term)) found.add(t);
                for (String[] p : people) if (p[2].toLowerCase(Locale.ROOT).contains(term)) named.add(p);
            }
            return mixed(found, named);
        }
        if ((m = SEASON.matcher(path)).matches()) {
            return season(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)));
        }
        if ((m = DETAIL.matcher(path)).matches()) {
            Title t = find(m.group(1), Integer.parseInt(m.group(2)));
            return t == null ? null : detail(t, split(q.getOrDefault("append_to_response", "")));
        }
        return null;
    }

    private List<Title> titlesOf(String kind) {
        List<Title> out = new ArrayList<>();
        for (Title t : titles) if (kind.equals("all") || t.type.equals(kind)) out.add(t);
        return out;
    }

    private Title find(String type, int id) {
        for (Title t : titles) if (t.type.equals(type) && t.id == id) return t;
        return null;
    }

    /** Sorts by TMDB's sort_by: "popularity", "vote_average", "vote_count" or the date, then ".asc" or ".desc". */
    private static List<Title> sorted(List<Title> list, String sortBy) {
        String[] parts = sortBy.split("\\.");
        Comparator<Title> order = switch (parts[0]) {
            case "vote_average" -> Comparator.<Title>comparingDouble(t -> t.rating).thenComparingInt(t -> t.votes);
            case "vote_count" -> Comparator.comparingInt(t -> t.votes);
            case "primary_release_date", "release_date", "first_air_date" -> Comparator.comparing(t -> t.date);
            default -> Comparator.comparingDouble(t -> t.popularity);
        };
        List<Title> out = new ArrayList<>(list);
        out.sort(parts.length > 1 && parts[1].equals("asc") ? order : order.reversed());
        return out;
    }

    private Map<String, Object> summaries(List<Title> list) {
        List<Object> results = new ArrayList<>();
        for (Title t : list) results.add(summary(t, false));
        return page(results);
    }

    /** Titles and people in one list, as trending and search give them: most popular first. */
    private Map<String, Object> mixed(List<Title> found, List<String[]> named) {
        List<Map<String, Object>> results = new ArrayList<>();
        for (Title t : found) results.add(summary(t, true));
        for (String[] p : named) results.add(person(p));
        results.sort(Comparator.comparingDouble(r -> -((Number) r.get("popularity")).doubleValue()));
        return page(results);
    }

    private static Map<String, Object> page(List<?> results) {
        // Every list comes back whole as page 1 of 1 and a page query is ignored, whereas TMDB
        // splits results into pages of 20 and serves the page asked for.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("page", 1);
        body.put("results", results);
        body.put("total_pages", 1);
        body.put("total_results", results.size());
        return body;
    }

    /** A title as TMDB lists it; mixed lists (trending, search) also say its media_type. */
    private Map<String, Object> summary(Title t, boolean withType) {
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("id", t.id);
        boolean movie = t.type.equals("movie");
        o.put(movie ? "title" : "name", t.name);
        o.put("overview", t.overview);
        o.put("poster_path", t.poster.isEmpty() ? null : t.poster);
        o.put("backdrop_path", t.backdrop.isEmpty() ? null : t.backdrop);
        o.put(movie ? "release_date" : "first_air_date", t.date);
        o.put("vote_average", t.rating);
        o.put("vote_count", t.votes);
        o.put("popularity", t.popularity);
        List<Object> ids = new ArrayList<>();
        for (String g : t.genreIds) ids.add(Integer.parseInt(g));
        o.put("genre_ids", ids);
        if (withType) o.put("media_type", t.type);
        return o;
    }

    private static Map<String, Object> person(String[] p) {
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("id", Integer.parseInt(p[1]));
        o.put("name", p[2]);
        o.put("popularity", Double.parseDouble(p[3]));
        o.put("profile_path", p[4].isEmpty() ? null : p[4]);
        o.put("media_type", "person");
        return o;
    }

    private Map<String, Object> detail(Title t, List<String> append) {
        Map<String, Object> o = summary(t, false);
        o.remove("genre_ids");
        List<Object> genreList = new ArrayList<>();
        for (String g : t.genreIds) {
            Map<String, Object> genre = new LinkedHashMap<>();
            genre.put("id", Integer.parseInt(g));
            genre.put("name", genres.get(Integer.parseInt(g)));
            genreList.add(genre);
        }
        o.put("genres", genreList);
        o.put("tagline", t.tagline);
        boolean movie = t.type.equals("movie");
        if (movie) {
            o.put("runtime", t.runtime);
            o.put("imdb_id", t.imdb.isEmpty() ? null : t.imdb);
        } else {
            o.put("episode_run_time", t.runtime > 0 ? List.of(t.runtime) : List.of());
            List<Object> list = new ArrayList<>();
            for (String[] s : seasons) {
                if (Integer.parseInt(s[1]) != t.id) continue;
                Map<String, Object> season = new LinkedHashMap<>();
                season.put("season_number", Integer.parseInt(s[2]));
                season.put("name", s[3]);
                season.put("episode_count", episodesOf(t.id, Integer.parseInt(s[2])).size());
                list.add(season);
            }
            o.put("seasons", list);
        }
        if (append.contains("external_ids")) {
            Map<String, Object> ids = new LinkedHashMap<>();
            ids.put("imdb_id", t.imdb.isEmpty() ? null : t.imdb);
            o.put("external_ids", ids);
        }
        if (append.contains("images")) {
            List<Object> logos = new ArrayList<>();
            for (String file : t.logos) logos.add(Map.of("file_path", file, "iso_639_1", "en"));
            Map<String, Object> images = new LinkedHashMap<>();
            // Backdrops and posters are always empty and every logo is tagged English here,
            // whereas TMDB lists the title's stored images of each kind, each with its own
            // language.
            images.put("backdrops", List.of());
            images.put("logos", logos);
            images.put("posters", List.of());
            o.put("images", images);
        }
        if (append.contains("credits")) {
            List<Object> members = new ArrayList<>();
            for (String[] c : cast) {
                if (!c[1].equals(t.type) || Integer.parseInt(c[2]) != t.id) continue;
                for (String[] p : people) {
                    if (!p[1].equals(c[3])) continue;
                    Map<String, Object> member = new LinkedHashMap<>();
                    member.put("id", Integer.parseInt(p[1]));
                    member.put("name", p[2]);
                    member.put("character", c[4]);
                    member.put("profile_path", p[4].isEmpty() ? null : p[4]);
                    members.add(member);
                }
            }
            // Only a cast list is given, whereas TMDB's credits also carry a crew list.
            o.put("credits", Map.of("cast", members));
        }
        if (append.contains("recommendations")) {
            List<Object> results = new ArrayList<>();
            for (String id : t.recommended) {
                Title r = find(t.type, Integer.parseInt(id));
                if (r != null) results.add(summary(r, true));
            }
            o.put("recommendations", page(results));
        }
        return o;
    }

    private List<String[]> episodesOf(int show, int season) {
        List<String[]> out = new ArrayList<>();
        for (String[] e : episodes) {
            if (Integer.parseInt(e[1]) == show && Integer.parseInt(e[2]) == season) out.add(e);
        }
        return out;
    }

    private Map<String, Object> season(int show, int number) {
        boolean listed = false;
        for (String[] s : seasons) listed |= Integer.parseInt(s[1]) == show && Integer.parseInt(s[2]) == number;
        if (!listed) return null;
        List<Object> list = new ArrayList<>();
        for (String[] e : episodesOf(show, number)) {
            Map<String, Object> o = new LinkedHashMap<>();
            o.put("episode_number", Integer.parseInt(e[3]));
            o.put("season_number", number);
            o.put("name", e[4]);
            o.put("air_date", e[5].isEmpty() ? null : e[5]);
            o.put("runtime", e[6].isEmpty() ? null : Integer.parseInt(e[6]));
            o.put("vote_average", Double.parseDouble(e[7]));
            o.put("still_path", e[8].isEmpty() ? null : e[8]);
            o.put("overview", e[9]);
            list.add(o);
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("season_number", number);
        body.put("episodes", list);
        return body;
    }

    // ---- Images --------------------------------------------------------------------------------

    private static final Pattern IMAGE = Pattern.compile("/t/p/w(\\d+)(/[^/]+)");

    /** A plain solid-colour image: its colour from the file name, its width from the size. */
    private static void image(HttpExchange exchange, String path) throws IOException {
        // Only sizes written as w followed by digits match, so a path under original, which TMDB's
        // image host serves, gets 404 here. Any file name that matches gets an image, whereas TMDB
        // serves only files it stores.
        Matcher m = IMAGE.matcher(path);
        if (!m.matches()) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        // Any requested width is drawn, capped at 1920, while TMDB's image host accepts only its
        // own fixed set of size names.
        int width = Math.min(Integer.parseInt(m.group(1)), 1920);
        String file = m.group(2);
        boolean png = file.endsWith(".png");
        // Logos are wide, backdrop sizes 16:9, the rest (posters, stills, faces) 2:3.
        int height = png ? width / 4 : width >= 780 ? width * 9 / 16 : width * 3 / 2;
        int hash = file.hashCode();
        Color color = Color.getHSBColor((hash & 0xFFFF) / 65536f, 0.45f, png ? 0.95f : 0.55f);
        BufferedImage image = new BufferedImage(width, height,
                png ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) image.setRGB(x, y, color.getRGB());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, png ? "png" : "jpg", out);
        send(exchange, 200, png ? "image/png" : "image/jpeg", out.toByteArray());
    }

    // ---- Streams -------------------------------------------------------------------------------

    private static final Pattern MOVIE_STREAM = Pattern.compile("/stream/movie/(\\d+)\\.m3u8");
    private static final Pattern TV_STREAM = Pattern.compile("/stream/tv/(\\d+)/(\\d+)/(\\d+)\\.m3u8");
    private static final Pattern SILENCE = Pattern.compile("/stream/silence/(\\d+)\\.aac");

    /**
     * An HLS VOD playlist as long as the title's runtime (an episode's own, else the show's), in
     * segments of silent audio.
     */
    private void stream(HttpExchange exchange, String path) throws IOException {
        Matcher m;
        int minutes = -1;
        if ((m = MOVIE_STREAM.matcher(path)).matches()) {
            Title t = find("movie", Integer.parseInt(m.group(1)));
            if (t != null) minutes = t.runtime;
        } else if ((m = TV_STREAM.matcher(path)).matches()) {
            Title t = find("tv", Integer.parseInt(m.group(1)));
            for (String[] e : episodesOf(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)))) {
                if (t != null && e[3].equals(m.group(3))) minutes = e[6].isEmpty() ? t.runtime : Integer.parseInt(e[6]);
            }
        } else if ((m = SILENCE.matcher(path)).matches()) {
            int seconds = Math.min(Integer.parseInt(m.group(1)), SEGMENT_SECONDS);
            send(exchange, 200, "audio/aac", silence(seconds));
            return;
        }
        if (minutes <= 0) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-PLAYLIST-TYPE:VOD\n")
                .append("#EXT-X-TARGETDURATION:").append(SEGMENT_SECONDS).append("\n#EXT-X-MEDIA-SEQUENCE:0\n");
        for (int left = minutes * 60; left > 0; left -= SEGMENT_SECONDS) {
            int seconds = Math.min(left, SEGMENT_SECONDS);
            playlist.append("#EXTINF:").append(seconds).append(".0,\n/stream/silence/").append(seconds).append(".aac\n");
        }
        playlist.append("#EXT-X-ENDLIST\n");
        send(exchange, 200, "application/vnd.apple.mpegurl", playlist.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Silent AAC-LC, mono at 8 kHz, as ADTS frames of 1024 samples each. */
    private static byte[] silence(int seconds) {
        // The raw data block of one frame: a single channel element (id 0, tag 0) with global
        // gain 0 and no scale factor bands (max_sfb 0), so no spectral data, then the end element
        // (id 7): 32 bits in all.
        byte[] block = {0x00, 0x00, 0x00, 0x07};
        int length = 7 + block.length;
        // ADTS header: sync word, MPEG-4, no CRC, profile LC (1), rate index 11 (8 kHz), one
        // channel, the frame length and a buffer fullness of 0x7FF (variable rate).
        byte[] header = {
            (byte) 0xFF, (byte) 0xF1, (byte) ((1 << 6) | (11 << 2)), (byte) ((1 << 6) | (length >> 11)),
            (byte) ((length >> 3) & 0xFF), (byte) (((length & 7) << 5) | 0x1F), (byte) 0xFC
        };
        int frames = (seconds * SAMPLE_RATE + 1023) / 1024;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < frames; i++) {
            out.writeBytes(header);
            out.writeBytes(block);
        }
        return out.toByteArray();
    }

    // ---- JSON ----------------------------------------------------------------------------------

    private static String json(Object value) {
        StringBuilder sb = new StringBuilder();
        write(sb, value);
        return sb.toString();
    }

    private static void write(StringBuilder sb, Object value) {
        if (value == null) {
            sb.append("null");
        } else if (value instanceof Map<?, ?> map) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : map.entrySet()) {
                if (!first) sb.append(',');
                first = false;
                write(sb, String.valueOf(e.getKey()));
                sb.append(':');
                write(sb, e.getValue());
            }
            sb.append('}');
        } else if (value instanceof List<?> list) {
            sb.append('[');
            for (int i = 0; i < list.size(); i++) {
                if (i > 0) sb.append(',');
                write(sb, list.get(i));
            }
            sb.append(']');
        } else if (value instanceof Number || value instanceof Boolean) {
            sb.append(value);
        } else {
            sb.append('"');
            for (char c : value.toString().toCharArray()) {
                if (c == '"' || c == '\\') sb.append('\\').append(c);
                else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                else sb.append(c);
            }
            sb.append('"');
        }
    }
}
