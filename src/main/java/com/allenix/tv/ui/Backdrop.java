package com.allenix.tv.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.allenix.tv.data.Images;
import com.allenix.tv.data.Jobs;

/**
 * Crossfading full-bleed wallpaper — a pair of layers so the previous
 * backdrop stays up until the next one fades in over it.
 */
public class Backdrop extends FrameLayout {

    private final ImageView front;
    private final ImageView back;
    private ImageView visible;
    private String currentUrl;

    private Runnable pending;
    private static final long SETTLE_MS = 320L;

    public Backdrop(Context context) {
        super(context);
        setBackgroundColor(Theme.BG);

        back = Views.image(context, ImageView.ScaleType.CENTER_CROP);
        back.setAlpha(0f);
        addView(back, Views.match());
        front = Views.image(context, ImageView.ScaleType.CENTER_CROP);
        front.setAlpha(0f);
        addView(front, Views.match());
        // visible starts as back, so the first crossfade fades in front while fading out a layer
        // that is still at alpha 0.
        visible = back;

        // Left-weighted scrim so focused rows always read against the artwork.
        View side = new View(context);
        side.setBackground(Theme.scrimRight(
                Theme.black(0.96f), Theme.black(0.82f), Theme.black(0.28f)));
        addView(side, Views.match());

        View bottom = new View(context);
        bottom.setBackground(Theme.scrimUp(
                Theme.black(0.98f), Theme.black(0.86f),
                Theme.black(0.35f), Theme.black(0.10f)));
        addView(bottom, Views.match());
    }

    /** Shows wallpaper for this url; a no-op when it is already the current one. */
    public void show(String url) {
        if (url == null || url.equals(currentUrl)) return;
        currentUrl = url;

        // Only load and crossfade once the url has stayed current for SETTLE_MS.
        Jobs.cancel(pending);
        pending = () -> Images.load(url, bitmap -> {
            // A later show() or clear() changes currentUrl, so a load that finishes for a
            // superseded url is dropped and never crossfaded.
            if (url.equals(currentUrl)) crossfade(bitmap);
        });
        Jobs.main(pending, SETTLE_MS);
    }

    public void clear() {
        Jobs.cancel(pending);
        // Nulling currentUrl lets the same url be shown again later and makes any in-flight load
        // fail the url check.
        currentUrl = null;
        front.animate().alpha(0f).setDuration(280).start();
        back.animate().alpha(0f).setDuration(280).start();
    }

    private void crossfade(Bitmap bitmap) {
        ImageView incoming = visible == front ? back : front;
        incoming.setImageBitmap(bitmap);
        incoming.animate().alpha(1f).setDuration(420)
                .setInterpolator(Focus.OUT_EXPO).start();
        visible.animate().alpha(0f).setDuration(420)
                .setInterpolator(Focus.OUT_EXPO).start();
        // Swapping only after both animations start means the next crossfade writes into the layer
        // that is now fading out.
        visible = incoming;
    }
}
