/*
 * Checks search through the on-screen keyboard. Each key is a view clicked by its label, the query
 * runs 420 ms after the last edit, and the results replace the Trending now list. Ui.pass moves
 * looper time, and Thread.sleep is used where an answer from the background has to come back.
 */
package com.allenix.tv.screens;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.os.Handler;
import android.os.Looper;

import com.allenix.tv.MainActivity;
import com.allenix.tv.Ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchScreenTest {

    /**
     * Splits the text into single characters and clicks the key with that label, pressing the
     * Space key for a space.
     */
    private static void type(MainActivity activity, String keys) {
        for (String key : keys.split("")) Ui.click(activity, key.equals(" ") ? "Space" : key);
    }

    /** Job 4: keys edit the query; 420 ms after the last edit the multi search runs, people dropped. */
    @Test
    public void keysSearchAfterAPause() throws Exception {
        MainActivity activity = Ui.home();
        Ui.click(activity, "Search");
        Ui.waitUntil(() -> Ui.card(activity, "The Quiet Parish") != null);
        assertNotNull(Ui.find(activity, "Trending now"));

        // HARBOR 2 with two deletes leaves HARBOR, since the second delete removes the space.
        type(activity, "HARBOR 2");
        Ui.click(activity, "Delete");
        Ui.click(activity, "Delete");
        assertNotNull(Ui.find(activity, "HARBOR"));
        // At 400 ms after the last Delete the trending list is still up; 20 ms more reaches 420
        // and the search runs.
        Ui.pass(400);
        assertNotNull("not yet", Ui.find(activity, "Trending now"));
        Ui.pass(20);
        Ui.waitUntil(() -> Ui.card(activity, "The Quiet Parish") == null);
        assertNotNull(Ui.find(activity, "Results for “HARBOR”"));
        assertNotNull(Ui.card(activity, "Harbor of Small Hours"));
        assertNull("people are dropped", Ui.find(activity, "Harbor Vance"));

        // Any key restarts the 420 ms wait; HARBORX matches nothing, and the earlier results are
        // cleared.
        type(activity, "X");
        Ui.pass(420);
        Ui.waitUntil(() -> Ui.find(activity, "No matches for “HARBORX”") != null);
        assertNull(Ui.card(activity, "Harbor of Small Hours"));

        // Clear empties the query and brings back the trending titles.
        Ui.click(activity, "Clear");
        assertNotNull(Ui.find(activity, "Trending now"));
        Ui.waitUntil(() -> Ui.card(activity, "The Quiet Parish") != null);
    }

    /** An answer for a query that has since changed is dropped; a failed search says so. */
    @Test
    public void staleAnswersAreDroppedAndFailuresReported() throws Exception {
        MainActivity activity = Ui.home();
        Ui.click(activity, "Search");
        Ui.waitUntil(() -> Ui.card(activity, "The Quiet Parish") != null);
        type(activity, "LOW");
        // Q is pressed right after the search for LOW starts, before its answer can come back.
        new Handler(Looper.getMainLooper()).postDelayed(() -> Ui.find(activity, "Q").performClick(), 420);
        Ui.pass(420);
        // The sleep gives LOW's answer time to come back; the query is LOWQ by then and its own
        // search is not due until 840 ms, so trending titles must still be on screen.
        Thread.sleep(1500);
        Ui.pass(100);
        assertNotNull("the answer for LOW is not shown", Ui.card(activity, "The Quiet Parish"));

        Ui.stubDown();
        try {
            // Another 420 ms lets the LOWQ search run while TMDB is down; the heading still names
            // LOWQ beside the failure message.
            Ui.pass(420);
            Ui.waitUntil(() -> Ui.find(activity, "Search failed. Try again.") != null);
            assertNotNull(Ui.find(activity, "Results for “LOWQ”"));
        } finally {
            Ui.stub();
        }
    }
}
