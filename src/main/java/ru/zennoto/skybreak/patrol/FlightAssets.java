/*
 * Loads presentation assets from the app's asset folder and drives game audio. Text falls back
 * from the configured language to English and then to the key itself; projectile art, meshes and
 * relief load on first use and are kept, while the coastline is rebuilt on each call. Cues load
 * into a SoundPool up front. The looping ambience follows the paused, muted and in-flight flags,
 * which mute, pause and flight all pass through applyAudio. close releases both players.
 */
package ru.zennoto.skybreak.patrol;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Path;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Presentation data loaded from assets: localized text, projectile art, meshes, terrain relief,
 * coastline geometry, sound cues and the looping ambience.
 */
final class FlightAssets implements AutoCloseable {
    private final Context context;
    private final JSONObject fallback;
    private final JSONObject words;
    private final SoundPool sounds;
    /**
     * SoundPool ids by cue and take; a slot left at 0 after a failed load makes cue play nothing.
     */
    private final int[][] cues = new int[17][3];
    private final int[] takes = new int[17];
    private final int[] nextTake = new int[17];
    private final AudioAttributes audio = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_GAME)
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
            .build();
    private Projectile[] shots;
    private Bitmap relief;
    private final Map<String, FlightMesh> meshes = new HashMap<>();
    private MediaPlayer loop;
    private boolean muted;
    /**
     * Starts true, so no ambience plays and cues are dropped until pause(false) is called.
     */
    private boolean paused = true;
    private boolean inFlight;

    /**
     * Construction fails with IllegalStateException when the English or configured locale file is
     * missing or invalid JSON. English is read once and reused when it is also the configured
     * language.
     */
    FlightAssets(Context context) {
        this.context = context;
        fallback = loadWords("en");
        String locale = context.getString(R.string.skybreak_language);
        words = "en".equals(locale) ? fallback : loadWords(locale);
        sounds = new SoundPool.Builder().setAudioAttributes(audio).setMaxStreams(12).build();
        for (int i = 0; i < cues.length; i++) {
            // Some cues have three takes that are played in rotation; the rest have one.
            takes[i] = switch (i) {
                case 0, 1, 2, 3, 7, 10, 11, 12, 13, 15 -> 3;
                default -> 1;
            };
            // Takes are read from cue-<index>-<take>.wav: three for ten cues and one for the other
            // seven. A missing file is only logged and does not stop construction.
            for (int take = 0; take < takes[i]; take++) {
                try (AssetFileDescriptor cue = context.getAssets().openFd("cue-" + i + "-" + take + ".wav")) {
                    cues[i][take] = sounds.load(cue, 1);
                } catch (IOException error) {
                    Log.e("Skybreak", "Could not load cue " + i, error);
                }
            }
        }
    }

    /**
     * Tries the configured locale, then English, then returns the key itself, so a missing
     * translation shows the raw key.
     */
    String text(String key) {
        return words.optString(key, fallback.optString(key, key));
    }

    /**
     * The first call loads the whole table: shots.json holds one [width, height, anchor] array per
     * type, paired with shot-<index>.png. Any read or parse failure leaves an empty table, so this
     * call and every later one return null without retrying. Out-of-range types also return null.
     */
    Projectile projectile(int type) {
        if (shots == null) {
            try (InputStream stream = context.getAssets().open("shots.json")) {
                JSONArray geometry = new JSONArray(new String(readBytes(stream), StandardCharsets.UTF_8));
                shots = new Projectile[geometry.length()];
                for (int i = 0; i < geometry.length(); i++) {
                    try (InputStream art = context.getAssets().open("shot-" + i + ".png")) {
                        JSONArray shape = geometry.getJSONArray(i);
                        shots[i] = new Projectile(BitmapFactory.decodeStream(art), (float) shape.getDouble(0),
                                (float) shape.getDouble(1), (float) shape.getDouble(2));
                    }
                }
            } catch (IOException | JSONException error) {
                Log.e("Skybreak", "Could not load projectile art", error);
                shots = new Projectile[0];
            }
        }
        return type >= 0 && type < shots.length ? shots[type] : null;
    }

    /**
     * Reads <id>.mesh once per id. A missing file raises IllegalStateException and bad data raises
     * FlightMesh's IllegalArgumentException; neither case caches anything, so a later call
     * retries.
     */
    FlightMesh mesh(String id) {
        return meshes.computeIfAbsent(id, name -> {
            try (InputStream stream = context.getAssets().open(name + ".mesh")) {
                return new FlightMesh(readBytes(stream));
            } catch (IOException error) {
                throw new IllegalStateException("Missing model " + name, error);
            }
        });
    }

    /**
     * A failed load leaves relief null, so each later call tries again.
     */
    Bitmap relief() {
        if (relief == null) {
            try (InputStream stream = context.getAssets().open("terrain-relief.png")) {
                relief = BitmapFactory.decodeStream(stream);
            } catch (IOException error) {
                Log.e("Skybreak", "Could not load campaign relief", error);
            }
        }
        return relief;
    }

    Path coastline() {
        Path path = new Path();
        // Even-odd filling turns a ring lying inside another into a hole.
        path.setFillType(Path.FillType.EVEN_ODD);
        try {
            JSONArray rings = new JSONArray(read("coastline.json"));
            for (int r = 0; r < rings.length(); r++) {
                JSONArray ring = rings.getJSONArray(r);
                for (int i = 0; i < ring.length(); i++) {
                    JSONArray point = ring.getJSONArray(i);
                    float x = (float) point.getDouble(0);
                    // Flips y against 900, so source point [120, 300] becomes (120, 600).
                    float y = (float) (900 - point.getDouble(1));
                    if (i == 0) path.moveTo(x, y);
                    else path.lineTo(x, y);
                }
                path.close();
            }
        } catch (IOException | JSONException error) {
            throw new IllegalStateException("Missing coastline", error);
        }
        return path;
    }

    boolean muted() { return muted; }

    void mute(boolean value) {
        muted = value;
        applyAudio();
    }

    void pause(boolean value) {
        paused = value;
        applyAudio();
    }

    /**
     * Switching between hangar and flight releases the old ambience so that applyAudio opens the
     * other track. Repeating the current value only reapplies the pause and mute state.
     */
    void flight(boolean value) {
        if (inFlight != value) {
            inFlight = value;
            if (loop != null) loop.release();
            loop = null;
        }
        applyAudio();
    }

    void cue(int index, float x) {
        if (paused || muted || index < 0 || index >= cues.length) return;
        int take = nextTake[index];
        int sound = cues[index][take];
        // The take counter advances even when that slot failed to load, so a missing file silences
        // only its own turn.
        nextTake[index] = (take + 1) % takes[index];
        // Pan maps x around 270 onto [-1, 1] and lowers the opposite side. x = 405 gives pan 0.5,
        // with left 0.5 and right 1; x = 0 gives left 1 and right 0.
        float pan = Math.max(-1f, Math.min(1f, (x - 270f) / 270f));
        if (sound != 0) sounds.play(sound, 1 - Math.max(0, pan), 1 + Math.min(0, pan), 1, 0, 1);
    }

    /**
     * Paused or muted pauses the ambience and all SoundPool streams. Otherwise the streams resume
     * and the ambience is opened and prepared synchronously if absent, using battle.wav in flight
     * and hangar.wav otherwise, and is then started.
     */
    private void applyAudio() {
        if (paused || muted) {
            if (loop != null) loop.pause();
            sounds.autoPause();
            return;
        }
        sounds.autoResume();
        if (loop == null) {
            MediaPlayer player = new MediaPlayer();
            player.setAudioAttributes(audio);
            try (AssetFileDescriptor source = context.getAssets().openFd(inFlight ? "battle.wav" : "hangar.wav")) {
                player.setDataSource(source.getFileDescriptor(), source.getStartOffset(), source.getLength());
                player.setLooping(true);
                player.prepare();
                loop = player;
            } catch (IOException error) {
                // loop stays null after a failed open, so the next state change retries.
                player.release();
                Log.e("Skybreak", "Could not open ambience", error);
                return;
            }
        }
        loop.start();
    }

    private JSONObject loadWords(String locale) {
        try {
            return new JSONObject(read(locale + ".json"));
        } catch (IOException | JSONException error) {
            throw new IllegalStateException("Missing locale " + locale, error);
        }
    }

    private String read(String path) throws IOException {
        try (InputStream stream = context.getAssets().open(path)) {
            return new String(readBytes(stream), StandardCharsets.UTF_8);
        }
    }

    private static byte[] readBytes(InputStream stream) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        // Reads to the end of the stream in 8192-byte chunks; closing the stream is left to the
        // caller.
        for (int read; (read = stream.read(chunk)) != -1; ) bytes.write(chunk, 0, read);
        return bytes.toByteArray();
    }

    @Override
    public void close() {
        if (loop != null) loop.release();
        sounds.release();
    }

    record Projectile(Bitmap image, float width, float height, float anchor) {}
}
