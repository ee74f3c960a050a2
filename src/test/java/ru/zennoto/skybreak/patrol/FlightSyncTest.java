/*
 * Checks FlightAccount and FlightSync against the stub sync server: two devices sharing a code end
 * up with one profile, a legacy profile's seed sets the values of the profile it creates, and
 * malformed pairings or an unknown generation are refused. Each device is a ContextWrapper over
 * the one test application that keeps its files and preferences under its own name, so accounts
 * never see each other's storage. synchronize exchanges the pending batch, expects no rejected
 * change, and passes the reply's profile, the batch sequence and the generation back to accept.
 */
package ru.zennoto.skybreak.patrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;

import java.io.File;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class FlightSyncTest {
    /**
     * One set of stub servers for the class, started before all tests and closed after them.
     */
    private static StubServers servers;

    @BeforeClass public static void startServers() throws Exception {
        servers = StubServers.start();
    }

    @AfterClass public static void stopServers() {
        servers.close();
    }

    /** A device of its own: separate files and preferences on the one test application. */
    private static FlightAccount device(String name, String legacyProfile) {
        Context app = RuntimeEnvironment.getApplication();
        Context device = new ContextWrapper(app) {
            @Override public File getFilesDir() {
                return new File(app.getFilesDir(), name);
            }

            @Override public SharedPreferences getSharedPreferences(String file, int mode) {
                return app.getSharedPreferences(name + "-" + file, mode);
            }
        };
        // The legacy preferences are read through the wrapper, so they too are kept separately for
        // each device.
        SharedPreferences old = device.getSharedPreferences("flight-profile-v1", Context.MODE_PRIVATE);
        // commit writes synchronously, so the legacy profile is stored before FlightAccount reads
        // it.
        if (legacyProfile != null) old.edit().putString("profile", legacyProfile).commit();
        return new FlightAccount(device, old);
    }

    private static void synchronize(FlightAccount account) throws Exception {
        FlightSync.Batch batch = account.pending();
        JSONObject reply = FlightSync.exchange(account.connection(), batch);
        assertEquals(0, reply.getJSONArray("rejected").length());
        // accept must report success, which later reads of credits and ownership rely on.
        assertTrue(account.accept(reply.getJSONObject("profile"), batch.sequence(), reply.getString("generation")));
    }

    @Test public void aSecondDeviceWithTheSameCodeReceivesTheProfile() throws Exception {
        // Changes queued since the install count from the game's starting profile.
        String code = FlightSync.newCode();
        FlightAccount first = device("first", null);
        assertTrue(first.select(FlightAccount.Pilot.IRIS));
        assertTrue(first.pair(FlightSync.DEFAULT_ENDPOINT, code));
        synchronize(first);
        assertEquals(0, first.pending().changes().length());
        // The stub starts a new profile at 260 credits and applies an ordinary change as after
        // minus before, so 110 is the balance left after selecting IRIS.
        assertEquals(110, first.credits());
        assertTrue(first.owns(FlightAccount.Pilot.IRIS));

        // The shop tab's seed of a fresh profile gives nothing back to a stored one.
        FlightAccount second = device("second", null);
        // A trailing slash on the endpoint and an upper-case code still reach the first device's
        // profile, as the matching generations below show.
        assertTrue(second.pair(FlightSync.DEFAULT_ENDPOINT + "/", code.toUpperCase()));
        assertNull(second.prepareShopProfile());
        synchronize(second);
        assertEquals(110, second.credits());
        assertTrue(second.owns(FlightAccount.Pilot.IRIS));
        // Equal generations mean both accounts share the one profile the stub made for this code.
        assertEquals(first.pending().generation(), second.pending().generation());

        // A legacy profile's seed sets the values of the profile that it creates.
        FlightAccount legacy = device("legacy", "{\"completed\":18,\"credits\":100}");
        // The legacy JSON alone queues one change before any pairing.
        assertEquals(1, legacy.pending().changes().length());
        assertTrue(legacy.pair(FlightSync.DEFAULT_ENDPOINT, FlightSync.newCode()));
        synchronize(legacy);
        // Eighteen completed stages unlock stage 19.
        assertEquals(19, legacy.unlocked());
        assertEquals(100, legacy.credits());
        first.close();
        second.close();
        legacy.close();
    }

    @Test public void mistakesInThePairingAreRefused() throws Exception {
        FlightAccount account = device("third", "{\"completed\":2}");
        assertFalse(account.pair(FlightSync.DEFAULT_ENDPOINT, ""));
        assertFalse(account.pair("", FlightSync.newCode()));
        assertFalse(account.pair(FlightSync.DEFAULT_ENDPOINT.replace("https:", "http:"), FlightSync.newCode()));
        assertNull(account.connection());

        // A generation that the server does not hold for this code is a missing profile.
        assertTrue(account.pair(FlightSync.DEFAULT_ENDPOINT, FlightSync.newCode()));
        FlightSync.Batch batch = account.pending();
        // Only the generation changes here; the stub answers a generation it does not hold with
        // 409, which exchange raises as MissingProfile.
        FlightSync.Batch stale = new FlightSync.Batch(batch.sequence(), batch.changes(),
                "00000000-0000-0000-0000-000000000000");
        assertThrows(FlightSync.MissingProfile.class, () -> FlightSync.exchange(account.connection(), stale));
        account.close();
    }
}
