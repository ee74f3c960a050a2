/*
 * Seeds the legacy profile preferences with 18 completed stages, launches SkybreakActivity from
 * the package's launcher intent, and checks that the first screen is the route map with stage 19
 * selected.
 */
package ru.zennoto.skybreak.patrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class SkybreakActivityTest {
    @Test public void theLauncherOpensTheRouteMapAtTheSavedProgress() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Context app = RuntimeEnvironment.getApplication();
        // Written before the activity is built, so the profile is already stored when the activity
        // starts.
        app.getSharedPreferences("flight-profile-v1", Context.MODE_PRIVATE).edit()
                .putString("profile", "{\"completed\":18}").commit();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        SkybreakActivity activity = Robolectric.buildActivity(SkybreakActivity.class, launcher)
                .setup().get();
        // The content frame's first child is the activity's root layout, and that layout's first
        // child must be the RouteView.
        ViewGroup root = (ViewGroup) activity.<ViewGroup>findViewById(android.R.id.content).getChildAt(0);
        assertTrue(root.getChildAt(0) instanceof RouteView);
        Field selection = SkybreakActivity.class.getDeclaredField("selection");
        selection.setAccessible(true);
        // selection is a long field, so it is read with getLong.
        assertEquals(19L, selection.getLong(activity));
    }
}
