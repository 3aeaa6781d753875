/*
 * Checks the My List, History and Profile pages and the My List toggles on the hero and the
 * details page. Tests drive MainActivity through the Ui helpers: clicking by text, opening pages
 * by name with Ui.rail, and pressing keys, then reading the texts on screen. A second activity,
 * built with Robolectric, checks that saved state outlives the first one.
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
import com.allenix.tv.data.Library;
import com.allenix.tv.ui.Hero;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CollectionScreenTest {

    /** Job 6: My List toggles from the hero and from details, lasts across restarts, and has its page. */
    @Test
    public void myListTogglesAndLasts() throws Exception {
        MainActivity activity = Ui.home();
        View hero = Ui.find(activity.getWindow().getDecorView(), v -> v instanceof Hero);
        // The hero's button changes its label to In My List, and a confirmation text appears.
        Ui.find(hero, "My List").performClick();
        assertNotNull(Ui.find(hero, "In My List"));
        assertNotNull(Ui.find(activity, "Added to My List"));

        Ui.click(activity, "More Info");
        Ui.waitUntil(() -> Ui.find(activity, "Cast") != null);
        // The details page shows the same title as In My List, so the hero and details read one
        // saved state; two clicks remove it and add it back, leaving it saved for the restart.
        Ui.click(activity, "In My List");
        assertNotNull(Ui.find(activity, "Add to My List"));
        assertNotNull(Ui.find(activity, "Removed from My List"));
        Ui.click(activity, "Add to My List");
        assertNotNull(Ui.find(activity, "In My List"));

        // A fresh MainActivity reads the saved list back. Moving down from the top of its My List
        // page puts focus on the card for The Brass Lantern, which must have a real width, and the
        // centre key opens its details.
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class).setup().get();
        Ui.rail(restarted, "My List");
        Ui.key(restarted, KeyEvent.KEYCODE_DPAD_DOWN);
        View card = restarted.getCurrentFocus();
        assertEquals(Ui.card(restarted, "The Brass Lantern"), card);
        assertTrue("the card is laid out", card.getWidth() > 0);
        Ui.key(restarted, KeyEvent.KEYCODE_DPAD_CENTER);
        Ui.waitUntil(() -> Ui.find(restarted, "Cast") != null);
    }

    /** Job 6: an empty My List says so and leads back Home. */
    @Test
    public void emptyListLeadsHome() throws Exception {
        MainActivity activity = Ui.home();
        Ui.rail(activity, "My List");
        assertNotNull(Ui.find(activity, "Nothing saved yet. Open a title and choose Add to My List."));
        // Browse titles is the empty page's way out; it leads to Home, recognised by its Trending
        // Movies rail.
        Ui.click(activity, "Browse titles");
        Ui.waitUntil(() -> Ui.find(activity, "Trending Movies") != null);
    }

    /** Job 7: History lists each opened title once, newest first; empty, it says so. */
    @Test
    public void historyNewestFirst() throws Exception {
        MainActivity activity = Ui.home();
        Ui.rail(activity, "History");
        assertNotNull(Ui.find(activity, "Your watch history will build up as you play titles."));

        // Opening 105, 102 and then 105 again must leave two entries with 105 first, so a reopened
        // title moves to the front instead of being listed twice.
        for (int id : new int[] {105, 102, 105}) {
            activity.openDetails(saved(id, "movie", "?"));
            // Waits for More Like This, the last part of the details page, so each page has
            // finished loading before the next title opens.
            Ui.waitUntil(() -> Ui.find(activity, "More Like This") != null);
        }
        Ui.rail(activity, "History");
        assertInOrder(Ui.texts(activity), "The Lighthouse Accord", "Harbor of Small Hours");
        assertEquals(2, activity.library().history().size());
    }

    /** Job 8: Profile counts the list and the history and says what is watched mostly. */
    @Test
    public void profileSumsUpTheLibrary() throws Exception {
        MainActivity activity = Ui.home();
        Ui.rail(activity, "Profile");
        // With an empty library both counts read 0, the kind watched most reads Nothing yet, and a
        // prompt to play something is shown.
        assertInOrder(Ui.texts(activity), "0", "IN MY LIST", "0", "TITLES OPENED", "Nothing yet", "MOSTLY WATCHES",
                "Play something and this page starts filling in.");

        Library library = activity.library();
        // One show and one film watched make a tie.
        library.recordWatch(saved(203, "tv", "Kettle & Crumb"));
        library.recordWatch(saved(104, "movie", "Weekend at Velvet Lake"));
        Ui.rail(activity, "Profile");
        assertTrue("a tie reads Films", Ui.texts(activity).contains("Films"));

        // A second show makes Series the majority, with three titles opened and one favourite; the
        // prompt gives way to a Pick Up Where You Left Off section led by the last watched show
        // and a From My List section holding the favourite.
        library.recordWatch(saved(206, "tv", "Saltwater Kings"));
        library.toggleFavorite(saved(104, "movie", "Weekend at Velvet Lake"));
        Ui.rail(activity, "Profile");
        assertInOrder(Ui.texts(activity), "1", "IN MY LIST", "3", "TITLES OPENED", "Series", "MOSTLY WATCHES",
                "Pick Up Where You Left Off", "Saltwater Kings", "From My List", "Weekend at Velvet Lake");
        assertNull(Ui.find(activity, "Play something and this page starts filling in."));
    }
}
