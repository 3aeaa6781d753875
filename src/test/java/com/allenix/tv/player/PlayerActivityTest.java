/*
 * Drives PlayerActivity, started from intents built by intentFor, against the stub server. It
 * checks the title and source list, the switch from a hidden embed page to native playback or to
 * the shown page, failure messages, transport keys, next episodes and resume points. Playback runs
 * on ExoPlayer's own thread, so the helpers mix real sleeps with moving the main looper's clock.
 * Progress is read from the "position  /  length" clock text, which is found even while the
 * controls are hidden.
 */
package com.allenix.tv.player;

import static com.allenix.tv.Ui.assertInOrder;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.allenix.tv.MainActivity;
import com.allenix.tv.Ui;
import com.allenix.tv.data.Library;
import com.allenix.tv.data.MediaItem;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

    /**
     * Both titles are built through fromSaved, as the library stores them; ids 101 and 201 exist
     * on the server, so their streams and seasons load.
     */
    private static final MediaItem FILM = item("{\"id\":101,\"type\":\"movie\",\"title\":\"The Brass Lantern\","
            + "\"releaseDate\":\"2021-05-14\",\"rating\":7.8}");
    private static final MediaItem SHOW = item("{\"id\":201,\"type\":\"tv\",\"title\":\"The Quiet Parish\"}");

    /**
     * fromSaved can throw a checked exception, which a static field initializer cannot pass on, so
     * it is rethrown as an AssertionError.
     */
    private static MediaItem item(String json) {
        try {
            return MediaItem.fromSaved(new JSONObject(json));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Before
    public void setUp() throws Exception {
        Ui.stub();
    }

    /**
     * The extras are season, episode, episode count and episode name; setup() takes the activity
     * to resumed, so loading starts at once.
     */
    static ActivityController<PlayerActivity> watch(MediaItem item, int season, int episode, int count, String name) {
        return Robolectric.buildActivity(PlayerActivity.class,
                PlayerActivity.intentFor(RuntimeEnvironment.getApplication(), item, season, episode, count, name)).setup();
    }

    /** The clock's text, shown or not. */
    static String clock(PlayerActivity activity) {
        // any() is used instead of find() because the controls may be hidden while the clock keeps
        // updating.
        return ((TextView) Ui.any(activity.getWindow().getDecorView(),
                v -> v instanceof TextView && ((TextView) v).getText().toString().contains("  /  "))).getText().toString();
    }

    /** The clock's position in seconds. */
    static int position(PlayerActivity activity) {
        int seconds = 0;
        // The clock text is split into h:mm:ss or m:ss parts and folded in base 60, so "1:02:03"
        // gives 1, then 62, then 3723 seconds.
        for (String part : clock(activity).split("  /  ")[0].split(":")) seconds = seconds * 60 + Integer.parseInt(part);
        return seconds;
    }

    /** Lets ExoPlayer's thread report what it did. */
    static void settle() {
        try {
            // The real sleep gives ExoPlayer's thread time to post its updates, and the 10 ms pass
            // lets the main looper handle them.
            Thread.sleep(200);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        Ui.pass(10);
    }

    static void waitForLength(PlayerActivity activity, String length) {
        // Matching the end of the text waits until the media length is known, since the length is
        // what follows the slash.
        Ui.waitUntil(() -> clock(activity).endsWith("/  " + length));
    }

    /** Job 9: the watch screen names the title, lists its sources, and plays the direct one natively. */
    @Test
    public void directSourcePlaysNatively() {
        PlayerActivity activity = watch(FILM, 1, 1, 0, null).get();
        // assertInOrder only needs these texts to appear in this order among all shown texts;
        // other texts may come between them.
        assertInOrder(Ui.texts(activity), "AlleNix", "Ad-free", "Sources", "NOW PLAYING", "The Brass Lantern",
                "Film  ·  2021  ·  7.8");
        waitForLength(activity, "2:08:00");
        Ui.pass(10_000);
        // ExoPlayer's own thread reports the position; it catches up with the host's clock.
        Ui.waitUntil(() -> position(activity) >= 5);

        // The first key press brings back the hidden controls, so the Sources button can be found.
        Ui.key(activity, KeyEvent.KEYCODE_DPAD_UP);
        Ui.click(activity, "Sources");
        assertInOrder(Ui.texts(activity), "Play from", "AlleNix  ·  Native, ad-free", "VidNest  ·  Ads blocked",
                "VidKing  ·  Ads blocked", "VidSrc  ·  Ads blocked", "VidFast  ·  Ads blocked");
        // With the sheet open, Back closes only the sheet and the activity keeps running.
        Ui.key(activity, KeyEvent.KEYCODE_BACK);
        assertNull("Back closes the sheet first", Ui.find(activity, "Play from"));
        assertFalse(activity.isFinishing());
    }

    /** Job 9: an embed's hidden page hands its stream to ExoPlayer; without one, the page itself shows. */
    @Test
    public void embedsCatchTheStreamOrShowThePage() throws Exception {
        PlayerActivity activity = watch(FILM, 1, 1, 0, null).get();
        Ui.click(activity, "Sources");
        Ui.click(activity, "VidNest  ·  Ads blocked");
        // Choosing an embed source loads its page in an invisible WebView while a waiting message
        // shows.
        assertNotNull(Ui.find(activity, "Finding a stream…"));
        WebView hidden = (WebView) Ui.any(activity.getWindow().getDecorView(), v -> v instanceof WebView);
        assertEquals(View.INVISIBLE, hidden.getVisibility());
        assertEquals("https://vidnest.fun/movie/101", shadowOf(hidden).getLastLoadedUrl());
        // The stream URL uses the same base as the TMDB server, so the stub serves the media.
        String stream = Uri.parse(com.allenix.tv.BuildConfig.TMDB_API_BASE).buildUpon()
                .path("/stream/movie/101.m3u8").build().toString();
        // shouldInterceptRequest is called by hand with the page's request for the .m3u8 stream;
        // the activity then plays it natively, and the WebView is removed.
        shadowOf(hidden).getWebViewClient().shouldInterceptRequest(hidden, request(stream));
        waitForLength(activity, "2:08:00");
        Ui.key(activity, KeyEvent.KEYCODE_DPAD_UP);
        assertNotNull(Ui.find(activity, "VidNest"));
        assertNull(Ui.any(activity.getWindow().getDecorView(), v -> v instanceof WebView));

        Ui.click(activity, "Sources");
        Ui.click(activity, "VidKing  ·  Ads blocked");
        // 22 s of looper clock pass with no stream intercepted, after which the page itself is
        // shown along with the filtering note.
        Ui.pass(22_000);
        Ui.key(activity, KeyEvent.KEYCODE_DPAD_UP);
        assertNotNull(Ui.find(activity, "Ads filtered"));
        assertNotNull(Ui.find(activity, "Could not lift the stream out of this source, so its own player is showing. "
                + "Ads are filtered, but open Sources to try another."));
        WebView page = (WebView) Ui.find(activity.getWindow().getDecorView(), v -> v instanceof WebView);
        // The embed URL's query options are part of the exact string the test expects.
        assertEquals("https://www.vidking.net/embed/movie/101?color=e9b949&nextEpisode=true&episodeSelector=false",
                shadowOf(page).getLastLoadedUrl());
        WebViewClient client = shadowOf(page).getWebViewClient();
        assertTrue("held to the provider", client.shouldOverrideUrlLoading(page, "https://elsewhere.example/win"));
        assertFalse(client.shouldOverrideUrlLoading(page, "https://vidking.net/embed/movie/102"));
    }

    /**
     * A minimal WebResourceRequest: a sub-frame GET with no gesture or redirect, carrying a
     * Referer from the embed's site.
     */
    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of("Referer", "https://vidnest.fun/"); }
        };
    }

    /** Job 9: a stream that fails says so; a screen opened without a title closes cleanly. */
    @Test
    public void failedSourceSaysSo() {
        // Id 999 is unknown to the server, which answers 404, as TmdbTest shows, so the source
        // fails and the message appears.
        PlayerActivity activity = watch(item("{\"id\":999,\"type\":\"movie\",\"title\":\"Missing\"}"), 1, 1, 0, null).get();
        Ui.waitUntil(() -> Ui.find(activity, "That source failed. Open Sources to pick another.") != null);

        // create() with no intent extras must already call finish; destroy releases the
        // controller's activity.
        ActivityController<PlayerActivity> untitled = Robolectric.buildActivity(PlayerActivity.class).create();
        assertTrue("no title, no screen", untitled.get().isFinishing());
        untitled.destroy();
    }

    /** Job 10: pause and play, skips and seeking, the controls hiding and the first key showing them. */
    @Test
    public void transportControls() {
        PlayerActivity activity = watch(FILM, 1, 1, 0, null).get();
        waitForLength(activity, "2:08:00");
        Ui.pass(20_000);
        Ui.waitUntil(() -> position(activity) >= 15);
        // MEDIA_PLAY while already playing must not pause, so the Pause button is still there to
        // click.
        Ui.key(activity, KeyEvent.KEYCODE_MEDIA_PLAY);
        Ui.click(activity, "Pause");
        settle();
        int paused = position(activity);
        Ui.pass(3_000);
        settle();
        // Passing 3 s of looper clock while paused must leave the second count unchanged.
        assertEquals(paused, position(activity));
        Ui.key(activity, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertNotNull(Ui.find(activity, "Pause"));

        int at = position(activity);
        // Fast forward and DPAD_RIGHT each skip 10 s; the delta of 1 allows for the clock moving
        // while playing.
        Ui.key(activity, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        assertEquals(at + 10, position(activity), 1);
        Ui.key(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(at + 20, position(activity), 1);
        // The back button, rewind and three DPAD_LEFT presses are five 10 s steps from at+20,
        // ending 30 s below at; the assertion expects the position to be clamped at 0.
        Ui.click(activity, "Back 10 seconds");
        Ui.key(activity, KeyEvent.KEYCODE_MEDIA_REWIND);
        Ui.key(activity, KeyEvent.KEYCODE_DPAD_LEFT);
        Ui.key(activity, KeyEvent.KEYCODE_DPAD_LEFT);
        Ui.key(activity, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals("never before the start", 0, position(activity), 1);

        // 4.6 s without a key lets the controls hide; the next DPAD_RIGHT only reveals them, so
        // the position must stay below a 10 s skip from 0.
        Ui.pass(4_600);
        assertNull("controls hide", Ui.find(activity, "Pause"));
        Ui.key(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertNotNull(Ui.find(activity, "Pause"));
        assertTrue("the first key only shows them", position(activity) < 9);
    }

    /** Job 10: Next Episode by button, by the media key and at an episode's end; the last one's end closes. */
    @Test
    public void nextEpisodes() {
        // Season 1 episode 1 of a three-episode season, named The Bell, shows as one line.
        PlayerActivity activity = watch(SHOW, 1, 1, 3, "The Bell").get();
        assertNotNull(Ui.find(activity, "Season 1  ·  Episode 1  ·  The Bell"));
        Ui.click(activity, "Next Episode");
        // Episode 2 has no known name, so its line has no name part.
        assertNotNull(Ui.find(activity, "Season 1  ·  Episode 2"));
        waitForLength(activity, "47:00");
        // Passing the full 47 minutes ends episode 2, and playback moves on by itself to episode
        // 3; as the last of three, episode 3 hides its Next Episode button.
        Ui.pass(47 * 60_000);
        Ui.waitUntil(() -> Ui.any(activity.getWindow().getDecorView(),
                v -> v instanceof TextView && "Season 1  ·  Episode 3".contentEquals(((TextView) v).getText())) != null);
        assertEquals(View.GONE, Ui.any(activity.getWindow().getDecorView(),
                v -> v instanceof TextView && "Next Episode".contentEquals(((TextView) v).getText())).getVisibility());
        // MEDIA_NEXT on the last episode stays put, since episode 3's 50 minute length still
        // loads; the end of that episode finishes the activity.
        Ui.key(activity, KeyEvent.KEYCODE_MEDIA_NEXT);
        waitForLength(activity, "50:00");
        Ui.pass(50 * 60_000);
        Ui.waitUntil(activity::isFinishing);

        // Started at episode 2 with no name, MEDIA_NEXT goes straight to episode 3.
        PlayerActivity second = watch(SHOW, 1, 2, 3, null).get();
        Ui.key(second, KeyEvent.KEYCODE_MEDIA_NEXT);
        assertNotNull(Ui.find(second, "Season 1  ·  Episode 3"));
    }

    /** Job 10: leaving saves the position, the next start resumes from it, and details then say Resume. */
    @Test
    public void resumePoints() throws Exception {
        ActivityController<PlayerActivity> controller = watch(FILM, 1, 1, 0, null);
        waitForLength(controller.get(), "2:08:00");
        Ui.pass(40_000);
        Ui.waitUntil(() -> position(controller.get()) >= 30);
        // Pausing, stopping and destroying in this order lets the activity save its position; a
        // fresh Library reads it back and expects at least 15 s, the minimum LibraryTest shows is
        // kept.
        controller.pause().stop().destroy();
        long saved = new Library(RuntimeEnvironment.getApplication()).resumeOf(FILM, 1, 1);
        assertTrue(String.valueOf(saved), saved >= 15_000);

        PlayerActivity again = watch(FILM, 1, 1, 0, null).get();
        // The saved milliseconds are shown as m:ss; for example, 31,000 gives 0:31.
        assertNotNull(Ui.find(again, "Resuming from " + String.format("%d:%02d", saved / 60_000, saved / 1000 % 60)));
        MainActivity main = Ui.home();
        // Home's hero is this same film, since Play there starts 101, so its details must offer
        // Resume once the point exists.
        Ui.click(main, "More Info");
        Ui.waitUntil(() -> Ui.find(main, "Resume") != null);
    }
}
