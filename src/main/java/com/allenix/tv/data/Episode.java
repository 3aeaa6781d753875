/*
 * Turns one episode object from a season response into an Episode, and formats its date and
 * runtime as a display line. fromJson keeps an episode even when its air date is missing or cannot
 * be parsed, and leaves airDateMillis at 0 in that case. Tmdb.episodes compares that value with
 * the clock, so such episodes count as already aired.
 */
package com.allenix.tv.data;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONObject;

/** A single episode, parsed off TMDB's /tv/{id}/season/{n} list. */
public class Episode {
    public int number;
    public String name;
    public String airDate;
    public long airDateMillis;   // 0 when unparsable — we keep those episodes
    public String overview;
    public String stillPath;
    public int runtime;
    public double rating;

    public static Episode fromJson(JSONObject o) {
        Episode e = new Episode();
        e.number = o.optInt("episode_number");
        e.name = o.optString("name", "Episode " + e.number);
        e.airDate = o.isNull("air_date") ? null : o.optString("air_date");
        e.overview = o.optString("overview");
        String still = o.optString("still_path");
        // optString gives the text "null" for a JSON null, so that literal, like an empty string,
        // means no still image.
        e.stillPath = (still == null || still.isEmpty() || "null".equals(still)) ? null : still;
        e.runtime = o.optInt("runtime");
        e.rating = o.optDouble("vote_average", 0);
        try {
            // Only a ten-character yyyy-MM-dd value is parsed, and the result is midnight in the
            // device's default time zone.
            if (e.airDate != null && e.airDate.length() == 10) {
                e.airDateMillis = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(e.airDate).getTime();
            }
        } catch (Exception ignored) {
        }
        return e;
    }

    /** Formatted one-liner: "2025-08-14  ·  47 min". */
    public String meta() {
        StringBuilder sb = new StringBuilder();
        if (airDate != null && !airDate.isEmpty()) sb.append(airDate);
        if (runtime > 0) {
            if (sb.length() > 0) sb.append("  ·  ");
            sb.append(runtime).append(" min");
        }
        // With only runtime 47 this gives "47 min"; with neither date nor runtime, episode 3 gives
        // "Episode 3".
        return sb.length() == 0 ? "Episode " + number : sb.toString();
    }
}
