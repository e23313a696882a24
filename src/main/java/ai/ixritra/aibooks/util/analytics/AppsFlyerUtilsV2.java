/*
 * Reports app events to the AppsFlyer SDK for login, sign-up, category and product views, cart
 * changes, checkout start and purchase. Each method builds a fresh HashMap of AppsFlyer parameter
 * names to values and logs a summary to Logcat. It then hands the map, with an event type, to the
 * shared AppsFlyerLib instance. Cart-based events reach each product through the item's print
 * project and weigh the line's unit price by quantity times amount. Currency, where sent, comes
 * from ProductUtils, and the class keeps no state beyond constants, so calls need no particular
 * order.
 */
package ai.ixritra.aibooks.util.analytics;

import ai.ixritra.aibooks.checkout.item.ShoppingCartItem;
import ai.ixritra.aibooks.products.ProductUtils;
import ai.ixritra.aibooks.products.item.Product;

import android.content.Context;
import android.util.Log;

import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerLib;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppsFlyerUtilsV2   {
    private static final String TAG = AppsFlyerUtilsV2.class.getSimpleName();

    /**
     * Compile-time switch read only by the login, sign-up, category and item-view methods; the
     * generic, cart, checkout and purchase methods send their events whatever its value.
     */
    private static final boolean ENABLE_EVENTS = true;

    /** A plain named event, with one parameter in the second form. */
    public static void trackEvent(Context context, String eventName) {
        // Passes an empty map, so the event carries only its name.
        AppsFlyerLib.getInstance().logEvent(context, eventName, new HashMap<>());
    }

    /**
     * Neither overload checks ENABLE_EVENTS, so both send unconditionally.
     */
    public static void trackEvent(Context context, String eventName, String paramKey, String paramValue) {
        Map<String, Object> params = new HashMap<>();
        params.put(paramKey, paramValue);
        AppsFlyerLib.getInstance().logEvent(context, eventName, params);
    }

    public static void trackLoginEvent(Context context, String loginMethod) {
        if (!ENABLE_EVENTS) return;

        Log.i(TAG, "trackLoginEvent: method = " + loginMethod);

        Map<String, Object> params = new HashMap<>();
        // The login method string is passed through unchanged as the only parameter.
        params.put(AFInAppEventParameterName.LOGIN_METHOD, loginMethod);

        AppsFlyerLib.getInstance().logEvent(context, AFInAppEventType.LOGIN, params);
    }

    public static void trackSignUpEvent(Context context, String loginMethod) {
        if (!ENABLE_EVENTS) return;

        Log.i(TAG, "trackSignUpEvent: method = " + loginMethod);

        Map<String, Object> params = new HashMap<>();
        // Sign-up reports the same method value under the registration-method key with the
        // completed-registration event.
        params.put(AFInAppEventParameterName.REGSITRATION_METHOD, loginMethod);

        AppsFlyerLib.getInstance().logEvent(context, AFInAppEventType.COMPLETE_REGISTRATION, params);
    }

    public static void trackSelectCategoryEvent(Context context, String category) {

        if (!ENABLE_EVENTS) return;

        Log.i(TAG, "trackSelectCategoryEvent: category = " + category);

        Map<String, Object> params = new HashMap<>();
        // The category name is sent as the content type of a list-view event, with no other
        // parameters.
        params.put(AFInAppEventParameterName.CONTENT_TYPE, category);

        AppsFlyerLib.getInstance().logEvent(context, AFInAppEventType.LIST_VIEW, params);
    }

    public static void trackSelectItemEvent(Context context, Product product) {
        if (!ENABLE_EVENTS) return;

        // This log line runs outside the try below, so a null product or a failure in the category
        // lookup propagates to the caller instead of being swallowed.
        Log.i(TAG, "trackSelectItemEvent: product sku = " + product.getSku() + " category = " + ProductUtils.getCategoryName(product));

        try {
            Map<String, Object> params = new HashMap<>();
            params.put(AFInAppEventParameterName.CONTENT, product.getName());
            params.put(AFInAppEventParameterName.CONTENT_ID, product.getSku());
            params.put(AFInAppEventParameterName.CONTENT_TYPE, ProductUtils.getCategoryName(product));
            params.put(AFInAppEventParameterName.CURRENCY, ProductUtils.getCurrency().getCode());
            // Only the first price entry is reported; an empty price list throws here, the catch
            // prints the trace and no content-view event is sent.
            params.put(AFInAppEventParameterName.PRICE, product.getPayment().getPrices().get(0).getPrice());

            AppsFlyerLib.getInstance().logEvent(context, AFInAppEventType.CONTENT_VIEW, params);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void trackAddToCartEvent(Context applicationContext, ShoppingCartItem shoppingCartItem) {
        // No try block and no ENABLE_EVENTS check here, so a null print project, product or cart
        // entry throws to the caller.
        Product product = shoppingCartItem.getPrintProject().getProduct();

        String currency = ProductUtils.getCurrency().getCode();
        // Line total is quantity times amount times the cart line's unit price; for quantity 2,
        // amount 3 and unit price 10.0 this gives 60.0, and the reported quantity is 6.
        double price = shoppingCartItem.getQuantity() * shoppingCartItem.getAmount() * shoppingCartItem.getOcCartItem().getPrice();
        int quantity = shoppingCartItem.getQuantity() * shoppingCartItem.getAmount();

        Log.i(TAG, "trackAddToCartEvent: sku = " + product.getSku() + " category = " + ProductUtils.getCategoryName(product)
                + " currency = " + currency + " price = " + price + " quantity = " + quantity);

        Map<String, Object> params = new HashMap<>();
        params.put(AFInAppEventParameterName.CONTENT, product.getName());
        params.put(AFInAppEventParameterName.CONTENT_ID, product.getSku());
        params.put(AFInAppEventParameterName.CONTENT_TYPE, ProductUtils.getCategoryName(product));
        params.put(AFInAppEventParameterName.CURRENCY, ProductUtils.getCurrency().getCode());
        params.put(AFInAppEventParameterName.PRICE, price);
        params.put(AFInAppEventParameterName.QUANTITY, quantity);

        AppsFlyerLib.getInstance().logEvent(applicationContext, AFInAppEventType.ADD_TO_CART, params);

    }

    public static void trackRemoveFromCartEvent(Context applicationContext, ShoppingCartItem shoppingCartItem) {
        Product product = shoppingCartItem.getPrintProject().getProduct();

        Log.i(TAG, "trackRemoveFromCartEvent: sku = " + product.getSku() + " category = " + ProductUtils.getCategoryName(product));

        Map<String, Object> params = new HashMap<>();
        params.put(AFInAppEventParameterName.CONTENT_ID, product.getSku());
        params.put(AFInAppEventParameterName.CONTENT_TYPE, ProductUtils.getCategoryName(product));

        // Sent under a literal event name with only SKU and category; no price or quantity is
        // attached.
        AppsFlyerLib.getInstance().logEvent(applicationContext, "remove_from_cart", params);
    }

    public static void trackInitiateCheckoutEvent(Context context, List<ShoppingCartItem> items) {
        Log.i(TAG, "trackInitiateCheckoutEvent:");

        // Builds three arrays indexed like items plus a running total; for items (quantity 1,
        // amount 2, unit 5.0) and (3, 1, 4.0) the quantities are [2, 3] and price ends at 10.0 +
        // 12.0 = 22.0.
        double price = 0;
        String[] skus = new String[items.size()];
        String[] categories = new String[items.size()];
        int[] quantities = new int[items.size()];
        // An empty list still sends the event, with price 0 and empty arrays.
        for (int i=0; i<items.size(); i++) {
            ShoppingCartItem item = items.get(i);
            Product product = item.getPrintProject().getProduct();

            int quantity = item.getQuantity()*item.getAmount();

            price += quantity * item.getOcCartItem().getPrice();

            Log.i(TAG, "trackInitiateCheckoutEvent: item sku = " + product.getSku() + " category = " + ProductUtils.getCategoryName(product));

            skus[i] = product.getSku();
            categories[i] = ProductUtils.getCategoryName(product);
            quantities[i] = quantity;
        }
        Log.i(TAG, "trackInitiateCheckoutEvent: price = " + price);
        Log.i(TAG, "trackInitiateCheckoutEvent: skus = " + Arrays.toString(skus));
        Log.i(TAG, "trackInitiateCheckoutEvent: categories = " + Arrays.toString(categories));
        Log.i(TAG, "trackInitiateCheckoutEvent: quantities = " + Arrays.toString(quantities));

        Map<String, Object> params = new HashMap<>();
        params.put(AFInAppEventParameterName.PRICE, price);
        // The arrays themselves go into the map, so SKU, category and quantity values stay aligned
        // by index.
        params.put(AFInAppEventParameterName.CONTENT_ID, skus);
        params.put(AFInAppEventParameterName.CONTENT_TYPE, categories);
        params.put(AFInAppEventParameterName.CURRENCY, ProductUtils.getCurrency().getCode());
        params.put(AFInAppEventParameterName.QUANTITY, quantities);


        AppsFlyerLib.getInstance().logEvent(context, AFInAppEventType.INITIATED_CHECKOUT, params);
    }

    /**
     * The total comes from the caller rather than being summed from the items.
     */
    public static void trackPurchaseEvent(Context context, String orderId, List<ShoppingCartItem> items, double price) {
        Log.i(TAG, "trackPurchaseEvent:");

        // Same per-item loop as checkout plus product names, giving four arrays aligned by index;
        // no price is accumulated here.
        String[] products = new String[items.size()];
        String[] skus = new String[items.size()];
        String[] categories = new String[items.size()];
        int[] quantities = new int[items.size()];
        for (int i=0; i<items.size(); i++) {
            ShoppingCartItem item = items.get(i);
            Product product = item.getPrintProject().getProduct();

            int quantity = item.getQuantity()*item.getAmount();

            Log.i(TAG, "trackPurchaseEvent: item sku = " + product.getSku() + " category = " + ProductUtils.getCategoryName(product) + " quantity = " + quantity);

            products[i] = product.getName();
            skus[i] = product.getSku();
            categories[i] = ProductUtils.getCategoryName(product);
            quantities[i] = quantity;
        }

        Log.i(TAG, "trackPurchaseEvent: price = " + price);
        Log.i(TAG, "trackPurchaseEvent: products = " + Arrays.toString(products));
        Log.i(TAG, "trackPurchaseEvent: skus = " + Arrays.toString(skus));
        Log.i(TAG, "trackPurchaseEvent: categories = " + Arrays.toString(categories));
        Log.i(TAG, "trackPurchaseEvent: quantities = " + Arrays.toString(quantities));


        Map<String, Object> params = new HashMap<>();
        // orderId fills both the order and receipt id keys, and the passed-in price fills both
        // price and revenue.
        params.put(AFInAppEventParameterName.ORDER_ID, orderId);
        params.put(AFInAppEventParameterName.PRICE, price);
        params.put(AFInAppEventParameterName.CONTENT, products);
        params.put(AFInAppEventParameterName.CONTENT_ID, skus);
        params.put(AFInAppEventParameterName.CONTENT_TYPE, categories);
        params.put(AFInAppEventParameterName.CURRENCY, ProductUtils.getCurrency().getCode());
        params.put(AFInAppEventParameterName.QUANTITY, quantities);
        params.put(AFInAppEventParameterName.RECEIPT_ID, orderId);
        params.put(AFInAppEventParameterName.REVENUE, price);

        AppsFlyerLib.getInstance().logEvent(context, AFInAppEventType.PURCHASE, params);
    }
}
