package com.allenix.tv.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.allenix.tv.Ui;
import com.allenix.tv.data.MediaItem;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

    @Before
    public void setUp() throws Exception {
        Ui.stub();
    }

    private static MediaItem film() throws Exception {
        return MediaItem.fromSaved(new JSONObject("{\"id\":101,\"type\":\"movie\",\"title\":\"The Brass Lantern\",\"releaseDate\":\"2021-05-14\"}"));
    }

    @Test
    public void directSourcePlaysNatively() throws Exception {
        PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class,
                PlayerActivity.intentFor(RuntimeEnvironment.getApplication(), film(), 1, 1, 0, null)).setup().get();
        System.out.println(Ui.texts(activity));
        for (int i = 0; i < 40; i++) { Ui.pass(500); Thread.sleep(50); if (i % 5 == 0) System.out.println(Ui.texts(activity)); }
        System.out.println(Ui.texts(activity));
        Ui.pass(5000);
        System.out.println(Ui.texts(activity));
        Ui.pass(5000);
        System.out.println(Ui.texts(activity));
    }
}
