/*
 * Builds a ship hangar screen laid out on a 540-by-690 design frame that is scaled to fit the
 * view. When a positive fitted width appears or changes, the screen rebuilds a header of account
 * resources, a scrolling two-column list of ship cards and a tab bar. Cards read ownership, rank
 * and loadout from the account and offer buy, install and upgrade buttons. A successful action
 * asks the activity to show the fleet again at the current scroll position, while a failed one
 * reports a save failure. Every size goes through px, so scale must be set before any view is
 * built.
 */
package ru.zennoto.skybreak.patrol;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;
import java.util.function.IntConsumer;

final class FleetView extends FrameLayout {
    private static final int INK = 0xFF050C17;
    private static final int TEXT = 0xFFE7F5FF;
    private static final int MINT = 0xFF75F1B8;
    private static final int MUTED = 0xFF91AABE;
    private static final int SLATE = 0xFF23394C, GOLD = 0xFFFFBF54;

    private final SkybreakActivity activity;
    private final FlightAssets assets;
    private final FlightAccount account;
    private final IntConsumer navigate;
    private final LinearLayout column;
    private final ScrollView scroll;
    /**
     * Scroll position applied after each rebuild, so a screen recreated by refresh reopens where
     * the list was left.
     */
    private final int restoreOffset;
    /**
     * Fitted column width in pixels, zero until the first positive size arrives; scale is zero
     * until then too, so px returns 0 before that.
     */
    private int layoutWidth;
    private float scale;

    FleetView(SkybreakActivity activity, FlightAssets assets, FlightAccount account, IntConsumer navigate, int restoreOffset) {
        super(activity);
        this.activity = activity;
        this.assets = assets;
        this.account = account;
        this.navigate = navigate;
        this.restoreOffset = restoreOffset;
        setBackgroundColor(INK);
        column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        // The column starts full size and centred horizontally; onSizeChanged later narrows its
        // width to the fitted value.
        addView(column, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT, Gravity.CENTER_HORIZONTAL));
        // The scroll view is created once and reused: each rebuild clears its content and adds it
        // back to the column.
        scroll = new ScrollView(activity);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setOverScrollMode(OVER_SCROLL_NEVER);
    }

    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        int layoutHeight = h - getPaddingTop() - getPaddingBottom();
        // Width is limited by both the view width and the height kept at the 540:690 ratio, e.g.
        // w=1200, h=900 gives min(1200, 704) = 704 and scale about 1.30.
        int available = Math.min(w - getPaddingLeft() - getPaddingRight(), (int) (layoutHeight * 540f / 690f));
        // Nothing is rebuilt when the fitted width is unchanged or not positive.
        if (available > 0 && available != layoutWidth) {
            layoutWidth = available;
            scale = available / 540f;
            column.getLayoutParams().width = layoutWidth;
            drawCatalog();
            // Posted so the new width is laid out after onSizeChanged has returned.
            post(column::requestLayout);
        }
    }

    private void drawCatalog() {
        column.removeAllViews();
        LinearLayout header = new LinearLayout(activity);
        header.setOrientation(LinearLayout.VERTICAL);
        header.setPadding(px(35), px(12), px(35), 0);
        column.addView(header, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        LinearLayout plates = new LinearLayout(activity);
        // One plate holds the pilot title and three hold a label and its amount on two lines.
        String[] entries = {
            assets.text(account.pilot().title),
            assets.text("КРЕДИТЫ") + "\n" + account.credits(),
            assets.text("СПЛАВ") + "\n" + account.alloy(),
            assets.text("КРИСТАЛЛЫ") + "\n" + account.crystals()
        };
        for (String raw : entries) {
            TextView value = text(raw, 13, MINT, true);
            value.setBackground(plate(0xFF0A1D2C, SLATE, 5f));
            LinearLayout.LayoutParams plateParams = new LinearLayout.LayoutParams(0, px(48), 1);
            plateParams.setMargins(0, 0, px(6), 0);
            plates.addView(value, plateParams);
        }
        // The close button navigates to tab 0.
        plates.addView(button("×", MINT, true, () -> navigate.accept(0)), new LinearLayout.LayoutParams(px(47), px(48)));
        header.addView(plates);
        TextView title = text(assets.text("КОРПУСА"), 23, TEXT, true);
        title.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        header.addView(title, new LinearLayout.LayoutParams(MATCH_PARENT, px(38)));
        TextView current = text(stats(account.loadout()), 13, MUTED, false);
        current.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        header.addView(current, new LinearLayout.LayoutParams(MATCH_PARENT, px(32)));

        // Clearing the column above has already detached the reused scroll view, so it can be
        // added to the column again here.
        scroll.removeAllViews();
        column.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(px(35), 0, px(35), px(13));
        scroll.addView(list);
        FlightAccount.Ship[] ships = FlightAccount.Ship.values();
        // Each row holds two cards, so the ship count must be even for ships[i + 1] to stay in
        // range.
        for (int i = 0; i < ships.length; i += 2) {
            LinearLayout row = new LinearLayout(activity);
            // Row height 263 leaves room for the lowest card element, which ends at 230 + 25 =
            // 255.
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(MATCH_PARENT, px(263));
            rowParams.bottomMargin = px(13);
            list.addView(row, rowParams);
            row.addView(card(ships[i]), new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
            View spacer = new View(activity);
            row.addView(spacer, new LinearLayout.LayoutParams(px(14), 1));
            row.addView(card(ships[i + 1]), new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
        }
        // Posted so the scroll happens after the new list has been measured; before that there is
        // no content to scroll over.
        scroll.post(() -> scroll.scrollTo(0, restoreOffset));

        LinearLayout tabBar = new LinearLayout(activity);
        tabBar.setBackground(plate(0xFF0B1825, SLATE, 14f));
        tabBar.setPadding(px(7), px(7), px(7), px(7));
        LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(MATCH_PARENT, px(78));
        barParams.setMargins(px(7), 0, px(7), 0);
        column.addView(tabBar, barParams);
        // Symbols are picked by tab index, so RouteView.TABS can have at most seven entries.
        String[] symbols = {"◉","△","♙","⇧","◇","☷","✎"};
        for (int i = 0; i < RouteView.TABS.length; i++) {
            int tab = i;
            String label = symbols[i] + "\n" + assets.text(RouteView.TABS[i]);
            // Tab 1 is drawn in mint and the others in the plain text colour.
            Button button = button(label, i == 1 ? MINT : TEXT, true, () -> navigate.accept(tab));
            button.setContentDescription(assets.text(RouteView.TABS[i]));
            // Overrides the 12-unit size that button() sets, so tab labels are smaller.
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX, px(11));
            LinearLayout.LayoutParams tabParams = new LinearLayout.LayoutParams(0, MATCH_PARENT, 1);
            tabParams.setMargins(px(2), 0, px(2), 0);
            tabBar.addView(button, tabParams);
        }
    }

    private FrameLayout card(FlightAccount.Ship ship) {
        FrameLayout card = new FrameLayout(activity);
        boolean active = ship == account.ship();
        boolean owned = account.owns(ship);
        // Rank is 0 for ships not owned; it is used as a substring index below and must stay
        // within 0 to 4.
        int rank = owned ? account.rank(ship) : 0;
        // The border is nearly opaque for the active ship (alpha 229) and faint otherwise (alpha
        // 82).
        card.setBackground(plate(0xFF111E2B, tint(ship.color, active ? 229 : 82), 8f));
        Preview preview = new Preview(ship);
        preview.setBackground(plate(tint(ship.color, 22), tint(ship.color, 36), 6f));
        position(card, preview, 6, 6, 216, 107);
        TextView state = text(assets.text(active ? "АКТИВЕН" : (owned ? "В АНГАРЕ" : "НЕ КУПЛЕН")), 9, ship.color, true);
        state.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        position(card, state, 13, 8, 109, 18);
        // Rank 3 gives three filled bars, one empty bar and "  3/4".
        TextView rankText = text("▰▰▰▰".substring(0, rank) + "▱▱▱▱".substring(rank) + "  " + rank + "/4", 9, ship.color, true);
        rankText.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        position(card, rankText, 118, 8, 97, 18);
        position(card, text(ship.name(), 21, ship.color, true), 14, 115, 200, 24);
        position(card, text(assets.text(ship.detail), 11, MUTED, false), 12, 139, 204, 23);
        // old is the loadout currently equipped, and next is this ship's loadout, which includes
        // the next rank when showUpgrade holds.
        CombatSession.Loadout old = account.loadout();
        // The active ship shows its stats after the next upgrade
        boolean showUpgrade = active && rank < 4;
        CombatSession.Loadout next = account.loadout(ship, showUpgrade);
        position(card, text(showUpgrade ? format("После улучшения · %@", stats(next)) : stats(next), 11, TEXT, false), 12, 163, 204, 18);
        // Differences are next minus old, e.g. power 120 against 135 shows "+15", and an equal
        // value shows "+0".
        position(card, text(format("Мощь %@ · броня %@ · щит %@", signed(CombatSession.powerRating(next)-CombatSession.powerRating(old)), signed(next.armor()-old.armor()), signed(next.guard()-old.guard())), 10, ship.color, false), 12, 183, 204, 16);
        String action = active ? assets.text("УСТАНОВЛЕН") : (!owned ? format("КУПИТЬ · %@ КР.", ship.price) : assets.text("УСТАНОВИТЬ"));
        // Buying needs enough credits; an owned ship that is not active can always be installed.
        boolean enabled = !active && (owned || account.credits() >= ship.price);
        // select handles both buying and installing, and its saved flag decides how refresh
        // reacts.
        position(card, button(action, ship.color, enabled, () -> refresh(account.select(ship))), 12, 200, 204, 25);
        if (owned) {
            String upgrade = rank == 4 ? assets.text("МАКС. УРОВЕНЬ") : format("УЛУЧШИТЬ · %@ КР.", account.rankPrice(ship));
            // Upgrading is enabled only below rank 4 and when the credits cover rankPrice.
            position(card, button(upgrade, ship.color, rank < 4 && account.credits() >= account.rankPrice(ship), () -> refresh(account.improve(ship))), 12, 230, 204, 25);
        } else if (account.credits() < ship.price) {
            // The shortfall is shown only for unowned ships the pilot cannot afford, e.g. price
            // 900 with 650 credits shows 250.
            position(card, text(format("Нужно ещё %@ кр.", (ship.price - account.credits())), 10, GOLD, false), 12, 234, 204, 22);
        }
        return card;
    }

    private void refresh(boolean saved) {
        // The current scroll position goes to showFleet so the rebuilt screen can restore it.
        if (saved) activity.showFleet(scroll.getScrollY());
        else activity.saveFailure();
    }

    private String stats(CombatSession.Loadout loadout) {
        return format("Мощь %@ · броня %@ · щит %@", CombatSession.powerRating(loadout), loadout.armor(), loadout.guard());
    }

    private static String signed(int value) {
        // Locale.ROOT keeps the sign and digits in ASCII on any device, and %+d always prints the
        // sign, e.g. "+0" and "-3".
        return String.format(Locale.ROOT, "%+d", value);
    }

    // Replaces each %@ marker in the localized template with the next value
    private String format(String format, Object... values) {
        // The template is localized first and then its markers are filled in order; extra values
        // are dropped and unused markers stay in the text.
        StringBuilder result = new StringBuilder(assets.text(format));
        for (Object value : values) {
            int marker = result.indexOf("%@");
            if (marker >= 0) result.replace(marker, marker + 2, value.toString());
        }
        return result.toString();
    }

    /**
     * Converts design units to pixels, e.g. 13 at scale 2.0 becomes 26.
     */
    private int px(float value) { return Math.round(value * scale); }

    /**
     * Places the child at design coordinates inside the card, using margins from the top-left
     * corner.
     */
    private void position(FrameLayout parent, View child, int x, int y, int width, int height) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(px(width), px(height));
        params.leftMargin = px(x); params.topMargin = px(y);
        parent.addView(child, params);
    }

    private TextView text(String value, int size, int color, boolean bold) {
        TextView view = new TextView(activity);
        view.setGravity(Gravity.CENTER);
        view.setText(value);
        view.setTextColor(color);
        view.setTypeface(Typeface.create(bold ? "sans-serif-medium" : "sans-serif", Typeface.NORMAL));
        // Autosize runs from size minus 4 up to size in 1-pixel steps, e.g. 9 to 13 px at scale 1;
        // the floors of 1 and 2 keep the range valid when scale is very small.
        view.setAutoSizeTextTypeUniformWithConfiguration(Math.max(1, px(size - 4)), Math.max(2, px(size)), 1, TypedValue.COMPLEX_UNIT_PX);
        return view;
    }

    private Button button(String value, int color, boolean enabled, Runnable action) {
        Button button = new Button(activity);
        button.setAllCaps(false);
        button.setPadding(0, 0, 0, 0);
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setText(value);
        // Button text has a fixed size instead of autosizing like text().
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(1, px(12)));
        button.setTextColor(enabled ? color : MUTED);
        // Disabled buttons get a faint border (alpha 56) and muted text.
        button.setBackground(plate(0xFF152735, tint(color, enabled ? 135 : 56), 5f));
        button.setEnabled(enabled);
        button.setOnClickListener(view -> action.run());
        return button;
    }

    private GradientDrawable plate(int fill, int stroke, float radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(px(radius));
        // The stroke is never thinner than one pixel.
        drawable.setStroke(Math.max(1, px(1)), stroke);
        return drawable;
    }

    private static int tint(int color, int alpha) {
        // Replaces the alpha byte and keeps the RGB, e.g. 0xFF75F1B8 with alpha 82 gives
        // 0x5275F1B8.
        return (alpha << 24) | (color & 0xFFFFFF);
    }

    /**
     * Draws a faint ground ellipse and the ship's mesh turning above it.
     */
    private final class Preview extends View {
        private final FlightMesh mesh;
        private final int accent;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Preview(FlightAccount.Ship ship) {
            super(FleetView.this.activity);
            // The mesh is looked up once per preview and reused on every frame.
            mesh = assets.mesh(ship.mesh());
            accent = ship.color;
        }

        @Override protected void onDraw(Canvas canvas) {
            float width = getWidth();
            float height = getHeight();
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Math.max(1, FleetView.this.px(1)));
            paint.setColor(tint(accent, 61));
            canvas.drawOval(width * .17f, height * .60f, width * .83f, height * .85f, paint);
            paint.setStyle(Paint.Style.FILL);
            canvas.save();
            canvas.translate(width * .5f, height * .56f);
            // Scaling by the layout scale makes the mesh grow with the card, and the 1.18 factor
            // enlarges it further.
            canvas.scale(scale * 1.18f, scale * 1.18f);
            // One full turn every six seconds
            float angle = (SystemClock.uptimeMillis() % 6_000L) * (float) Math.PI / 3_000f;
            mesh.draw(canvas, paint, 0, 0, angle, .18f, accent);
            canvas.restore();
            // The redraw loop runs only while the view is shown; once hidden it stops until the
            // view is drawn again.
            if (isShown()) postInvalidateDelayed(33L);
        }
    }
}
