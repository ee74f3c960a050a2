/*
 * Draws short-lived area-strike and destruction effects onto an Android Canvas, timed against the
 * caller's clock value `now`. start and destroy queue timestamped records. draw first prunes
 * expired records through active, then renders each record from its age: destructions first, then
 * strikes on top. A strike draws a full-screen flash, staggered expanding glow rings, a growing
 * textured burst and radiating sparks. A destruction draws drifting blast puffs and a white flash.
 * The two Paints and one RectF are mutated on every draw, and a texture that fails to load is
 * replaced by tinted ovals.
 */
package ru.zennoto.skybreak.patrol;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

final class BattleEffects {
  /**
   * Kind codes: start only tests for NUKE, so any other kind draws the cyan discharge, and destroy
   * only tests for BOSS_BLAST.
   */
  static final int BLAST = 2;
  static final int BOSS_BLAST = 3;
  static final int NUKE = 7;
  static final int EMP = 8;
  /**
   * Plain RGB with a zero top byte; color() ORs the alpha into that byte.
   */
  private static final int AMBER = 0xffb76b;
  private static final int CYAN = 0x59e7f2;
  private static final int WHITE = 0xe7f5ff;
  /**
   * Ring radii in unscaled units; glowingRing scales the canvas to reach the size it needs, so one
   * gradient serves every size.
   */
  private static final float WAVE_RADIUS = 75f;
  private static final float WAVE_OUTER_RADIUS = 84f;
  private static final float FROZEN_RADIUS = 32f;
  private static final float FROZEN_OUTER_RADIUS = 38f;
  private static final float GOLDEN_ANGLE = 2.39996f;
  /**
   * Gradients are centred on the origin and built once at class load, so glowingRing must
   * translate the canvas to the ring centre before using them.
   */
  private static final RadialGradient FROZEN_GLOW =
      ringGlow(FROZEN_RADIUS, FROZEN_OUTER_RADIUS, CYAN);
  private static final RadialGradient WHITE_WAVE =
      ringGlow(WAVE_RADIUS, WAVE_OUTER_RADIUS, WHITE);
  private static final RadialGradient AMBER_WAVE =
      ringGlow(WAVE_RADIUS, WAVE_OUTER_RADIUS, AMBER);
  private static final RadialGradient CYAN_WAVE =
      ringGlow(WAVE_RADIUS, WAVE_OUTER_RADIUS, CYAN);
  /**
   * Additive blending makes texture sprites brighten whatever is already drawn beneath them.
   */
  private static final PorterDuffXfermode ADD_LIGHT =
      new PorterDuffXfermode(PorterDuff.Mode.ADD);
  private final Paint shape = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint light = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
  private final ArrayList<Strike> strikes = new ArrayList<>();
  /**
   * destroy keeps this list at no more than 10 entries.
   */
  private final ArrayList<Destruction> destructions = new ArrayList<>(10);
  private final RectF sprite = new RectF();
  /**
   * Either bitmap is null if loading failed; sprite then draws a tinted oval instead.
   */
  private final Bitmap blast;
  private final Bitmap discharge;

  BattleEffects(AssetManager assets) {
    blast = load(assets, "power-nuke.png");
    discharge = load(assets, "power-emp.png");
    light.setXfermode(ADD_LIGHT);
  }

  void start(int kind, float x, float y, int level, double now) {
    strikes.add(new Strike(kind == NUKE, x, y, level, now));
  }

  void destroy(int kind, float x, float y, long seed, double now) {
    // When 10 destructions are pending, the oldest is dropped to make room for the new one.
    if (destructions.size() == 10) {
      destructions.remove(0);
    }
    destructions.add(new Destruction(x, y, kind == BOSS_BLAST, seed, now));
  }

  /**
   * Pruning happens here, so draw relies on this call to discard finished records.
   */
  boolean active(double now) {
    strikes.removeIf(strike -> now >= strike.end());
    destructions.removeIf(blast -> now >= blast.end());
    return !strikes.isEmpty() || !destructions.isEmpty();
  }

  void frozenEnemy(Canvas canvas, float x, float y, boolean boss, long tick, int id) {
    float scale = boss ? 2.25f : 1f;
    // Flicker stays between 0.5 and 1.0, and the id*3 term shifts each enemy's phase so frozen
    // enemies do not pulse in step.
    float flicker = 0.75f + 0.25f * (float) Math.sin((tick + id * 3L) * 0.2);
    glowingRing(canvas, x, y, FROZEN_RADIUS, scale, FROZEN_GLOW,
        FROZEN_OUTER_RADIUS, CYAN, 0.16f, flicker);
  }

  void draw(Canvas canvas, double now, float targetX, float targetY) {
    if (!active(now)) return;
    for (var destroyed : destructions) drawDestruction(canvas, destroyed, (float) (now - destroyed.start()));
    // The target's distance from the canvas origin becomes the final radius of every wave,
    // whatever the strike position.
    float distance = (float) Math.hypot(targetX, targetY);
    for (var strike : strikes) drawStrike(canvas, strike, (float) (now - strike.start()), distance);
  }

  private void drawStrike(
      Canvas canvas, Strike strike, float age, float targetDistance) {
    boolean nuclear = strike.nuclear();
    int hue = nuclear ? AMBER : CYAN;
    // The flash fades linearly over 0.48 s for a nuke and 0.25 s otherwise; for example, a nuke at
    // age 0.24 gives flash 0.5 and screen alpha 0.28.
    float flash = 1f - age / (nuclear ? 0.48f : 0.25f);
    if (flash > 0) {
      canvas.drawColor(color(hue, flash * (nuclear ? 0.56f : 0.22f)));
    }
    // Integer division adds one wave per three levels, so a level-4 nuke has 3 + 1 = 4 waves.
    int waves = (nuclear ? 3 : 2) + strike.level() / 3;
    float startRadius = 48.75f;
    float endRadius = targetDistance;
    for (int wave = 0; wave < waves; wave++) {
      // Waves start 0.15 s apart, and each later wave lives 0.1 s longer than the one before.
      float delay = wave * 0.15f;
      float lifetime = (nuclear ? 1.05f : 0.72f) + wave * 0.10f;
      float waveAge = age - delay;
      if (waveAge < 0 || waveAge >= lifetime) continue;
      float radius = startRadius + (endRadius - startRadius) * easeOut(waveAge / lifetime);
      // A wave stays fully opaque for 0.24 s and then fades linearly to zero at its lifetime; for
      // example, nuke wave 0 (lifetime 1.05) at age 0.645 gives 1 - 0.405/0.81 = 0.5.
      float fade = 1f - Math.max(0f, waveAge - 0.24f) / (lifetime - 0.24f);
      RadialGradient gradient = wave == 0 ? WHITE_WAVE : nuclear ? AMBER_WAVE : CYAN_WAVE;
      glowingRing(canvas, strike.x(), strike.y(), WAVE_RADIUS, radius / WAVE_RADIUS,
          gradient, WAVE_OUTER_RADIUS, hue, wave == 0 ? 0.18f : 0.08f, fade);
    }
    Bitmap texture = nuclear ? blast : discharge;
    // Over 0.6 s the 320-unit burst grows from scale 0.6 to 2.9 for a nuke, or to 1.35 otherwise,
    // while fading out.
    if (age < 0.60f) {
      float progress = age / 0.60f;
      float scale = 0.60f + (nuclear ? 2.30f : 0.75f) * progress;
      sprite(canvas, texture, strike.x(), strike.y(), 320f * scale, 320f * scale,
          0f, hue, 1f - progress);
    }
    // For example, a level-2 nuke emits 30 + 6 = 36 sparks.
    int sparks = (nuclear ? 30 : 14) + strike.level() * 3;
    for (int i = 0; i < sparks; i++) {
      // Lifetimes cycle from 0.65 to 1.25 s with i % 7, and i*97 % 420 spreads reach over 160 to
      // 579; for example, i = 5 travels 160 + 65 = 225.
      float lifetime = 0.65f + (i % 7) * 0.10f;
      if (age >= lifetime) continue;
      float distance = 160f + (i * 97 % 420);
      float progress = age / lifetime;
      float radius = distance * easeOut(progress);
      float angle = i * GOLDEN_ANGLE;
      float x = strike.x() + (float) Math.cos(angle) * radius;
      // Y is subtracted because canvas Y points down, so angles turn counter-clockwise on screen.
      float y = strike.y() - (float) Math.sin(angle) * radius;
      // A rotation of 90 minus the angle turns the sprite's tall axis onto the spark's line of
      // flight.
      sprite(canvas, texture, x, y, 9f, nuclear ? 64f : 38f,
          90f - (float) Math.toDegrees(angle), hue, 1f - progress);
    }
  }

  private void drawDestruction(Canvas canvas, Destruction destroyed, float age) {
    float extent = destroyed.boss() ? 116f : 51f;
    int pieces = destroyed.boss() ? 9 : 5;
    for (int i = 0; i < pieces; i++) {
      // Pieces launch 25 ms apart and each lives 0.44 s.
      float offset = i * 0.025f;
      float flightAge = age - offset;
      if (flightAge < 0 || flightAge >= 0.44f) continue;
      // A piece fades in over 40 ms, holds until 0.14 s, then fades out over 0.30 s, reaching zero
      // at 0.44.
      float fade = flightAge < 0.04f
          ? flightAge / 0.04f
          : 1f - Math.max(0f, flightAge - 0.14f) / 0.30f;
      // The seed rotates the whole pattern, so destructions at the same spot do not look
      // identical.
      float angle = (float) (destroyed.seed() * 0.37 + i * GOLDEN_ANGLE);
      float spread = 0.22f + (i % 3) * 0.11f;
      float distance = spread * extent * (1f + Math.min(1f, flightAge / 0.40f));
      float x = destroyed.x() + (float) Math.cos(angle) * distance;
      float y = destroyed.y() - (float) Math.sin(angle) * distance;
      // A puff grows from 0.15 to 1.25 times the extent over its first 0.25 s.
      float size = extent * (0.15f + 1.1f * easeOut(Math.min(1f, flightAge / 0.25f)));
      sprite(canvas, blast, x, y, size * 0.9f, size * 1.1f, 0f, AMBER, fade * 0.55f);
    }
    // The flash reaches 1.9 times the extent by 0.12 s and has fully faded by 0.18 s.
    if (age < 0.18f) {
      float flash = age / 0.12f;
      float size = extent * (1f + 0.9f * Math.min(1f, flash));
      sprite(canvas, blast, destroyed.x(), destroyed.y(), size, size, 0f,
          WHITE, 1f - age / 0.18f);
    }
  }

  /**
   * Draws a faint solid disc at the ring radius, then the gradient band over it. Both are scaled
   * by renderScale, so the band's width scales too.
   */
  private void glowingRing(
      Canvas canvas, float x, float y, float radius, float renderScale, RadialGradient wave,
      float outer, int colour, float opacity, float alpha) {
    canvas.save();
    canvas.translate(x, y);
    canvas.scale(renderScale, renderScale);
    shape.setColor(color(colour, opacity * alpha));
    canvas.drawCircle(0f, 0f, radius, shape);
    shape.setShader(wave);
    // This must follow setColor, which overwrites the paint's alpha; here the alpha modulates the
    // shader.
    shape.setAlpha(Math.round(255f * alpha));
    canvas.drawCircle(0f, 0f, outer, shape);
    // Clearing the shader matters because `shape` is reused for plain fills in sprite and
    // glowingRing.
    shape.setShader(null);
    canvas.restore();
  }

  /**
   * Builds a soft band that peaks at the inner radius and falls to zero a full width either side,
   * with stops normalised by outer. For 75/84: width 9, so stops run from 66/84 ≈ 0.786 through
   * 0.893 to 1.0, ascending because outer exceeds inner.
   */
  private static RadialGradient ringGlow(float inner, float outer, int colour) {
    float width = outer - inner;
    float[] offsets = {-1f, -0.8f, -0.6f, -0.4f, -0.2f, 0f, 0.2f, 0.4f, 0.6f, 0.8f, 1f};
    float[] strength = {0f, 0.04f, 0.15f, 0.43f, 0.82f, 1f, 0.82f, 0.43f, 0.15f, 0.04f, 0f};
    float[] positions = new float[offsets.length];
    int[] colours = new int[offsets.length];
    for (int i = 0; i < offsets.length; i++) {
      positions[i] = (inner + offsets[i] * width) / outer;
      colours[i] = color(colour, strength[i]);
    }
    return new RadialGradient(0f, 0f, outer, colours, positions,
        Shader.TileMode.CLAMP);
  }

  /**
   * Draws a width-by-height image centred on (x, y) and rotated in degrees, with additive
   * blending. The tinted oval fallback uses `shape`, which has no additive mode.
   */
  private void sprite(
      Canvas canvas, Bitmap image, float x, float y, float width, float height,
      float rotation, int tint, float alpha) {
    canvas.save();
    canvas.translate(x, y);
    canvas.rotate(rotation);
    if (image != null) {
      sprite.set(-width * 0.5f, -height * 0.5f, width * 0.5f, height * 0.5f);
      light.setAlpha(Math.round(255f * alpha));
      canvas.drawBitmap(image, null, sprite, light);
    } else {
      shape.setColor(color(tint, 0.60f * alpha));
      canvas.drawOval(-width * 0.5f, -height * 0.5f, width * 0.5f, height * 0.5f, shape);
    }
    canvas.restore();
  }

  /**
   * Returns null on an IOException; decodeStream can also return null for undecodable data.
   */
  private static Bitmap load(AssetManager assets, String name) {
    try (InputStream input = assets.open(name)) {
      return BitmapFactory.decodeStream(input);
    } catch (IOException e) {
      Log.e("Skybreak", "Could not load area strike texture " + name, e);
      return null;
    }
  }

  /**
   * Expects alpha between 0 and 1; for example, CYAN at 0.5 rounds to 128 and gives 0x8059e7f2.
   */
  private static int color(int rgb, float alpha) {
    return rgb | (Math.round(alpha * 255f) << 24);
  }

  /**
   * Computes 1 - (1 - v)², which is fast at first and slows to 1; for example, 0.5 maps to 0.75.
   */
  private static float easeOut(float value) {
    float remaining = 1f - value;
    return 1f - remaining * remaining;
  }

  private record Destruction(
      float x, float y, boolean boss, long seed, double start) {
    /**
     * Matches the last piece's end: 8 × 0.025 + 0.44 = 0.64 for a boss, and 4 × 0.025 + 0.44 =
     * 0.54 otherwise.
     */
    double end() { return start + (boss ? 0.64 : 0.54); }
  }

  private record Strike(
      boolean nuclear, float x, float y, int level, double start) {
    /**
     * Outlasts the latest wave and spark; for example, level 6 ends 2.15 s after start.
     */
    double end() { return start + 1.65 + (level / 3) * 0.25; }
  }
}
