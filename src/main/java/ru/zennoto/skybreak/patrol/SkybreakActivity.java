/*
 * Hosts the whole game UI in one activity: the expedition map, the hangar tabs, the ranking, the
 * QA comparison menu and the live flight, each built in code and swapped in with setContentView.
 * Menu screens pass through screen(), which records the current title in the screen field, or
 * through installContent for the map and fleet views; launch replaces everything with a FlightView
 * until leaveFlight banks the result. Profile sync and shop requests run on worker threads and
 * post their results back through syncHandler, so every field is read and written on the main
 * thread. The foreground flag, set in onResume and cleared in onPause, decides whether polls are
 * scheduled and whether redraws happen.
 */
package ru.zennoto.skybreak.patrol;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.stream.IntStream;

import org.json.JSONObject;

/**
 * Holds one FlightAccount, FlightAssets and FlightShop for the activity's life; onDestroy closes
 * the flight, assets and account.
 */
public final class SkybreakActivity extends Activity {
    static final int INK = 0xff071421, PANEL = 0xff143044;
    static final int TEXT = 0xfff0f8ff, CYAN = 0xff71e1fa, GOLD = 0xffffc35a;
    /**
     * Number of stages on one map page; page and first-stage values below are derived from it.
     */
    private static final long PAGE_SIZE = 8;
    private static final String SHOP = "МАГАЗИН";
    private static final String FLIGHT_COMPARISON =
            "QA · Сравнение вылетов";
    /**
     * Title of the visible screen, or "flight" during a flight; back navigation, sync redraws and
     * refreshShop compare against it to know what is showing.
     */
    private String screen;
    /**
     * page is the zero-based map page and selection the highlighted stage number, kept between map
     * redraws.
     */
    private long page, selection;
    /**
     * Non-null only while a flight is on screen; launch refuses to start a second one until
     * leaveFlight clears it.
     */
    private FlightView flight;
    private FlightAssets assets;
    private FlightAccount account;
    private FlightShop shop;
    private FlightShop.Catalog shopCatalog;
    /**
     * Last order returned by the shop; shopContent offers to resume its payment page only while
     * its attempt id matches the pending attempt.
     */
    private FlightShop.Order shopOrder;
    private String shopMessage;
    /**
     * Guards against overlapping catalog or order requests and greys out shop buttons while one is
     * in flight.
     */
    private boolean shopBusy;
    private String syncStatus;
    /**
     * Sticky: once any sync reply lists rejected changes it stays true, so later successful syncs
     * keep the warning text.
     */
    private boolean syncRejected;
    private boolean syncing, foreground;
    /**
     * Bound to the main looper so worker threads can post results back onto the UI thread, and so
     * one queue holds the sync poll.
     */
    private final Handler syncHandler = new Handler(Looper.getMainLooper());
    /**
     * Kept as one instance so scheduleSync and onPause can remove it with removeCallbacks.
     */
    private final Runnable syncPoll = this::synchronize;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().setStatusBarColor(INK);
        getWindow().setNavigationBarColor(INK);
        assets = new FlightAssets(this);
        account = new FlightAccount(this,
                getSharedPreferences("flight-profile-v1", MODE_PRIVATE));
        shop = new FlightShop(this);
        // The mute choice is stored in this activity's own preferences by toggleSound and
        // reapplied on each creation.
        assets.mute(getPreferences(MODE_PRIVATE).getBoolean("muted", false));
        selectUnlocked();
        // Only a package name ending in ".qa" honours the qa_stage extra, so other builds always
        // open the map here.
        long qaStage = getPackageName().endsWith(".qa")
                ? getIntent().getLongExtra("qa_stage", 0) : 0;
        // qa_tick is clamped to -1..3600 before use, e.g. 5000 becomes 3600 and -9 becomes -1; -1
        // is the same value the normal launch overloads pass.
        if (qaStage > 0)
            launch(qaStage, false, false, true, Math.max(-1,
                    Math.min(3600, getIntent().getIntExtra("qa_tick", -1))));
        else map();
    }

    /**
     * Points the map at the highest unlocked stage and the page holding it: with 19 unlocked,
     * selection is 19 and page is (19-1)/8 = 2.
     */
    private void selectUnlocked() {
        selection = account.unlocked();
        page = (selection - 1) / PAGE_SIZE;
    }

    private void map() {
        screen = "КАРТА ЭКСПЕДИЦИИ";
        long unlocked = account.unlocked();
        // Highest valid page index; clamping page to it keeps a stale page from showing stages
        // past the unlocked range.
        long max = (unlocked - 1) / PAGE_SIZE;
        page = Math.min(page, max);
        long first = 1 + page * PAGE_SIZE;
        // The page spans up to eight stages, but the step is capped at Long.MAX_VALUE - first so
        // last cannot overflow; on page 2 first is 17 and last is 24.
        long last = first + Math.min(PAGE_SIZE - 1, Long.MAX_VALUE - first);
        // shown is the last stage the player can actually select on this page: with 19 unlocked
        // and first 17 it is 19.
        long shown = Math.min(last, account.unlocked());
        // A selection outside the visible unlocked range, including the 0 set by movePage, snaps
        // to the last selectable stage on the page.
        if (selection < first || selection > shown) selection = shown;
        installContent(new RouteView(this, assets, account, first, last, selection, new RouteView.Actions(
                this::titleScreen, this::privacy, this::showSync, this::ranking,
                () -> launch(1, false, true), () -> movePage(-1),
                () -> movePage(1), stage -> launch(stage, false),
                this::openTab)));
    }

    /**
     * Resets selection to 0 so map() picks the last unlocked stage of the new page instead of
     * keeping one from the old page.
     */
    private void movePage(int delta) {
        page += delta;
        selection = 0;
        map();
    }

    /**
     * Tab 0 is the map; for the shop, hangar runs first so screen equals SHOP and the busy state
     * drawn by loadShopCatalog's refreshShop lands on the shop page.
     */
    private void openTab(int tab) {
        if (tab == 0) map();
        else if (SHOP.equals(RouteView.TABS[tab])) { hangar(SHOP); loadShopCatalog(); }
        else hangar(RouteView.TABS[tab]);
    }

    /**
     * Opens the privacy policy in a browser; with no activity able to view the link, a short toast
     * appears instead.
     */
    private void privacy() {
        Intent policy = new Intent(Intent.ACTION_VIEW, Uri.parse(
                "https://github.com/example-author/Skybreak-Patrol#privacy-policy"));
        try { startActivity(policy); } catch (ActivityNotFoundException missing) {
            Toast.makeText(this, tr("Конфиденциальность"), Toast.LENGTH_SHORT).show();
        }
    }

    private void titleScreen() {
        LinearLayout v = screen("ШТАБ SKYBREAK");
        action(v, tr("КАРТА"), true, this::map);
        action(v, tr("Тренировочный вылет"), true, () -> launch(1, false, true));
        if (getPackageName().endsWith(".qa"))
            action(v, tr(FLIGHT_COMPARISON), true, this::comparisonMenu);
        // Redraws the title screen after toggling so the sound button shows the new muted state.
        action(v, assets.muted() ? "♫ ×" : "♫", true,
                () -> { toggleSound(); titleScreen(); });
    }

    /**
     * Persists the flipped mute state under "muted", the key onCreate reads, before applying it to
     * the assets.
     */
    void toggleSound() {
        boolean muted = !assets.muted();
        getPreferences(MODE_PRIVATE).edit().putBoolean("muted", muted).apply();
        assets.mute(muted);
    }

    /**
     * Shows a form with the sync endpoint and save code; an unpaired profile gets a fresh code
     * from FlightSync.newCode so the same code can be typed on other devices.
     */
    private void showSync() {
        FlightSync.Connection current = account.connection();
        LinearLayout form = new LinearLayout(this); form.setOrientation(LinearLayout.VERTICAL);
        EditText endpoint = new EditText(this);
        endpoint.setSingleLine(); endpoint.setHint("https://");
        endpoint.setText(current != null
                ? current.endpoint()
                : FlightSync.DEFAULT_ENDPOINT);
        EditText codeField = new EditText(this);
        codeField.setSingleLine(); codeField.setHint(tr("Код сохранения"));
        codeField.setText(current == null ? FlightSync.newCode() : current.code());
        // Once paired, both fields lose their key listeners and become read-only, so the dialog
        // only shows the existing connection.
        if (current != null) { endpoint.setKeyListener(null); codeField.setKeyListener(null); }
        form.addView(endpoint); form.addView(codeField);
        new AlertDialog.Builder(this).setTitle(tr("Синхронизация"))
                .setMessage(syncStatus == null
                        ? tr("Введите HTTPS-адрес сервера. Используйте один код сохранения на всех устройствах.")
                        : syncStatus)
                .setView(form)
                .setPositiveButton(tr("Синхронизация"), (d, which) -> {
                    // After a successful pairing on the shop screen, the shop profile is prepared
                    // and the shop redrawn so the payment eligibility text updates before the
                    // first sync runs.
                    if (account.pair(endpoint.getText().toString(), codeField.getText().toString())) {
                        if (SHOP.equals(screen)) {
                            try { account.prepareShopProfile(); }
                            catch (Exception failure) { saveFailure(); }
                            hangar(SHOP);
                        }
                        synchronize();
                    }
                    else Toast.makeText(this, tr("Укажите HTTPS-адрес и действующий код сохранения"), Toast.LENGTH_LONG).show();
                })
                .setNegativeButton(tr("Отмена"), null).show();
    }

    /**
     * Removing the callback first keeps at most one poll queued; nothing is posted while the
     * activity is in the background.
     */
    private void scheduleSync(long delay) {
        syncHandler.removeCallbacks(syncPoll);
        if (foreground) syncHandler.postDelayed(syncPoll, delay);
    }

    /**
     * Runs one sync round: snapshots the pending batch on the main thread, exchanges it on a
     * worker thread, and hands the reply to acceptSync.
     */
    private void synchronize() {
        // Skips when backgrounded, when a round is already running, or before onCreate has built
        // the account; an unpaired profile is skipped on the next line.
        if (!foreground || syncing || account == null) return;
        FlightSync.Connection connection = account.connection();
        if (connection == null) return;
        FlightSync.Batch batch;
        try { batch = account.pending(); }
        catch (Exception failure) { syncFailed(); return; }
        // Set before the thread starts and cleared only in the posted handlers, so rounds cannot
        // overlap.
        syncing = true;
        new Thread(() -> {
            try {
                JSONObject reply = FlightSync.exchange(connection, batch);
                syncHandler.post(() -> acceptSync(reply, batch));
            } catch (FlightSync.MissingProfile missing) {
                syncHandler.post(() -> {
                    syncing = false;
                    syncStatus = tr("Связанный профиль на сервере недоступен. Локальное сохранение сохранено.");
                    scheduleSync(15_000);
                });
            } catch (Exception failure) {
                syncHandler.post(this::syncFailed);
            }
        }, "Skybreak profile sync").start();
    }

    /**
     * Applies a sync reply: validates its generation, merges the profile into the account, then
     * redraws only the screens whose values changed.
     */
    private void acceptSync(JSONObject reply, FlightSync.Batch sent) {
        syncing = false;
        if (isDestroyed()) return;
        try {
            // A null generation is a success only when the batch had no generation and no changes,
            // i.e. nothing has been synced yet; anything else is treated as failure.
            if (reply.isNull("generation")) {
                if (sent.generation() == null && sent.changes().length() == 0) {
                    syncStatus = tr("Прогресс синхронизирован");
                    scheduleSync(15_000);
                } else syncFailed();
                return;
            }
            String generation = reply.getString("generation");
            // The generation must be 36 characters of lowercase hex digits and hyphens, and must
            // equal the one sent when a generation was sent.
            if (!generation.matches("[a-f0-9-]{36}")
                    || (sent.generation() != null && !sent.generation().equals(generation))) {
                syncFailed();
                return;
            }
            syncRejected |= reply.getJSONArray("rejected").length() > 0;
            // Balances and liveries are snapshotted before accept so the comparisons below can
            // tell whether the merge changed anything visible.
            long credits = account.credits(), alloy = account.alloy(),
                    crystals = account.crystals(), unlocked = account.unlocked();
            boolean meridian = account.ownsLivery("meridian"),
                    eclipse = account.ownsLivery("eclipse");
            // When accept returns false the round is retried at once with a zero delay instead of
            // waiting for the 15-second poll.
            if (!account.accept(reply.getJSONObject("profile"),
                    sent.sequence(), generation)) { scheduleSync(0); return; }
            syncStatus = tr(syncRejected
                    ? "Часть изменений не удалось объединить. Проверьте покупки и баланс."
                    : "Прогресс синхронизирован");
            // The map is rebuilt only if it is actually showing, in the foreground and outside a
            // flight, and a value it displays changed.
            if (foreground && flight == null && "КАРТА ЭКСПЕДИЦИИ".equals(screen)
                    && (credits != account.credits() || alloy != account.alloy()
                    || crystals != account.crystals() || unlocked != account.unlocked()))
                map();
            if (credits != account.credits()
                    || meridian != account.ownsLivery("meridian")
                    || eclipse != account.ownsLivery("eclipse"))
                refreshShop();
            scheduleSync(15_000);
        } catch (Exception failure) { syncFailed(); }
    }

    /**
     * Any failure keeps local progress and retries after 15 seconds; scheduleSync does nothing
     * while backgrounded and onResume restarts polling.
     */
    private void syncFailed() {
        syncing = false;
        syncStatus = tr("Прогресс сохранён на устройстве. Синхронизация ожидает подключения");
        scheduleSync(15_000);
    }

    void showFleet(int focus) {
        screen = "ФЛОТ";
        installContent(new FleetView(this, assets, account, this::openTab, focus));
    }

    /**
     * Builds one hangar tab as a list of buttons; each purchase goes through change(), which
     * redraws the same tab so balances and check marks update.
     */
    private void hangar(String tab) {
        if ("ФЛОТ".equals(tab)) { showFleet(0); return; }
        LinearLayout v = screen(tab);
        switch (tab) {
            case "КУЗНИЦА" -> {
                for (FlightAccount.Gem gem : FlightAccount.Gem.values()) {
                    String status = gem == account.gem() ? " ✓" : account.owns(gem) ? ""
                            : "  ·  " + gem.alloy + " ◇  " + gem.crystals + " ◆";
                    // Owned gems stay pressable for equipping; unowned ones need both alloy and
                    // crystals to cover the price, since && binds tighter than ||.
                    action(v, tr(gem.title) + status, account.owns(gem)
                            || account.alloy() >= gem.alloy && account.crystals() >= gem.crystals,
                            () -> change(account.equip(gem), tab));
                }
            }
            case "АРСЕНАЛ" -> {
                for (FlightAccount.Gear gear : FlightAccount.Gear.values()) {
                    int level = account.level(gear), price = account.cost(gear);
                    // An upgrade is enabled only below its level limit and when credits cover the
                    // current cost from account.cost.
                    action(v, tr(gear.title) + "  " + level + "/" + gear.limit + "  ·  " + price,
                            level < gear.limit && account.credits() >= price,
                            () -> change(account.improve(gear), tab));
                }
            }
            case "КВЕСТЫ" -> {
                for (FlightAccount.Quest quest : FlightAccount.Quest.values()) {
                    action(v, tr(quest.title) + "  " + account.progress(quest)
                            + "/" + quest.goal + "  ·  +" + quest.reward,
                            account.claimable(quest), () -> change(account.claim(quest), tab));
                }
                LinearLayout arena = row(v);
                // Adds arena buttons for cycles 5, 10 and 15; the copy into stage gives each
                // lambda its own effectively-final value, and arena launches skip the unlock check
                // in launch.
                for (int cycle = 5; cycle <= 15; cycle += 5) {
                    int stage = cycle;
                    action(arena, "◆ " + cycle, true, () -> launch(stage, true));
                }
            }
            case "ПИЛОТЫ" -> {
                for (FlightAccount.Pilot pilot : FlightAccount.Pilot.values()) {
                    String status = pilot == account.pilot() ? " ✓"
                            : account.owns(pilot) ? "" : "  ·  " + pilot.price;
                    action(v, tr(pilot.title) + status, account.owns(pilot)
                            || account.credits() >= pilot.price,
                            () -> change(account.select(pilot), tab));
                }
            }
            case SHOP -> shopContent(v);
            // Any tab name not listed here is rejected with an exception rather than drawn as an
            // empty page.
            default -> throw new IllegalArgumentException(tab);
        }
        action(v, tr("КАРТА"), true, this::map);
    }

    /**
     * Lays out the shop from shopMessage, eligibility, the pending payment attempt and the loaded
     * catalog, in that order.
     */
    private void shopContent(LinearLayout v) {
        if (shopMessage != null) v.addView(text(tr(shopMessage), 14));
        if (!shop.eligible(account.connection())) {
            v.addView(text(tr("Для оплаты подключите профиль Skybreak к серверу магазина."), 14));
            if (account.connection() == null) action(v, tr("Синхронизация"), !shopBusy, this::showSync);
        }
        if (shopBusy) v.addView(text(tr("Проверяем магазин…"), 14));
        FlightShop.Attempt pending = shop.pending();
        // A pending attempt can always be rechecked; it can resume its existing payment page only
        // when shopOrder belongs to this attempt, otherwise it reopens checkout for the same
        // offer.
        if (pending != null) {
            v.addView(text(tr(pending.offer().item().label) + "  ·  " + pending.offer().price(), 16));
            action(v, tr("Проверить оплату"), !shopBusy, () -> shopRequest(pending, null, false));
            if (shopOrder != null && shopOrder.url() != null && pending.id().equals(shopOrder.attempt().id()))
                action(v, tr("Продолжить оплату в ЮKassa"), !shopBusy, () -> openCheckout(shopOrder.url()));
            else if (shopCatalog != null) action(v, tr("Открыть оплату в ЮKassa"), !shopBusy,
                    () -> confirmCheckout(pending.offer(), pending));
        }
        if (shopCatalog != null && !shopCatalog.offers().isEmpty()) {
            for (FlightShop.Offer offer : shopCatalog.offers()) {
                FlightShop.Item item = offer.item();
                // Liveries already owned are shown as apply buttons, disabled when already active,
                // instead of as purchases.
                if (item.livery != null && account.ownsLivery(item.livery)) {
                    boolean active = account.livery().equals(item.livery);
                    action(v, tr(item.label) + (active ? "  ✓" : "  ·  " + tr("ПРИМЕНИТЬ")), !active,
                            () -> change(account.equipLivery(item.livery), SHOP));
                } else {
                    // A purchase button is enabled only with no pending attempt, no request
                    // running and an eligible connection, so a second payment cannot start over an
                    // open one.
                    action(v, tr(item.label) + "  ·  " + offer.price(), pending == null
                            && !shopBusy && shop.eligible(account.connection()), () -> confirmCheckout(offer, null));
                }
            }
        } else if (!shopBusy) {
            v.addView(text(tr("Предложение пока недоступно"), 14));
            action(v, tr("Обновить предложения"), true, this::loadShopCatalog);
        }
        // The standard button appears only while a livery is applied; the empty string selects no
        // livery.
        if (!account.livery().isEmpty())
            action(v, tr("СТАНДАРТ"), true,
                    () -> change(account.equipLivery(""), SHOP));
    }

    /**
     * Redraws the shop only if it is the visible screen of a live, foreground activity, so
     * background results are not drawn over other screens.
     */
    private void refreshShop() {
        if (foreground && !isDestroyed() && SHOP.equals(screen)) hangar(SHOP);
    }

    /**
     * Loads the catalog on a worker thread; a failure is logged and stored as a null catalog,
     * which shopContent shows as unavailable with a reload button.
     */
    private void loadShopCatalog() {
        if (shopBusy) return;
        shopBusy = true;
        // Redraws right after setting shopBusy so the checking text and disabled buttons show
        // while loading.
        refreshShop();
        new Thread(() -> {
            FlightShop.Catalog loaded;
            try { loaded = shop.catalog(); }
            catch (Exception failure) { Log.w("Skybreak", "Shop catalog unavailable"); loaded = null; }
            FlightShop.Catalog result = loaded;
            syncHandler.post(() -> {
                if (isDestroyed()) return;
                shopBusy = false;
                shopCatalog = result;
                refreshShop();
            });
        }, "skybreak-shop-catalog").start();
    }

    /**
     * Asks for confirmation and, when the catalog requires a receipt, for an email; existing is
     * non-null when resuming a pending attempt, which is reused instead of creating a new one.
     */
    private void confirmCheckout(FlightShop.Offer offer, FlightShop.Attempt existing) {
        if (shopCatalog == null || shopBusy) return;
        AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                .setTitle(tr(offer.item().label) + "  ·  " + offer.price())
                .setNegativeButton(tr("Отмена"), null);
        EditText email = new EditText(this);
        if (shopCatalog.receiptEmail()) {
            email.setSingleLine(); email.setInputType(
                    android.text.InputType.TYPE_CLASS_TEXT
                            | android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            email.setHint(tr("Эл. почта для чека")); dialog.setView(email);
        }
        dialog.setPositiveButton(tr("Открыть оплату в ЮKassa"), (d, which) -> {
            try {
                // A null generation means the profile is not ready; shopGeneration has already set
                // the message and started a sync.
                if (shopGeneration() == null) return;
                FlightShop.Attempt attempt = existing != null ? existing : shop.newAttempt(offer);
                shopRequest(attempt, shopCatalog.receiptEmail()
                        ? email.getText().toString().trim() : null, true);
            } catch (Exception failure) { saveFailure(); }
        }).show();
    }

    /**
     * Returns the profile generation a shop request must carry, or null when the connection is not
     * eligible or the profile has not been synced yet.
     */
    private String shopGeneration() throws Exception {
        if (!shop.eligible(account.connection())) return null;
        String generation = account.prepareShopProfile();
        if (generation == null) {
            shopMessage = "Сначала дождитесь синхронизации профиля.";
            refreshShop();
            synchronize();
        }
        return generation;
    }

    /**
     * Sends a create or status request for an attempt on a worker thread; create is true only from
     * the checkout dialog, status checks come from the pending section and onResume.
     */
    private void shopRequest(FlightShop.Attempt attempt, String receiptEmail, boolean create) {
        if (shopBusy) return;
        // The connection and generation are captured on the main thread before the worker starts,
        // so the request uses the values checked here.
        FlightSync.Connection connection = account.connection();
        String generation;
        try { generation = shopGeneration(); }
        catch (Exception failure) { saveFailure(); return; }
        if (generation == null) return;
        shopBusy = true;
        shopMessage = null;
        refreshShop();
        new Thread(() -> {
            try {
                FlightShop.Order order = create ? shop.create(connection, generation,
                        attempt, receiptEmail) : shop.status(connection, generation, attempt);
                // The payment page is opened only for a create whose returned order carries the
                // same amount as the offer the attempt was made for.
                syncHandler.post(() -> receiveShopOrder(order,
                        create && attempt.offer().amount().equals(order.attempt().offer().amount())));
            } catch (Exception failure) {
                // Only FlightShop.Rejected carries a server code; other failures map to the
                // default connection message.
                String code = failure instanceof FlightShop.Rejected rejected ? rejected.code : "";
                syncHandler.post(() -> {
                    if (isDestroyed()) return;
                    shopBusy = false;
                    shopMessage = switch (code) {
                        case "same_receipt_email_required" -> "Введите тот же адрес электронной почты для чека.";
                        case "receipt_email_required" -> "Введите адрес электронной почты для чека.";
                        // These codes mean the offer is stale: the pending attempt and order are
                        // dropped so the refreshed catalog can be bought again; a failed clear
                        // shows the save error.
                        case "price_changed", "offer_unavailable", "already_owned" -> {
                            if (!shop.clear()) saveFailure();
                            shopOrder = null;
                            yield "Предложение обновилось.";
                        }
                        case "order_needs_reconciliation" -> "Статус заказа уточняется. Сохраните номер заказа.";
                        case "order_not_found" -> "Заказ ещё не открыт.";
                        default -> "Не удалось связаться с магазином.";
                    };
                    refreshShop();
                });
            }
        }, "skybreak-shop-order").start();
    }

    /**
     * Turns an order status into the shop message and keeps or clears the pending attempt to
     * match.
     */
    private void receiveShopOrder(FlightShop.Order order, boolean openPayment) {
        if (isDestroyed()) return;
        shopBusy = false;
        try {
            shopOrder = order;
            shopMessage = switch (order.status()) {
                // A confirmed payment clears the attempt and syncs at once so the server-side
                // purchase reaches the local profile.
                case "succeeded" -> {
                    if (!shop.clear()) saveFailure();
                    synchronize();
                    yield "Платёж подтверждён.";
                }
                case "canceled" -> {
                    if (!shop.clear()) saveFailure();
                    yield "Платёж отменён.";
                }
                case "pending" -> {
                    // A pending order's attempt is remembered so onResume can recheck it after
                    // returning from the payment page.
                    shop.remember(order.attempt()); yield "Покупка ожидает подтверждения";
                }
                case "creating" -> "Заказ ещё не открыт.";
                default -> "Не удалось подтвердить покупку";
            };
            refreshShop();
            // Opens the payment page only while the shop is still visible in the foreground, so a
            // slow reply does not pull the player away from another screen.
            if (openPayment && foreground && SHOP.equals(screen) && order.url() != null)
                openCheckout(order.url());
        } catch (Exception failure) { saveFailure(); }
    }

    /**
     * Without an activity that can view the checkout link, a long toast is shown instead.
     */
    private void openCheckout(Uri url) {
        try { startActivity(new Intent(Intent.ACTION_VIEW, url)); }
        catch (ActivityNotFoundException missing) {
            Toast.makeText(this, tr("Не удалось открыть страницу ЮKassa."),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Tapping the callsign opens an editor; after OK the ranking is rebuilt whether or not the
     * save succeeded, with a toast on failure.
     */
    private void ranking() {
        LinearLayout v = screen("РЕЙТИНГ ИГРОКОВ");
        action(v, tr(account.callsign()), true, () -> {
            EditText editor = new EditText(this);
            editor.setSingleLine(true);
            editor.setText(tr(account.callsign()));
            new AlertDialog.Builder(this).setTitle(tr("ПОЗЫВНОЙ"))
                    .setView(editor).setNegativeButton(tr("НАЗАД"), null)
                    .setPositiveButton(android.R.string.ok, (d, which) -> {
                        if (!account.callsign(editor.getText().toString())) saveFailure();
                        ranking();
                    }).show();
        });
        for (FlightAccount.Record r : account.ranking())
            v.addView(text(tr(r.callsign()) + "   ·   " + r.score()
                    + "   ·   " + tr("СЕКТОР") + " " + r.stage(), 16));
        action(v, tr("КАРТА"), true, this::map);
    }

    private void launch(long stage, boolean arena) {
        launch(stage, arena, false);
    }

    private void launch(long stage, boolean arena, boolean tutorial) {
        launch(stage, arena, tutorial, false, -1);
    }

    /**
     * QA menu: each listed stage gets a normal comparison start and a start with a simulated value
     * of 180 paired with the "+3" label; comparison flights return here on leaving.
     */
    private void comparisonMenu() {
        LinearLayout v = screen(FLIGHT_COMPARISON);
        for (long stage : new long[] { 4, 27, 29, 32, 37, 1612 }) {
            LinearLayout line = row(v);
            line.addView(text(Long.toString(stage), 14));
            action(line, tr("НАЧАТЬ ВЫЛЕТ"), true, () -> launch(stage, false, false, true, -1));
            action(line, tr("%@ С").replace("%@", "+3"), true,
                    () -> launch(stage, false, false, true, 180));
        }
        LinearLayout tests = row(v);
        action(tests, tr("ЭМИ"), true, () -> testPower(CombatSession.Ability.EMP));
        action(tests, tr("Каскад"), true, () -> testPower(CombatSession.Ability.NUKE));
        action(v, tr("КАРТА"), true, this::map);
    }

    /**
     * Starts stage 27 as a comparison flight and fires the ability 1.1 seconds later, only if that
     * same flight is still active rather than one started after it.
     */
    private void testPower(CombatSession.Ability ability) {
        launch(27, false, false, true, 180);
        FlightView active = flight;
        if (active != null) active.postDelayed(() -> {
            if (flight == active) active.testPower(ability);
        }, 1100);
    }

    /**
     * Builds the flight screen; simulatedStart of -1 is the value used by ordinary launches, and
     * comparison or arena flights bypass the unlock limit.
     */
    private void launch(long stage, boolean arena, boolean tutorial,
            boolean comparison, int simulatedStart) {
        // Returns without changes if a flight is already running, or if a normal stage lies beyond
        // the unlocked one, e.g. stage 20 with 19 unlocked.
        if (flight != null || !comparison && !arena && stage > account.unlocked()) return;
        screen = "flight";
        FrameLayout root = new FrameLayout(this);
        FlightView fight = new FlightView(this, assets, account, stage, arena, tutorial, comparison, simulatedStart);
        flight = fight;
        // The scenery view is added first, so it sits under the FlightView in the frame.
        root.addView(fight.scenery(), new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        root.addView(fight, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // Passes the top and bottom safe insets to the flight: from system bars and cutout on API
        // 30+, from the cutout alone on 28-29, and none below 28.
        root.setOnApplyWindowInsetsListener((surface, inset) -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                var safe = inset.getInsets(
                        WindowInsets.Type.displayCutout() | WindowInsets.Type.systemBars());
                fight.setSafeInsets(safe.top, safe.bottom);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                DisplayCutout cutout = inset.getDisplayCutout();
                if (cutout != null)
                    fight.setSafeInsets(cutout.getSafeInsetTop(), cutout.getSafeInsetBottom());
            }
            return inset;
        });
        // Insets are requested after immersive mode is applied so the listener sees the fullscreen
        // layout.
        setContentView(root); immersive(true); root.requestApplyInsets();
        // Flight audio starts paused when the activity is already in the background, and the view
        // learns the same state.
        assets.flight(true); assets.pause(!foreground);
        assets.cue(6, 270); fight.foreground(foreground);
    }

    void pauseFlight() {
        if (flight != null && !flight.paused() && flight.phase() == CombatSession.Phase.FLYING)
            flight.pause(true);
    }

    /**
     * Shows the blocking dialog for a phase change; phases other than upgrade, clear and defeat
     * need no dialog.
     */
    void phaseChanged(CombatSession.Phase phase) {
        if (flight == null) return;
        switch (phase) {
            case UPGRADING -> new AlertDialog.Builder(this)
                    .setTitle(tr("Модернизация в полёте"))
                    .setItems(IntStream.range(0, 7).mapToObj(index -> tr(new String[] {
                                "ИМПУЛЬСНЫЕ ПУШКИ", "Бронекорпус", "Двигатель", "Лазер", "Ракеты",
                                "Излучатель ЭМИ", "Ядро «Каскад»"
                            }[index]) + "  " + flight.upgradeLevel(index) + "/"
                            + flight.upgradeCapacity()).toArray(String[]::new),
                            (dialog, index) -> {
                                // A refused upgrade reopens the dialog, since a list item tap
                                // dismisses it.
                                if (!flight.upgrade(CombatSession.Upgrade.values()[index]))
                                    phaseChanged(phase);
                            })
                    .setPositiveButton(tr("Пропустить улучшение"), (dialog, which) -> flight.skipUpgrade())
                    .setNegativeButton(tr("КАРТА"), (dialog, which) -> leaveFlight())
                    .setCancelable(false).show();
            case CLEARED, DEFEATED -> new AlertDialog.Builder(this)
                    .setTitle(tr(phase == CombatSession.Phase.CLEARED
                            ? "ЭКСПЕДИЦИЯ ЗАВЕРШЕНА" : "СВЯЗЬ ПОТЕРЯНА"))
                    .setPositiveButton(tr("КАРТА"), (d, which) -> leaveFlight())
                    .setCancelable(false).show();
            default -> {
            }
        }
    }

    void finishTutorial() {
        new AlertDialog.Builder(this).setTitle(tr("ГОТОВО"))
                .setPositiveButton(tr("КАРТА"), (dialog, which) -> leaveFlight())
                .setCancelable(false).show();
    }

    /**
     * Banks the flight result before leaving; if banking fails the player can retry or go back,
     * and the flight stays open.
     */
    void leaveFlight() {
        if (flight == null) return;
        if (!flight.bank()) {
            saveFailure();
            new AlertDialog.Builder(this).setTitle(tr("КАРТА"))
                    .setPositiveButton(tr("ПРОДОЛЖИТЬ"), (d, which) -> leaveFlight())
                    .setNegativeButton(tr("НАЗАД"), (d, which) -> {
                        // Going back resumes a flight that is still flying, or shows the phase
                        // dialog again for any other phase.
                        if (flight.phase() == CombatSession.Phase.FLYING) flight.pause(false);
                        else phaseChanged(flight.phase());
                    }).setCancelable(false).show();
            return;
        }
        boolean comparison = flight.comparison();
        // The flight reference is cleared before rebuilding the menu so launch and the sync redraw
        // checks see no flight.
        flight.close(); flight = null; assets.flight(false); assets.pause(!foreground);
        // Resets map selection to the highest unlocked stage so a newly unlocked stage is
        // highlighted.
        selectUnlocked();
        if (comparison) comparisonMenu(); else map();
    }

    @Override protected void onResume() { super.onResume();
        // Resuming restarts sync polling at once, with a zero delay.
        foreground = true; scheduleSync(0);
        // A payment attempt left pending while the user was on the payment page is rechecked on
        // every resume if the connection is eligible.
        if (shop != null && shop.pending() != null && shop.eligible(account.connection()))
            shopRequest(shop.pending(), null, false);
        // Audio stays paused only if a flight is showing and paused.
        if (assets != null) assets.pause(flight != null && flight.paused());
        if (flight != null) flight.foreground(true);
    }
    @Override protected void onPause() {
        // Stops polling while backgrounded; results already in flight are still delivered through
        // the handler.
        foreground = false; syncHandler.removeCallbacks(syncPoll);
        if (flight != null) { flight.foreground(false);
            // A running flight is paused and its progress banked before the activity leaves the
            // foreground.
            if (!flight.paused() && flight.phase() == CombatSession.Phase.FLYING)
                flight.pause(true);
            flight.bank(); }
        if (assets != null) assets.pause(true); super.onPause();
    }
    @Override protected void onDestroy() {
        syncHandler.removeCallbacks(syncPoll);
        if (flight != null) flight.close(); if (assets != null) assets.close();
        if (account != null) account.close(); super.onDestroy();
    }
    /**
     * Back resumes a paused flight, leaves during the reviving phase and otherwise pauses; outside
     * flights it returns to the map, and only on the map does it close the activity.
     */
    @Override public void onBackPressed() {
        if (flight != null) {
            if (flight.paused()) flight.pause(false);
            else if (flight.phase() == CombatSession.Phase.REVIVING) leaveFlight();
            else pauseFlight();
        } else if (!"КАРТА ЭКСПЕДИЦИИ".equals(screen)) map();
        else super.onBackPressed();
    }

    /**
     * Wraps each screen in a new INK-coloured root and turns immersive mode off, so every
     * non-flight screen shows the system bars.
     */
    private void installContent(View content) { // корень сам снимает системную вставку при каждом переходе.
        FrameLayout root = new FrameLayout(this); root.setBackgroundColor(INK);
        root.addView(content, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        root.setOnApplyWindowInsetsListener((surface, inset) -> {
            // On API 30+ the safe insets become padding and are consumed so child views do not
            // apply them again; older versions pass insets through unchanged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets safe = inset.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout());
                surface.setPadding(safe.left, safe.top, safe.right, safe.bottom);
                return WindowInsets.CONSUMED;
            }
            return inset;
        });
        setContentView(root); immersive(false); root.requestApplyInsets();
    }

    /**
     * Turns fullscreen flight mode on or off: short-edge cutout layout from API 28, bar hiding
     * with swipe-to-reveal from API 30, legacy visibility flags before that.
     */
    private void immersive(boolean enabled) {
        Window window = getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.layoutInDisplayCutoutMode = enabled ? WindowManager
                    .LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                    : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
            window.setAttributes(attributes);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false);
            WindowInsetsController controller = window.getDecorView().getWindowInsetsController();
            if (controller != null) {
                if (enabled) {
                    controller.setSystemBarsBehavior(WindowInsetsController
                            .BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                    controller.hide(WindowInsets.Type.systemBars());
                } else controller.show(WindowInsets.Type.systemBars());
            }
        } else {
            // Passing 0 clears all legacy flags and shows the bars again.
            window.getDecorView().setSystemUiVisibility(enabled
                    ? View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY : 0);
        }
    }

    /**
     * Every visible string passes through the assets' text lookup, so Russian literals in this
     * class act as lookup keys.
     */
    String tr(String source) { return assets.text(source); }

    /**
     * Converts density-independent pixels to rounded pixels: at density 2.75, dp(16) is 44.
     */
    int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Shows the save error when an account change was refused, then redraws the tab either way so
     * the buttons reflect the stored state.
     */
    private void change(boolean accepted, String returnTab) {
        if (!accepted) saveFailure();
        hangar(returnTab);
    }

    void saveFailure() {
        Toast.makeText(this, tr("Не удалось сохранить профиль"), Toast.LENGTH_SHORT).show();
    }

    /**
     * Starts a scrolling page with the game header and translated title, installs it, and returns
     * the column for callers to fill.
     */
    private LinearLayout screen(String title) {
        screen = title;
        ScrollView scroll = new ScrollView(this); scroll.setBackgroundColor(INK);
        scroll.setFillViewport(true);
        LinearLayout v = new LinearLayout(this); v.setOrientation(LinearLayout.VERTICAL);
        v.setPadding(dp(16), dp(10), dp(16), dp(18));
        v.addView(text("SKYBREAK PATROL", 24));
        v.addView(text(tr(title), 18));
        scroll.addView(v); installContent(scroll); return v;
    }

    private LinearLayout row(LinearLayout parent) {
        LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL);
        parent.addView(row, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)); return row;
    }

    private TextView text(String value, int size) {
        TextView view = new TextView(this); view.setText(value); view.setTextSize(size);
        view.setTextColor(TEXT); view.setGravity(Gravity.CENTER);
        view.setPadding(dp(4), dp(5), dp(4), dp(5));
        view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL)); return view;
    }

    private Button button(String label, Runnable task) {
        Button button = new Button(this); button.setText(label); button.setAllCaps(false);
        button.setTextColor(TEXT); button.setTextSize(12); button.setMinWidth(0);
        button.setMinimumWidth(0); button.setPadding(dp(3), 0, dp(3), 0);
        button.setBackgroundTintList(ColorStateList.valueOf(PANEL));
        button.setOnClickListener(view -> task.run()); return button;
    }

    /**
     * In a horizontal row each button gets zero width and weight 1 so the row is split evenly; in
     * a column it fills the width; disabled buttons are drawn at half opacity.
     */
    private Button action(LinearLayout parent, String label, boolean enabled, Runnable task) {
        Button button = button(label, task);
        button.setEnabled(enabled); button.setAlpha(enabled ? 1 : 0.5f);
        boolean horizontal = parent.getOrientation() == LinearLayout.HORIZONTAL;
        LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(
                horizontal ? 0 : MATCH_PARENT, dp(48), horizontal ? 1 : 0);
        parameters.setMargins(dp(2), 0, dp(2), 0);
        parent.addView(button, parameters); return button;
    }
}
