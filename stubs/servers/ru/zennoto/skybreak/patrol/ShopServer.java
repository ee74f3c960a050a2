/*
 * Stand-in for the shop server that FlightShop speaks to under /v1/shop: a RUB catalog, and
 * checkout and status for orders, which need the bearer code and generation of a profile stored
 * by the sync stand-in. Checkout needs an e-mail for the receipt, the same one on a retry of the
 * same order, and answers with a payment link built from the order's id on the provider's domain.
 * No payment provider stands behind it and nothing here opens that link, so every order stays
 * pending, unpaid.
 */
package ru.zennoto.skybreak.patrol;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ShopServer implements HttpHandler {
    private static final Map<String, String> PRICES = new LinkedHashMap<>();
    static {
        PRICES.put("credits600", "149.00");
        PRICES.put("credits2400", "449.00");
        PRICES.put("meridian", "299.00");
        PRICES.put("eclipse", "299.00");
    }

    private record Order(String code, String sku, String amount, String email) {
    }

    private final ProfileSyncServer profiles;
    private final Map<String, Order> orders = new HashMap<>();

    ShopServer(ProfileSyncServer profiles) {
        this.profiles = profiles;
    }

    @Override public synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            boolean checkout = path.equals("/v1/shop/checkout");
            if (path.equals("/v1/shop/catalog")) {
                JSONArray offers = new JSONArray();
                for (Map.Entry<String, String> price : PRICES.entrySet())
                    offers.put(new JSONObject().put("sku", price.getKey()).put("amount", price.getValue()));
                StubServers.reply(exchange, 200, new JSONObject().put("test", false)
                        .put("currency", "RUB").put("receiptEmailRequired", true).put("offers", offers));
                return;
            }
            String code = StubServers.code(exchange);
            JSONObject request = StubServers.body(exchange);
            if (!profiles.paired(code, request.getString("generation"))) {
                StubServers.error(exchange, 403, "profile_not_synced");
                return;
            }
            String id = request.getString("order");
            Order order = orders.get(id);
            String email = request.optString("email");
            if (checkout && email.isEmpty()) {
                StubServers.error(exchange, 422, "receipt_email_required");
                return;
            }
            if (checkout && order != null && !order.email.equals(email)) {
                StubServers.error(exchange, 422, "same_receipt_email_required");
                return;
            }
            if (checkout && order == null) {
                String sku = request.getString("sku");
                if (!PRICES.containsKey(sku)) {
                    StubServers.error(exchange, 409, "offer_unavailable");
                    return;
                }
                if (!PRICES.get(sku).equals(request.getString("amount"))) {
                    StubServers.error(exchange, 409, "price_changed");
                    return;
                }
                order = new Order(code, sku, PRICES.get(sku), email);
                orders.put(id, order);
            } else if (!checkout && !path.equals("/v1/shop/status")) {
                StubServers.error(exchange, 404, "not_found");
                return;
            }
            if (order == null || !order.code.equals(code)) {
                StubServers.error(exchange, 404, "order_not_found");
                return;
            }
            StubServers.reply(exchange, 200, new JSONObject().put("order", id).put("status", "pending")
                    .put("sku", order.sku).put("amount", order.amount).put("currency", "RUB")
                    .put("confirmationUrl", "https://yookassa.ru/checkout/" + id));
        } catch (JSONException malformed) {
            StubServers.error(exchange, 400, "malformed");
        }
    }
}
