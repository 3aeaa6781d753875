package com.allenix.tv.player;

import android.content.Context;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.allenix.tv.data.Jobs;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Hidden WebView that loads a provider's player page and watches the network
 * for the real media stream (an .m3u8/.mpd manifest, or an .mp4/.mkv file
 * after a short grace period; .ts segments are ignored).
 *
 * The WebView also autoplays the page's <video> so the provider actually
 * requests its stream — without that the resolver waits and times out.
 *
 *  - shouldInterceptRequest catches the stream URL as soon as it exists.
 *  - Popups are killed at the Java layer (onCreateWindow returns false), and
 *    AdBlock blocks ad/tracker requests so the page never executes popunders.
 */
public class StreamCatcher {

    public static class Resolved {
        public final String url;
        public final Map<String, String> headers;
        public final String userAgent;
        Resolved(String url, Map<String, String> headers, String userAgent) {
            this.url = url; this.headers = headers; this.userAgent = userAgent;
        }
    }

    public interface Callback {
        void onResolved(Resolved resolved);
        void onFailed();
    }

    /** Give up if no stream has shown up within this time. */
    private static final long TIMEOUT_MS = 22000;
    /** Wait this long for a manifest before accepting a progressive file. */
    private static final long MP4_GRACE_MS = 6000;

    /** Autoplays the <video> and clicks play buttons, repeatedly. */
    private static final String AUTOPLAY_SCRIPT =
        "(function(){"
            + "var go=function(){"
            + "var v=document.querySelector('video');"
            + "if(v){try{v.muted=true;v.play()}catch(e){}}"
            + "var b=document.querySelector('.play,.play-button,[class*=play],button');"
            + "if(b){try{b.click()}catch(e){}}"
            + "};go();setTimeout(go,1200);setTimeout(go,3000);setTimeout(go,6000);"
        + "})();";

    private final Context context;
    private final Callback callback;
    private WebView webView;
    private Runnable timeout;
    private boolean settled;
    private long startedAt;

    public StreamCatcher(Context context, Callback callback) {
        this.context = context;
        this.callback = callback;
    }

    public void start(String pageUrl) {
        startedAt = System.currentTimeMillis();
        webView = new WebView(context);
        // Keep it invisible — it must not draw over the UI.
        webView.setAlpha(0f);
        webView.setVisibility(View.INVISIBLE);
        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);  // autoplay -> real player request
        s.setSupportMultipleWindows(false);
        s.setJavaScriptCanOpenWindowsAutomatically(false);
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(true);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean dialog, boolean user, Message msg) {
                return false;                 // block popup windows entirely
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest req) {
                Uri uri = req.getUrl();
                if (AdBlock.shouldBlock(uri)) {
                    return AdBlock.intercept(req);
                }
                String candidate = mediaUrl(uri);
                if (candidate != null) {
                    Map<String, String> headers = new HashMap<>();
                    if (req.getRequestHeaders() != null) {
                        copyHeader(req, headers, "Referer");
                        copyHeader(req, headers, "Origin");
                        copyHeader(req, headers, "Cookie");
                    }
                    Jobs.main(() -> settle(candidate, headers), graceLeft(candidate));
                }
                return null;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
                // Only unblocked main-frame navigations may proceed.
                return !req.isForMainFrame() || AdBlock.shouldBlock(req.getUrl());
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                view.evaluateJavascript(AdBlock.HARDENING_SCRIPT, null);
                view.evaluateJavascript(AUTOPLAY_SCRIPT, null);
            }
        });

        timeout = this::fail;
        Jobs.main(timeout, TIMEOUT_MS);
        webView.loadUrl(pageUrl);
    }

    /** Lets the caller attach the hidden WebView to the view tree so it loads. */
    public View view() {
        return webView;
    }

    public void stop() {
        settled = true;
        Jobs.cancel(timeout);
        if (webView == null) return;
        webView.stopLoading();
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl("about:blank");
        if (webView.getParent() instanceof ViewGroup) {
            ((ViewGroup) webView.getParent()).removeView(webView);
        }
        webView.destroy();
        webView = null;
    }

    /** Accept playlists and direct files, not chunks or junk. */
    private String mediaUrl(Uri uri) {
        if (uri == null) return null;
        String url = uri.toString();
        String lower = url.toLowerCase(Locale.US);
        // Skip media segments — the playlist/manifest is what we want.
        if (lower.contains(".ts?") || lower.endsWith(".ts")) return null;
        if (isManifest(lower)) {
            return url;                                 // playlist/manifest: always fine
        }
        // A progressive file (.mp4/.mkv) is accepted too, but only taken once we've
        // waited a bit for any HLS manifest to show up (graceLeft).
        if (lower.contains(".mp4") || lower.contains(".mkv")) {
            return url;
        }
        return null;
    }

    /** How long a caught URL waits: a manifest not at all, a progressive file the rest of the grace. */
    private long graceLeft(String url) {
        if (isManifest(url.toLowerCase(Locale.US))) return 0;
        return Math.max(0, MP4_GRACE_MS - (System.currentTimeMillis() - startedAt));
    }

    private static boolean isManifest(String lower) {
        return lower.contains(".m3u8") || lower.contains(".mpd") || lower.contains("/manifest");
    }

    private static void copyHeader(WebResourceRequest req, Map<String, String> out, String name) {
        String value = req.getRequestHeaders().get(name);
        if (value != null && !value.isEmpty()) out.put(name, value);
    }

    private void settle(String url, Map<String, String> headers) {
        if (settled || webView == null) return;
        settled = true;
        Jobs.cancel(timeout);
        String ua = webView.getSettings().getUserAgentString();
        callback.onResolved(new Resolved(url, headers, ua));
    }

    private void fail() {
        if (settled) return;
        settled = true;
        callback.onFailed();
    }
}
