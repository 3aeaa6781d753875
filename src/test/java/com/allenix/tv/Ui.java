package com.allenix.tv;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.net.BindException;
import java.net.URI;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import com.allenix.tv.data.MediaItem;
import com.allenix.tv.ui.PosterCard;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import stubs.Device;
import stubs.TmdbStub;

/** Test helpers: the TMDB stand-in, waiting for the app's background work, and the screen's views. */
public final class Ui {
    private static HttpServer server;
    private static boolean started;

    private Ui() {}

    /** Starts the stand-in of stubs/ where the build's settings point (once per test run). */
    public static synchronized void stub() throws Exception {
        if (started) return;
        try {
            server = TmdbStub.start(URI.create(BuildConfig.TMDB_API_BASE).getPort(), Path.of("stubs/catalogue.txt"));
        } catch (BindException alreadyRunning) {
            // A stand-in started by hand already serves that port.
        }
        started = true;
    }

    /** A title as the library saves it. */
    public static MediaItem saved(int id, String type, String title) throws Exception {
        return MediaItem.fromSaved(new JSONObject().put("id", id).put("type", type).put("title", title)
                .put("posterPath", "/p" + id + ".jpg").put("backdropPath", "/b" + id + ".jpg"));
    }

    /** The headings appear in this order among the shown texts. */
    public static void assertInOrder(List<String> texts, String... headings) {
        int last = -1;
        for (String heading : headings) {
            int at = texts.subList(last + 1, texts.size()).indexOf(heading);
            assertTrue(heading + " in " + texts, at >= 0);
            last += at + 1;
        }
    }

    /** Stops the stand-in, as when TMDB can't be reached; the next {@link #stub()} starts it again. */
    public static synchronized void stubDown() {
        if (server != null) server.stop(0);
        server = null;
        started = false;
    }

    /** Starts the app as the launcher does and waits for Home to fill from the stand-in. */
    public static MainActivity home() throws Exception {
        stub();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> find(activity, "Highest Rated Series") != null);
        return activity;
    }

    /** The shown poster card of this title (its description is "title, caption"), or null. */
    public static View card(Activity activity, String title) {
        return find(activity.getWindow().getDecorView(), v -> v instanceof PosterCard
                && String.valueOf(v.getContentDescription()).startsWith(title + ","));
    }

    /** The first shown view that matches, depth first. */
    public static View find(View root, Predicate<View> match) {
        return any(root, v -> v.isShown() && match.test(v));
    }

    /** The first view that matches, shown or not. */
    public static View any(View root, Predicate<View> match) {
        if (match.test(root)) return root;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = any(group.getChildAt(i), match);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Runs the main looper until the condition holds, while the app's pool and the stand-in work;
     * its clock moves 10 ms a turn, as time passes for a user who waits.
     */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.nanoTime() + 15_000_000_000L;
        while (System.nanoTime() < end) {
            pass(10);
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(15);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("Timed out waiting");
    }

    /** Lets the given time pass on the main looper's clock. */
    public static void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Presses and releases a key of the remote, through the window as the device delivers it. */
    public static void key(Activity activity, int code) {
        Device.key(activity, code, 0);
        Device.key(activity, code, -1);
    }

    /** The shown view whose text or content description is exactly this, or null. */
    public static View find(View root, CharSequence text) {
        String wanted = text.toString();
        return find(root, v -> wanted.equals(String.valueOf(v.getContentDescription()))
                || v instanceof TextView && wanted.equals(((TextView) v).getText().toString()));
    }

    public static View find(Activity activity, CharSequence text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    /** Presses the rail's entry for this destination label. */
    public static void rail(Activity activity, String label) {
        View entry = find(activity.getWindow().getDecorView(), v -> v.isFocusable() && label.equals(v.getContentDescription()));
        entry.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses the shown view with this text, as Enter on it would. */
    public static void click(Activity activity, CharSequence text) {
        View view = find(activity, text);
        if (view == null) fail("Not shown: " + text + " in " + texts(activity));
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of all shown text views, in layout order. */
    public static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }
}
