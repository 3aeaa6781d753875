/*
 * Checks how StreamCatcher picks a playable address out of the requests a WebView makes while an
 * embed page loads. Each test starts the catcher on one page, takes the WebViewClient it installed
 * on its WebView, and feeds request addresses through shouldInterceptRequest. The callback writes
 * each outcome into outcomes as a string, so the assertions compare the exact sequence of
 * resolutions and failures. Ui.pass moves main-looper time, except where a test notes that the
 * wall clock is what matters.
 */
package com.allenix.tv.player;

import static com.allenix.tv.player.PlayerActivityTest.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.allenix.tv.Ui;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StreamCatcherTest {

    /**
     * Each resolution is written as address, headers map and whether a user agent was set, so one
     * string pins all three; a failure is written as failed.
     */
    private final List<String> outcomes = new ArrayList<>();
    private final StreamCatcher catcher = new StreamCatcher(RuntimeEnvironment.getApplication(), new StreamCatcher.Callback() {
        @Override public void onResolved(StreamCatcher.Resolved resolved) {
            outcomes.add(resolved.url + " " + resolved.headers + " " + (resolved.userAgent != null));
        }

        @Override public void onFailed() {
            outcomes.add("failed");
        }
    });

    /**
     * Starts the catcher on a film page, then reads back through the Robolectric shadow the client
     * it put on its WebView.
     */
    private WebViewClient client() {
        catcher.start("https://vidnest.fun/movie/101");
        return shadowOf((WebView) catcher.view()).getWebViewClient();
    }

    /**
     * Feeds one request and lets 1 ms of looper time run, so any result posted to the main thread
     * reaches the callback before the next assertion.
     */
    private void load(WebViewClient client, String url) {
        client.shouldInterceptRequest((WebView) catcher.view(), request(url));
        Ui.pass(1);
    }

    @Test
    public void manifestsAtOnceFilesAfterTheGraceSegmentsNever() {
        WebViewClient client = client();
        load(client, "https://cdn.example/seg-1.ts");
        load(client, "https://cdn.example/seg-1.ts?token=1");
        load(client, "https://cdn.example/film.mp4");
        assertEquals(List.of(), outcomes);
        load(client, "https://cdn.example/hls/index.m3u8?t=1");
        load(client, "https://cdn.example/other.mpd");
        assertEquals("once only", List.of("https://cdn.example/hls/index.m3u8?t=1 {Referer=https://vidnest.fun/} true"),
                outcomes);
    }

    @Test
    public void progressiveFilesAfterSixSecondsAndAdsBlocked() throws Exception {
        WebViewClient client = client();
        assertNotNull("an ad gets an empty answer", client.shouldInterceptRequest((WebView) catcher.view(),
                request("https://ads.doubleclick.net/x.js")));
        assertNull(client.shouldInterceptRequest((WebView) catcher.view(), request("https://vidnest.fun/app.js")));
        // The grace follows the wall clock, which the host's looper time does not move.
        Thread.sleep(6_100);
        load(client, "https://cdn.example/film.MKV");
        assertEquals(1, outcomes.size());
    }

    @Test
    public void anEarlyFileIsTakenWhenTheGraceEnds() {
        // An .mp4 seen before the grace ends is kept: nothing has been reported at 5,001 ms of
        // looper time, and it is reported once by 6,101 ms.
        load(client(), "https://cdn.example/film.mp4");
        Ui.pass(5_000);
        assertEquals(List.of(), outcomes);
        Ui.pass(1_100);
        assertEquals(List.of("https://cdn.example/film.mp4 {Referer=https://vidnest.fun/} true"), outcomes);
    }

    @Test
    public void givesUpAfter22Seconds() {
        // With no usable request the catcher fails exactly once, somewhere between 21,900 and
        // 22,100 ms.
        client();
        Ui.pass(21_900);
        assertEquals(List.of(), outcomes);
        Ui.pass(200);
        assertEquals(List.of("failed"), outcomes);
    }
}
