/*
 * Checks MediaItem's parsing of TMDB list entries and detail responses, and the text lines built
 * from them. fromJson picks name or title by media type, treats null and empty image paths as
 * absent, and returns null for people. fromDetail fills in the runtime, IMDb id and genres, which
 * metaLine and caption then format.
 */
package com.allenix.tv.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaItemTest {

    @Test
    public void listEntriesParseByKind() throws Exception {
        JSONObject show = new JSONObject("{\"id\":3,\"media_type\":\"tv\",\"name\":\"Show\",\"title\":\"Wrong\","
                + "\"first_air_date\":\"2020-01-02\",\"release_date\":\"1999\",\"poster_path\":null,\"backdrop_path\":\"\"}");
        MediaItem item = MediaItem.fromJson(show, null);
        assertEquals("Show", item.title);
        assertEquals("2020", item.year());
        assertNull(item.posterPath);
        assertNull(item.backdropPath);
        // Forcing the type to "movie" makes fromJson read title instead of name, even though
        // media_type says tv.
        assertEquals("the forced kind wins", "Wrong", MediaItem.fromJson(show, "movie").title);
        assertNull("people are not titles", MediaItem.fromJson(new JSONObject("{\"media_type\":\"person\"}"), null));

        MediaItem untyped = new MediaItem();
        assertFalse("no kind never matches", untyped.same(untyped));
    }

    @Test
    public void detailsFillRuntimeImdbAndGenres() throws Exception {
        MediaItem film = MediaItem.fromDetail(new JSONObject("{\"id\":1,\"title\":\"F\",\"release_date\":\"2019-05-01\","
                + "\"runtime\":135,\"imdb_id\":\"tt1\",\"vote_average\":7.84,\"tagline\":\"T\",\"genres\":[{\"name\":\"A\"},"
                + "{\"name\":\"B\"},{\"name\":\"C\"},{\"name\":\"D\"}]}"), "movie");
        assertEquals("tt1", film.imdbId);
        // A runtime of 135 becomes 2h 15m and a vote of 7.84 becomes 7.8; metaLine keeps three
        // genres and caption keeps two, so genre D never shows.
        assertEquals("Film  ·  2019  ·  2h 15m  ·  7.8  ·  A  ·  B  ·  C", film.metaLine(1, 1));
        assertEquals("2019  ·  Film  ·  A  ·  B", film.caption());

        MediaItem show = MediaItem.fromDetail(new JSONObject("{\"id\":2,\"name\":\"S\",\"imdb_id\":\"tt2\","
                + "\"episode_run_time\":[45,50]}"), "tv");
        // The first entry of episode_run_time, 45, becomes the runtime, and a top-level imdb_id on
        // a show is ignored.
        assertEquals(45, show.runtime);
        assertNull("shows take the IMDb id from external_ids", show.imdbId);
        // The season and episode part appears only when both numbers are non-zero.
        assertEquals("Series  ·  S2 E5", show.metaLine(2, 5));
        assertEquals("Series", show.metaLine(0, 0));
    }
}
