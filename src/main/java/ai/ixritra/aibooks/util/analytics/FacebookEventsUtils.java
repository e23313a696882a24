/*
 * Sends commerce events to the Facebook App Events SDK for content views, add to cart, checkout
 * start, payment info and purchase. Each method fills a Bundle with the currency from
 * ProductUtils, a fixed content type of "product" and the SKU as content id. It then creates a new
 * AppEventsLogger for the given context and logs a value alongside the bundle. Cart values are
 * summed as quantity times amount times each line's unit price. Every method except the
 * payment-info one catches any exception and only prints its stack trace, so a failed event never
 * reaches the caller.
 */
package ai.ixritra.aibooks.util.analytics;

import ai.ixritra.aibooks.checkout.item.ShoppingCartItem;
import ai.ixritra.aibooks.products.ProductUtils;
import ai.ixritra.aibooks.products.item.Price;
import ai.ixritra.aibooks.products.item.Product;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.google.gson.Gson;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.List;

public class FacebookEventsUtils {
    private static final String TAG = "FacebookEventsUtils";

    /**
     * Values the view at the product's first listed price; with no prices the bundle is built but
     * no event is sent.
     */
    public static void logViewContentEvent(Context context, Product product) {
        try {
            Log.i(TAG, "logViewContentEvent: product sku = " + product.getSku() + " name = " + product.getName());
            Bundle params = new Bundle();
            params.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, ProductUtils.getCurrency().getCode());
            params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, "product");
            params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, product.getSku());

            List<Price> prices = product.getPayment().getPrices();

            if (prices.size() > 0) {
                AppEventsLogger logger = AppEventsLogger.newLogger(context);
                // The price object is converted with doubleValue() because logEvent takes a plain
                // double value sum.
                logger.logEvent(AppEventsConstants.EVENT_NAME_VIEWED_CONTENT, prices.get(0).getPrice().doubleValue(), params);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void logAddToCartEvent(Context context, ShoppingCartItem shoppingCartItem) {
        try {
            Product product = shoppingCartItem.getPrintProject().getProduct();

            // For quantity 2, amount 3 and unit price 10.0 the event value is 60.0; the quantity
            // itself is not put in the bundle.
            double price = shoppingCartItem.getQuantity() * shoppingCartItem.getAmount() * shoppingCartItem.getOcCartItem().getPrice();

            Log.i(TAG, "logAddToCartEvent: product sku = " + product.getSku() + " price = " + price);
            Bundle params = new Bundle();
            params.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, ProductUtils.getCurrency().getCode());
            params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, "product");
            params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, product.getSku());

            AppEventsLogger logger = AppEventsLogger.newLogger(context);
            logger.logEvent(AppEventsConstants.EVENT_NAME_ADDED_TO_CART, price, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void logInitiateCheckoutEvent(Context context, List<ShoppingCartItem> items) {
        try {

            // Sums every line's quantity times amount times unit price and collects SKUs by index;
            // an empty list gives price 0.
            double price = 0;
            String[] skus = new String[items.size()];
            for (int i=0; i<items.size(); i++) {
                ShoppingCartItem item = items.get(i);
                Product product = item.getPrintProject().getProduct();

                price += (item.getQuantity() * item.getAmount()) * item.getOcCartItem().getPrice();

                skus[i] = product.getSku();
            }

            // A single item is sent as a plain SKU, several as a JSON array
            String contentSku;
            // An empty list falls to the JSON branch and sends "[]"; the single-item branch reads
            // the SKU again instead of using skus[0], which holds the same value.
            if (items.size() == 1) {
                contentSku = items.get(0).getPrintProject().getProduct().getSku();
            } else {
                contentSku = new Gson().toJson(skus);
            }

            Log.i(TAG, "logInitiateCheckoutEvent: contents = " + contentSku);
            Log.i(TAG, "logInitiateCheckoutEvent: price = " + price);


            Bundle params = new Bundle();
            params.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, ProductUtils.getCurrency().getCode());
            params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, "product");
            params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, contentSku);

            AppEventsLogger logger = AppEventsLogger.newLogger(context);
            logger.logEvent(AppEventsConstants.EVENT_NAME_INITIATED_CHECKOUT, price, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The value is supplied by the caller and the success flag is always "1"; without a try block,
     * exceptions from the logger propagate.
     */
    public static void logAddPaymentInfoEvent(Context context, double price) {
        Log.i(TAG, "logAddPaymentInfoEvent:");
        Bundle params = new Bundle();
        params.putString(AppEventsConstants.EVENT_PARAM_SUCCESS, "1");

        AppEventsLogger logger = AppEventsLogger.newLogger(context);
        logger.logEvent(AppEventsConstants.EVENT_NAME_ADDED_PAYMENT_INFO, price, params);
    }

    public static void logPurchaseEvent(Context context, List<ShoppingCartItem> items) {
        try {

            double price = 0;
            String[] skus = new String[items.size()];
            for (int i=0; i<items.size(); i++) {
                ShoppingCartItem item = items.get(i);
                Product product = item.getPrintProject().getProduct();

                // Same totalling as checkout; the bundle differs only in taking the currency code
                // from a local so that it can also build the Currency below.
                price += (item.getQuantity() * item.getAmount()) * item.getOcCartItem().getPrice();

                skus[i] = product.getSku();
            }

            // A single item is sent as a plain SKU, several as a JSON array
            String contentSku;
            if (items.size() == 1) {
                contentSku = items.get(0).getPrintProject().getProduct().getSku();
            } else {
                contentSku = new Gson().toJson(skus);
            }

            Log.i(TAG, "logPurchaseEvent: contents = " + contentSku);
            Log.i(TAG, "logPurchaseEvent: price = " + price);

            String currency = ProductUtils.getCurrency().getCode();

            Bundle params = new Bundle();
            params.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, currency);
            params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, "product");
            params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, contentSku);

            AppEventsLogger logger = AppEventsLogger.newLogger(context);
            // logPurchase needs a BigDecimal amount and a java.util.Currency; Currency.getInstance
            // throws for a code it does not recognise, which the catch swallows so no purchase is
            // recorded.
            logger.logPurchase(BigDecimal.valueOf(price), Currency.getInstance(currency), params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
