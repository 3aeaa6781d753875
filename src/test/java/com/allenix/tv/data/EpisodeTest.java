/*
 * Checks how Episode.fromJson reads TMDB episode fields. A full air date gives a positive
 * airDateMillis, while a partial or null date leaves it 0, and a still path given as the string
 * "null" becomes null. meta() joins date and runtime with a middle dot, shows whichever of the two
 * is present, and falls back to "Episode N" when neither is.
 */
package com.allenix.tv.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EpisodeTest {

    @Test
    public void datesAndMetaLine() throws Exception {
        Episode dated = Episode.fromJson(new JSONObject("{\"episode_number\":4,\"air_date\":\"2025-08-14\","
                + "\"runtime\":47,\"still_path\":\"null\"}"));
        assertTrue(dated.airDateMillis > 0);
        assertEquals("2025-08-14  ·  47 min", dated.meta());
        assertNull(dated.stillPath);

        Episode partial = Episode.fromJson(new JSONObject("{\"episode_number\":5,\"air_date\":\"2025-08\"}"));
        // A year-month date cannot be turned into millis, yet it is still shown as text by meta().
        assertEquals(0, partial.airDateMillis);
        assertEquals("2025-08", partial.meta());
        Episode undated = Episode.fromJson(new JSONObject("{\"episode_number\":7,\"air_date\":null,\"runtime\":41}"));
        assertEquals("41 min", undated.meta());
        assertEquals("kept by Tmdb.episodes", 0, undated.airDateMillis);
        assertEquals("Episode 6", Episode.fromJson(new JSONObject("{\"episode_number\":6}")).meta());
    }
}
