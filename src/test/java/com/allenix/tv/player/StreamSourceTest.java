/*
 * Checks the list of playback sources built for a saved title and the URL templates behind each
 * source. urls expands every source from forItem for one title and episode, so the order of the
 * list is asserted along with each address.
 */
package com.allenix.tv.player;

import static com.allenix.tv.Ui.saved;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.allenix.tv.BuildConfig;
import com.allenix.tv.data.MediaItem;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StreamSourceTest {

    /**
     * Season and episode are passed even for a film; the film addresses below show that they go
     * unused there.
     */
    private static List<String> urls(MediaItem item, int season, int episode) {
        List<String> urls = new ArrayList<>();
        for (StreamSource source : StreamSource.forItem(item)) urls.add(source.url(item, season, episode));
        return urls;
    }

    /** With the stand-in settings: the direct source first, then the four built-in embeds. */
    @Test
    public void directSourceFirstThenTheEmbeds() throws Exception {
        // The direct source's address is built on TMDB_API_BASE with "/3" taken out, so the
        // expected prefix is derived the same way.
        String stub = BuildConfig.TMDB_API_BASE.replace("/3", "");
        assertEquals(List.of(stub + "/stream/movie/101.m3u8", "https://vidnest.fun/movie/101",
                "https://www.vidking.net/embed/movie/101?color=e9b949&nextEpisode=true&episodeSelector=false",
                "https://vidsrc-embed.ru/embed/movie?tmdb=101&autoplay=1", "https://vidfast.vc/movie/101"),
                urls(saved(101, "movie", "F"), 1, 1));
        assertEquals(List.of(stub + "/stream/tv/201/2/5.m3u8", "https://vidnest.fun/tv/201/2/5",
                "https://www.vidking.net/embed/tv/201/2/5?color=e9b949&nextEpisode=true&episodeSelector=false",
                "https://vidsrc-embed.ru/embed/tv?tmdb=201&season=2&episode=5&autoplay=1", "https://vidfast.vc/tv/201/2/5"),
                urls(saved(201, "tv", "S"), 2, 5));
        assertEquals(StreamSource.Kind.DIRECT, StreamSource.forItem(saved(101, "movie", "F")).get(0).kind);
    }

    @Test
    public void templatesFillEveryPlaceholder() throws Exception {
        MediaItem show = saved(201, "tv", "S");
        // The template has spaces around it and no show template, and it uses every placeholder:
        // the expected result has the spaces trimmed, the TMDB type and id in {type}, {id} and
        // {tmdbId}, an empty {imdbId} while the item has none, and the numbers in both {s}/{e} and
        // {season}/{episode}.
        StreamSource filmOnly = new StreamSource("x", "X", StreamSource.Kind.EMBED,
                " https://www.host.example/{type}/{id}-{tmdbId}/{imdbId}/{s}x{e}/{season}-{episode} ", "");
        assertEquals("a show falls back to the film template", "https://www.host.example/tv/201-201//3x4/3-4",
                filmOnly.url(show, 3, 4));
        // Once the item has an IMDb id, the same slot fills with it.
        show.imdbId = "tt7";
        assertEquals("https://www.host.example/tv/201-201/tt7/1x2/1-2", filmOnly.url(show, 1, 2));
        // host gives only the host name of the filled address, with no scheme or path.
        assertEquals("www.host.example", filmOnly.host(show, 1, 2));
        // With one template empty and the other null, the source does not support the show, and
        // host returns an empty string rather than failing.
        StreamSource none = new StreamSource("n", "N", StreamSource.Kind.EMBED, "", null);
        assertFalse(none.supports(show));
        assertEquals("", none.host(show, 1, 1));
    }
}
