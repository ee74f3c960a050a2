/*
 * Draws one page of up to eight sectors as a winding route over a map backdrop. Account meters and
 * selected-sector details sit above it, and paging, a launch button and a tab bar sit below.
 * Invisible buttons are laid over the drawn controls so taps and accessibility reach the Actions
 * callbacks. Positions use a 540-unit-wide mockup space measured upward from the bottom of a
 * 900-unit screen, and onMeasure derives the scale, offset and logical height that onLayout and
 * onDraw share. One Paint, Path and RectF serve every drawing helper, so each helper sets its own
 * style and colour and clears any shader or path effect afterward.
 */
package ru.zennoto.skybreak.patrol;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.IntConsumer;
import java.util.function.LongConsumer;

final class RouteView extends FrameLayout {
    /**
     * Sizes requirements and routeX and matches the eight entries of X and Y, so a page's count
     * must not exceed it.
     */
    static final int SECTORS_PER_PAGE = 8;
    /**
     * Array order sets each tab's index for actions.tab() and its glyph kind in footer; tab 0 is
     * always drawn as the active one.
     */
    static final String[] TABS = {"КАРТА", "ФЛОТ", "ПИЛОТЫ", "АРСЕНАЛ", "КУЗНИЦА", "КВЕСТЫ", "МАГАЗИН"};

    /**
     * Base pin positions in mockup units, one per slot on the page: X is the horizontal centre and
     * Y the height of the pin base above the bottom edge.
     */
    private static final float[] X = {215f, 404f, 294f, 135f, 243f, 399f, 284f, 154f};
    private static final float[] Y = {237f, 302f, 370f, 438f, 502f, 563f, 629f, 665f};
    private static final int INK = 0xFF050C17;
    private static final int CYAN = 0xFF59E7F2;
    private static final int MINT = 0xFF75F1B8;
    private static final int GOLD = 0xFFFFBF54;
    private static final int WHITE = 0xFFE7F5FF;
    private static final int MUTED = 0xFF849EAF;
    private static final int TEAL = 0xFF6DD7F3;
    private static final int NAVY = 0xFF0A1D2C;
    private static final int SLATE = 0xFF23394C;
    private static final Typeface EMPHASIS = Typeface.create("sans-serif-medium", Typeface.NORMAL);

    private final FlightAssets assets;
    private final FlightAccount account;
    /**
     * Inclusive sector range shown on this page; last - first + 1 gives count.
     */
    private final long first;
    private final long last;
    private final long selected;
    private final String selectedName;
    private final int count;
    private final boolean previous;
    private final boolean next;
    private final FlightSector.Region region;
    private final Bitmap relief;
    private final Rect crop;
    private final Path coastline;
    /**
     * Power rating of the current loadout, compared with recommended and with each pin's
     * requirement to choose mint or gold text.
     */
    private final int power;
    private final int recommended;
    private final int openingArmor;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Path stroke = new Path();
    private final RectF rect = new RectF();
    private final List<Hotspot> hotspots = new ArrayList<>();
    private final int[] requirements = new int[SECTORS_PER_PAGE];
    private final float[] routeX = new float[SECTORS_PER_PAGE];
    /**
     * Short dots mark locked route segments; selectionSweep gives the long dashes of the ring
     * around the selected pin.
     */
    private final DashPathEffect routeDots = new DashPathEffect(new float[]{2.4f, 7f}, 0f);
    private final DashPathEffect selectionSweep = new DashPathEffect(new float[]{32f, 13f}, 3f);
    /**
     * Set in onMeasure and zero until the first measure pass, which is why onDraw returns early
     * while scale is not positive.
     */
    private float scale;
    private float offset;
    private float logicalHeight;

    RouteView(Context context, FlightAssets assets, FlightAccount account, long first,
              long last, long selected, Actions actions) {
        super(context);
        setWillNotDraw(false);
        this.assets = assets;
        this.account = account;
        this.first = first;
        this.last = last;
        this.selected = selected;
        selectedName = FlightSector.at(selected).name(assets);
        // Count must lie between 1 and SECTORS_PER_PAGE; a larger range would overrun the fixed
        // arrays in the loop below.
        count = (int) (last - first + 1);
        // The paging arrows are enabled only when a lower page exists, or when the account has
        // unlocked sectors past this page.
        previous = first > 1;
        next = last < account.unlocked();
        region = FlightSector.region(selected);
        relief = assets.relief();
        // Exactly one of crop and coastline is non-null: the bitmap branch crops the relief, and
        // the fallback branch fills the coastline shape instead.
        crop = relief == null ? null : crop(relief, selected, region);
        coastline = relief == null ? assets.coastline() : null;
        power = CombatSession.powerRating(account.loadout());
        recommended = FlightSector.recommended(selected);
        openingArmor = CombatSession.openingArmor(selected);
        for (int index = 0; index < count; index++) {
            long value = first + index;
            requirements[index] = FlightSector.recommended(value);
            // Only pages after the first are jittered. The low seven seed bits give -63..64, and
            // multiplying by 0.72 gives about -45..46 units. For example, X[1] = 404 with low bits
            // 127 shifts by 46.08 to 450.08, which the clamp pulls back to 413.
            float drift = previous ? ((FlightSector.seed(value) & 0x7F) - 63) * 0.72f : 0f;
            routeX[index] = Math.min(413f, Math.max(94f, X[index] + drift));
        }
        // Hotspot x is the left edge and y the height of its centre above the bottom, so each
        // hotspot matches the panel drawn for it in header or footer.
        hit("Закрыть", 470f, 862f, 50f, 52f, true, actions.close());
        hit("Конфиденциальность", 181f, 808f, 109f, 40f, true, actions.privacy());
        hit("Синхронизация", 292f, 808f, 104f, 40f, true, actions.sync());
        hit("РЕЙТИНГ", 401f, 808f, 119f, 40f, true, actions.ranking());
        for (int index = 0; index < count; index++) {
            long value = first + index;
            // Sectors ascend, so the first locked one ends the loop; locked pins get no hotspot
            // and cannot be launched by tapping.
            if (value > account.unlocked()) break;
            // The hotspot is 64 by 81 units centred on the pin base, covering the button drawn 25
            // units above it and the requirement tag below it.
            hit(assets.text("СЕКТОР") + " " + value + " " + FlightSector.at(value).name(assets),
                    routeX[index] - 32f, Y[index], 64f, 81f, true,
                    () -> actions.launch().accept(value));
        }
        hit("Тренировочный вылет", 455f, 565f, 82f, 56f, true, actions.training());
        for (int index = 0; index < TABS.length; index++) {
            // Copied into a local so each lambda captures its own tab index.
            int value = index;
            // Tabs are not proportional: their centre stays 39 units above the bottom, matching
            // the tab bar drawn from logicalHeight - 71 to logicalHeight - 7.
            hit(TABS[index], 16 + index * 74, 39f, 64f, 64f, false,
                    () -> actions.tab().accept(value));
        }
        // Launches the selected sector; the label matches the caption that footer draws on the
        // gold button.
        hit(selected <= account.completed() ? "ПОВТОРИТЬ ВЫЛЕТ" : "В БОЙ!", 112f, 110f, 316f,
                58f, true, () -> actions.launch().accept(selected));
        // Arrow hotspots exist only when the arrow is enabled, which footer shows with a brighter
        // outline.
        if (previous) hit("Предыдущая страница", 34f, 166f, 54f, 46f, true, actions.previous());
        if (next) hit("Следующая страница", 452f, 166f, 54f, 46f, true, actions.next());
    }

    private void hit(String description, float x, float y, float width, float height,
                     boolean proportional, Runnable action) {
        // A Button with no background is invisible but still focusable and clickable, and
        // accessibility services read its content description.
        View view = new Button(getContext());
        view.setBackground(null);
        view.setContentDescription(assets.text(description));
        view.setFocusable(true);
        view.setOnClickListener(ignored -> action.run());
        // The 1-by-1 size is a placeholder; onMeasure gives each hotspot its scaled size and
        // onLayout positions it.
        addView(view, new LayoutParams(1, 1));
        hotspots.add(new Hotspot(view, x, y, width, height, proportional));
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);
        // Fits a 540 by 690 unit box into the view. For a 1080 by 2340 view, scale = min(2.0,
        // 3.39) = 2.0, offset = 0 and logicalHeight = 1170, so extra height becomes taller layout
        // rather than wider.
        scale = Math.min(getMeasuredWidth() / 540f, getMeasuredHeight() / 690f);
        // A zero-sized view leaves the hotspots unmeasured and offset unchanged, and onDraw then
        // skips drawing.
        if (scale <= 0f) return;
        offset = (getMeasuredWidth() - 540f * scale) / 2f;
        logicalHeight = getMeasuredHeight() / scale;
        for (Hotspot hotspot : hotspots) {
            hotspot.view().measure(
                    MeasureSpec.makeMeasureSpec(Math.round(hotspot.width() * scale),
                            MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.round(hotspot.height() * scale),
                            MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (Hotspot hotspot : hotspots) {
            // Distance of the hotspot centre from the bottom edge, in mockup units.
            float source = hotspot.y();
            float footerY = source;
            if (hotspot.proportional()) {
                // Repeats footer's clamping so the result and navigation hotspots stay over their
                // drawn buttons. The result button keeps its centre at least 108 units up, and the
                // arrows stay at least 55 units above the result button. Other proportional
                // hotspots get no minimum.
                float minimum = source == 110f ? 108f : source == 166f
                        ? Math.max(110f * logicalHeight / 900f, 108f) + 55f : 0f;
                // Scales the height with the screen. With logicalHeight 1170, the result button
                // sits at max(143, 108) = 143 and the arrows at max(215.8, 198) = 215.8 units
                // above the bottom.
                footerY = Math.max(source * logicalHeight / 900f, minimum);
            }
            int hotspotLeft = Math.round(offset + hotspot.x() * scale);
            // Flips the bottom-relative centre height to a top edge by subtracting it and half the
            // hotspot height from logicalHeight, then converts the result to pixels.
            int hotspotTop = Math.round((logicalHeight - footerY - hotspot.height() / 2f) * scale);
            hotspot.view().layout(hotspotLeft, hotspotTop,
                    hotspotLeft + hotspot.view().getMeasuredWidth(),
                    hotspotTop + hotspot.view().getMeasuredHeight());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (scale <= 0f) return;
        // The backdrop is drawn in raw pixels before the mockup transform, so it also covers the
        // side margins left by offset.
        background(canvas);
        canvas.save();
        canvas.translate(offset, 0f);
        canvas.scale(scale, scale);
        header(canvas);
        route(canvas);
        // This panel and the training hotspot share the same 455, 565, 82 by 56 geometry; changing
        // one requires changing the other.
        panel(canvas, 455f, y(565f) - 28f, 82f, 56f, NAVY, TEAL, 5f);
        label(canvas, assets.text("Тренировочный вылет"), 496f, y(565f), 12f, TEAL,
                Paint.Align.CENTER, false, 72f);
        footer(canvas);
        canvas.restore();
    }

    // Maps a mockup coordinate measured from the bottom of a 900-unit screen onto the view.
    private float y(float mockup) {
        // Mockup 900 maps to the top (0) and 0 maps to the bottom (logicalHeight); with
        // logicalHeight 1170, y(862) is about 49.4.
        return logicalHeight * (1f - mockup / 900f);
    }

    private void background(Canvas canvas) {
        canvas.drawColor(INK);
        // Covers the view with a box of 540:900 (0.6) aspect that overflows on one axis. For 1080
        // by 2340 pixels, width = max(1080, 1404) = 1404 and height = 2340, and the box shifts 162
        // pixels left.
        float width = Math.max(getWidth(), getHeight() * 0.6f);
        float height = width / 0.6f;
        canvas.save();
        canvas.translate((getWidth() - width) / 2f, (getHeight() - height) / 2f);
        canvas.scale(width / 540f, height / 900f);
        rect.set(0f, 0f, 540f, 900f);
        paint.setStyle(Paint.Style.FILL);
        // An opaque paint colour keeps the bitmap at full alpha.
        paint.setColor(WHITE);
        if (relief != null) {
            canvas.drawBitmap(relief, crop, rect, paint);
        } else {
            paint.setColor(NAVY);
            canvas.drawRect(rect, paint);
            // Without a relief bitmap, a navy field is drawn with the coastline filled in a
            // translucent region colour.
            paint.setColor(tint(region.ink, 0x41));
            canvas.drawPath(coastline, paint);
        }
        paint.setColor(tint(INK, 0x3D));
        canvas.drawRect(rect, paint);
        // The opaque colour leaves the gradient's own alpha unchanged; the shader must be cleared
        // afterward or every later fill would use it.
        paint.setColor(WHITE);
        paint.setShader(new LinearGradient(0f, 0f, 0f, 900f, new int[]{
                tint(INK, 0xDB), tint(INK, 0x0F), tint(INK, 0x1F), tint(INK, 0xCC)},
                new float[]{0f, 0.32f, 0.75f, 1f}, Shader.TileMode.CLAMP));
        canvas.drawRect(rect, paint);
        paint.setShader(null);

        lineColor(tint(region.ink, 0x1F), 0.75f);
        // Fifteen lines fan out around x 270, from 30-unit spacing at the top to 114-unit spacing
        // at the bottom.
        for (int line = -7; line <= 7; line++) {
            canvas.drawLine(270 + line * 30, 0, 270 + line * 114, 900, paint);
        }
        for (int line = 1; line <= 17; line++) {
            float progress = line / 17f;
            // Ease-out spacing: progress 1/17 lands at 795.2 and progress 1 at -20, just above the
            // top, so the lines bunch together toward the top.
            float place = 900f - (1f - (1f - progress) * (1f - progress)) * 920f;
            canvas.drawLine(0f, place, 540f, place, paint);
        }
        paint.setColor(tint(region.ink, 0x38));
        // Paint is still in stroke style from lineColor, so this draws an inset outline, not a
        // filled rectangle.
        canvas.drawRect(12f, 17f, 528f, 883f, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x0E89C8DB);
        // Faint scanlines 0.5 units thick, repeated every 4 units down the full height.
        for (int line = 1; line < 900; line += 4) canvas.drawRect(0f, line, 540f, line + 0.5f,
                paint);
        canvas.restore();
    }

    private static Rect crop(Bitmap bitmap, long sector, FlightSector.Region region) {
        // Separate byte fields of the sector seed pick the crop size and its x and y jitter, so
        // the framing depends only on the seed, the region and the bitmap size.
        long seed = FlightSector.seed(sector);
        // Bits 32-39 pick a height of 57% to 71% of the bitmap, and the width is 0.6 of that to
        // match the backdrop. For a 1000-pixel-high bitmap and a byte of 255, the crop is 710 by
        // 426.
        float height = bitmap.getHeight()
                * (0.57f + ((seed >>> 32) & 0xFF) * 0.14f / 255f);
        float width = height * 0.6f;
        // Bits 0-7 move the centre from region.cropX by up to 0.11 of the width either way, and
        // the left edge is then clamped to the bitmap. Bits 16-23 do the same vertically, by up to
        // 0.10 around cropY.
        float left = Math.min(bitmap.getWidth() - width, Math.max(0f,
                (region.cropX + (((seed & 0xFF) / 255f) - 0.5f) * 0.22f)
                        * bitmap.getWidth() - width / 2f));
        float top = Math.min(bitmap.getHeight() - height, Math.max(0f,
                (region.cropY + ((((seed >>> 16) & 0xFF) / 255f) - 0.5f) * 0.20f)
                        * bitmap.getHeight() - height / 2f));
        // Left and top are truncated while right and bottom are rounded up, so the integer crop is
        // never smaller than the computed size.
        return new Rect((int) left, (int) top, (int) Math.ceil(left + width),
                (int) Math.ceil(top + height));
    }

    private void header(Canvas canvas) {
        // Three header rows sit 862, 808 and 762 units above the bottom; the first two match the
        // hotspot heights set in the constructor.
        float currencyY = y(862f);
        float resourceY = y(808f);
        float titleY = y(762f);
        panel(canvas, 17f, currencyY - 26f, 61f, 52f, 0xFF153446, tint(MINT, 0xAE), 5f);
        glyph(canvas, 2, 47.5f, currencyY - 6f, MINT);
        label(canvas, assets.text(account.pilot().title), 47.5f, currencyY + 15f, 8f, WHITE,
                Paint.Align.CENTER, true, 55f);
        meter(canvas, 86f, currencyY, "КРЕДИТЫ", account.credits(), GOLD);
        meter(canvas, 213f, currencyY, "СПЛАВ", account.alloy(), TEAL);
        meter(canvas, 340f, currencyY, "КРИСТАЛЛЫ", account.crystals(), MINT);
        panel(canvas, 470f, currencyY - 26f, 50f, 52f, NAVY, tint(TEAL, 0x59), 5f);
        glyph(canvas, 8, 495f, currencyY, WHITE);

        panel(canvas, 22f, resourceY - 14f, 154f, 28f, 0xFF182B3B, tint(TEAL, 0x40), 5f);
        left(canvas, format("МОЩЬ  %@ ОР", power), 33f, resourceY, 12f, TEAL, true, 130f);
        centered(canvas, assets.text("Конфиденциальность"), 235f, resourceY, 11f, TEAL, 105f);
        centered(canvas, assets.text("Синхронизация"), 344f, resourceY, 11f, TEAL, 100f);
        glyph(canvas, 7, 418f, resourceY, TEAL);
        left(canvas, assets.text("РЕЙТИНГ"), 434f, resourceY, 11f, TEAL, false, 84f);

        String number = String.format(Locale.ROOT, "%02d", selected);
        // Shrinks long numbers to fit 152 units: "07" stays at 39, and a five-digit number drops
        // to 30.4. textX starts the name 35 units past an estimated number width, so it is at
        // least 93; for "07" it is 13 + 2 × 39 × 0.63 + 35 = 97.14.
        float numberSize = Math.min(39f, 152f / number.length());
        float textX = Math.max(58f, 13f + number.length() * numberSize * 0.63f) + 35f;
        left(canvas, number, 31f, titleY, numberSize, GOLD, true, 152f);
        left(canvas, selectedName, textX, titleY, 26f, WHITE, true, 510f - textX);
        left(canvas, assets.text("РЕКОМЕНДУЕМАЯ МОЩЬ"), textX, titleY + 28f, 11f, TEAL, false,
                275f);
        label(canvas, format("%@ ОР", recommended), 509f, titleY + 28f, 13f,
                power >= recommended ? MINT : GOLD, Paint.Align.RIGHT, true, 100f);

        // A filled diamond marks a sector at or below account.completed(); the two badges after it
        // are always drawn hollow and muted.
        String status = (selected <= account.completed() ? "◆ " : "◇ ")
                + assets.text("ПОБЕДА");
        int statusColor = selected <= account.completed() ? GOLD : MUTED;
        label(canvas, status, 116f, titleY + 49f, 10f, statusColor, Paint.Align.CENTER, true,
                149f);
        centered(canvas, "◇ " + assets.text("БЕЗ УРОНА"), 270f, titleY + 49f, 10f, MUTED, 149f);
        centered(canvas, "◇ " + assets.text("СПРИНТ") + " ≤ "
                + format("%@ С", selected % 5L == 0L ? 55L : 40L), 424f, titleY + 49f, 10f,
                MUTED, 149f);

        left(canvas, assets.text(region.label), 31f, titleY + 69f, 10f, region.ink, true, 190f);
        label(canvas, format("БРОНЯ ПЕРВОЙ ВОЛНЫ · %@", openingArmor), 509f, titleY + 69f, 10f,
                TEAL, Paint.Align.RIGHT, false, 270f);
    }

    /**
     * The panel is 48 units tall and centred on centerY, with the title above the centre line and
     * the value below it.
     */
    private void meter(Canvas canvas, float x, float centerY, String title, long value, int accent) {
        panel(canvas, x, centerY - 24f, 119f, 48f, NAVY, tint(accent, 0x57), 5f);
        left(canvas, assets.text(title), x + 12f, centerY - 10f, 9f, accent, false, 101f);
        left(canvas, Long.toString(value), x + 12f, centerY + 9f, 18f, WHITE, true, 101f);
    }

    private void route(Canvas canvas) {
        // Starts at 1 because each segment joins pin index - 1 to pin index, so a single-sector
        // page draws no line.
        for (int index = 1; index < count; index++) {
            float startY = y(Y[index - 1]);
            float endY = y(Y[index]);
            stroke.reset();
            stroke.moveTo(routeX[index - 1], startY);
            // The control point sits midway across and 27% of the way down, which bows each
            // segment.
            stroke.quadTo((routeX[index - 1] + routeX[index]) / 2f,
                    startY + (endY - startY) * 0.27f, routeX[index], endY);
            // A segment counts as open when its destination sector is unlocked.
            boolean unlocked = first + index <= account.unlocked();
            // A translucent 12-unit halo goes down first, then a 2.2-unit line over it; locked
            // segments use the dotted effect.
            lineColor(unlocked ? tint(TEAL, 0x36) : tint(NAVY, 0xCC), 12f);
            canvas.drawPath(stroke, paint);
            lineColor(unlocked ? tint(TEAL, 0xED) : tint(MUTED, 0x8C), 2.2f);
            paint.setPathEffect(unlocked ? null : routeDots);
            canvas.drawPath(stroke, paint);
            // Cleared so that later strokes in this draw are not dotted.
            paint.setPathEffect(null);
        }
        // Pins are drawn after all segments so the lines never cover them.
        for (int index = 0; index < count; index++) pin(canvas, index);
    }

    private void pin(Canvas canvas, int index) {
        long value = first + index;
        boolean unlocked = value <= account.unlocked();
        boolean boss = value % 5L == 0L;
        // Unlocked boss sectors use red-orange, other unlocked sectors their region colour, and
        // locked sectors MUTED.
        int accent = unlocked ? boss ? 0xFFFF765D : FlightSector.region(value).ink : MUTED;
        float x = routeX[index];
        float y = y(Y[index]);
        // The round or diamond button floats 25 units above the pin base at y.
        float buttonY = y - 25f;

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(tint(accent, unlocked ? 0x4A : 0x21));
        // Draws the filled and outlined ground ellipse, an inner dot, and a filled triangle
        // pointing down to the base; shape fills because its width is 0.
        canvas.drawOval(x - 19.5f, y - 3.5f, x + 19.5f, y + 13.5f, paint);
        lineColor(tint(accent, unlocked ? 0xD4 : 0x70), 2f);
        canvas.drawOval(x - 19.5f, y - 3.5f, x + 19.5f, y + 13.5f, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(tint(accent, unlocked ? 0xB8 : 0x47));
        canvas.drawOval(x - 10.5f, y + 1f, x + 10.5f, y + 9f, paint);
        shape(canvas, tint(accent, unlocked ? 0xE0 : 0x7A), 0f, true, x - 8f, y - 12f,
                x + 8f, y - 12f, x, y + 5f);

        // Boss sectors get a 48-unit diamond instead of a circle, and their outline does not
        // thicken when the sector is selected.
        if (boss) {
            shape(canvas, 0xFF2F1D2A, 0f, true, x, buttonY - 24f, x + 24f, buttonY, x,
                    buttonY + 24f, x - 24f, buttonY);
            shape(canvas, tint(accent, unlocked ? 0xF5 : 0x9E), 2f, true, x, buttonY - 24f,
                    x + 24f, buttonY, x, buttonY + 24f, x - 24f, buttonY);
        } else {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFF172B3C);
            canvas.drawCircle(x, buttonY, 21f, paint);
            lineColor(tint(accent, unlocked ? 0xF5 : 0x9E), value == selected ? 3f : 2f);
            canvas.drawCircle(x, buttonY, 21f, paint);
        }
        lineColor(tint(accent, 0x73), 1f);
        canvas.drawCircle(x, buttonY, 16.7f, paint);
        // The selected sector gets an extra dashed ring of radius 29, and the effect is cleared
        // straight after.
        if (value == selected) {
            lineColor(0xFFFFEAC4, 3f);
            paint.setPathEffect(selectionSweep);
            canvas.drawCircle(x, buttonY, 29f, paint);
            paint.setPathEffect(null);
        }
        // Unlocked pins show their number; locked pins show glyph 9 in the muted colour.
        if (unlocked) {
            label(canvas, Long.toString(value), x, buttonY, 19f, 0xFFFFF1CB,
                    Paint.Align.CENTER, true, 39f);
        } else {
            glyph(canvas, 9, x, buttonY, accent);
        }
        // A stroke of 0 skips the outline, leaving a plain tag under the pin.
        panel(canvas, x - 38f, y + 17f, 76f, 17f, tint(NAVY, 0xE6), 0, 4f);
        // Boss pins prefix the requirement with a label, and the text is mint or gold by power
        // only when the sector is unlocked.
        centered(canvas, format(boss ? "БОСС  %@" : "%@ ОР", requirements[index]), x,
                y + 25f, 10f, unlocked ? power >= requirements[index] ? MINT : GOLD : MUTED, 70f);
    }

    private void footer(Canvas canvas) {
        // Uses the same clamps as onLayout: the button centre stays at least 108 units above the
        // bottom, clearing the 78-unit tab bar, and navigation stays at least 55 units above the
        // button.
        float resultY = Math.min(y(110f), logicalHeight - 108f);
        float navigationY = Math.min(y(166f), resultY - 55f);
        panel(canvas, 34f, navigationY - 23f, 54f, 46f, NAVY, tint(TEAL, previous ? 0x8F : 0x33), 5f);
        panel(canvas, 452f, navigationY - 23f, 54f, 46f, NAVY, tint(TEAL, next ? 0x8F : 0x33), 5f);
        centered(canvas, "‹", 61f, navigationY, 28f, previous ? TEAL : MUTED, 48f);
        centered(canvas, "›", 479f, navigationY, 28f, next ? TEAL : MUTED, 48f);
        centered(canvas, format("СЕКТОРЫ  %@–%@", first, last), 270f, navigationY, 12f,
                TEAL, 335f);

        rect.set(112f, resultY - 29f, 428f, resultY + 29f);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(WHITE);
        // The opaque colour keeps the gradient fully visible; the shader is removed before the
        // border is stroked.
        paint.setShader(new LinearGradient(0f, resultY - 29f, 0f, resultY + 29f,
                new int[]{0xFFFFDC76, 0xFFF6BB47, 0xFFE99526}, null, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(rect, 7f, 7f, paint);
        paint.setShader(null);
        lineColor(0xFFFFE9A6, 1.5f);
        canvas.drawRoundRect(rect, 7f, 7f, paint);
        label(canvas, assets.text(selected <= account.completed()
                        ? "ПОВТОРИТЬ ВЫЛЕТ" : "В БОЙ!"), 270f, resultY, 22f, 0xFF3C240E,
                Paint.Align.CENTER, true, 304f);

        // The tab bar fills the bottom 78 units, and tab centres sit 39 units up, where the tab
        // hotspots are laid out.
        panel(canvas, 7f, logicalHeight - 78f, 526f, 78f, 0xFF0B1825, SLATE, 14f);
        for (int tab = 0; tab < TABS.length; tab++) {
            float x = 16 + tab * 74;
            // Only the first tab is drawn active, since this view keeps no other selected tab.
            boolean active = tab == 0;
            int accent = active ? CYAN : MUTED;
            panel(canvas, x, logicalHeight - 71f, 64f, 64f,
                    active ? 0xFF173C4C : 0xFF111F2C, active ? accent : SLATE, 9f);
            glyph(canvas, tab, x + 32f, logicalHeight - 48f, active ? accent : WHITE);
            label(canvas, assets.text(TABS[tab]), x + 32f, logicalHeight - 20f, 10f, accent,
                    Paint.Align.CENTER, true, 58f);
        }
        // Counts claimable quests; the gold badge appears only when at least one exists, near the
        // corner of the sixth tab (x 386 to 450).
        int claimableQuests = 0;
        for (FlightAccount.Quest quest : FlightAccount.Quest.values()) {
            if (account.claimable(quest)) claimableQuests++;
        }
        if (claimableQuests > 0) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(GOLD);
            canvas.drawCircle(442f, logicalHeight - 63f, 8f, paint);
            centered(canvas, Integer.toString(claimableQuests), 442f, logicalHeight - 63f, 10f,
                    INK, 14f);
        }
    }

    private void glyph(Canvas canvas, int kind, float x, float y, int color) {
        // Each glyph is defined around its own origin, so the translate makes its points relative
        // to x and y, and restore undoes it.
        canvas.save();
        canvas.translate(x, y);
        // Kinds 0-6 serve the tabs in order, and kinds 2, 7, 8 and 9 are also used by header and
        // pin. Any other kind throws, so a new tab needs a new case.
        switch (kind) {
            case 0 -> {
                lineColor(color, 2.2f);
                canvas.drawCircle(0f, 0f, 10f, paint);
                shape(canvas, color, 2f, true, -4f, 4f, -1f, -5f, 5f, -1f);
            }
            case 1 -> shape(canvas, color, 2.2f, true, 0f, -12f, 5f, -2f, 13f, 8f, 4f, 5f,
                    0f, 10f, -4f, 5f, -13f, 8f, -5f, -2f);
            case 2 -> {
                lineColor(color, 2.2f);
                canvas.drawOval(-7f, -11f, 7f, 4f, paint);
                shape(canvas, color, 2f, false, -11f, 11f, -8f, 6f, 8f, 6f, 11f, 11f);
                shape(canvas, color, 2f, false, -5f, -3f, 5f, -3f);
            }
            case 3 -> {
                shape(canvas, color, 2.2f, true, -8f, 10f, -8f, -3f, -3f, -12f, 2f, -3f, 2f, 10f);
                shape(canvas, color, 2f, false, 7f, 7f, 7f, -8f, 12f, -5f);
            }
            case 4 -> {
                shape(canvas, color, 2.2f, true, -12f, 2f, -3f, -11f, 7f, -11f, 12f, -2f,
                        4f, 11f, -5f, 11f);
                shape(canvas, color, 2f, false, -12f, 2f, 12f, -2f, 7f, -11f, -5f, 11f);
            }
            case 5 -> {
                lineColor(color, 2.2f);
                canvas.drawRoundRect(-8f, -11f, 8f, 11f, 2f, 2f, paint);
                shape(canvas, color, 2f, false, -4f, -3f, -1f, 0f, 4f, -5f);
                shape(canvas, color, 2f, false, -4f, 5f, 4f, 5f);
            }
            case 6 -> {
                shape(canvas, color, 2.2f, true, -9f, 10f, -4f, 7f, 9f, -6f, 5f, -10f, -8f, 3f);
                shape(canvas, color, 2f, false, -1f, 4f, -5f, 0f);
                shape(canvas, color, 2f, false, 2f, 10f, 10f, 10f);
            }
            case 7 -> shape(canvas, color, 1.6f, true, -9f, 5f, -9f, -1f, -3f, -1f, -3f, -6f, 3f,
                    -6f, 3f, 2f, 9f, 2f, 9f, 5f);
            case 8 -> {
                shape(canvas, color, 2.2f, false, -8f, 8f, 8f, -8f);
                shape(canvas, color, 2.2f, false, -8f, -8f, 8f, 8f);
            }
            case 9 -> {
                lineColor(color, 1.8f);
                canvas.drawRoundRect(-6f, -1f, 6f, 7f, 1.5f, 1.5f, paint);
                canvas.drawArc(-4f, -9f, 4f, 6f, 180f, 180f, false, paint);
            }
            default -> throw new IllegalArgumentException("Invalid atlas glyph " + kind);
        }
        canvas.restore();
    }

    // Draws a polyline from x/y pairs; a width of zero fills it instead of stroking it.
    private void shape(Canvas canvas, int color, float width, boolean closed, float... points) {
        // points must hold at least one pair and an even number of values, or the indexing reads
        // past the end.
        stroke.reset();
        stroke.moveTo(points[0], points[1]);
        for (int index = 2; index < points.length; index += 2) {
            stroke.lineTo(points[index], points[index + 1]);
        }
        if (closed) stroke.close();
        if (width > 0f) lineColor(color, width);
        else {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(color);
        }
        canvas.drawPath(stroke, paint);
    }

    private void panel(Canvas canvas, float x, float y, float width, float height, int fill,
                       int stroke, float radius) {
        // The stroke parameter is a colour and hides the stroke Path field; a value of 0 means no
        // outline.
        rect.set(x, y, x + width, y + height);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(fill);
        canvas.drawRoundRect(rect, radius, radius, paint);
        if (stroke != 0) {
            lineColor(stroke, 1f);
            canvas.drawRoundRect(rect, radius, radius, paint);
        }
    }

    /**
     * Switches paint to stroke style, so any later fill must set FILL again, as panel, label and
     * shape do.
     */
    private void lineColor(int color, float width) {
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(width);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    private void left(Canvas canvas, String value, float x, float y, float textSize, int color,
                      boolean bold, float maximumWidth) {
        label(canvas, value, x, y, textSize, color, Paint.Align.LEFT, bold, maximumWidth);
    }

    private void centered(Canvas canvas, String value, float x, float y, float textSize,
                          int color, float maximumWidth) {
        label(canvas, value, x, y, textSize, color, Paint.Align.CENTER, false, maximumWidth);
    }

    // Draws text vertically centred on y, shrinking it to fit maximumWidth.
    private void label(Canvas canvas, String value, float x, float y, float textSize, int color,
                       Paint.Align align, boolean bold, float maximumWidth) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        paint.setTextAlign(align);
        paint.setTypeface(bold ? EMPHASIS : Typeface.MONOSPACE);
        paint.setTextSize(textSize);
        float measured = paint.measureText(value);
        // Scales the size by the overflow ratio: a measured 150 against a maximum of 100 at size
        // 12 gives 8.
        if (measured > maximumWidth) paint.setTextSize(textSize * maximumWidth / measured);
        // ascent is negative and descent positive, so subtracting half their sum puts the middle
        // of the glyphs on y.
        float baseline = y - (paint.ascent() + paint.descent()) / 2f;
        canvas.drawText(value, x, baseline, paint);
    }

    // Localizes the key, then fills each "%@" placeholder in order with the given values.
    private String format(String key, long... values) {
        // Values with no remaining marker are ignored, and markers with no value stay in the text;
        // if the key's text is "%@ ОР", the value 1200 gives "1200 ОР".
        StringBuilder builder = new StringBuilder(assets.text(key));
        for (long value : values) {
            int marker = builder.indexOf("%@");
            if (marker >= 0) builder.replace(marker, marker + 2, Long.toString(value));
        }
        return builder.toString();
    }

    private static int tint(int colorWithoutAlpha, int alpha) {
        // Replaces the alpha byte and keeps the RGB: tint(TEAL, 0x36) gives 0x366DD7F3. alpha must
        // lie in 0-255.
        return (alpha << 24) | (colorWithoutAlpha & 0x00FF_FFFF);
    }

    /**
     * Callbacks for the hotspots; launch receives a sector number and tab receives a tab index.
     */
    record Actions(Runnable close, Runnable privacy, Runnable sync, Runnable ranking,
                   Runnable training, Runnable previous, Runnable next,
                   LongConsumer launch, IntConsumer tab) {
    }

    /**
     * x is the left edge and y the centre's height above the bottom, both in mockup units;
     * proportional hotspots scale y with logicalHeight.
     */
    private record Hotspot(View view, float x, float y, float width, float height,
                           boolean proportional) {
    }
}
