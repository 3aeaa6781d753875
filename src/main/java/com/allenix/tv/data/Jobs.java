package com.allenix.tv.data;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's worker. Background work runs on a small pool; results come back on the
 * main thread through {@link #main(Runnable)}.
 */
public final class Jobs {
    private Jobs() {
    }

    /**
     * At most six tasks run at once and the rest queue. Image fetches and API calls share this
     * pool.
     */
    private static final ExecutorService POOL = Executors.newFixedThreadPool(6);
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public interface Work<T> {
        T run() throws Exception;
    }

    public interface Done<T> {
        void accept(T result);
    }

    public interface Failed {
        void accept(Exception error);
    }

    /** Run {@code work} off the main thread, then deliver the result (or error) on it. */
    public static <T> void run(final Work<T> work, final Done<T> done, final Failed failed) {
        // Exactly one of done or failed runs, on the main thread. Only exceptions from work are
        // caught, not exceptions from the callbacks.
        POOL.execute(() -> {
            try {
                final T result = work.run();
                MAIN.post(() -> done.accept(result));
            } catch (final Exception error) {
                MAIN.post(() -> failed.accept(error));
            }
        });
    }

    public static void background(Runnable runnable) {
        POOL.execute(runnable);
    }

    public static void main(Runnable runnable) {
        MAIN.post(runnable);
    }

    public static void main(Runnable runnable, long delayMs) {
        MAIN.postDelayed(runnable, delayMs);
    }

    /**
     * Removes only pending posts of this same Runnable instance, whether delayed or not.
     */
    public static void cancel(Runnable runnable) {
        if (runnable != null) MAIN.removeCallbacks(runnable);
    }
}
