package com.allenix.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        Ui.stub();
    }

    /** Job 1: the launcher starts MainActivity, which builds the shell and opens Home. */
    @Test
    public void launcherStartsTheShellOnHome() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)
                .setPackage("com.allenix.tv");
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
        assertEquals(MainActivity.class.getName(), info.activityInfo.name);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        for (String label : new String[] {"Home", "Search", "Movies", "TV Shows", "My List", "History", "Profile"}) {
            assertNotNull(label, Ui.find(activity, label));
        }
        Ui.waitUntil(() -> Ui.find(activity, "Trending Movies") != null);
    }

    /** Every name of R.java that has a resource (unused ones have none) resolves to its id. */
    @Test
    public void resourcesHaveTheIdsOfRJava() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        int found = 0;
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field field : type.getDeclaredFields()) {
                int id = res.getIdentifier(field.getName(), type.getSimpleName(), "com.allenix.tv");
                if (id == 0) continue;
                assertEquals(field.getName(), field.getInt(null), id);
                found++;
            }
        }
        assertEquals(30, found);
    }
}
