/*
 * Loads remote images into views through an in-memory LRU cache of decoded bitmaps keyed by URL. A
 * cache miss is fetched and decoded on the Jobs pool, stored, and then handed back on the main
 * thread. into() puts each view's current URL on the view as a tag, so a late result meant for an
 * older URL is dropped. The view is kept transparent until the image arrives and then fades in.
 */
package com.allenix.tv.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Tiny LRU image loader. */
public final class Images {
    private Images() {
    }

    // LRU sized in bytes of decoded bitmaps.
    private static final LruCache<String, Bitmap> CACHE = new LruCache<String, Bitmap>(cacheBytes()) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            // The cache limit from cacheBytes() is therefore measured in bytes of decoded pixels,
            // not in a count of images.
            return value.getByteCount();
        }
    };

    private static int cacheBytes() {
        // Example: a 256 MB heap gives 64 MB, clamped down to 48 MB; a 16 MB heap gives 4 MB,
        // raised up to 8 MB.
        long bytes = Runtime.getRuntime().maxMemory() / 4; // a quarter of the heap, clamped to 8..48 MB
        bytes = Math.max(8L * 1024 * 1024, Math.min(bytes, 48L * 1024 * 1024));
        return (int) bytes;
    }

    private static final int TAG_KEY = "allenix.image.url".hashCode();

    public interface OnLoaded {
        void onLoaded(Bitmap bitmap);
    }

    public static void into(final String url, final ImageView target, final Runnable onDrawn) {
        if (target == null) return;
        // Tag the view so a stale load cannot paint into a recycled row.
        target.setTag(TAG_KEY, url);
        // The tag is written before this return, so a null URL also cancels any earlier load still
        // pending for this view.
        if (url == null) {
            target.setImageDrawable(null);
            return;
        }

        Bitmap cached = CACHE.get(url);
        if (cached != null) {
            target.setImageBitmap(cached);
            target.setAlpha(1f);
            if (onDrawn != null) onDrawn.run();
            return;
        }

        // Clear and hide the view until the bitmap arrives, then fade it in.
        target.setImageDrawable(null);
        target.setAlpha(0f);
        // If the fetch fails the callback never runs, so the view stays empty at alpha 0.
        load(url, bitmap -> {
            if (!url.equals(target.getTag(TAG_KEY))) return; // view was reused for another URL
            target.setImageBitmap(bitmap);
            target.animate().alpha(1f).setDuration(260).start();
            if (onDrawn != null) onDrawn.run();
        });
    }

    public static void load(final String url, final OnLoaded callback) {
        if (url == null) return;
        Bitmap cached = CACHE.get(url);
        // A hit calls back at once on the caller's thread; a miss calls back later on the main
        // thread, or never if the fetch fails.
        if (cached != null) {
            callback.onLoaded(cached);
            return;
        }
        Jobs.background(() -> {
            Bitmap bitmap = fetch(url);
            if (bitmap == null) return;
            CACHE.put(url, bitmap);
            Jobs.main(() -> callback.onLoaded(bitmap));
        });
    }

    private static Bitmap fetch(String spec) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(spec).openConnection();
            connection.setConnectTimeout(12000);
            connection.setReadTimeout(12000);
            try (InputStream in = connection.getInputStream()) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                boolean logo = spec.endsWith(".png");   // PNGs keep their alpha channel
                // RGB_565 takes two bytes per pixel against four for ARGB_8888, which halves the
                // cache cost of opaque images.
                options.inPreferredConfig = logo ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
                return BitmapFactory.decodeStream(in, null, options);
            }
        } catch (Exception e) {
            // Network errors, timeouts and bad URLs all end here as null; a stream that will not
            // decode also gives null.
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
