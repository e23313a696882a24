package ai.dalridex.ixritra.standin;

import static ai.dalridex.ixritra.standin.StandInServer.error;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the shop's cart, payment and order endpoints: orders (carts) held in memory with their rows, each
 * row priced from the shop's catalogue (the app's products.json) and offered the catalogue's delivery options.
 * Payment answers unpaid: finalizing an order does not mark it paid, and the card payment is declined, unless code
 * among the tests sets {@link #paymentsAccepted}. An order once paid answers a second finalize with 400 and
 * {@code {"orderId", "paid": true}}, and has a delivery estimate. It also keeps each user's delivery addresses
 * ({@code address/save}) and lists the pick-up stores of {@code stores.json} ({@code stores}).
 */
class ShopCart {
    /** Whether card payments go through; only test code sets it. */
    static volatile boolean paymentsAccepted;

    private final Map<Integer, JsonObject> orders = new LinkedHashMap<>();
    private final AtomicInteger ids = new AtomicInteger(1000);
    private final Map<String, JsonObject> catalogue = new LinkedHashMap<>();
    private final Map<String, JsonArray> addresses = new LinkedHashMap<>();

    static void register(StandInServer server) throws IOException {
        ShopCart cart = new ShopCart();
        server.route("cart/create", request -> cart.create(request.json()));
        server.route("cart/products/add", request -> cart.add(request.json()));
        server.route("cart/products/delete", request -> cart.delete(request.json()));
        server.route("cart/products", request -> cart.products(request.json()));
        server.route("cart/finalize", request -> cart.finalize(request.json()));
        server.route("payment/stripe", request -> cart.pay(request.json()));
        server.route("order/eta", request -> cart.eta(request.json()));
        server.route("address/save", request -> cart.saveAddress(request.json()));
        server.route("stores", request -> stores(new File(server.getDataFolder(), "stores.json")));
    }

    ShopCart() throws IOException {
        for (JsonElement product : products()) {
            catalogue.put(product.getAsJsonObject().get("sku").getAsString(), product.getAsJsonObject());
        }
    }

    /** The shop's catalogue: the app's products.json. */
    static JsonArray products() throws IOException {
        File file = new File(System.getProperty("user.dir"), "src/main/assets/products.json");
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        return JsonParser.parseString(text).getAsJsonObject().getAsJsonArray("products");
    }

    private JsonObject order(JsonObject request) {
        return request.has("orderId") ? orders.get(request.get("orderId").getAsInt()) : null;
    }

    private synchronized Object create(JsonObject request) {
        int id = ids.incrementAndGet();
        JsonObject order = new JsonObject();
        order.addProperty("email", request.has("email") ? request.get("email").getAsString() : "");
        order.add("rows", new JsonArray());
        order.addProperty("paid", false);
        orders.put(id, order);
        JsonObject reply = new JsonObject();
        reply.addProperty("orderId", id);
        return reply;
    }

    private synchronized Object add(JsonObject request) {
        JsonObject order = order(request);
        if (order == null) {
            return error(404, "no such order");
        }
        JsonObject product = catalogue.get(request.has("sku") ? request.get("sku").getAsString() : "");
        if (product == null) {
            return error(400, "no such product");
        }
        JsonArray dth = new JsonArray();
        if (product.getAsJsonObject("shippingMethods").get("dth").getAsBoolean()) {
            dth.add(delivery("standard", 4.99));
            dth.add(delivery("express", 9.99));
        }
        JsonObject shippingMethods = new JsonObject();
        shippingMethods.add("dth", dth);
        JsonObject row = new JsonObject();
        row.addProperty("id", ids.incrementAndGet());
        row.add("bookId", request.get("bookId"));
        row.add("productId", product.get("id"));
        row.add("quantity", request.get("quantity"));
        row.add("amount", request.get("amount"));
        row.add("extraPage", request.get("extraPage"));
        row.add("price", product.getAsJsonObject("payment").getAsJsonArray("prices").get(0).getAsJsonObject().get("price"));
        row.add("shippingMethods", shippingMethods);
        order.getAsJsonArray("rows").add(row);
        JsonObject reply = new JsonObject();
        reply.add("results", order.getAsJsonArray("rows"));
        return reply;
    }

    private static JsonObject delivery(String type, double value) {
        JsonObject option = new JsonObject();
        option.addProperty("type", type);
        option.addProperty("value", value);
        return option;
    }

    private synchronized Object delete(JsonObject request) {
        JsonObject order = order(request);
        JsonArray rows = order != null ? order.getAsJsonArray("rows") : new JsonArray();
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).getAsJsonObject().get("id").getAsInt() == request.get("orderProductId").getAsInt()) {
                rows.remove(i);
                return new JsonObject();
            }
        }
        return error(404, "no such cart row");
    }

    private synchronized Object products(JsonObject request) {
        JsonObject order = order(request);
        if (order == null) {
            return error(404, "no such order");
        }
        JsonArray results = new JsonArray();
        for (JsonElement element : order.getAsJsonArray("rows")) {
            JsonObject row = element.getAsJsonObject();
            JsonObject result = new JsonObject();
            result.add("id", row.get("id"));
            result.add("bookId", row.get("bookId"));
            result.addProperty("bookStatus", "created");
            result.add("bookCode", row.get("bookId"));
            result.addProperty("orderStatusId", order.get("paid").getAsBoolean() ? 2 : 1);
            result.add("quantity", row.get("quantity"));
            result.add("extraPage", row.get("extraPage"));
            results.add(result);
        }
        JsonObject reply = new JsonObject();
        reply.add("results", results);
        return reply;
    }

    /** Keeps the shipping, address, voucher, payment code and each row's quantity; the order stays unpaid. */
    private synchronized Object finalize(JsonObject request) {
        JsonObject order = order(request);
        if (order == null) {
            return error(404, "no such order");
        }
        if (order.get("paid").getAsBoolean()) {
            JsonObject body = new JsonObject();
            body.add("orderId", request.get("orderId"));
            body.addProperty("paid", true);
            return StandInServer.Reply.json(400, body);
        }
        for (String key : new String[]{"shipping", "addressId", "shippingType", "voucher", "paymentCode", "referralCode"}) {
            if (request.has(key)) {
                order.add(key, request.get(key));
            }
        }
        if (request.has("items")) {
            for (JsonElement item : request.getAsJsonArray("items")) {
                for (JsonElement row : order.getAsJsonArray("rows")) {
                    if (row.getAsJsonObject().get("id").equals(item.getAsJsonObject().get("orderProductId"))) {
                        row.getAsJsonObject().add("quantity", item.getAsJsonObject().get("quantity"));
                    }
                }
            }
        }
        order.addProperty("finalized", true);
        return new JsonObject();
    }

    /** Pays a finalized order with a card payment method; declined unless payments are accepted. */
    private synchronized Object pay(JsonObject request) {
        JsonObject order = order(request);
        if (order == null || !order.has("finalized")) {
            return error(404, "no such finalized order");
        }
        if (!paymentsAccepted || !request.has("paymentMethodId")) {
            return error(402, "card declined");
        }
        order.addProperty("paid", true);
        order.addProperty("paidAt", System.currentTimeMillis());
        return new JsonObject();
    }

    /** Keeps the address for the user with a new id, and answers it with that id. */
    private synchronized Object saveAddress(JsonObject request) {
        if (!request.has("email") || !request.has("address")) {
            return error(400, "no user or address");
        }
        JsonObject address = request.getAsJsonObject("address");
        address.addProperty("id", ids.incrementAndGet());
        addresses.computeIfAbsent(request.get("email").getAsString(), email -> new JsonArray()).add(address);
        return address;
    }

    private static Object stores(File file) throws IOException {
        JsonObject reply = new JsonObject();
        reply.add("results", JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)));
        return reply;
    }

    /** A paid order arrives five days after payment; an unpaid one has no estimate ("0"). */
    private synchronized Object eta(JsonObject request) {
        JsonObject order = order(request);
        if (order == null) {
            return error(404, "no such order");
        }
        JsonObject duration = new JsonObject();
        JsonObject reply = new JsonObject();
        if (order.get("paid").getAsBoolean()) {
            long arrival = order.get("paidAt").getAsLong() + 5L * 24 * 3600 * 1000;
            duration.addProperty("value", new SimpleDateFormat("EEE d MMM yyyy", Locale.US).format(new Date(arrival)));
            duration.addProperty("adverb", " by");
            reply.addProperty("message", "Your order will arrive");
        } else {
            duration.addProperty("value", "0");
            duration.addProperty("adverb", "");
            reply.addProperty("message", "Your order is not paid");
        }
        reply.add("duration", duration);
        return reply;
    }
}
