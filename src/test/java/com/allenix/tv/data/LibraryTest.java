/*
 * Exercises Library's saved favourites, watch history and resume points. Each library() call
 * builds a new Library over the Robolectric application, so a second instance checks what was
 * written to storage rather than only the lists in memory.
 */
package com.allenix.tv.data;

import static com.allenix.tv.Ui.saved;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    private Library library() {
        return new Library(RuntimeEnvironment.getApplication());
    }

    @Test
    public void favoritesToggleNewestFirstAndDropEveryCopy() throws Exception {
        Library library = library();
        MediaItem film = saved(7, "movie", "Film");
        MediaItem show = saved(7, "tv", "Show");
        assertTrue(library.toggleFavorite(film));
        // A title is identified by id and type together, so id 7 as a show is a separate
        // favourite, and it goes to the front of the list.
        assertTrue("same id, other kind: another title", library.toggleFavorite(show));
        assertEquals("tv", library.favorites().get(0).type);
        // An extra movie copy of id 7 is added through favorites(); the next toggle of the film
        // must report removal and leave only the show.
        library.favorites().add(saved(7, "movie", "Film again"));

        assertFalse(library.toggleFavorite(film));
        assertEquals(1, library.favorites().size());
        Library reopened = library();
        assertTrue(reopened.isFavorite(show));
        assertFalse(reopened.isFavorite(film));
    }

    @Test
    public void historyKeepsOneEntryATitleNewestFirstUpToForty() throws Exception {
        Library library = library();
        // Ids 0 to 44 are recorded, then 10 again. Id 10 moves to the front instead of being
        // duplicated and 44 follows it. The cap of 40 had already dropped ids 0 to 4, so the last
        // entry kept is 5.
        for (int id = 0; id < 45; id++) library.recordWatch(saved(id, "movie", "T" + id));
        library.recordWatch(saved(10, "movie", "T10"));

        Library reopened = library();
        assertEquals(40, reopened.history().size());
        assertEquals(10, reopened.history().get(0).id);
        assertEquals(44, reopened.history().get(1).id);
        assertEquals(5, reopened.history().get(39).id);
        assertEquals(1, reopened.history().stream().filter(m -> m.id == 10).count());
    }

    @Test
    public void resumePointsKeepOnlyMeaningfulPositions() throws Exception {
        Library library = library();
        MediaItem film = saved(1, "movie", "Film");
        // Positions and lengths are in milliseconds; 14,999 falls just under the 15 second
        // minimum.
        long hour = 3_600_000;
        library.saveResume(film, 1, 1, 14_999, hour);
        assertEquals("under 15 s is not kept", 0, library.resumeOf(film, 1, 1));
        library.saveResume(film, 1, 1, 60_000, hour);
        // A 10 s save is under the minimum and is ignored, so the 60 s point stays. Reading it
        // back with season 9 episode 9 shows that a film's point does not depend on season or
        // episode.
        library.saveResume(film, 1, 1, 10_000, hour);
        assertEquals("a short watch leaves the earlier point", 60_000, library.resumeOf(film, 9, 9));
        // Leaving 119 s before the end of an hour clears the point; the same position with length
        // 0 is kept, because no end is known.
        library.saveResume(film, 1, 1, hour - 119_000, hour);
        assertEquals("near the end clears it", 0, library.resumeOf(film, 1, 1));
        library.saveResume(film, 1, 1, hour - 119_000, 0);
        assertEquals("an unknown length never ends", hour - 119_000, library.resumeOf(film, 1, 1));

        // A show's points are kept per season and episode, so S2E6 has none even though S2E5 does.
        MediaItem show = saved(1, "tv", "Show");
        library.saveResume(show, 2, 5, 30_000, hour);
        assertEquals(30_000, library.resumeOf(show, 2, 5));
        assertEquals(0, library.resumeOf(show, 2, 6));
    }
}
