package com.allenix.tv.player;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Blocks ad/tracker/popunder resources at the {@link WebResourceRequest} level
 * using a hosts/path blocklist. Returning an empty resource for blocked URLs
 * means those requests never execute, so popunders/interstitials never fire.
 */
public final class AdBlock {

    /**
     * Injected on every page load of a scraped embed source. Neutralizes popups
     * and new-tab opens, strips target=_blank, removes full-screen overlay ads,
     * and hijacks cross-domain link clicks — the standard popunder vectors.
     */
    public static final String HARDENING_SCRIPT =
        "(function(){"
            + "if(window.__synxGuard)return;window.__synxGuard=1;"
            + "window.open=function(){return null};"
            + "window.alert=function(){};window.confirm=function(){return false};"
            + "window.prompt=function(){return null};"
            + "try{Object.defineProperty(window,'onbeforeunload',{get:function(){return null},set:function(){}})}catch(e){}"

            // strip popup-forcing attributes + remove full-screen fixed ad layers
            + "var clean=function(){"
            + "var links=document.querySelectorAll('a[target=\"_blank\"]');"
            + "for(var i=0;i<links.length;i++){links[i].removeAttribute('target')}"
            + "var all=document.querySelectorAll('a,ins,iframe');"
            + "for(var j=0;j<all.length;j++){var el=all[j];var r=el.getBoundingClientRect();"
            + "var covers=r.width>=window.innerWidth*0.85&&r.height>=window.innerHeight*0.85;"
            + "var style=window.getComputedStyle(el);"
            + "var floating=style.position==='fixed'||style.position==='absolute';"
            + "if(covers&&floating&&el.tagName==='A'){el.remove()}}"
            + "};clean();setInterval(clean,1500);"

            // cancel clicks that would navigate off-provider (popunder vector)
            + "document.addEventListener('click',function(e){var t=e.target;"
            + "while(t&&t.tagName!=='A'){t=t.parentElement}"
            + "if(t&&t.host&&t.host!==location.host){e.preventDefault();e.stopPropagation()}"
            + "},true);"
        + "})();";

    /**
     * Only static members are used, so the class is never instantiated.
     */
    private AdBlock() {}

    /** A small, conservative blocklist. */
    private static final Set<String> BLOCKED_HOSTS = new HashSet<>(Arrays.asList(
        "doubleclick.net", "googlesyndication.com", "googleadservices.com",
        "google-analytics.com", "googletagmanager.com", "googletagservices.com",
        "adservice.google.com", "adnxs.com", "adsrvr.org", "rubiconproject.com",
        "pubmatic.com", "criteo.com", "criteo.net", "taboola.com", "outbrain.com",
        "propellerads.com", "propellerpops.com", "onclickalgo.com", "onclckwbsm.com",
        "popads.net", "popcash.net", "popmyads.com", "poperblocker.com",
        "adsterra.com", "adsterranet.com", "highperformanceformat.com",
        "profitableratecpm.com", "pemsrv.com", "exoclick.com", "exosrv.com",
        "juicyads.com", "trafficjunky.net", "trafficfactory.biz", "hilltopads.net",
        "clickadu.com", "adcash.com", "mgid.com", "revcontent.com", "zedo.com",
        "smartadserver.com", "sharethrough.com", "media.net", "yieldmo.com",
        "bidvertiser.com", "monetag.com", "vidoomy.com", "aniview.com",
        "amung.us", "histats.com", "statcounter.com", "quantserve.com",
        "scorecardresearch.com", "hotjar.com", "mixpanel.com", "segment.io",
        "onesignal.com", "pushwoosh.com", "sekindo.com", "adplayer.pro"
    ));

    /** Generic ad/tracker path substrings. */
    private static final List<String> BLOCKED_FRAGMENTS = Arrays.asList(
        "/ads/", "/ad/", "/adserve", "/advert", "/banner", "/popunder", "/popup",
        "/prebid", "/vast", "/vpaid", "ad_frame", "adframe", "adblock-detect",
        "sw.js?ad", "/sponsor"
    );

    /**
     * Compared by exact match against the lowercased scheme, so "Intent" is caught but "intents"
     * is not.
     */
    private static final List<String> BLOCKED_SCHEMES = Arrays.asList(
        "intent", "market", "tel", "sms", "mailto", "whatsapp", "fb"
    );

    /**
     * @return an empty response if the request should be blocked, else null to
     *         let the WebView handle it normally.
     */
    public static WebResourceResponse intercept(WebResourceRequest request) {
        Uri uri = request.getUrl();
        // A blocked request gets an empty text/plain body instead of reaching the network.
        if (shouldBlock(uri)) {
            return empty();
        }
        // Null tells the WebView to load the request itself.
        return null;
    }

    public static boolean shouldBlock(Uri uri) {
        if (uri == null) return false;

        String scheme = uri.getScheme();
        // Locale.US keeps lowercasing independent of the device language, which could otherwise
        // map letters such as "I" differently.
        if (scheme != null && BLOCKED_SCHEMES.contains(scheme.toLowerCase(Locale.US))) {
            return true;
        }

        // URIs without a host skip this check and go on to the substring test.
        String host = uri.getHost();
        if (host != null) {
            String lower = host.toLowerCase(Locale.US);
            for (String h : BLOCKED_HOSTS) {
                // The leading dot means only the domain itself or its subdomains match;
                // "notdoubleclick.net" does not end with ".doubleclick.net".
                if (lower.equals(h) || lower.endsWith("." + h)) return true;
            }
        }

        // The whole URL, query included, is searched, so a fragment inside a query parameter also
        // blocks.
        String full = uri.toString().toLowerCase(Locale.US);
        for (String frag : BLOCKED_FRAGMENTS) {
            if (full.contains(frag)) {
                return true;
            }
        }
        return false;
    }

    /** Only allow top-frame navigations that stay on the scraped provider. */
    public static boolean isSameProvider(String allowedHost, Uri target) {
        // Missing or empty input denies the navigation rather than allowing it.
        if (allowedHost == null || allowedHost.isEmpty() || target == null) return false;
        String host = target.getHost();
        if (host == null) return false;
        String a = strip(allowedHost);
        String b = strip(host);
        // Subdomain matching works both ways: allowed "player.site.com" accepts target "site.com"
        // because it ends with ".site.com", the reverse also passes, but siblings such as
        // "cdn.site.com" fail.
        return a.equals(b) || b.endsWith("." + a) || a.endsWith("." + b);
    }

    private static String strip(String host) {
        String h = host.toLowerCase(Locale.US);
        return h.startsWith("www.") ? h.substring(4) : h;
    }

    private static WebResourceResponse empty() {
        // A new stream is built on each call because a stream can be read only once.
        return new WebResourceResponse(
            "text/plain",
            "utf-8",
            new java.io.ByteArrayInputStream(
                "".getBytes(java.nio.charset.StandardCharsets.UTF_8)
            )
        );
    }
}
