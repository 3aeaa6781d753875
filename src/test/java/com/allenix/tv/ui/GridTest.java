/*
 * Checks how Grid splits its bound items into rows of cards according to its width. Items are
 * bound before the grid is attached, and layOut sets a new width and lets the rebuild run, so each
 * assertion reads the rows built for that width.
 */
package com.allenix.tv.ui;

import static com.allenix.tv.Ui.saved;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.allenix.tv.Ui;
import com.allenix.tv.data.MediaItem;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GridTest {

    /** Lays the grid out at this width in a window, as a page does, and lets its rebuild run. */
    private static void layOut(Grid grid, int width) {
        // Only the layout width changes, and 100 ms of looper time is enough here for the grid to
        // rebuild its rows.
        grid.setLayoutParams(new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
        Ui.pass(100);
    }

    @Test
    public void columnsFollowTheWidth() throws Exception {
        List<MediaItem> items = new ArrayList<>();
        for (int id = 1; id <= 7; id++) items.add(saved(id, "movie", "T" + id));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Grid grid = new Grid(activity, null, null);
        grid.bind(items);
        activity.setContentView(grid);
        // 3 × 164 − 16 dp holds three columns of 148 dp with two 16 dp gaps, so seven items make
        // rows of 3, 3 and 1.
        layOut(grid, Theme.dp(3 * 164 - 16));
        assertEquals("3 + 3 + 1", 3, grid.getChildCount());
        ViewGroup row = (ViewGroup) grid.getChildAt(0);
        assertEquals(Theme.dp(16), ((LinearLayout.LayoutParams) row.getChildAt(0).getLayoutParams()).rightMargin);
        assertEquals("no gap after the last column", 0,
                ((LinearLayout.LayoutParams) row.getChildAt(2).getLayoutParams()).rightMargin);

        // At 100 dp not even one column fits, yet the grid keeps one, so there are seven rows.
        layOut(grid, Theme.dp(100));
        assertEquals("never fewer than one", 7, grid.getChildCount());
    }
}
