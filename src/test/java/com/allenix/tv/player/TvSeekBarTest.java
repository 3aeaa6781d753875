/*
 * Checks TvSeekBar's D-pad stepping: key events go straight to onKeyDown, and each seek offset the
 * setOnSeek listener receives is collected in order.
 */
package com.allenix.tv.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TvSeekBarTest {

    @Test
    public void arrowsStepTenSecondsAndThirtyWhenHeld() {
        List<Long> steps = new ArrayList<>();
        TvSeekBar bar = new TvSeekBar(RuntimeEnvironment.getApplication());
        bar.setOnSeek(steps::add);
        // Repeat counts 0 to 3 step 10 s each and repeat count 4 steps 30 s; LEFT then steps back
        // 10 s, and UP is not handled, returning false without a step.
        for (int repeat = 0; repeat <= 4; repeat++) {
            bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN,
                    KeyEvent.KEYCODE_DPAD_RIGHT, repeat));
        }
        bar.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertFalse(bar.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP)));
        assertEquals(List.of(10_000L, 10_000L, 10_000L, 10_000L, 30_000L, -10_000L), steps);
    }
}
