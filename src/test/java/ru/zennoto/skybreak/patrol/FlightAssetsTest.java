/*
 * Builds the activity under the Russian locale and checks that FlightAssets resolves every
 * translated text, mesh id, projectile image and HUD glyph it is asked for. Mesh ids come from
 * FlightView's static ENEMIES and BOSSES arrays, read by reflection, and from each ship's mesh.
 */
package ru.zennoto.skybreak.patrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ru")
public class FlightAssetsTest {
    /**
     * With a null instance this reads a static field, as it does for the mesh arrays below.
     */
    private static Object field(Class<?> owner, Object instance, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(instance);
    }

    @Test public void everyTableMeshGlyphAndProjectileLoads() throws Exception {
        // Every source given to the shadow media player reports a 1000 ms length and no
        // preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        SkybreakActivity activity = Robolectric.buildActivity(SkybreakActivity.class).setup().get();
        FlightAssets assets = new FlightAssets(activity);
        // A known key reads from the Russian table rather than English, an unknown one gives itself;
        // sector names are keyed in English.
        assertEquals("АКТИВЕН", assets.text("АКТИВЕН"));
        assertEquals("ОРБИТАЛЬНЫЕ ВРАТА", FlightSector.at(1).name(assets));
        assertEquals("НЕТ ТАКОГО", assets.text("НЕТ ТАКОГО"));

        List<String> meshes = new ArrayList<>();
        for (String name : new String[]{"ENEMIES", "BOSSES"})
            meshes.addAll(List.of((String[]) field(FlightView.class, null, name)));
        for (FlightAccount.Ship ship : FlightAccount.Ship.values()) meshes.add(ship.mesh());
        for (String id : meshes) assertNotNull(id, assets.mesh(id));

        int types = 0;
        // Counts projectile types from 0 up to the first null; seven are expected, and a negative
        // index also gives null.
        for (; assets.projectile(types) != null; types++)
            assertNotNull(assets.projectile(types).image());
        assertEquals(7, types);
        assertNull(assets.projectile(-1));

        BattleHud hud = new BattleHud(activity, assets);
        // BattleHud keeps its glyphs in a private map; nine entries are expected once it is built
        // with these assets.
        assertEquals(9, ((Map<?, ?>) field(BattleHud.class, hud, "glyphs")).size());
        assets.close();
    }
}
