/*
 * Runs the shop flow against the stub servers. The activity is built, its shop tab is opened by
 * reflection, the profile is paired through the sync dialog, and a credits offer is taken as far
 * as the payment link and a payment check. Worker-thread replies arrive in real time, so after
 * each action await sleeps and idles the main looper until shopBusy and syncing are both false.
 * Buttons are found by their translated label, and dialogs are answered through their positive
 * button.
 */
package ru.zennoto.skybreak.patrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class FlightShopTest {
    /**
     * Shared by both class hooks, so one pair of stub servers serves every test in the class.
     */
    private static StubServers servers;

    @BeforeClass public static void startServers() throws Exception {
        servers = StubServers.start();
    }

    @AfterClass public static void stopServers() {
        servers.close();
    }

    private static Object field(SkybreakActivity activity, String name) throws Exception {
        Field field = SkybreakActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(activity);
    }

    /** Runs the main looper until the worker threads' replies have made the condition true. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of 20 ms, about ten seconds in all, before the assertion below fails
        // the test.
        for (int wait = 0; wait < 500 && !condition.getAsBoolean(); wait++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static Button button(View view, String prefix) {
        // Depth-first search of the view tree: the first button whose text starts with the prefix
        // wins, so a short prefix can match a longer label.
        if (view instanceof Button button && button.getText().toString().startsWith(prefix)) return button;
        if (view instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) {
                Button found = button(group.getChildAt(i), prefix);
                if (found != null) return found;
            }
        return null;
    }

    private static void tap(SkybreakActivity activity, String label) {
        // The label goes through activity.tr, so the given key finds the button in the running
        // locale; a disabled button fails the test instead of being clicked.
        Button button = button(activity.getWindow().getDecorView(), activity.tr(label));
        assertNotNull(label, button);
        assertTrue(label, button.isEnabled());
        button.performClick();
    }

    private static void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work the click posted before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void theShopTabPairsListsTheCatalogAndAnOrderStaysUnpaid() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        SkybreakActivity activity = Robolectric.buildActivity(SkybreakActivity.class).setup().get();
        FlightShop shop = (FlightShop) field(activity, "shop");
        FlightAccount account = (FlightAccount) field(activity, "account");
        // The shop tab; payment needs the profile paired with the sync server first.
        Method openTab = SkybreakActivity.class.getDeclaredMethod("openTab", int.class);
        openTab.setAccessible(true);
        // The shop is the last of RouteView's tabs.
        openTab.invoke(activity, RouteView.TABS.length - 1);
        await(() -> !readBusy(activity));
        tap(activity, "Синхронизация");
        confirm();
        await(() -> account.connection() != null && !readBusy(activity));
        FlightShop.Catalog catalog = (FlightShop.Catalog) field(activity, "shopCatalog");
        // Each FlightShop.Item has exactly one offer in the loaded catalog.
        assertEquals(FlightShop.Item.values().length, catalog.offers().size());

        // The catalog wants an e-mail for the receipt; with one, the payment link opens.
        tap(activity, "600 КРЕДИТОВ");
        confirm();
        await(() -> !readBusy(activity));
        assertEquals("Введите адрес электронной почты для чека.", field(activity, "shopMessage"));
        tap(activity, "Открыть оплату в ЮKassa");
        ((EditText) shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getView()).setText("pilot@example.org");
        confirm();
        await(() -> !readBusy(activity));
        Intent payment = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, payment.getAction());
        assertTrue(payment.getData().getHost().endsWith("yookassa.ru"));
        FlightShop.Attempt attempt = shop.pending();
        tap(activity, "Проверить оплату");
        await(() -> !readBusy(activity));
        assertEquals("Покупка ожидает подтверждения", field(activity, "shopMessage"));
        // Checking does not settle the order: the same attempt stays pending, and credits stay at
        // 260, the amount the sync stub gives a new profile.
        assertEquals(attempt, shop.pending());
        assertEquals(260, account.credits());
    }

    private static boolean readBusy(SkybreakActivity activity) {
        try {
            // Either flag keeps the screen busy; reflection errors are rethrown as assertion
            // failures so that the lambda in await can call this.
            return (boolean) field(activity, "shopBusy") || (boolean) field(activity, "syncing");
        } catch (Exception error) {
            throw new AssertionError(error);
        }
    }
}
