/*
 * Checks the details page for a film and for a show: the order of its texts, how seasons and
 * episodes are filtered, key movement along the episode row, and the messages shown when TMDB
 * requests fail. Each test opens a title from Home, either through the hero's More Info or through
 * openDetails with a saved item. It then waits for a text that appears only once the page has
 * loaded.
 */
package com.allenix.tv.screens;

import static com.allenix.tv.Ui.assertInOrder;
import static com.allenix.tv.Ui.saved;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;

import com.allenix.tv.MainActivity;
import com.allenix.tv.Ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DetailsScreenTest {

    /** Job 5, a film: everything about it, its cast and more like it; opening it records History. */
    @Test
    public void filmDetails() throws Exception {
        MainActivity activity = Ui.home();
        Ui.click(activity, "More Info");
        Ui.waitUntil(() -> Ui.find(activity, "More Like This") != null);

        // The tagline comes before the overview, and the actions Play, Add to My List and Search
        // come before the cast and the recommendations.
        assertInOrder(Ui.texts(activity), "FILM", "Film  ·  2021  ·  2h 8m  ·  7.8  ·  Action  ·  Thriller",
                "Every light has a keeper.", "A night watchman guards a harbour lamp that smugglers want dark.",
                "Play", "Add to My List", "Search", "Cast", "Ines Harrow", "Mara Keel", "Tobias Wren",
                "More Like This", "Harbor of Small Hours", "Copper Skies");
        assertNull("the logo stands for the title", Ui.find(activity, "The Brass Lantern"));
        assertNull("no poster, no card", Ui.card(activity, "Untitled Sketch"));
        // Opening details records the title as the newest History entry: id 101 at index 0.
        assertEquals(101, activity.library().history().get(0).id);

        Ui.click(activity, "Search");
        assertNotNull(Ui.find(activity, "Find something"));
    }

    /** Job 5, a show: aired seasons as chips, the first season's aired episodes, another on selection. */
    @Test
    public void showSeasonsAndEpisodes() throws Exception {
        MainActivity activity = Ui.home();
        activity.openDetails(saved(201, "tv", "The Quiet Parish"));
        Ui.waitUntil(() -> Ui.find(activity, "Episodes") != null);

        // For a show the meta line carries S1 E1 where a film has its runtime, and Play names that
        // episode.
        assertInOrder(Ui.texts(activity), "SERIES", "Series  ·  2020  ·  S1 E1  ·  8.3  ·  Drama  ·  Mystery",
                "Play S1 E1", "Episodes", "Season 1", "Season 2", "E1", "The Bell", "E2", "Harvest", "E3", "The Register",
                "Cast", "Ines Harrow", "More Like This");
        assertNull("specials are dropped", Ui.find(activity, "Season 0"));
        assertNull("empty seasons are dropped", Ui.find(activity, "Season 3"));
        // Down twice reaches the episode row and right twice reaches its third episode, whose
        // right edge must lie inside the window, so the row scrolls to show a focused card in
        // full.
        for (int key : new int[] {KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN,
                KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT}) Ui.key(activity, key);
        View last = activity.getCurrentFocus();
        int[] at = new int[2];
        last.getLocationInWindow(at);
        assertTrue("the last episode scrolls fully on screen",
                String.valueOf(last.getContentDescription()).startsWith("Episode 3")
                && at[0] + last.getWidth() <= activity.getWindow().getDecorView().getWidth());

        // Choosing Season 2 replaces the episode row and the Play label; the wait is on Return,
        // one of that season's episodes.
        Ui.click(activity, "Season 2");
        Ui.waitUntil(() -> Ui.find(activity, "Return") != null);
        assertNotNull("an undated episode stays", Ui.find(activity, "Lantern Night"));
        assertNull("an unaired one goes", Ui.find(activity, "The Last Hymn"));
        assertNull(Ui.find(activity, "The Bell"));
        assertNotNull(Ui.find(activity, "Play S2 E1"));
    }

    /** A title or a season that can't be loaded says so; a season with nothing aired says that. */
    @Test
    public void loadErrorsAndUnairedSeasons() throws Exception {
        MainActivity activity = Ui.home();
        // Id 999 fails with HTTP 404, and the page shows both a general message and the status.
        activity.openDetails(saved(999, "movie", "Missing"));
        Ui.waitUntil(() -> Ui.find(activity, "Could not load this title.") != null);
        assertNotNull(Ui.find(activity, "TMDB returned HTTP 404"));

        activity.openDetails(saved(205, "tv", "The Clockmaker's Ward"));
        Ui.waitUntil(() -> Ui.find(activity, "Admission") != null);
        // With TMDB down, a season change fails with its own message and the season 1 episodes
        // stay on screen.
        Ui.stubDown();
        try {
            Ui.click(activity, "Season 2");
            Ui.waitUntil(() -> Ui.find(activity, "Could not load that season.") != null);
            assertNotNull("the season shown stays", Ui.find(activity, "Admission"));
        } finally {
            Ui.stub();
        }
        // A failed season load does not block a retry: with TMDB back, the same click loads season
        // 2, which has nothing aired and says so.
        Ui.click(activity, "Season 2");
        Ui.waitUntil(() -> Ui.find(activity, "Nothing aired yet") != null);
    }
}
