/*
 * Stand-in for the profile sync server that FlightSync speaks to: POST /v1/profile/sync with a
 * bearer code. Profiles are kept in memory, one per code, each under a generation made when the
 * first change for that code arrives, starting from the game's own starting profile. A request
 * naming another generation gets 409. Each change is applied once by its id: a seed sets counters
 * and levels on a profile that its request creates and leaves those of a stored profile alone, any
 * other change adds after minus before; sets gain their new members and records are replaced. A
 * change that would take a number below zero is not applied and is listed in rejected.
 */
package ru.zennoto.skybreak.patrol;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ProfileSyncServer implements HttpHandler {
    /**
     * The fields FlightAccount.accept reads from every reply, as a new game starts them: 260
     * credits, 2 alloy, 1 crystal, the ship kestrel and the pilot nova.
     */
    private static final String STARTING = "{\"credits\":260,\"alloy\":2,\"crystals\":1,\"tokens\":0,"
            + "\"completed\":0,\"defeated\":0,\"collected\":0,\"ships\":[\"kestrel\"],\"pilots\":[\"nova\"],\"gems\":[],"
            + "\"contracts\":[],\"gear\":{},\"mastery\":{},\"repeatClaims\":{},\"sectorMedals\":{},\"records\":[]}";

    private static final class Profile {
        final String generation = UUID.randomUUID().toString();
        final Set<String> applied = new HashSet<>();
        JSONObject state;
    }

    private final Map<String, Profile> profiles = new HashMap<>();

    /**
     * True when a profile is stored for the code under this generation.
     */
    synchronized boolean paired(String code, String generation) {
        Profile profile = profiles.get(code);
        return profile != null && profile.generation.equals(generation);
    }

    @Override public synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String code = StubServers.code(exchange);
            if (!"POST".equals(exchange.getRequestMethod()) || !code.matches("[0-9a-f]{64}")) {
                StubServers.error(exchange, 401, "unauthorized");
                return;
            }
            JSONObject request = StubServers.body(exchange);
            JSONArray changes = request.getJSONArray("changes");
            Profile profile = profiles.get(code);
            if (request.has("generation") && (profile == null
                    || !profile.generation.equals(request.getString("generation")))) {
                StubServers.error(exchange, 409, "missing_profile");
                return;
            }
            boolean created = profile == null && changes.length() > 0;
            if (created) {
                profile = new Profile();
                profile.state = new JSONObject(STARTING);
                profiles.put(code, profile);
            }
            JSONArray rejected = new JSONArray();
            for (int i = 0; i < changes.length(); i++) {
                JSONObject change = changes.getJSONObject(i);
                if (!profile.applied.add(change.getString("id"))) continue;
                JSONObject next = apply(new JSONObject(profile.state.toString()), change, created);
                if (next == null) rejected.put(change.getString("id"));
                else profile.state = next;
            }
            StubServers.reply(exchange, 200, new JSONObject()
                    .put("generation", profile == null ? JSONObject.NULL : profile.generation)
                    .put("rejected", rejected)
                    .put("profile", profile == null ? new JSONObject(STARTING) : profile.state));
        } catch (JSONException malformed) {
            StubServers.error(exchange, 400, "malformed");
        }
    }

    /**
     * Returns the state with the change applied, or null when a number would fall below zero.
     */
    private static JSONObject apply(JSONObject state, JSONObject change, boolean created) throws JSONException {
        boolean seed = "seed".equals(change.getString("kind"));
        JSONObject before = change.getJSONObject("before");
        JSONObject after = change.getJSONObject("after");
        for (Iterator<String> keys = after.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = after.get(key);
            if ("records".equals(key)) {
                state.put(key, value);
            } else if (value instanceof JSONArray added) {
                JSONArray members = state.optJSONArray(key);
                if (members == null) state.put(key, members = new JSONArray());
                Set<String> present = new HashSet<>();
                for (int i = 0; i < members.length(); i++) present.add(members.getString(i));
                for (int i = 0; i < added.length(); i++)
                    if (present.add(added.getString(i))) members.put(added.getString(i));
            } else if (seed && !created) {
                // A seed leaves a stored profile's numbers alone: one from a second device would
                // otherwise give back what the first one spent.
            } else if (value instanceof JSONObject levels) {
                JSONObject target = state.optJSONObject(key);
                if (target == null) state.put(key, target = new JSONObject());
                if (!merge(target, before.optJSONObject(key), levels, seed)) return null;
            } else if (!merge(state, before, new JSONObject().put(key, value), seed)) {
                return null;
            }
        }
        return state;
    }

    private static boolean merge(JSONObject target, JSONObject before, JSONObject after, boolean seed)
            throws JSONException {
        for (Iterator<String> names = after.keys(); names.hasNext(); ) {
            String name = names.next();
            long value = after.getLong(name);
            long merged = seed ? value
                    : target.optLong(name) + value - (before == null ? 0 : before.optLong(name));
            if (merged < 0) return false;
            target.put(name, merged);
        }
        return true;
    }
}
