/*
 * Wraps a native combat simulation held through an opaque handle from create. A run begins with
 * start or practice, after which target, step and snapshot advance it and read it back. snapshot
 * has the native side fill one direct buffer, which is read as ints: a header of HEADER_WORDS
 * words, then one block of ACTOR_WORDS words per actor. Abilities and upgrades cross as enum
 * ordinals. close releases the handle, after which every instance call throws.
 */
package ru.zennoto.skybreak.patrol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

final class CombatSession implements AutoCloseable {
  static final int ENEMY = 0;
  static final int SHOT = 1;
  static final int PICKUP = 2;
  static final int EFFECT = 3;
  static final int MAX_ACTORS = 789;
  static final int ACTOR_WORDS = 12;
  static final int HEADER_WORDS = 62;
  /**
   * Word indices inside the snapshot header; all are below HEADER_WORDS.
   */
  static final int ROCKET_RECHARGE = 54;
  static final int SONIC_RECHARGE = 53;
  static final int LASER_RECHARGE = 55;
  static final int EMP_RECHARGE = 56;
  static final int NUKE_TARGET = 57;
  static final int MOBILITY = 58;
  static final int BOSS_ARMOR = 59;
  static final int BOSS_VOLLEY = 60;
  static final int BOSS_INTERVAL = 61;

  enum Phase { READY, FLYING, CLEARED, DEFEATED, UPGRADING, REVIVING }
  /**
   * activate and choose send ordinals, so reordering these constants changes the codes the native
   * side receives.
   */
  enum Ability { ROCKETS, SONIC, ROCKET_MODE, NUKE, LASER, EMP, CYCLE_WEAPON }
  enum Upgrade { WEAPONS, ARMOR, REACTOR, LASER, ROCKETS, EMP, NUKE }

  private static native long create();
  private static native void destroy(long handle);
  private static native void start(
      long handle, long stage, int armor, int barrels, int damage, int fire,
      int rockets, int sonic, int force, int mobility, int guard,
      int laser, int emp, int nuke);
  private static native void practice(long handle, long stage);
  private static native void target(long handle, float x, float y);
  private static native void step(long handle);
  private static native int snapshot(long handle, ByteBuffer target, boolean practice);
  private static native void activate(long handle, int ability);
  private static native boolean choose(long handle, int upgrade);
  private static native boolean skip(long handle);
  private static native boolean revive(long handle);
  /**
   * Static and handle-free, so a loadout can be rated without a session.
   */
  private static native int rating(int armor, int barrels, int damage, int fire,
      int rockets, int sonic, int force, int mobility, int guard, int laser,
      int emp, int nuke);
  static native int recommendedPower(long handle);
  private static native void chargeCascadeForCheck(long handle);
  static native int openingArmor(long handle);

  static {
    // Runs at class initialisation, before any native method can be called.
    System.loadLibrary("skybreak_combat");
  }

  /**
   * Sized for a full frame: (62 + 789 × 12) × 4 = 38,120 bytes. It is direct so native code can
   * write into it, and native-ordered so the int view reads those words correctly.
   */
  private final ByteBuffer buffer =
      ByteBuffer.allocateDirect((HEADER_WORDS + MAX_ACTORS * ACTOR_WORDS) * Integer.BYTES)
          .order(ByteOrder.nativeOrder());
  /**
   * An int view sharing the buffer's contents; snapshot hands out this same object every time.
   */
  private final IntBuffer frame = buffer.asIntBuffer();
  /**
   * Zero marks a closed session.
   */
  private long handle = create();
  /**
   * Set by practice and cleared by start, then passed to every snapshot call.
   */
  private boolean practicing;

  void start(long stage, Loadout loadout) {
    if (stage < 1) throw new IllegalArgumentException("Stage must be positive");
    start(requireHandle(), stage, loadout.armor(), loadout.barrels(), loadout.damage(),
        loadout.fireRate(), loadout.rockets(), loadout.sonic(),
        loadout.forceSeconds(), loadout.mobility(), loadout.guard(),
        loadout.laser(), loadout.emp(), loadout.nuke());
    practicing = false;
  }

  void practice(long bossStage) {
    // Only positive multiples of 5 are accepted; for example, 10 passes and 12 throws.
    if (bossStage < 1 || bossStage % 5 != 0) {
      throw new IllegalArgumentException("Practice requires a boss stage");
    }
    practice(requireHandle(), bossStage);
    practicing = true;
  }

  void target(float x, float y) {
    // Non-finite coordinates are ignored silently, so the native side keeps its previous target.
    if (!Float.isFinite(x) || !Float.isFinite(y)) return;
    target(requireHandle(), x, y);
  }

  void step() { step(requireHandle()); }
  void activate(Ability ability) { activate(requireHandle(), ability.ordinal()); }
  void chargeCascadeForCheck() { chargeCascadeForCheck(requireHandle()); }
  boolean choose(Upgrade upgrade) { return choose(requireHandle(), upgrade.ordinal()); }
  boolean skip() { return skip(requireHandle()); }
  boolean revive() { return revive(requireHandle()); }

  IntBuffer snapshot() {
    // The native call returns the actor count. A result outside 0..MAX_ACTORS would make the limit
    // run past the buffer.
    int count = snapshot(requireHandle(), buffer, practicing);
    if (count < 0 || count > MAX_ACTORS) {
      throw new IllegalStateException("Incompatible combat snapshot");
    }
    // Rewinding and limiting the view exposes exactly this frame's words; the next snapshot
    // overwrites the same memory.
    frame.position(0);
    frame.limit(HEADER_WORDS + count * ACTOR_WORDS);
    return frame;
  }

  /** Reads a 64-bit value stored as two consecutive ints, low word first. */
  static long wide(IntBuffer values, int offset) {
    // The low word is widened unsigned so its sign bit cannot fill the high half; for example, low
    // -1 and high 0 give 0xFFFFFFFF.
    return Integer.toUnsignedLong(values.get(offset))
        | ((long) values.get(offset + 1) << 32);
  }

  @Override
  public void close() {
    // Repeated calls are harmless because the handle is zeroed after destroy.
    if (handle == 0) return;
    destroy(handle);
    handle = 0;
  }

  private long requireHandle() {
    if (handle == 0) throw new IllegalStateException("Combat session is closed");
    return handle;
  }

  record Loadout(
      int armor, int barrels, int damage, int fireRate, int rockets, int sonic,
      int forceSeconds, int mobility, int guard, int laser, int emp, int nuke) {
    /**
     * Shorter loadout with laser, emp and nuke set to zero.
     */
    Loadout(int armor, int barrels, int damage, int fireRate, int rockets, int sonic,
        int forceSeconds, int mobility, int guard) {
      this(armor, barrels, damage, fireRate, rockets, sonic, forceSeconds,
          mobility, guard, 0, 0, 0);
    }
  }

  static int powerRating(Loadout loadout) {
    return rating(loadout.armor(), loadout.barrels(), loadout.damage(), loadout.fireRate(),
        loadout.rockets(), loadout.sonic(), loadout.forceSeconds(),
        loadout.mobility(), loadout.guard(), loadout.laser(),
        loadout.emp(), loadout.nuke());
  }
}
