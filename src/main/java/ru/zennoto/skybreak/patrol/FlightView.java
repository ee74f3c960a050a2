/*
 * Runs one combat flight on screen: it wraps a CombatSession, reads its packed IntBuffer snapshot
 * after every change, and turns that snapshot into sounds, backdrop actors, canvas drawing and HUD
 * updates. Choreographer frames feed a fixed 1/60 s step loop, and the loop runs only while the
 * view is in the foreground, unpaused and the session phase is FLYING. Touch input either hits a
 * HUD control or becomes a steering pointer that sets the ship's target. Earned loot is deposited
 * into the account when new completions appear, every six seconds and when the flight ends. A
 * failed deposit reports a save failure.
 */
package ru.zennoto.skybreak.patrol;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.Log;
import android.view.Choreographer;
import android.view.MotionEvent;
import android.view.View;

import java.nio.IntBuffer;
import java.util.ArrayList;

final class FlightView extends View implements Choreographer.FrameCallback, AutoCloseable {
    /**
     * Fixed simulation step in seconds; combat.step() always advances exactly one of these.
     */
    private static final double TICK = 1.0 / 60.0;
    /**
     * Cached copy of the enum values so phase() can index by the snapshot's slot 0 without
     * allocating an array on each call.
     */
    private static final CombatSession.Phase[] PHASES = CombatSession.Phase.values();
    private static final String[] ENEMIES = {"scout", "gunship", "carrier", "tower", "hover", "interceptor", "tank",
            "battery", "boat", "destroyer"};
    private static final String[] BOSSES = {"carrier", "dreadnought", "fortress"};
    /**
     * Sound cue per effect kind, indexed by the kind read from an EFFECT record in effects().
     */
    private static final int[] EFFECT_SOUNDS = {0, 1, 2, 3, 4, 12, 13, 15, 16, -1, 6};
    /**
     * Base colour per effect kind; effect() keeps only the RGB part and replaces the alpha with a
     * fade value.
     */
    private static final int[] EFFECT_COLORS = {0xFFffcb69, 0xFFff593b, 0xFFffa04b, 0xFFffeb95, 0xFF71e1fa,
            0xFF8dffce, 0xFF92f2ff, 0xFFffda79, 0xFF8f9fff, 0xFF75f1b8, 0xFFe296ff};
    /**
     * Pickup labels indexed by the item slot of kind 4 effects; they are passed through
     * activity.tr before display.
     */
    private static final String[] LOOT = {"УСИЛЕНИЕ ОРУЖИЯ", "КУПОЛ", "РЕЛЬСОТРОН", "РАКЕТЫ",
            "РЕМОНТ", "СПЛАВ +2", "КРИСТАЛЛ +1", "КРЕДИТЫ +50", "СПЛАВ +5", "КРИСТАЛЛЫ +3",
            "ЗАРЯД ЩИТА", "ЭНЕРГИЯ СПОСОБНОСТЕЙ", "ПОЛНОЕ ВОССТАНОВЛЕНИЕ"};
    /**
     * Additive blending used for the player's projectile bitmaps so overlapping shots brighten;
     * enemy shots draw with normal blending.
     */
    private static final PorterDuffXfermode ADD_LIGHT = new PorterDuffXfermode(PorterDuff.Mode.ADD);
    private final SkybreakActivity activity;
    private final FlightAssets assets;
    private final FlightAccount account;
    private final boolean practice;
    private final boolean tutorial;
    private final boolean qa;
    private final CombatSession combat = new CombatSession();
    private final BattleBackdrop scenery;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint projectilePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final RectF rect = new RectF();
    private final BattleHud hud;
    private final BattleEffects visuals;
    private final Choreographer clock = Choreographer.getInstance();
    private final String ship;
    private final String livery;
    private final int exhaust;
    private final String callsign;
    /**
     * Loot total from the last successful deposit; bank() passes it with the new total and
     * replaces it only when the deposit succeeds.
     */
    private FlightAccount.Loot banked = FlightAccount.Loot.EMPTY;
    private FlightSector sector;
    /**
     * Latest combat snapshot; every reader in this view goes through it, so it must be refreshed
     * with combat.snapshot() after any call that changes the session.
     */
    private IntBuffer frame;
    private long sectorNumber;
    /**
     * Highest effect sequence number already turned into sounds and visuals, so an effect record
     * seen again in later snapshots is handled once.
     */
    private long effectSequence;
    /**
     * Choreographer time of the previous frame in nanoseconds; 0 means the next frame starts
     * timing afresh with a zero delta.
     */
    private long previousFrame;
    private long nextCheckpoint;
    /**
     * Simulated seconds not yet consumed by whole TICK steps.
     */
    private double accumulator;
    private double backdrop;
    private double visualTime;
    private float terrainSpeed = 24f;
    private float terrainTravel;
    private float bank;
    private float left;
    private float top;
    private float scale = 1f;
    private float steeringX;
    private float steeringY;
    private int insetTop;
    private int insetBottom;
    private int targets;
    private int bossHealth;
    private boolean paused;
    private boolean foreground;
    private boolean scheduled;
    private boolean closed;
    /**
     * Pointer id of the steering finger, or -1 when none is held; doFrame also uses it to pick
     * full or quarter speed.
     */
    private int finger = -1;

    FlightView(SkybreakActivity activity, FlightAssets assets, FlightAccount account, long stage,
               boolean practice, boolean tutorial, boolean qa, int rehearsalTicks) {
        super(activity);
        this.activity = activity;
        this.assets = assets;
        this.account = account;
        this.practice = practice;
        this.tutorial = tutorial;
        this.qa = qa;
        this.scenery = new BattleBackdrop(activity, this::invalidate);
        this.hud = new BattleHud(activity, assets);
        this.visuals = new BattleEffects(activity.getAssets());
        // Practice and QA flights always use the fixed "kestrel" mesh with no livery and ignore
        // the account's ship.
        ship = practice || qa ? "kestrel" : account.ship().mesh();
        livery = practice || qa ? "" : account.livery();
        // Exhaust colour picked from the livery as 0xRRGGBB without alpha; an empty livery falls
        // to the default.
        exhaust = switch (livery) {
            case "meridian" -> 0xffaa4f;
            case "eclipse" -> 0xa796ff;
            default -> 0x35cfff;
        };
        callsign = account.callsign();
        // QA flights start with a fixed loadout instead of the account's, so QA runs do not depend
        // on saved progress.
        if (practice) combat.practice(stage);
        else combat.start(stage, qa
                ? new CombatSession.Loadout(5, 1, 0, 0, 0, 0, 0, 1, 0)
                : account.loadout());
        frame = combat.snapshot();
        // Невидимая перемотка заранее прогоняет заданное число тиков боя.
        for (int tick = 0; tick < rehearsalTicks && phase() == CombatSession.Phase.FLYING; tick++) {
            // Scenery is advanced in the same loop so terrain scroll and speed match the skipped
            // time.
            advanceScenery(TICK);
            combat.step();
            frame = combat.snapshot();
        }
        // Sector and backdrop are set up after rehearsal so the first drawn frame reflects the
        // rehearsed state.
        updateSector();
        updateScenery();
        paint.setTypeface(Typeface.MONOSPACE);
        setContentDescription(activity.tr("СЕКТОР") + " " + stage);
    }

    /**
     * Returns true without saving for practice, tutorial and QA flights. Otherwise it reads the
     * loot total from the snapshot and hands it to the account with the previous total, stage and
     * callsign. banked advances only on success, so a failed deposit is retried with the same
     * baseline next time.
     */
    boolean bank() {
        if (practice || tutorial || qa) return true;
        FlightAccount.Loot total = FlightAccount.Loot.read(frame);
        if (!account.deposit(total, banked, stage(), callsign)) return false;
        banked = total;
        return true;
    }

    long stage() {
        // Reads the long-valued field at slot 20 through CombatSession.wide; updateSector uses it
        // to choose the sector.
        return CombatSession.wide(frame, 20);
    }

    CombatSession.Phase phase() {
        return PHASES[frame.get(0)];
    }

    int upgradeLevel(int upgrade) {
        // Upgrade levels sit in consecutive slots from 38, one per Upgrade ordinal.
        return frame.get(38 + upgrade);
    }

    int upgradeCapacity() {
        return frame.get(19);
    }

    boolean paused() {
        return paused;
    }

    boolean comparison() {
        return qa;
    }

    BattleBackdrop scenery() {
        return scenery;
    }

    /**
     * Insets are in screen pixels; onDraw and safeBottom convert them into the 540x900 design
     * space.
     */
    void setSafeInsets(int topInset, int bottomInset) {
        insetTop = topInset;
        insetBottom = bottomInset;
        invalidate();
    }

    private float safeBottom() {
        // Bottom edge of the usable area in design units; for example height 2400, inset 100, top
        // 300 and scale 2 give (2400-100-300)/2 = 1000.
        return (getHeight() - insetBottom - top) / scale;
    }

    /**
     * Ignores repeated calls with the same state. Going to the background drops the steering
     * finger and pauses the backdrop. updateScheduling then starts or stops frame callbacks.
     */
    void foreground(boolean active) {
        if (foreground == active) return;
        foreground = active;
        if (active) scenery.onResume();
        else {
            finger = -1;
            scenery.onPause();
        }
        updateScheduling();
    }

    void pause(boolean enabled) {
        paused = enabled;
        if (enabled) finger = -1;
        // Audio stays paused while either the user paused or the view is in the background.
        assets.pause(enabled || !foreground);
        updateScheduling();
    }

    /**
     * Ignored unless the flight is active. Slots 11 and 14 are sampled before the ability and
     * compared after it, so a sound plays only when they rise. The sound is panned by the ship's x
     * value. New effects, the backdrop and a redraw follow at once instead of waiting for the next
     * frame.
     */
    void activate(CombatSession.Ability ability) {
        if (!active()) return;
        int missiles = frame.get(11), charge = frame.get(14);
        combat.activate(ability);
        frame = combat.snapshot();
        if (frame.get(11) > missiles) assets.cue(11, value(1));
        if (frame.get(14) > charge) assets.cue(14, value(1));
        effects();
        updateScenery();
        invalidate();
    }

    void testPower(CombatSession.Ability ability) {
        // QA-only entry; for NUKE it first charges the session through chargeCascadeForCheck so
        // the ability can fire.
        if (!qa || !active()) return;
        if (ability == CombatSession.Ability.NUKE) combat.chargeCascadeForCheck();
        activate(ability);
    }

    void revive() {
        // When the session refuses the revive, nothing here changes; otherwise scheduling restarts
        // since the phase may be FLYING again.
        if (!combat.revive()) return;
        frame = combat.snapshot();
        updateScenery();
        updateScheduling();
    }

    void skipUpgrade() {
        if (combat.skip()) continueAfterUpgrade();
    }

    boolean upgrade(CombatSession.Upgrade choice) {
        if (!combat.choose(choice)) return false;
        continueAfterUpgrade();
        return true;
    }

    /**
     * After an upgrade choice or skip, the stage may have moved on, so the sector is re-resolved
     * before the backdrop is refreshed and frames resume.
     */
    private void continueAfterUpgrade() {
        frame = combat.snapshot();
        updateSector();
        updateScenery();
        updateScheduling();
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        // Fits the 540x900 design space inside the view, centred. For example, 1080x2400 gives
        // scale min(2, 2.667) = 2, left 0 and top (2400-1800)/2 = 300. The 0.01 floor keeps later
        // divisions by scale away from zero.
        scale = Math.max(0.01f, Math.min(width / 540f, height / 900f));
        left = (width - 540f * scale) / 2f;
        top = (height - 900f * scale) / 2f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are refused while closed or in the background; all other events are consumed.
        if (closed || !foreground) return false;
        int actionIndex = event.getActionIndex();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                // Converts the touch into design-space coordinates, the same space the HUD and the
                // combat values use.
                float x = (event.getX(actionIndex) - left) / scale;
                float y = (event.getY(actionIndex) - top) / scale;
                BattleHud.Control control = hud.controlAt(x, y, safeBottom(), paused,
                        phase() == CombatSession.Phase.REVIVING);
                if (control != null) {
                    if (control == BattleHud.Control.SOUND) {
                        activity.toggleSound();
                        invalidate();
                    } else if (control == BattleHud.Control.RESUME) {
                        if (phase() == CombatSession.Phase.REVIVING) revive();
                        else pause(false);
                    }
                    else if (control == BattleHud.Control.HANGAR) activity.leaveFlight();
                    else if (control == BattleHud.Control.PAUSE) activity.pauseFlight();
                    else if (control.ability != null) activate(control.ability);
                } else if (finger == -1 && active()) {
                    // Only the first free pointer steers while the flight is active; later
                    // pointers are ignored until it lifts.
                    finger = event.getPointerId(actionIndex);
                    // Stores the offset from finger to ship so the ship keeps its distance from
                    // the finger instead of jumping under it.
                    steeringX = value(1) - x;
                    steeringY = value(2) - y;
                }
            }
            case MotionEvent.ACTION_MOVE -> {
                int index = event.findPointerIndex(finger);
                // Moves from other pointers are skipped because only the tracked pointer's index
                // is looked up.
                if (index >= 0) target(event, index);
            }
            case MotionEvent.ACTION_POINTER_UP, MotionEvent.ACTION_UP -> {
                // Only lifting the steering pointer clears it; performClick reports the gesture
                // for accessibility.
                if (event.getPointerId(actionIndex) == finger) {
                    finger = -1;
                    performClick();
                }
            }
            case MotionEvent.ACTION_CANCEL -> finger = -1;
        }
        return true;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }

    private void target(MotionEvent event, int index) {
        // Target is the finger position plus the offset stored on touch down, in design units.
        combat.target((event.getX(index) - left) / scale + steeringX,
                (event.getY(index) - top) / scale + steeringY);
    }

    private boolean active() {
        return !closed && foreground && !paused && phase() == CombatSession.Phase.FLYING;
    }

    private boolean animating() {
        // Also stays true after the flight ends while BattleEffects still has running animations,
        // so they finish playing.
        return active() || (!closed && foreground && !paused && visuals.active(visualTime));
    }

    private void updateScheduling() {
        // Resetting the timing base means the first frame after any state change gets a zero delta
        // instead of the time spent stopped.
        previousFrame = 0L;
        accumulator = 0;
        if (animating()) schedule();
        else if (scheduled) {
            clock.removeFrameCallback(this);
            scheduled = false;
        }
        invalidate();
    }

    private void schedule() {
        // The scheduled flag keeps at most one frame callback posted at a time.
        if (!scheduled) {
            scheduled = true;
            clock.postFrameCallback(this);
        }
    }

    // Время кадра приходит в наносекундах; шаг ограничен 0.1 с.
    @Override
    public void doFrame(long frameTimeNanos) {
        // Choreographer callbacks fire once, so the flag is cleared here and schedule() re-posts
        // at the end if still needed.
        scheduled = false;
        if (!animating()) return;
        if (previousFrame == 0L) previousFrame = frameTimeNanos;
        // For example, frames 40 ms apart give delta 0.04; with a finger down that is two steps of
        // 1/60 s and about 0.0067 s carried in the accumulator.
        double delta = Math.min(0.1, Math.max(0.0, (frameTimeNanos - previousFrame) * 1e-9));
        visualTime += delta;
        previousFrame = frameTimeNanos;
        // Not active but still animating: only effects advance in visualTime, with no combat
        // steps.
        if (!active()) {
            invalidate();
            if (animating()) schedule();
            return;
        }
        // Без удержания пальца бой идёт в четверть скорости.
        double simulated = delta * (finger == -1 ? 0.25 : 1);
        // The backdrop advances by the scaled time too, so it slows along with the combat.
        advanceScenery(simulated);
        accumulator += simulated;
        // The loop also stops once a step leaves FLYING, so no steps run after a defeat or clear
        // in the same frame.
        while (accumulator >= TICK && phase() == CombatSession.Phase.FLYING) {
            accumulator -= TICK;
            float beforeX = value(1);
            // Reload and charge slots are sampled before the step so the sounds below fire on
            // their transitions.
            int missileReload = frame.get(46), mineReload = frame.get(47), charge = frame.get(14);
            combat.step();
            frame = combat.snapshot();
            float sideways = value(1);
            // A sound plays when slot 46 drops to zero from a positive value while slot 3 is
            // positive. The weapon slot 48 picks cue 10, 11 or 7.
            if (missileReload > 0 && frame.get(46) == 0 && frame.get(3) > 0) {
                int weapon = frame.get(48);
                assets.cue(weapon == 1 ? 10 : weapon == 2 ? 11 : 7, sideways);
            }
            if (frame.get(47) > mineReload) assets.cue(11, sideways);
            if (frame.get(14) > charge) assets.cue(14, sideways);
            // Bank follows the ship's sideways movement per tick, clamped to ±0.45 and eased by
            // 18% per step. For example, a move of 4 units targets 0.22, so a bank of 0 becomes
            // 0.0396.
            float target = Math.max(-0.45f, Math.min(0.45f, (sideways - beforeX) * 0.055f));
            bank += (target - bank) * 0.18f;
        }
        // A tutorial ends as soon as the stage passes 1 or the flight stops, before any saving or
        // drawing.
        if (tutorial && (stage() > 1 || phase() != CombatSession.Phase.FLYING)) {
            activity.finishTutorial();
            return;
        }
        updateSector();
        updateScenery();
        effects();
        // Добыча сохраняется при новых завершённых событиях или раз в шесть секунд.
        if (CombatSession.wide(frame, 22) > banked.completed() || previousFrame >= nextCheckpoint) {
            // While still flying, a failed save pauses the flight and returns without
            // rescheduling; a flight that left FLYING this frame makes its deposit below.
            if (active() && !bank()) {
                activity.saveFailure();
                activity.pauseFlight();
                return;
            }
            if (previousFrame >= nextCheckpoint) nextCheckpoint = previousFrame + 6_000_000_000L;
        }
        invalidate();
        // The flight just ended: a last deposit is made, an end sound plays and the activity is
        // told the final phase.
        if (!active()) {
            CombatSession.Phase done = phase();
            if (!bank()) activity.saveFailure();
            if (done == CombatSession.Phase.DEFEATED) assets.cue(9, 270);
            if (done == CombatSession.Phase.CLEARED) assets.cue(8, 270);
            activity.phaseChanged(done);
        }
        if (animating()) schedule();
    }

    private void effects() {
        // The newest sequence is collected in a local and stored after the loop. Each record is
        // therefore compared with the value from before this call, and several new effects in one
        // snapshot all play whatever their order.
        long latest = effectSequence;
        // Records follow the header; slot 0 of a record is its type, and only EFFECT records are
        // handled here.
        for (int offset = CombatSession.HEADER_WORDS; offset < frame.limit();
                offset += CombatSession.ACTOR_WORDS) {
            if (frame.get(offset) != CombatSession.EFFECT) continue;
            long sequence = CombatSession.wide(frame, offset + 8);
            if (sequence <= effectSequence) continue;
            int kind = frame.get(offset + 1);
            float x = value(offset + 2), y = value(offset + 3);
            if (kind >= 0 && kind < EFFECT_SOUNDS.length) assets.cue(EFFECT_SOUNDS[kind], x);
            if (kind == 2 || kind == 3)
                visuals.destroy(kind, x, y, sequence, visualTime);
            if (kind == 7 || kind == 8) {
                // Kinds 7 and 8 use the level of the matching upgrade to size their BattleEffects
                // animation.
                int level = upgradeLevel((kind == 7 ? CombatSession.Upgrade.NUKE
                        : CombatSession.Upgrade.EMP).ordinal());
                visuals.start(kind, x, y, level, visualTime);
                if (qa) Log.i("Skybreak", "QA strike: " + (kind == 7 ? "Cascade" : "EMP")
                        + ", sector " + stage() + ", EMP ticks " + frame.get(18));
            }
            if (kind == 1) hud.damage(CombatSession.wide(frame, 26));
            if (kind == 4) {
                int item = frame.get(offset + 4);
                if (item >= 0 && item < LOOT.length)
                    hud.receipt(activity.tr(LOOT[item]), CombatSession.wide(frame, 26));
            }
            latest = Math.max(latest, sequence);
        }
        effectSequence = latest;
    }

    private void updateSector() {
        // FlightSector.at is only called again when the stage changes.
        if (sector != null && sectorNumber == stage()) return;
        sectorNumber = stage();
        sector = FlightSector.at(sectorNumber);
    }

    private void advanceScenery(double delta) {
        backdrop += delta;
        // Terrain speed eases from 24 toward 68. At delta 1/60 the factor is 0.0667, so the first
        // step adds about 2.93. The min keeps a large delta from overshooting.
        terrainSpeed += (68f - terrainSpeed) * Math.min(1f, 4f * (float) delta);
        // Scroll distance wraps every 1080 units, so it never grows without bound.
        terrainTravel = (terrainTravel + terrainSpeed * (float) delta) % 1080f;
    }

    private void updateScenery() {
        ArrayList<BattleBackdrop.Actor> actors = new ArrayList<>();
        // The player actor is added only while slot 3 is positive. Its ion colour turns red when
        // slot 9 exceeds 53 and slot 3 is below slot 4, the same test that draws the red ring in
        // onDraw.
        if (frame.get(3) > 0) {
            int ion = frame.get(9) > 53
                    && frame.get(3) < frame.get(4) ? 0xff654a
                    : frame.get(10) > 0 ? 0x91ffdb : 0x63ddff;
            actors.add(new BattleBackdrop.Actor(ship, value(1), value(2), bank * 0.42f, bank,
                    1.0f, ion, exhaust, frame.get(CombatSession.MOBILITY) / 12f, livery, true));
        }
        // Recounted on every update: targets counts ENEMY records, and bossHealth keeps slot 4 of
        // the last kind 2 record or 0 when there is none.
        bossHealth = 0;
        targets = 0;
        for (int offset = CombatSession.HEADER_WORDS; offset < frame.limit();
                offset += CombatSession.ACTOR_WORDS) {
            if (frame.get(offset) != CombatSession.ENEMY) continue;
            ++targets;
            int kind = frame.get(offset + 1);
            if (kind == 2) bossHealth = frame.get(offset + 4);
            if (kind < 0 || kind >= ENEMIES.length) continue;
            float x = value(offset + 2), y = value(offset + 3);
            boolean airborne = kind == 3 || kind == 4 || kind == 6 || kind == 7;
            boolean warship = kind == 8 || kind == 9;
            float tick = CombatSession.wide(frame, offset + 8);
            float weave = (float) Math.sin(tick * 0.033f + frame.get(offset + 10));
            int lock = frame.get(offset + 11);
            float roll;
            // Roll is chosen in order. A nonzero lock turns the mesh a quarter turn against the
            // lock's sign. Otherwise, when slot 5 is positive, the mesh faces the point in slots 6
            // and 7. Otherwise it faces PI with a small sine weave.
            if (lock != 0) roll = (float) Math.copySign(Math.PI / 2.0, -lock);
            else if (frame.get(offset + 5) > 0)
                roll = (float) Math.atan2(x - value(offset + 6), y - value(offset + 7));
            else roll = (float) Math.PI + (airborne || warship ? 0.12f : 0.13f) * weave;
            // Kind 2 grows 1.5% per five sectors, capped at 14 steps. Sector 10 gives 1 + 1×0.015
            // = 1.015, and the cap gives 1.21.
            float minibossScale = kind == 2
                    ? 1.0f + Math.min(14L, sectorNumber / 5 - 1L) * 0.015f
                    : 1f;
            // The boss mesh cycles every five sectors. Sector 10 gives (2-1)%3 = 1, and sectors
            // below 5 give -1, which the max turns into 0.
            String minibossMesh = BOSSES[(int) Math.max(0, (sectorNumber / 5 - 1) % 3)];
            // Slot 18 being positive tints every enemy with one fixed colour instead of the
            // sector's colour.
            int chill = frame.get(18) > 0 ? 0x6be7ff : sector.color();
            float slam = warship ? (float) Math.sin(tick * 0.06f) * 0.035f
                    : airborne ? 0f : weave * 0.16f;
            actors.add(new BattleBackdrop.Actor(kind == 2 ? minibossMesh : ENEMIES[kind], x, y,
                    roll, slam, minibossScale, chill, 0, 0f, "", false));
        }
        scenery.show(new BattleBackdrop.Frame(sectorNumber, backdrop, terrainTravel, actors));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Without a usable GPU backdrop, the canvas is cleared and the ship and enemy meshes are
        // drawn here instead.
        boolean gpu = scenery.usable();
        if (!gpu) canvas.drawColor(0xFF050c17);
        // All drawing below uses design coordinates; restore() at the end undoes the transform.
        canvas.save();
        canvas.translate(left, top);
        canvas.scale(scale, scale);
        // Records are drawn in buffer order, and the player overlays, effect animations and HUD
        // follow, so the HUD is always on top.
        for (int offset = CombatSession.HEADER_WORDS; offset < frame.limit();
                offset += CombatSession.ACTOR_WORDS) {
            int kind = frame.get(offset + 1);
            float x = value(offset + 2), y = value(offset + 3);
            switch (frame.get(offset)) {
                case CombatSession.ENEMY -> enemy(canvas, offset, kind, x, y, gpu);
                case CombatSession.SHOT -> shot(canvas, offset, kind, x, y);
                case CombatSession.PICKUP -> pickup(canvas, kind, x, y);
                case CombatSession.EFFECT -> effect(canvas, offset, kind, x, y);
            }
        }
        float px = value(1), py = value(2);
        if (frame.get(3) > 0) {
            int shieldTime = frame.get(10);
            if (shieldTime > 0) {
                // Above 90 ticks the shield ring has a steady alpha of 190. Below that it pulses
                // between 30 and 110, a warning that it is running out.
                int pulse = shieldTime < 90 ? (int) (Math.sin(backdrop * 16.0) * 40.0) + 70 : 190;
                ring(canvas, px, py, 48f, (pulse << 24) | 0x71e1fa, 2f);
            }
            // While slot 14 is positive, a wide faint line and a thin bright line run from the
            // ship to the top edge.
            if (frame.get(14) > 0) {
                line(canvas, px, py, px, 0f, 0x4d65edff, 22f);
                line(canvas, px, py, px, 0f, 0xffe4fcff, 5f);
            }
            // Без GPU-фона корабль рисуется прямо на холсте.
            if (!gpu) assets.mesh(ship).draw(canvas, paint, px, py, bank * 0.42f, bank, 0xff63ddff);
            if (frame.get(9) > 53
                    && frame.get(3) < frame.get(4))
                ring(canvas, px, py, 42f, 0xffff614b, 3f);
        }
        visuals.draw(canvas, visualTime, getWidth() / scale, getHeight() / scale);
        // The HUD gets the top inset converted to design units, the same way as safeBottom.
        hud.draw(canvas, frame, sectorNumber, sector, (insetTop - top) / scale, safeBottom(),
                targets, bossHealth, practice ? 1 : 3,
                assets.muted(), paused, tutorial);
        canvas.restore();
    }

    private void enemy(Canvas canvas, int offset, int kind, float x, float y, boolean gpu) {
        boolean iced = frame.get(18) > 0;
        // The aim line and ring are hidden while slot 18 is set. Alpha comes from slot 5: at 35 or
        // more it is 0.43×255 = 109, and at 0 it is (35/65+0.43)×255 ≈ 246.
        if (frame.get(offset + 5) > 0 && !iced) {
            float lx = value(offset + 6), ly = value(offset + 7);
            int color = (kind == 2 ? 0xffe296ff : kind == 5 ? 0xffffb76b : 0xffff765d)
                    & 0x00ffffff | ((int) ((Math.max(0, 35 - frame.get(offset + 5)) / 65f + 0.43f) * 255f) << 24);
            line(canvas, x, y, lx, ly, color, kind == 2 ? 3f : 1.6f);
            ring(canvas, lx, ly, 9f, color, kind == 2 ? 3f : 1.6f);
        }
        if (!gpu && kind >= 0 && kind < ENEMIES.length) {
            String mesh = kind == 2 ? BOSSES[(int) Math.max(0, (stage() / 5 - 1) % 3)]
                    : ENEMIES[kind];
            long tick = CombatSession.wide(frame, offset + 8);
            boolean airborne = kind == 3 || kind == 4;
            // This canvas path uses the record index as the weave phase, where updateScenery uses
            // slot 10.
            float weave = (float) Math.sin(tick * 0.033
                    + (offset - CombatSession.HEADER_WORDS) / CombatSession.ACTOR_WORDS);
            float roll = frame.get(offset + 5) > 0
                    ? (float) Math.atan2(x - value(offset + 6), y - value(offset + 7))
                    : (float) Math.PI + (airborne ? 0.26f : 0.13f) * weave;
            assets.mesh(mesh).draw(canvas, paint, x, y, roll, airborne ? 0f : weave * 0.16f,
                    sector.color());
        }
        if (iced) visuals.frozenEnemy(canvas, x, y, kind == 2, CombatSession.wide(frame, 26),
                frame.get(offset + 10));
    }

    private void shot(Canvas canvas, int offset, int kind, float x, float y) {
        // Any nonzero slot 5 marks the shot as hostile, which changes its colour, blending and
        // frozen alpha.
        boolean enemy = frame.get(offset + 5) != 0;
        float tx = value(offset + 6), ty = value(offset + 7);
        FlightAssets.Projectile image = assets.projectile(kind);
        // Without a projectile bitmap, a short streak is drawn from 1.2 times the velocity behind
        // the shot to its position.
        if (image == null || image.image() == null) {
            line(canvas, x - tx * 1.2f, y - ty * 1.2f, x, y,
                    enemy ? 0xffff7959 : kind == 2 ? 0xffb5f7a9 : 0xff79edff,
                    kind == 1 ? 5f : 3f);
            paint.setColor(enemy ? 0xffffd4a5 : 0xffecfaff);
            canvas.drawCircle(x, y, kind == 2 || kind == 6 ? 4f : 2f, paint);
            return;
        }
        int magnetic = frame.get(offset + 10);
        if (magnetic > 0) {
            // Pulsing halo alpha runs from 0.05×255 to 0.85×255, about 13 to 217.
            int glow = Math.round((0.45f + (float) Math.sin(magnetic * 0.2) * 0.4f) * 255f);
            ring(canvas, x, y, 62f, (glow << 24) | 0xff765d, 2f);
        }
        projectilePaint.setXfermode(enemy ? null : ADD_LIGHT);
        // Hostile shots drop to alpha 89 while slot 18 is set.
        projectilePaint.setAlpha(enemy && frame.get(18) > 0 ? 89 : 255);
        float halfWidth = image.width() / 2f;
        // The anchor is the fraction of the bitmap below the shot's origin, so the sprite rotates
        // around that point.
        rect.set(-halfWidth, -(1f - image.anchor()) * image.height(),
                halfWidth, image.anchor() * image.height());
        canvas.save();
        canvas.translate(x, y);
        // Rotates the sprite so it points along its velocity; velocity (0, -1) gives atan2(0, 1) =
        // 0, no rotation.
        canvas.rotate((float) Math.toDegrees(Math.atan2(tx, -ty)));
        canvas.drawBitmap(image.image(), null, rect, projectilePaint);
        canvas.restore();
    }

    private void pickup(Canvas canvas, int kind, float x, float y) {
        // Kinds 5 and up are drawn gold and lower kinds green, as a rotated square inside a ring.
        int color = kind >= 5 ? 0xffffc86a : 0xff7ef4ba;
        ring(canvas, x, y, 10f, color, 2f);
        paint.setColor(color);
        rect.set(x - 3f, y - 3f, x + 3f, y + 3f);
        canvas.save();
        canvas.rotate(45f, x, y);
        canvas.drawRect(rect, paint);
        canvas.restore();
    }

    private void effect(Canvas canvas, int offset, int kind, float x, float y) {
        // Каскад и ЭМИ (7 и 8) рисует BattleEffects.
        if (kind < 0 || kind >= EFFECT_COLORS.length
                || kind == 7 || kind == 8) return;
        int age = frame.get(offset + 5);
        // Fades out over 48 ticks; at age 24 the alpha is round(0.5×255) = 128, and from 48 on it
        // is 0.
        float progress = age / 48f;
        int alpha = Math.round(Math.max(0f, 1f - progress) * 255f);
        int color = (EFFECT_COLORS[kind] & 0x00ffffff) | (alpha << 24);
        if (kind == 9) {
            // Kind 9 fades four times faster, over 12 ticks, as a thin ring growing one unit per
            // tick.
            float farProgress = age / 12f;
            int farAlpha = Math.round(Math.max(0f, 1f - farProgress) * 255f);
            ring(canvas, x, y, age + 4, (farAlpha << 24) | (EFFECT_COLORS[kind] & 0x00ffffff), 1.8f);
            return;
        }
        if (kind == 10) {
            text(canvas, activity.tr("БОСС · ВТОРАЯ ФАЗА"), x - 68f, y + 78f, 14f, color);
            ring(canvas, x, y, 55f + age * 2.4f, color, 2.3f);
            return;
        }
        if (kind == 1) text(canvas, "−1 " + activity.tr("БРОНЯ"), x - 35f, y - 24f - age, 16f, color);
        if (kind == 4) {
            int item = frame.get(offset + 4);
            if (item >= 0 && item < LOOT.length)
                text(canvas, "+" + activity.tr(LOOT[item]), x - 30f, y - 12f - age, 15f, color);
        }
        // Kinds 3 and 6 up grow 3 units per tick and the others 0.85; at age 10 that is 36 or
        // 14.5.
        float radius = 6f + age * (kind == 3 || kind >= 6 ? 3.0f : 0.85f);
        ring(canvas, x, y, radius, color, 3f);
    }

    private void ring(Canvas canvas, float x, float y, float radius, int color, float width) {
        // The paint is shared, so the style goes back to FILL afterwards for the fill draws that
        // follow.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(width);
        paint.setColor(color);
        canvas.drawCircle(x, y, radius, paint);
        paint.setStyle(Paint.Style.FILL);
    }

    private void line(Canvas canvas, float x1, float y1, float x2, float y2, int color, float width) {
        paint.setColor(color);
        paint.setStrokeWidth(width);
        canvas.drawLine(x1, y1, x2, y2, paint);
    }

    private void text(Canvas canvas, String label, float x, float y, float size, int color) {
        paint.setColor(color);
        paint.setTextSize(size);
        canvas.drawText(label, x, y, paint);
    }

    private float value(int offset) {
        // Float values are stored in the int snapshot as raw bits and decoded here.
        return Float.intBitsToFloat(frame.get(offset));
    }

    @Override
    public void close() {
        // Safe to call more than once. Callbacks stop and the backdrop pauses before closed is set
        // and the session is closed, so no frame runs against a closed session.
        if (closed) return;
        foreground(false);
        updateScheduling();
        closed = true;
        combat.close();
    }
}
