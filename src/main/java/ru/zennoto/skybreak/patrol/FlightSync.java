/*
 * Keeps a game progress profile in a local SQLite database and syncs it with a paired server over
 * HTTPS. Each local save replaces the single profile row and can queue a change entry built by
 * patch in the outbox, in one transaction. A sync cycle reads a batch with pending, posts it with
 * exchange using the stored Connection, and hands the reply to accept, which trims the outbox and
 * adopts the server state only when nothing is left queued. Pairing data lives in private
 * SharedPreferences, apart from the database.
 */
package ru.zennoto.skybreak.patrol;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.Locale;
import java.util.Objects;
import java.util.TreeSet;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class FlightSync {
    /**
     * Numeric fields that patch compares by value; a missing key reads as 0, so absent and zero
     * count as equal.
     */
    private static final String[] COUNTERS = {
            "credits",
            "alloy",
            "crystals",
            "tokens",
            "completed",
            "defeated",
            "collected"
    };
    static final String DEFAULT_ENDPOINT = System.getProperty( "skybreak.sync", "https://profile-sync.example" );
    /**
     * Array fields that patch treats as sets, recording only members added since the earlier
     * state, never removals.
     */
    private static final String[] SETS = {
            "ships",
            "pilots",
            "gems",
            "contracts"
    };
    /**
     * Object fields mapping names to numbers; patch records only the names present in the newer
     * state whose numbers changed.
     */
    private static final String[] LEVELS = {
            "gear",
            "mastery",
            "repeatClaims",
            "sectorMedals"
    };
    private final SharedPreferences pairing;
    private final SQLiteDatabase database;
    FlightSync(Context context) {
        File folder = new File(context.getFilesDir(), "Documents/Skybreak Patrol");
        // Fails when the folder is absent and cannot be created, so every later query can assume
        // the database file opened.
        if (!folder.isDirectory() && !folder.mkdirs()) throw new IllegalStateException("Cannot open save folder");
        this.database = SQLiteDatabase.openOrCreateDatabase(new File(folder, "progress.sqlite3"), null);
        // The CHECK (id=1) constraint limits profile to a single row, which INSERT OR REPLACE then
        // overwrites.
        database.execSQL("CREATE TABLE IF NOT EXISTS profile (id INTEGER PRIMARY KEY CHECK (id=1), data TEXT NOT NULL)");
        // AUTOINCREMENT keeps seq increasing even after rows are deleted, so accept can clear
        // everything up to a sequence number.
        database.execSQL("CREATE TABLE IF NOT EXISTS outbox (seq INTEGER PRIMARY KEY AUTOINCREMENT, data TEXT NOT NULL)");
        database.execSQL("CREATE TABLE IF NOT EXISTS sync_binding (id INTEGER PRIMARY KEY CHECK (id=1), generation TEXT NOT NULL)");
        this.pairing = context.getSharedPreferences("flight-sync-pairing", Context.MODE_PRIVATE);
    }

    String read() {
        try (Cursor row = database.rawQuery("SELECT data FROM profile WHERE id=1", null)) {
            return row.moveToFirst() ? row.getString(0) : null;
        }
    }

    void close() {
        database.close();
    }

    /**
     * The profile and its outbox entry commit together, so a crash cannot save a state without the
     * change that led to it; returns true when no exception is thrown.
     */
    boolean write(JSONObject state, JSONObject delta) {
        database.beginTransaction();
        try {
            writeProfile(state);
            if (delta != null) {
                database.execSQL("INSERT INTO outbox(data) VALUES(?)", new Object[]{delta.toString()});
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return true;
    }

    private void writeProfile(JSONObject state) {
        database.execSQL("INSERT OR REPLACE INTO profile VALUES(1,?)", new Object[]{state.toString()});
    }

    /**
     * Takes at most the 16 oldest outbox entries; sequence is the seq of the last one read, or 0
     * when the outbox is empty, so a later accept with 0 deletes nothing.
     */
    Batch pending() throws JSONException {
        JSONArray changes = new JSONArray();
        long through = 0L;
        try (Cursor row = database.rawQuery("SELECT seq,data FROM outbox ORDER BY seq LIMIT 16", null)) {
            while (row.moveToNext()) {
                through = row.getLong(0);
                changes.put(new JSONObject(row.getString(1)));
            }
        }
        try (Cursor binding = database.rawQuery("SELECT generation FROM sync_binding WHERE id=1", null)) {
            return new Batch(
                    through,
                    changes,
                    binding.moveToFirst() ? binding.getString(0) : null);
        }
    }

    /**
     * With through=16 and rows 17 and 18 still queued, those rows survive, complete is false and
     * the local profile is kept; the caller can then send the rest.
     */
    boolean accept(JSONObject state, long through, String generation) {
        boolean complete;
        database.beginTransaction();
        try {
            database.execSQL("INSERT OR REPLACE INTO sync_binding VALUES(1,?)", new Object[]{generation});
            database.execSQL("DELETE FROM outbox WHERE seq <= ?", new Object[]{through});
            // The server state only replaces the local profile once no local changes are left to send.
            try (SQLiteStatement empty = database.compileStatement("SELECT EXISTS(SELECT 1 FROM outbox)")) {
                complete = empty.simpleQueryForLong() == 0L;
                if (complete) writeProfile(state);
                database.setTransactionSuccessful();
            }
        } finally {
            database.endTransaction();
        }
        return complete;
    }

    Connection connection() {
        // Unpaired preferences give empty strings, which fail URL parsing, so the result is null.
        return Connection.create(pairing.getString("server", ""), pairing.getString("code", ""));
    }

    boolean pair(String server, String code) {
        Connection value = Connection.create(server, code);
        if (value == null) return false;
        Connection current = connection();
        // An existing pairing is never overwritten; a repeat call only reports whether it names
        // the same server and code.
        if (current != null) return current.equals(value);
        return pairing.edit()
                .putString("server", value.endpoint())
                .putString("code", value.code())
                .commit();
    }

    /**
     * Produces 64 lowercase hex characters, the exact form Connection.create accepts.
     */
    static String newCode() {
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        StringBuilder result = new StringBuilder(64);
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 255 turns a signed byte such as -1 into 255, printed as ff rather than
            // a negative value.
            result.append(String.format(Locale.ROOT, "%02x", 255 & bytes[i]));
        }
        return result.toString();
    }

    static JSONObject exchange(Connection server, Batch batch) throws JSONException, IOException {
        HttpsURLConnection connection = (HttpsURLConnection)
                new URL(server.endpoint() + "/v1/profile/sync").openConnection();
        try {
            // Redirects are not followed, so any 3xx answer falls through to the non-200 rejection
            // below.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Authorization", "Bearer " + server.code());
            connection.setDoOutput(true);
            JSONObject request = new JSONObject().put("changes", batch.changes());
            if (batch.generation() != null) request.put("generation", batch.generation());
            byte[] body = request.toString().getBytes(StandardCharsets.UTF_8);
            // Fixed-length mode sends the known body size instead of buffering or chunking it.
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body);
            }
            int code = connection.getResponseCode();
            // MissingProfile extends IOException, so callers must catch it before a general
            // IOException to handle it separately.
            if (code == 409) throw new MissingProfile();
            if (code != 200) throw new IOException("Sync rejected");
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // The size is checked before each write, so the buffer never grows beyond 4
                    // MiB.
                    if (output.size() + read > 4 * 1024 * 1024) throw new IOException("Sync response too large");
                    output.write(buffer, 0, read);
                }
            }
            return new JSONObject(output.toString(StandardCharsets.UTF_8.name()));
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Null yields an empty set; duplicates collapse and the result is sorted, which keeps the JSON
     * arrays patch builds in a stable order.
     */
    private static TreeSet<String> items(JSONArray source) {
        TreeSet<String> values = new TreeSet<>();
        if (source != null) {
            for (int i = 0; i < source.length(); i++) {
                values.add(source.optString(i));
            }
        }
        return values;
    }

    // Builds a change entry holding only what differs between the two states; a "seed" entry carries everything.
    static JSONObject patch(String origin, JSONObject before, JSONObject after) throws JSONException {
        // No origin means no entry is queued.
        if (origin == null) return null;
        boolean seed = "seed".equals(origin);
        JSONObject old = new JSONObject();
        JSONObject now = new JSONObject();
        for (String key : COUNTERS) {
            long left = before.optLong(key);
            long right = after.optLong(key);
            if (seed || left != right) {
                old.put(key, left);
                now.put(key, right);
            }
        }
        for (String key : SETS) {
            TreeSet<String> added = items(after.optJSONArray(key));
            // For a seed every member is sent; otherwise only members missing from the earlier
            // array remain.
            if (!seed) added.removeAll(items(before.optJSONArray(key)));
            if (!added.isEmpty()) now.put(key, new JSONArray(added));
        }
        for (String key : LEVELS) {
            JSONObject oldValues = before.optJSONObject(key);
            JSONObject newValues = after.optJSONObject(key);
            if (newValues == null) continue;
            JSONObject oldChanged = new JSONObject();
            JSONObject newChanged = new JSONObject();
            Iterator<String> names = newValues.keys();
            while (names.hasNext()) {
                String name = names.next();
                long value = newValues.getLong(name);
                // Example: before gear {a:1}, after gear {a:2,b:1} gives after {a:2,b:1} and
                // before {a:1}, since b had no earlier value.
                if (seed || oldValues == null || value != oldValues.optLong(name)) {
                    newChanged.put(name, value);
                    if (oldValues != null && oldValues.has(name)) oldChanged.put(name, oldValues.getLong(name));
                }
            }
            if (newChanged.length() != 0) {
                old.put(key, oldChanged);
                now.put(key, newChanged);
            }
        }
        // Records are compared by their string form, so any difference in the array sends the
        // whole new array.
        if (after.has("records") && (seed || !Objects.equals(before.optString("records"), after.optString("records")))) {
            now.put("records", after.getJSONArray("records"));
        }
        // Counters always add to both objects together, so an empty after means nothing differs
        // and no entry is made.
        if (now.length() == 0) return null;
        return new JSONObject()
                .put("id", UUID.randomUUID().toString())
                .put("kind", origin)
                .put("before", old)
                .put("after", now);
    }

    /**
     * sequence is the highest outbox seq in changes; generation is the last value stored by
     * accept, or null before the first one.
     */
    record Batch(long sequence, JSONArray changes, String generation) {
    }

    record Connection(String endpoint, String code) {
        static Connection create(String rawEndpoint, String rawCode) {
            try {
                URL server = new URL(rawEndpoint.trim());
                String credential = rawCode.trim().toLowerCase(Locale.ROOT);
                if (!"https".equals(server.getProtocol()) || server.getHost().isEmpty() ||
                        server.getUserInfo() != null || server.getQuery() != null ||
                        server.getRef() != null || !credential.matches("[0-9a-f]{64}")) return null;
                return new Connection(server.toString().replaceAll("/+$", ""), credential);
            } catch (IOException exception) {
                return null;
            }
        }
    }

    /**
     * Thrown by exchange when the server answers 409.
     */
    static final class MissingProfile extends IOException {
        private static final long serialVersionUID = 1L;
    }
}
