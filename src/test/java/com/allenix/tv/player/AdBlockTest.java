/*
 * Checks AdBlock's two URL rules. shouldBlock rejects intent and market schemes in any letter
 * case, listed ad hosts and their subdomains, and ad-like paths, and it returns false for null.
 * isSameProvider treats a host, its www form and subdomains in either direction as one provider.
 */
package com.allenix.tv.player;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdBlockTest {

    private static boolean blocked(String url) {
        return AdBlock.shouldBlock(Uri.parse(url));
    }

    @Test
    public void blocksSchemesHostsTheirSubdomainsAndAdPaths() {
        assertTrue(blocked("intent://open#Intent;end"));
        assertTrue(blocked("MARKET://details?id=x"));
        assertTrue(blocked("https://doubleclick.net/x"));
        assertTrue(blocked("https://Static.Ads.DoubleClick.net/x"));
        assertTrue(blocked("https://cdn.example/ads/slot.js"));
        assertTrue(blocked("https://cdn.example/js/Popunder.js"));
        // notdoubleclick.net only shares trailing letters, not a whole dot-separated label, so it
        // is not blocked.
        assertFalse("only whole host names", blocked("https://notdoubleclick.net/x"));
        assertFalse(blocked("https://vidnest.fun/movie/101"));
        assertFalse(AdBlock.shouldBlock(null));
    }

    @Test
    public void sameProviderAllowsWwwAndSubdomainsBothWays() {
        assertTrue(AdBlock.isSameProvider("www.vidking.net", Uri.parse("https://vidking.net/x")));
        assertTrue(AdBlock.isSameProvider("vidking.net", Uri.parse("https://cdn.vidking.net/x")));
        assertTrue(AdBlock.isSameProvider("player.vidking.net", Uri.parse("https://vidking.net/x")));
        // A host that only begins with the provider's domain is a different provider; an empty
        // provider or a URL with no host never matches.
        assertFalse(AdBlock.isSameProvider("vidking.net", Uri.parse("https://vidking.net.evil.example/x")));
        assertFalse(AdBlock.isSameProvider("", Uri.parse("https://vidking.net/x")));
        assertFalse(AdBlock.isSameProvider("vidking.net", Uri.parse("about:blank")));
    }
}
