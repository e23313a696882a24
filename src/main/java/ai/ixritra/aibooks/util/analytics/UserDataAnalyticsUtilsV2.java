/*
 * Builds a Bundle for each event and passes it to one private method, which writes it with Log.i
 * under a single tag. The cart events share the cart helper, which reads each item's product and
 * order line to fill the item entries and the total. The add and remove events first wrap their
 * single item in a one-element list. The purchase event adds transaction, shipping, overall value
 * and coupon on top of the cart bundle.
 */
package ai.ixritra.aibooks.util.analytics;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import ai.ixritra.aibooks.checkout.item.ShoppingCartItem;
import ai.ixritra.aibooks.products.ProductUtils;
import ai.ixritra.aibooks.products.item.Product;

/**
 * The app's own usage analytics: screens, plain events and the shop's e-commerce events (cart views, checkout,
 * add/remove, purchase) with their items. The analytics service is not part of this build, so each event is
 * written to the log with its parameters.
 */
public class UserDataAnalyticsUtilsV2 {
    private static final String TAG = "UserDataAnalytics";

    public static final String EVENT_ADD_MANUAL_IXRITRA_TO_CART = "add_manual_ixritra_to_cart";
    public static final String EVENT_ADD_AUTO_IXRITRA_TO_CART = "add_auto_ixritra_to_cart";

    /**
     * Logged as a screen_view event that carries the class and name strings.
     */
    public static void setScreenName(Activity activity, String screenClass, String screenName) {
        Bundle params = new Bundle();
        params.putString("screen_class", screenClass);
        params.putString("screen_name", screenName);
        log("screen_view", params);
    }

    public static void logEvent(String event) {
        log(event, new Bundle());
    }

    public static void logEvent(String event, String paramKey, String paramValue) {
        Bundle params = new Bundle();
        params.putString(paramKey, paramValue);
        log(event, params);
    }

    public static void logViewCartEvent(String orderId, List<ShoppingCartItem> items) {
        log("view_cart", cart(orderId, items));
    }

    public static void logBeginCheckoutEvent(String orderId, List<ShoppingCartItem> items) {
        log("begin_checkout", cart(orderId, items));
    }

    public static void logAddToCartEvent(String orderId, ShoppingCartItem item) {
        List<ShoppingCartItem> items = new ArrayList<>();
        items.add(item);
        log("add_to_cart", cart(orderId, items));
    }

    public static void logRemoveFromCartEvent(String orderId, ShoppingCartItem item) {
        List<ShoppingCartItem> items = new ArrayList<>();
        items.add(item);
        log("remove_from_cart", cart(orderId, items));
    }

    public static void logPurchaseEvent(String orderId, List<ShoppingCartItem> items, double shipping, double grandTotal, String voucher) {
        Bundle params = cart(orderId, items);
        params.putString("transaction_id", orderId);
        params.putDouble("shipping", shipping);
        // Here value is overwritten with grandTotal, replacing the item sum that the cart bundle
        // computed; transaction_id repeats order_id.
        params.putDouble("value", grandTotal);
        params.putString("coupon", voucher);
        log("purchase", params);
    }

    /** The order, currency, items (sku, name, category, units, unit price) and their value. */
    private static Bundle cart(String orderId, List<ShoppingCartItem> items) {
        Bundle params = new Bundle();
        ArrayList<Bundle> itemList = new ArrayList<>();
        double value = 0;
        for (ShoppingCartItem item : items) {
            // Every item needs a print project with a product, because the SKU, name and category
            // are read from it.
            Product product = item.getPrintProject().getProduct();
            // An item without an order line counts at price 0, so it adds nothing to value.
            double price = item.getOcCartItem() != null ? item.getOcCartItem().getPrice() : 0;
            Bundle entry = new Bundle();
            entry.putString("item_id", product.getSku());
            entry.putString("item_name", product.getName());
            entry.putString("item_category", ProductUtils.getCategoryName(product));
            entry.putLong("quantity", item.getDisplayQuantity());
            entry.putDouble("price", price);
            itemList.add(entry);
            // value sums quantity times unit price; for example, 3 prints at 0.50 and 1 book at
            // 20.00 give 21.50.
            value += item.getDisplayQuantity() * price;
        }
        params.putString("order_id", orderId);
        // The currency code comes from ProductUtils, the same for every item.
        params.putString("currency", ProductUtils.getCurrency().getCode());
        params.putDouble("value", value);
        // The items go as a list of Bundles, one per cart item, in cart order.
        params.putParcelableArrayList("items", itemList);
        return params;
    }

    private static void log(String event, Bundle params) {
        // The event name and its bundle share one info log line under TAG.
        Log.i(TAG, event + " " + params);
    }
}
