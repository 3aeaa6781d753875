/*
 * Drives MainActivity end to end under Robolectric against the local TMDB stub server. It checks
 * that the Leanback launcher intent resolves to MainActivity, that Play starts the player and
 * records History, and that remote keys move between the rail, Home and the stack of kept pages.
 * It also checks that every R.java field with a resource matches the id resolved at runtime. Each
 * test builds its own activity and uses Ui.waitUntil to turn the main looper until rows loaded by
 * background work appear, because the screens fill asynchronously.
 */
package com.allenix.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.allenix.tv.Ui.saved;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;

import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.allenix.tv.player.PlayerActivity;
import com.allenix.tv.ui.NavRail;
import com.allenix.tv.ui.Theme;

import java.lang.reflect.Field;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Robolectric supplies the package manager that resolves the launcher intent and the main looper
 * that Ui advances by hand.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        // Ui.stub starts the server at most once per run and ignores a port already in use, so
        // calling it before every test costs little; the play test stops it and restarts it
        // itself.
        Ui.stub();
    }

    /** Job 1: the launcher starts MainActivity, which builds the shell and opens Home. */
    @Test
    public void launcherStartsTheShellOnHome() {
        // Limiting the intent to this package means resolveActivity can only answer with an
        // activity this app declares for the Leanback launcher category.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)
                .setPackage("com.allenix.tv");
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
        assertEquals(MainActivity.class.getName(), info.activityInfo.name);

        // setup() runs create, start and resume, so the shell and its rail exist before the labels
        // are checked.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Each label must match a shown view's text or content description exactly; passing the
        // label as the message names whichever one is missing.
        for (String label : new String[] {"Home", "Search", "Movies", "TV Shows", "My List", "History", "Profile"}) {
            assertNotNull(label, Ui.find(activity, label));
        }
        // The rail is built at once but the Home rows come from the server, so a row heading is
        // awaited rather than asserted.
        Ui.waitUntil(() -> Ui.find(activity, "Trending Movies") != null);
    }

    /** Job 9: Play records History; a show with no episode chosen plays its first aired one. */
    @Test
    public void playRecordsHistoryAndResolvesTheFirstEpisode() throws Exception {
        // Ui.home waits until Home has rows, so the hero's Play button is already shown.
        MainActivity activity = Ui.home();
        Ui.click(activity, "Play");
        // getNextStartedActivity consumes the intent, so later checks only see activities started
        // after this point.
        Intent film = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), film.getComponent().getClassName());
        assertEquals(101, new JSONObject(film.getStringExtra(PlayerActivity.EXTRA_ITEM)).getInt("id"));
        // history() is newest first, so index 0 is the title just played.
        assertEquals(101, activity.library().history().get(0).id);

        Ui.rail(activity, "TV Shows");
        Ui.waitUntil(() -> Ui.find(activity, "Sci-Fi and Fantasy") != null);
        // For a series, history is written as soon as Play is pressed, but the player starts only
        // after the episode is looked up, which is why the test waits before taking the intent.
        Ui.click(activity, "Play");
        assertEquals(201, activity.library().history().get(0).id);
        Ui.waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent show = shadowOf(activity).getNextStartedActivity();
        // With no episode chosen, season 1 episode 1 is used; the count of 3 and the name come
        // from that season's data on the server.
        assertEquals(1, show.getIntExtra(PlayerActivity.EXTRA_SEASON, 0));
        assertEquals(1, show.getIntExtra(PlayerActivity.EXTRA_EPISODE, 0));
        assertEquals(3, show.getIntExtra(PlayerActivity.EXTRA_EPISODE_COUNT, 0));
        assertEquals("The Bell", show.getStringExtra(PlayerActivity.EXTRA_EPISODE_NAME));

        // With the server stopped the episode lookup fails, so the error text must show and no
        // player may start.
        Ui.stubDown();
        try {
            Ui.click(activity, "Play");
            Ui.waitUntil(() -> Ui.find(activity, "Could not work out which episode to play.") != null);
            assertNull(shadowOf(activity).getNextStartedActivity());
        } finally {
            // finally restarts the server even if an assertion fails, so later tests still have
            // one to call.
            Ui.stub();
        }
    }

    /** Job 11: Back, Menu, Left at the edge, and the collection pages rebuilt on resume. */
    @Test
    public void navigation() throws Exception {
        // The controller is kept so this same activity can be paused and resumed near the end.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        Ui.waitUntil(() -> Ui.find(activity, "Highest Rated Series") != null);

        // Left from the hero's Play, at the left edge, opens the rail, which widens with labels.
        assertEquals("Play", ((TextView) activity.getWindow().getDecorView().findFocus()).getText().toString());
        // Focus starts on the hero's Play at the left edge, so DPAD_LEFT must move focus into the
        // rail rather than within the hero.
        Ui.key(activity, KeyEvent.KEYCODE_DPAD_LEFT);
        NavRail rail = (NavRail) Ui.find(activity.getWindow().getDecorView(), v -> v instanceof NavRail);
        assertTrue(rail.hasFocus());
        // The rail widens over time, so 300 ms of looper clock pass before the focused entry's
        // parent is measured at the open width and the labels are at full alpha.
        Ui.pass(300);
        assertEquals(Theme.dp(Theme.RAIL_OPEN), ((View) activity.getCurrentFocus().getParent()).getWidth());
        assertEquals(1f, ((View) Ui.find(rail, "TV Shows").getParent()).getAlpha(), 0f);
        Ui.rail(activity, "Search");
        // After Search opens, MENU returns focus to the rail's Search entry, and BACK then goes
        // back to Home, shown by its FEATURED text.
        Ui.key(activity, KeyEvent.KEYCODE_MENU);
        assertEquals("Search", activity.getCurrentFocus().getContentDescription());
        Ui.key(activity, KeyEvent.KEYCODE_BACK);
        Ui.waitUntil(() -> Ui.find(activity, "FEATURED") != null);

        // Back from details returns through the 6 pages kept.
        int[] ids = {101, 102, 103, 104, 105, 106, 107};
        // Seven detail pages open on top of Home; the wait accepts any of several texts because a
        // page may still be loading or may lack some sections.
        for (int id : ids) {
            activity.openDetails(saved(id, "movie", "?"));
            Ui.waitUntil(() -> Ui.find(activity, "More Like This") != null || Ui.find(activity, "Cast") != null
                    || Ui.find(activity, "Play") != null && Ui.find(activity, "FILM") != null);
        }
        // Five Backs walk from the page for 107 back to the page for 102; with only six pages
        // kept, the sixth Back must not reveal Home.
        for (int i = 0; i < 5; i++) Ui.key(activity, KeyEvent.KEYCODE_BACK);
        assertNotNull(Ui.find(activity, "Harbor of Small Hours"));
        Ui.key(activity, KeyEvent.KEYCODE_BACK);
        assertNull("Home fell off the stack", Ui.find(activity, "FEATURED"));

        // My List rebuilds on resume; Back on Home leaves.
        Ui.rail(activity, "My List");
        // The favourite is added while My List is shown; pausing and resuming must rebuild the
        // page so the new card appears.
        activity.library().toggleFavorite(saved(104, "movie", "Weekend at Velvet Lake"));
        controller.pause().resume();
        Ui.waitUntil(() -> Ui.card(activity, "Weekend at Velvet Lake") != null);
        // The first Back leaves My List; the second, on Home, finishes the activity.
        Ui.key(activity, KeyEvent.KEYCODE_BACK);
        Ui.key(activity, KeyEvent.KEYCODE_BACK);
        assertTrue(activity.isFinishing());
    }

    /** Every name of R.java that has a resource (unused ones have none) resolves to its id. */
    @Test
    public void resourcesHaveTheIdsOfRJava() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        int found = 0;
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field field : type.getDeclaredFields()) {
                // getIdentifier resolves a field by name and resource type, using the nested class
                // name such as string or drawable; it returns 0 when there is no such resource,
                // and those fields are skipped.
                int id = res.getIdentifier(field.getName(), type.getSimpleName(), "com.allenix.tv");
                if (id == 0) continue;
                assertEquals(field.getName(), field.getInt(null), id);
                found++;
            }
        }
        // The exact count stops the loop from passing with nothing checked, and it must change
        // whenever a resource is added or removed.
        assertEquals(30, found);
    }
}
