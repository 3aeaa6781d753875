/*
 * Checks the Home, Movies and TV Shows pages of MainActivity as a viewer sees them: which texts
 * appear, in what order, and what the backdrop does when a card takes focus. Library entries are
 * written before Ui.home starts the activity, so the library rails have content on the first load.
 * Texts are found through the Ui helpers, and Ui.waitUntil covers work that comes back from the
 * background.
 */
package com.allenix.tv.screens;

import static com.allenix.tv.Ui.assertInOrder;
import static com.allenix.tv.Ui.saved;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.ImageView;

import com.allenix.tv.MainActivity;
import com.allenix.tv.Ui;
import com.allenix.tv.data.Library;
import com.allenix.tv.ui.Hero;
import com.allenix.tv.ui.PosterCard;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BrowseScreenTest {

    /** Job 2: the hero shows the first title in full; library rails sit above the six TMDB rails. */
    @Test
    public void homeFeaturesTheFirstTitleAboveTheRails() throws Exception {
        // The test relies on the activity seeing these entries, so the library keeps them beyond
        // this instance.
        Library library = new Library(RuntimeEnvironment.getApplication());
        library.recordWatch(saved(203, "tv", "Kettle & Crumb"));
        library.toggleFavorite(saved(206, "tv", "Saltwater Kings"));
        MainActivity activity = Ui.home();

        Hero hero = (Hero) Ui.find(activity.getWindow().getDecorView(), v -> v instanceof Hero);
        ImageView logo = (ImageView) Ui.find(hero, v -> v instanceof ImageView);
        assertNull("the logo stands for the title", Ui.find(hero, "The Brass Lantern"));
        // The meta line joins type, year, runtime, rating and genres, with two spaces on each side
        // of a middle dot.
        for (String text : new String[] {"FEATURED", "Film  ·  2021  ·  2h 8m  ·  7.8  ·  Action  ·  Thriller",
                "A night watchman guards a harbour lamp that smugglers want dark.", "Play", "More Info", "My List"}) {
            assertNotNull(text, Ui.find(hero, text));
        }
        List<String> texts = Ui.texts(activity);
        // Continue Watching holds the watched show and My List holds the favourite, and both come
        // before the six TMDB rails.
        assertInOrder(texts, "Continue Watching", "Kettle & Crumb", "My List", "Saltwater Kings", "Trending Movies",
                "Trending Series", "Popular Movies", "Popular Series", "Highest Rated Films", "Highest Rated Series");
        assertNull("no poster, no card", Ui.card(activity, "Untitled Sketch"));

        // Art comes from the image host, and a focused card swaps the backdrop.
        View[] layers = {activity.backdrop().getChildAt(0), activity.backdrop().getChildAt(1)};
        Ui.waitUntil(() -> logo.getDrawable() != null && ((ImageView) layers[1]).getDrawable() != null);
        PosterCard card = (PosterCard) Ui.card(activity, "Harbor of Small Hours");
        card.requestFocus();
        // The waits let the focus change start the swap and let the fade finish before the alphas
        // are read.
        Ui.pass(400);
        Ui.waitUntil(() -> ((ImageView) layers[0]).getDrawable() != null);
        Ui.pass(500);
        assertEquals(1f, layers[0].getAlpha(), 0f);
        assertEquals(0f, layers[1].getAlpha(), 0f);
    }

    /** TMDB unreachable: the page says so instead of the rails. */
    @Test
    public void homeWithoutTmdbShowsNothingToShow() throws Exception {
        MainActivity activity = Ui.home();
        // Home is first built with TMDB reachable and then shown again with it down, so the
        // message replaces rails that had been on screen; the finally restores the server even
        // when an assertion fails.
        Ui.stubDown();
        try {
            activity.navigate("home");
            Ui.waitUntil(() -> Ui.find(activity, "Nothing to show") != null);
            assertNotNull(Ui.find(activity, "Could not reach TMDB. Check the connection and try again."));
            assertNull(Ui.find(activity, "Trending Movies"));
        } finally {
            Ui.stub();
        }
    }

    /** Job 3: Movies and TV Shows have their own six rails and no library rails. */
    @Test
    public void moviesAndShowsHaveTheirOwnRails() throws Exception {
        // A watched show exists, so its absence below shows that these pages leave out library
        // rails, not that they have nothing to put in them.
        new Library(RuntimeEnvironment.getApplication()).recordWatch(saved(203, "tv", "Kettle & Crumb"));
        MainActivity activity = Ui.home();
        Ui.click(activity, "Movies");
        // Each page is awaited by its last rail title, since the rails arrive from the background.
        Ui.waitUntil(() -> Ui.find(activity, "Comedy") != null);
        assertInOrder(Ui.texts(activity), "Trending", "In Cinemas", "Popular", "Top Rated", "Action", "Comedy");
        assertFalse(Ui.texts(activity).contains("Continue Watching"));

        Ui.click(activity, "TV Shows");
        Ui.waitUntil(() -> Ui.find(activity, "Sci-Fi and Fantasy") != null);
        assertInOrder(Ui.texts(activity), "Trending", "On The Air", "Popular", "Top Rated", "Drama", "Sci-Fi and Fantasy");
        assertFalse(Ui.texts(activity).containsAll(Arrays.asList("Continue Watching", "Comedy")));
    }
}
