package com.allenix.tv.ui;

import static com.allenix.tv.Ui.saved;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.allenix.tv.data.MediaItem;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GridTest {

    private static void layOut(Grid grid, int width) {
        grid.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        grid.layout(0, 0, width, grid.getMeasuredHeight());
    }

    @Test
    public void columnsFollowTheWidth() throws Exception {
        List<MediaItem> items = new ArrayList<>();
        for (int id = 1; id <= 7; id++) items.add(saved(id, "movie", "T" + id));
        Grid grid = new Grid(RuntimeEnvironment.getApplication(), null, null);
        grid.bind(items);
        layOut(grid, Theme.dp(3 * 164 - 16));
        assertEquals("3 + 3 + 1", 3, grid.getChildCount());
        ViewGroup row = (ViewGroup) grid.getChildAt(0);
        assertEquals(Theme.dp(16), ((LinearLayout.LayoutParams) row.getChildAt(0).getLayoutParams()).rightMargin);
        assertEquals("no gap after the last column", 0,
                ((LinearLayout.LayoutParams) row.getChildAt(2).getLayoutParams()).rightMargin);

        layOut(grid, Theme.dp(100));
        assertEquals("never fewer than one", 7, grid.getChildCount());
    }
}
