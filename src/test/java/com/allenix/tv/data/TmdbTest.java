/*
 * Calls the Tmdb client's static methods against the local stub server started in setUp. It checks
 * list trimming and search filtering, and how details yield the logo, IMDb id, cast,
 * recommendations, seasons and episodes. It also checks how an HTTP error surfaces.
 */
package com.allenix.tv.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.allenix.tv.Ui;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The TMDB client's rules, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TmdbTest {

    @Before
    public void setUp() throws Exception {
        Ui.stub();
    }

    @Test
    public void listsKeep24TitlesWithPosters() throws Exception {
        // A list keeps 24 titles and skips entries without a poster, which is why 101 comes first
        // instead of 199.
        List<MediaItem> popular = Tmdb.list("/movie/popular", "movie");
        assertEquals(24, popular.size());
        assertEquals("the poster-less 199 is skipped", 101, popular.get(0).id);
        // The query has spaces around it, and only one result survives because person results are
        // dropped.
        List<MediaItem> found = Tmdb.search(" harbor ");
        assertEquals("people are dropped", 1, found.size());
        assertEquals(102, found.get(0).id);
    }

    @Test
    public void detailsSeasonsAndEpisodes() throws Exception {
        // One detailJson response is parsed by detail, cast and recommendations, so a single
        // request serves all three.
        JSONObject film = Tmdb.detailJson(101, "movie");
        MediaItem item = Tmdb.detail(film, "movie");
        assertEquals("the first PNG logo", "/l101.png", item.logoPath);
        assertEquals("tt9100101", item.imdbId);
        assertEquals(2, Tmdb.cast(film, 2).size());
        assertEquals(2, Tmdb.recommendations(film, "movie").size());
        assertNull("no PNG, no logo", Tmdb.detail(Tmdb.detailJson(205, "tv"), "tv").logoPath);

        JSONObject show = Tmdb.detailJson(201, "tv");
        // A show's IMDb id comes from external_ids in the detail response, not from a top-level
        // field.
        assertEquals("tt9200201", Tmdb.detail(show, "tv").imdbId);
        List<Season> seasons = Tmdb.seasons(show);
        assertEquals(2, seasons.size());
        assertEquals(1, seasons.get(0).number);
        assertEquals(3, seasons.get(0).episodeCount);
        List<Episode> aired = Tmdb.episodes(201, 2);
        assertEquals(2, aired.size());
        assertEquals("Lantern Night", aired.get(1).name);
    }

    @Test
    public void httpErrorsThrow() throws Exception {
        try {
            // An id the server does not know answers 404, and Tmdb turns that into an
            // IllegalStateException that carries the status.
            Tmdb.detailJson(999, "movie");
            fail();
        } catch (IllegalStateException expected) {
            assertEquals("TMDB returned HTTP 404", expected.getMessage());
        }
    }
}
