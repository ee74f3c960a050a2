/*
 * Draws the combat heads-up display onto a Canvas in fixed scene coordinates and maps touches back
 * to controls. draw is the per-frame entry. It rebuilds the cached sector text only when its stage
 * argument changes. It then paints the top strip through drawTop and life, the bottom row through
 * drawBottom and icon, and the pause or revive panel through pause. Every primitive shares one
 * Paint, so each helper sets the style it needs before drawing. controlAt hit-tests the same
 * frames and row geometry the drawing uses, while damage and receipt store tick values that later
 * draw calls compare against to time a flash and a notice.
 */
package ru.zennoto.skybreak.patrol;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.LocaleList;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.IntBuffer;
import java.util.EnumMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class BattleHud {
    /**
     * Each glyph carries the color it gets in the row and speaker slot, and whether its path is
     * filled as well as stroked. Its lowercase name is the key of its path in the glyph JSON
     * asset.
     */
    private enum Glyph {
        WAVE(0xFF75F1B8, false), ROCKETS(0xFFFFB76B, false), LASER(0xFF59E7F2, false),
        TARGET(0xFFFFB76B, false),
        PAUSE(0xFFE7F5FF, true), NUKE(0xFFFFB76B, true), EMP(0xFF59E7F2, true),
        SPEAKER(0xFF59E7F2, false), MUTED(0xFF91AABE, false);
        final int color;
        final boolean filled;
        Glyph(int color, boolean filled) {
            this.color = color;
            this.filled = filled;
        }
    }

    /**
     * Results of controlAt. label is a key passed to activity.tr, ability ties a control to a
     * CombatSession action and is null for interface-only controls, and glyph is null for the two
     * text buttons of the pause panel.
     */
    enum Control {
        SONIC("Волна", CombatSession.Ability.SONIC, Glyph.WAVE),
        ROCKETS("Ракеты", CombatSession.Ability.ROCKETS, Glyph.ROCKETS),
        LASER("Лазер", CombatSession.Ability.LASER, Glyph.LASER),
        MODE("Сменить оружие", CombatSession.Ability.CYCLE_WEAPON, Glyph.TARGET),
        PAUSE("ПАУЗА", null, Glyph.PAUSE),
        NUKE("Каскад", CombatSession.Ability.NUKE, Glyph.NUKE),
        EMP("ЭМИ", CombatSession.Ability.EMP, Glyph.EMP),
        SOUND("ЗВУК", null, Glyph.SPEAKER),
        RESUME("ПРОДОЛЖИТЬ ВЫЛЕТ", null, null),
        HANGAR("В АНГАР", null, null);

        final String label;
        final CombatSession.Ability ability;
        final Glyph glyph;

        Control(String label, CombatSession.Ability ability, Glyph glyph) {
            this.label = label;
            this.ability = ability;
            this.glyph = glyph;
        }
    }

    /**
     * Full length of the boss health bar; the red part is this times the boss fraction.
     */
    private static final float BOSS_WIDTH = 256;
    private static final int INK = 0xFF050C17;
    private static final int PANEL = 0xFF0D192B;
    private static final int AMBER = 0xFFFFB76B;
    private static final int CYAN = 0xFF59E7F2;
    private static final int MINT = 0xFF75F1B8;
    private static final int DANGER = 0xFFFF765D;
    private static final int TITANIUM = 0xFF60849F;
    private static final int SLATE = 0xFF23394C;
    private static final int MUTED = 0xFF91AABE;
    private static final int WHITE = 0xFFE7F5FF;
    private static final Typeface DEMI = Typeface.create("sans-serif-medium", Typeface.NORMAL);
    private static final Typeface HEAVY = Typeface.create("sans-serif-black", Typeface.NORMAL);
    /**
     * Order of the bottom buttons. Index i is drawn at x = 9 + 106 i and hit-tested by inRow with
     * the same index, so reordering moves drawing and touch together. PAUSE is index 4, which
     * controlAt also treats as a resume target while paused.
     */
    private static final Control[] ROW = {
            Control.SONIC, Control.ROCKETS, Control.LASER, Control.MODE, Control.PAUSE
    };
    /**
     * Frames with negative y are bottom-relative and are tested against the touch y minus bottom;
     * NUKE_FRAME encloses the radius-40 circle drawn at x 53, bottom - 55.
     */
    private static final RectF NUKE_FRAME = new RectF(10, -98, 96, -12);
    private static final RectF EMP_FRAME = new RectF(106, -98, 192, -12);
    private static final RectF SOUND_FRAME = new RectF(462, -76, 528, -14);
    /**
     * The pause panel buttons are drawn at fixed y and tested against the raw touch y.
     */
    private static final RectF RESUME_FRAME = new RectF(86, 388, 454, 450);
    private static final RectF HANGAR_FRAME = new RectF(86, 466, 454, 520);
    private final SkybreakActivity activity;
    private final FlightAssets assets;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
    private final RectF arc = new RectF();
    /**
     * Filled by readGlyphs; a glyph left out after a load error makes icon draw only its ring.
     */
    private final EnumMap<Glyph, Path> glyphs = new EnumMap<>(Glyph.class);
    /**
     * First configured locale, used only for the boss interval's decimals; format uses Locale.ROOT
     * for everything else.
     */
    private final Locale locale;
    /**
     * Translated once here so draw does not call tr for the row on every frame.
     */
    private final String[] rowLabels = new String[ROW.length];
    private final String supports;
    private final String standardWeapons;
    /**
     * Stage for which sectorName, sectorTitle and sectorHeading were last built.
     */
    private long namedStage;
    private String sectorName;
    private String sectorTitle;
    private String sectorHeading;
    private String receipt;
    private long receiptTick;
    /**
     * Starts far in the past so no flash shows before the first hit; a quarter of Long.MIN_VALUE
     * keeps tick - damageTick from overflowing for ordinary tick values.
     */
    private long damageTick = Long.MIN_VALUE / 4;

    /**
     * Needs the activity's resources and assets to be ready: it reads the primary locale,
     * translates the fixed labels and parses the glyph paths before any draw.
     */
    BattleHud(SkybreakActivity activity, FlightAssets assets) {
        this.activity = activity;
        this.assets = assets;
        LocaleList locales = activity.getResources().getConfiguration().getLocales();
        locale = locales.get(0);
        for (int index = 0; index < ROW.length; index++) {
            rowLabels[index] = activity.tr(ROW[index].label);
        }
        supports = " · " + activity.tr("ТРЕКЕР") + " · " + activity.tr("ФОКУС");
        standardWeapons = activity.tr("ИМПУЛЬС") + supports;
        readGlyphs();
    }

    /**
     * life flashes the active panel for 39 ticks after the given tick.
     */
    void damage(long tick) {
        damageTick = tick;
    }

    /**
     * Shown for 120 ticks from tick; a new call replaces the text and restarts the timer.
     */
    void receipt(String description, long tick) {
        receipt = description;
        receiptTick = tick;
    }

    /**
     * Sound is checked first so it stays reachable while paused. With the pause or revive panel
     * open only resume and hangar answer; otherwise the row is checked before the two large
     * circles. Returns null when nothing is hit.
     */
    Control controlAt(float x, float y, float bottom, boolean paused,
                      boolean reviving) {
        float sceneY = y - bottom;
        if (SOUND_FRAME.contains(x, sceneY)) {
            return Control.SOUND;
        }
        // && binds before ||, so while paused, tapping the pause button slot also resumes and the
        // same spot toggles; with only the revive panel open that slot does nothing.
        if (paused || reviving) {
            return RESUME_FRAME.contains(x, y) || paused && inRow(x, sceneY, 4) ?
                    Control.RESUME : HANGAR_FRAME.contains(x, y) ? Control.HANGAR : null;
        }
        for (int index = 0; index < ROW.length; index++) {
            if (inRow(x, sceneY, index)) {
                return ROW[index];
            }
        }
        if (NUKE_FRAME.contains(x, sceneY)) {
            return Control.NUKE;
        }
        return EMP_FRAME.contains(x, sceneY) ? Control.EMP : null;
    }

    /**
     * Layers are painted in order so later ones cover earlier ones, ending with the dimming pause
     * panel. The running tick count comes from stats.
     */
    void draw(Canvas canvas, IntBuffer stats, long stage, FlightSector sector,
              float top, float bottom, int targetsLeft, int boss,
              int maximumLives, boolean muted, boolean paused,
              boolean tutorial) {
        long tickCount = CombatSession.wide(stats, 26);
        // Sixty ticks make a second, so 7,260 ticks give 121 seconds, shown as 02:01 by drawTop.
        long seconds = tickCount / 60;
        // Rebuilding only on a new stage keeps name lookup and translation out of the per-frame
        // path.
        if (namedStage != stage) {
            sectorName = sector.name(assets);
            sectorTitle = digits(stage, 3) + "  " + sectorName;
            // Every fifth stage gets the boss heading: 10 does, while 11 shows the sector number
            // padded to 011.
            sectorHeading = stage % 5 == 0 ?
                    activity.tr("БОСС   /   ПЕРЕХВАТ") :
                    format("СЕКТОР %@", digits(stage, 3));
            namedStage = stage;
        }
        drawTop(canvas, stats, stage, sector, top, targetsLeft, boss,
                maximumLives, tickCount, seconds);
        if (tutorial) {
            // The caption advances with the tick count: below 240, below 660, then the last text
            // for the rest of the flight.
            String guide = tickCount < 240 ? "Учебный полёт: управление" :
                    tickCount < 660 ? "Учебный полёт: способности" :
                            "Учебный полёт: оружие";
            label(canvas, activity.tr(guide), 270, top + 63, 14, AMBER,
                    Paint.Align.CENTER, 500, Typeface.MONOSPACE);
        }
        // Slot 0 holds a phase ordinal, so this check depends on CombatSession.Phase keeping its
        // order in step with whatever fills the buffer.
        boolean reviving = stats.get(0) ==
                CombatSession.Phase.REVIVING.ordinal();
        // The sector banner shows while slot 45 is under 88 and neither pause nor revive is up.
        if (!paused && !reviving &&
                stats.get(45) < 88) {
            plate(canvas, 64, 316, 476, 396, 8, PANEL, TITANIUM);
            label(canvas, sectorHeading, 270, 338, 14, sector.color(),
                    Paint.Align.CENTER, 388, Typeface.MONOSPACE);
            label(canvas, sectorName, 270, 372, 28, WHITE,
                    Paint.Align.CENTER, 388, DEMI);
        }
        if (receipt != null && !paused && !reviving &&
                tickCount - receiptTick < 120) {
            // Fades out over the last 24 of the 120 ticks. At elapsed 108 the value is 255 * 12 /
            // 24 = 127 and at 119 it is 10. Before elapsed 96 the min caps it at 255.
            int alpha = Math.min(255, (int) (255 *
                    (120 - (tickCount - receiptTick)) / 24));
            plate(canvas, 84, bottom - 184, 456, bottom - 156, 8,
                    fade(0xDB050C17, alpha), fade(MINT, alpha));
            label(canvas, receipt, 270, bottom - 170, 13,
                    fade(MINT, alpha), Paint.Align.CENTER, 350,
                    Typeface.MONOSPACE);
        }
        drawBottom(canvas, stats, bottom, muted);
        if (paused || reviving) {
            // Slot 7 is passed as the remaining revive count shown on the panel.
            pause(canvas, reviving, stats.get(7));
        }
    }

    /**
     * Status line precedence is boss, then dome in slot 10, then shield in slot 6, then the
     * default shot and target line.
     */
    private void drawTop(Canvas canvas, IntBuffer stats, long stage,
                         FlightSector sector, float top, int targetsLeft,
                         int boss, int maximumLives, long tickCount, long seconds) {
        plate(canvas, 10, top + 5, 530, top + 48, 6, 0xAD050C17, SLATE);
        float centerY = top + 16;
        label(canvas, sectorTitle, 20, centerY, 16, WHITE,
                Paint.Align.LEFT, 273, DEMI);
        // Value read from slot 24 through CombatSession.wide, zero-padded to six digits.
        label(canvas, digits(CombatSession.wide(stats, 24), 6),
                449, centerY, 13, WHITE, Paint.Align.RIGHT, 69,
                Typeface.MONOSPACE);
        label(canvas, digits(seconds / 60, 2) + ":" + digits(seconds % 60, 2), 520,
                centerY, 11, MUTED, Paint.Align.RIGHT, 66, Typeface.MONOSPACE);
        // Fifteen marks, with every fifth one taller. current = (stage - 1) % 15, so stage 1
        // lights mark 0 and stage 16 wraps back to it. Earlier marks turn titanium and later fifth
        // marks keep an amber tint.
        for (int index = 0; index < 15; index++) {
            float x = 305 + index * 5;
            int height = (index + 1) % 5 == 0 ? 5 : 3;
            int current = (int) ((stage - 1) % 15);
            int color = index == current ? sector.color() :
                    index < current ? TITANIUM : (index + 1) % 5 == 0 ? 0x99FFB76B : SLATE;
            fill(canvas, x - 1.5f, centerY - height / 2f, x + 1.5f,
                    centerY + height / 2f, color);
        }
        // lives is the index of the active panel. Panels before it show 0, the active one shows
        // slot 3 and later ones show slot 4 in full. With maximumLives 3 and slot 7 at 1, lives is
        // 1, so panel 0 is spent and panel 1 is active; Math.max stops it from going below 0.
        int lives = Math.max(0, maximumLives -
                stats.get(7) - 1);
        int maximumHitPoints = stats.get(4);
        for (int life = 0; life < maximumLives; life++) {
            int hitPoints = life < lives ? 0 : life == lives ?
                    stats.get(3) : maximumHitPoints;
            life(canvas, 20 + life * 78, top + 27, life + 1, hitPoints,
                    maximumHitPoints, life == lives, tickCount);
        }
        String status;
        int color;
        if (boss > 0) {
            int bossMaximum = stats.get(CombatSession.BOSS_ARMOR);
            // The interval is turned from ticks into seconds with two decimals in the device
            // locale, so 90 shows as 1.50.
            status = format("%@/%@ HP  ·  %@ СНАР. / %@ С",
                    boss, bossMaximum,
                    stats.get(CombatSession.BOSS_VOLLEY),
                    String.format(locale, "%.2f",
                            stats.get(CombatSession.BOSS_INTERVAL) / 60.0));
            color = AMBER;
            float y = top + 43.5f;
            fill(canvas, 261, y, 261 + BOSS_WIDTH, y + 3, SLATE);
            fill(canvas, 261, y, 261 + BOSS_WIDTH * fraction(boss, bossMaximum),
                    y + 3, DANGER);
        } else if (stats.get(10) > 0) {
            // Rounds ticks up to whole seconds: 61 ticks give 2, 60 give 1.
            int domeSeconds = (stats.get(10) + 59) / 60;
            status = format("КУПОЛ %@  /  ЗАЛП %@",
                    format("%@ С", domeSeconds), stats.get(8));
            color = MINT;
        } else if (stats.get(6) > 0) {
            status = format("ЩИТ %@/%@  /  ЗАЛП %@",
                    stats.get(5), stats.get(6),
                    stats.get(8));
            color = stats.get(5) > 0 ? CYAN : MUTED;
        } else {
            status = format("ЗАЛП %@  /  ЦЕЛИ %@",
                    stats.get(8), targetsLeft);
            color = MUTED;
        }
        float labelY = top + 35;
        label(canvas, status, 389, labelY, 11, color, Paint.Align.CENTER, 258,
                Typeface.MONOSPACE);
    }

    /**
     * Color is danger when empty, amber at or below 40 percent on the active panel, cyan above
     * that, and muted on inactive panels, which also get a fainter border.
     */
    private void life(Canvas canvas, float x, float top, int number,
                      int hitPoints, int maximum, boolean active, long tick) {
        float ratio = fraction(hitPoints, maximum);
        int color = hitPoints <= 0 ? DANGER : active ?
                ratio <= 0.4f ? AMBER : CYAN : MUTED;
        plate(canvas, x, top, x + 70, top + 17, 5, INK,
                alpha(color, active ? 219 : 102));
        if (active && tick - damageTick < 39) {
            // Decays linearly over 39 ticks: elapsed 0 gives 255, 13 gives 170 and 38 gives 7. The
            // fill uses 45 percent of that value.
            int flash = Math.round(255 * (39 - (tick - damageTick)) / 39f);
            plate(canvas, x, top, x + 70, top + 17, 5,
                    alpha(DANGER, flash * 45 / 100), alpha(DANGER, flash));
        }
        label(canvas, digits(number, 2), x + 6, top + 7, 8, WHITE,
                Paint.Align.LEFT, 24, DEMI);
        label(canvas, hitPoints + "/" + maximum, x + 64, top + 7, 9,
                color, Paint.Align.RIGHT, 44, Typeface.MONOSPACE);
        fill(canvas, x + 6, top + 13, x + 64, top + 15, SLATE);
        // The bar is 58 wide when full, so ratio 0.5 draws 29.
        fill(canvas, x + 6, top + 13, x + 6 + 58 * ratio, top + 15, color);
    }

    private void drawBottom(Canvas canvas, IntBuffer stats, float bottom,
                            boolean muted) {
        // Slot 49 picks a mode, and it counts only while slot 50 is positive.
        boolean focusMode = stats.get(49) == 2 &&
                stats.get(50) > 0;
        boolean relic = stats.get(49) == 1 &&
                stats.get(50) > 0;
        // Homing is the focus mode with its lock flag set.
        boolean tracking = focusMode && stats.get(15) != 0;
        for (int index = 0; index < ROW.length; index++) {
            float left = 9 + index * 106;
            // Cooldown rings show one minus the fraction, so a finished cooldown draws a full
            // ring. MODE is full for tracking or relic, half for plain focus and empty otherwise.
            // PAUSE gets -1, which icon treats as no ring and a full-strength glyph.
            float progress = switch (ROW[index]) {
                case SONIC -> 1 - fraction(stats.get(12),
                        stats.get(CombatSession.SONIC_RECHARGE));
                case ROCKETS -> 1 - fraction(stats.get(11),
                        stats.get(CombatSession.ROCKET_RECHARGE));
                case LASER -> 1 - fraction(stats.get(13),
                        stats.get(CombatSession.LASER_RECHARGE));
                case MODE -> tracking || relic ? 1 : focusMode ? 0.5f : 0f;
                default -> -1f;
            };
            plate(canvas, left, bottom - 142, left + 100, bottom - 104, 9,
                    0xB3050C17, 0xAD23394C);
            Glyph glyph = ROW[index].glyph;
            icon(canvas, glyph, left + 17, bottom - 123, 15, progress, glyph.color);
            label(canvas, rowLabels[index], left + 38, bottom - 123, 10,
                    WHITE, Paint.Align.LEFT, 60, DEMI);
        }
        float ultimateY = bottom - 55;
        // The nuke ring grows with its fraction directly, unlike the EMP ring, which is one minus
        // its fraction like the row.
        icon(canvas, Glyph.NUKE, 53, ultimateY, 40,
                fraction(stats.get(16),
                        stats.get(CombatSession.NUKE_TARGET)), AMBER);
        icon(canvas, Glyph.EMP, 149, ultimateY, 40,
                1 - fraction(stats.get(17),
                        stats.get(CombatSession.EMP_RECHARGE)), CYAN);
        Glyph speaker = muted ? Glyph.MUTED : Glyph.SPEAKER;
        icon(canvas, speaker, 495, bottom - 45, 26, -1, speaker.color);
        // Tracking takes precedence over relic; both reuse the translated supports suffix.
        String weapon = tracking ? activity.tr("САМОНАВЕДЕНИЕ") + supports :
                relic ? activity.tr("РЕЛЬСОТРОН") + supports : standardWeapons;
        label(canvas, weapon, 326, bottom - 40, 11,
                relic || tracking ? AMBER : MINT, Paint.Align.CENTER, 230,
                Typeface.MONOSPACE);
    }

    /**
     * Dims the whole canvas first. When reviving is true, a different title key and the remaining
     * count in amber replace the pause text. The buttons use the same frames controlAt tests.
     */
    private void pause(Canvas canvas, boolean reviving, int revivesLeft) {
        canvas.drawColor(0x9E000000);
        plate(canvas, 56, 228, 484, 552, 20, 0xFF0F2130, TITANIUM);
        icon(canvas, Glyph.PAUSE, 270, 278, 24, -1, CYAN);
        label(canvas, activity.tr(reviving ? "КОРАБЛЬ УНИЧТОЖЕН" : "ПАУЗА"),
                270, 332, 34, WHITE, Paint.Align.CENTER, 360, HEAVY);
        label(canvas, reviving ?
                        format("ПРОДОЛЖЕНИЙ ОСТАЛОСЬ: %@", revivesLeft) :
                        activity.tr("Вылет приостановлен"),
                270, 365, 15, reviving ? AMBER : MUTED, Paint.Align.CENTER,
                360, Typeface.MONOSPACE);
        pauseButton(canvas, RESUME_FRAME, Control.RESUME, true);
        pauseButton(canvas, HANGAR_FRAME, Control.HANGAR, false);
    }

    private void pauseButton(Canvas canvas, RectF frame, Control control, boolean primary) {
        plate(canvas, frame.left, frame.top, frame.right, frame.bottom,
                12, primary ? CYAN : PANEL, primary ? CYAN : TITANIUM);
        label(canvas, activity.tr(control.label), frame.centerX(), frame.centerY(),
                19, primary ? INK : WHITE, Paint.Align.CENTER,
                frame.width() - 26, DEMI);
    }

    /**
     * Draws a dark disc with a titanium ring, then the progress arc, then the glyph scaled from a
     * 26-unit design radius, and leaves the paint in FILL.
     */
    private void icon(Canvas canvas, Glyph glyph, float x, float y, float radius,
                      float progress, int color) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xDE050C17);
        canvas.drawCircle(x, y, radius, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(TITANIUM);
        canvas.drawCircle(x, y, radius, paint);
        // The arc is quantized to 32 steps starting at twelve o'clock: 0.5 gives 16 steps and 180
        // degrees, and 0.999 truncates to 31, so only exactly full draws a closed circle. Negative
        // progress draws no arc.
        int arcUnits = (int) (32 * progress);
        if (arcUnits > 0) {
            arc.set(x - radius, y - radius, x + radius, y + radius);
            // Only large icons at full progress get the wide soft halo.
            if (arcUnits == 32 && radius > 30) {
                paint.setColor(alpha(color, 50));
                paint.setStrokeWidth(9);
                canvas.drawCircle(x, y, radius, paint);
            }
            paint.setColor(color);
            paint.setStrokeWidth(radius > 30 ? 4 : 2.5f);
            if (arcUnits == 32) {
                canvas.drawCircle(x, y, radius, paint);
            } else {
                canvas.drawArc(arc, -90, 360 * arcUnits / 32f, false, paint);
            }
        }
        Path path = glyphs.get(glyph);
        if (path == null) {
            return;
        }
        // Negative progress keeps the full color; otherwise glyph alpha runs from 48 percent at
        // zero steps to 100 percent at 32.
        paint.setColor(progress < 0 ? color :
                alpha(color, Math.round(255 * (0.48f + 0.52f * arcUnits / 32f))));
        paint.setStrokeWidth(2.6f);
        paint.setStyle(glyph.filled ? Paint.Style.FILL_AND_STROKE : Paint.Style.STROKE);
        // save and restore keep the translate and scale from reaching later drawing.
        canvas.save();
        canvas.translate(x, y);
        float scale = radius / 26;
        canvas.scale(scale, scale);
        canvas.drawPath(path, paint);
        canvas.restore();
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Each glyph name maps to an array of commands whose first number is an opcode: 0 move, 1
     * line, 2 quad, 3 cubic, 4 close, with coordinates after it. An I/O or JSON error, including a
     * missing key, is logged and stops the loop, so remaining glyphs stay absent. An unknown
     * opcode throws out of the constructor.
     */
    private void readGlyphs() {
        try (InputStream input = activity.getAssets().open("battle-hud-glyphs.json");
             ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            for (int read; (read = input.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, read);
            }
            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            for (Glyph glyph : Glyph.values()) {
                Path path = new Path();
                JSONArray commands = json.getJSONArray(glyph.name().toLowerCase(Locale.ROOT));
                for (int index = 0; index < commands.length(); index++) {
                    JSONArray values = commands.getJSONArray(index);
                    switch (values.getInt(0)) {
                        case 0 -> path.moveTo(coordinate(values, 1), coordinate(values, 2));
                        case 1 -> path.lineTo(coordinate(values, 1), coordinate(values, 2));
                        case 2 -> path.quadTo(coordinate(values, 1), coordinate(values, 2),
                                coordinate(values, 3), coordinate(values, 4));
                        case 3 -> path.cubicTo(coordinate(values, 1), coordinate(values, 2),
                                coordinate(values, 3), coordinate(values, 4),
                                coordinate(values, 5), coordinate(values, 6));
                        case 4 -> path.close();
                        default -> throw new IllegalStateException("Unknown HUD path command");
                    }
                }
                glyphs.put(glyph, path);
            }
        } catch (IOException | JSONException exception) {
            Log.e("Skybreak", "Could not load combat HUD glyphs", exception);
        }
    }

    /**
     * optDouble gives NaN for a missing or non-numeric entry instead of throwing.
     */
    private static float coordinate(JSONArray values, int index) {
        return (float) values.optDouble(index);
    }

    /**
     * Text wider than width is shrunk in proportion: 200 measured at size 16 into 100 gives size
     * 8. Offsetting by half of ascent plus descent centers the glyphs vertically on baseline, so
     * callers pass a visual middle.
     */
    private void label(Canvas canvas, String value, float x, float baseline,
                       float size, int color, Paint.Align align, float width,
                       Typeface typeface) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        paint.setTypeface(typeface);
        paint.setTextSize(size);
        paint.setTextAlign(align);
        float measured = paint.measureText(value);
        if (measured > width) {
            paint.setTextSize(size * width / measured);
        }
        canvas.drawText(value, x, baseline - (paint.ascent() + paint.descent()) / 2, paint);
    }

    /**
     * Fills, then strokes the same rounded rect one unit wide, and ends in FILL.
     */
    private void plate(Canvas canvas, float left, float top, float right,
                       float bottom, float radius, int fill, int stroke) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(fill);
        canvas.drawRoundRect(left, top, right, bottom, radius, radius, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        paint.setColor(stroke);
        canvas.drawRoundRect(left, top, right, bottom, radius, radius, paint);
        paint.setStyle(Paint.Style.FILL);
    }

    private void fill(Canvas canvas, float left, float top, float right,
                      float bottom, int color) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        canvas.drawRect(left, top, right, bottom, paint);
    }

    /**
     * Turns %@ into %s, and a positional %1$@ into %1$s, so translated strings can carry either
     * form; Locale.ROOT keeps digits unlocalized.
     */
    private String format(String key, Object... values) {
        return String.format(Locale.ROOT, activity.tr(key)
                .replace("%@", "%s").replace("$@", "$s"), values);
    }

    /**
     * Left-pads with zeros. The pad source holds six zeros, which covers widths up to 6, and
     * longer text is returned unchanged: 7 at width 3 gives 007, and 1234 stays 1234.
     */
    private static String digits(long value, int width) {
        String text = Long.toString(value);
        return text.length() >= width ? text :
                "000000".substring(0, width - text.length()) + text;
    }

    /**
     * Clamps to 0..1. A maximum of 0 or less divides by 1 instead, so 5 of 0 gives 1 and -3 of 10
     * gives 0.
     */
    private static float fraction(int value, int maximum) {
        return Math.max(0, Math.min(1, (float) value / Math.max(1, maximum)));
    }

    /**
     * Scales the color's own alpha: existing alpha 200 at fade 128 becomes 100.
     */
    private static int fade(int color, int alpha) {
        return alpha(color, (color >>> 24) * alpha / 255);
    }

    /**
     * Replaces the top byte and expects alpha between 0 and 255.
     */
    private static int alpha(int color, int alpha) {
        return alpha << 24 | (color & 0x00FFFFFF);
    }

    /**
     * Bottom-relative hit box from -146 to -100 and from 8 + 106 index, 106 wide so neighbours do
     * not overlap, slightly larger than the drawn 100-wide plate at 9 + 106 index spanning -142 to
     * -104.
     */
    private static boolean inRow(float x, float y, int index) {
        return y >= -146 && y < -100 && x >= 8 + index * 106 &&
                x < 114 + index * 106;
    }
}
