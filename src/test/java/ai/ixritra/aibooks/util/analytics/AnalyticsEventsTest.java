/*
 * Drives the app's AppsFlyer and Facebook logging helpers, then reads back the event lists that
 * AppsFlyerLib and AppEventsLogger expose through getEvents and checks each event's name, value
 * and parameters by its position. setUp loads the product cache so that product ids resolve to
 * content ids and prices. It also builds two cart items and empties both event lists, so each
 * test's indexes start at zero. The assertions therefore depend on the exact order of each test's
 * logging calls.
 */
package ai.ixritra.aibooks.util.analytics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerLib;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import ai.ixritra.aibooks.checkout.item.ShoppingCartItem;
import ai.ixritra.aibooks.checkout.opencart.item.OCCartItem;
import ai.ixritra.aibooks.database.PrintProject;
import ai.ixritra.aibooks.products.ProductUtils;
import ai.ixritra.aibooks.products.item.Product;

/** Each AppsFlyer and Facebook event the app logs is kept with its name and parameters. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsEventsTest {
    private Context context;
    private Product book;
    private ShoppingCartItem prints;
    private ShoppingCartItem photoBook;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Product ids 1 and 2 resolve to "BOOK-SQ-21" and "PRINT-4X6" and to their prices only
        // after this load; without it the content-id and price assertions have nothing to read.
        ProductUtils.loadProductsFromCache(context);
        book = ProductUtils.getProductMap().get(1);
        // Quantity 2 at an amount of 3 and 0.5 apiece, so the add-to-cart event below expects
        // quantity 2 × 3 = 6 and price 0.5 × 6 = 3.0.
        prints = item(2, 2, 3, 0.5);
        photoBook = item(1, 1, 1, 29.99);
        // Both lists outlive a single test, so clearing them here keeps one test's events from
        // shifting the other test's indexes.
        AppsFlyerLib.getInstance().getEvents().clear();
        AppEventsLogger.getEvents().clear();
    }

    /**
     * Builds a cart item whose print project carries the product id and whose cart line carries
     * the unit price. The price is parsed by Gson from a small JSON object with the double
     * appended as text, so 0.5 gives "price":0.5.
     */
    private static ShoppingCartItem item(int productId, int quantity, int amount, double price) {
        PrintProject project = new PrintProject();
        project.setProductId(productId);
        ShoppingCartItem item = new ShoppingCartItem();
        item.setPrintProject(project);
        item.setQuantity(quantity);
        item.setAmount(amount);
        item.setOcCartItem(new Gson().fromJson("{\"id\":9,\"price\":" + price + "}", OCCartItem.class));
        return item;
    }

    @Test
    public void appsFlyerEventsKeepTheirParameters() {
        List<ShoppingCartItem> cart = Arrays.asList(prints, photoBook);
        AppsFlyerUtilsV2.trackLoginEvent(context, "email");
        AppsFlyerUtilsV2.trackSignUpEvent(context, "google");
        AppsFlyerUtilsV2.trackSelectCategoryEvent(context, "prints");
        AppsFlyerUtilsV2.trackSelectItemEvent(context, book);
        AppsFlyerUtilsV2.trackAddToCartEvent(context, prints);
        AppsFlyerUtilsV2.trackRemoveFromCartEvent(context, prints);
        AppsFlyerUtilsV2.trackInitiateCheckoutEvent(context, cart);
        // Revenue is passed in as 40.0, and the assertion below expects exactly that rather than
        // the cart sum of 32.99.
        AppsFlyerUtilsV2.trackPurchaseEvent(context, "1001", cart, 40.0);
        AppsFlyerUtilsV2.trackEvent(context, "action_flip_front_cover", "side", "front");

        List<AppsFlyerLib.Event> events = AppsFlyerLib.getInstance().getEvents();
        // Nine calls give nine events, so none of the helpers may skip an event or split one into
        // several.
        assertEquals(9, events.size());
        assertEquals("email", events.get(0).values.get(AFInAppEventParameterName.LOGIN_METHOD));
        assertEquals("google", events.get(1).values.get(AFInAppEventParameterName.REGSITRATION_METHOD));
        assertEquals(AFInAppEventType.LIST_VIEW, events.get(2).name);
        // The book's price and content id come from product 1 in the loaded cache.
        assertEquals(29.99, events.get(3).values.get(AFInAppEventParameterName.PRICE));
        assertEquals("BOOK-SQ-21", events.get(3).values.get(AFInAppEventParameterName.CONTENT_ID));
        assertEquals(AFInAppEventType.ADD_TO_CART, events.get(4).name);
        assertEquals(3.0, events.get(4).values.get(AFInAppEventParameterName.PRICE));
        assertEquals(6, events.get(4).values.get(AFInAppEventParameterName.QUANTITY));
        assertEquals("remove_from_cart", events.get(5).name);
        // The checkout price is the cart total: 3.0 for the prints plus 29.99 for the book gives
        // 32.99, compared with a tolerance because the sum is a double.
        assertEquals(32.99, (double) events.get(6).values.get(AFInAppEventParameterName.PRICE), 1e-9);
        // Multi-item events carry arrays in cart order, so the prints' id comes before the book's.
        assertArrayEquals(new String[]{"PRINT-4X6", "BOOK-SQ-21"}, (String[]) events.get(6).values.get(AFInAppEventParameterName.CONTENT_ID));
        // Purchase quantities are 2 × 3 = 6 for the prints and 1 × 1 = 1 for the book.
        assertArrayEquals(new int[]{6, 1}, (int[]) events.get(7).values.get(AFInAppEventParameterName.QUANTITY));
        assertEquals("1001", events.get(7).values.get(AFInAppEventParameterName.RECEIPT_ID));
        assertEquals(40.0, events.get(7).values.get(AFInAppEventParameterName.REVENUE));
        assertEquals("front", events.get(8).values.get("side"));
    }

    @Test
    public void facebookEventsKeepTheirValuesAndParameters() {
        FacebookEventsUtils.logViewContentEvent(context, book);
        FacebookEventsUtils.logAddToCartEvent(context, prints);
        // Logged once with a single item and once with two, to check how the content id is written
        // in each case.
        FacebookEventsUtils.logInitiateCheckoutEvent(context, Arrays.asList(prints));
        FacebookEventsUtils.logInitiateCheckoutEvent(context, Arrays.asList(prints, photoBook));
        FacebookEventsUtils.logAddPaymentInfoEvent(context, 40.0);
        FacebookEventsUtils.logPurchaseEvent(context, Arrays.asList(prints, photoBook));

        List<AppEventsLogger.Event> events = AppEventsLogger.getEvents();
        assertEquals(6, events.size());
        assertEquals(AppEventsConstants.EVENT_NAME_VIEWED_CONTENT, events.get(0).name);
        assertEquals(29.99, events.get(0).valueToSum, 1e-9);
        assertEquals("USD", events.get(0).parameters.getString(AppEventsConstants.EVENT_PARAM_CURRENCY));
        assertEquals(3.0, events.get(1).valueToSum, 1e-9);
        assertEquals("PRINT-4X6", events.get(2).parameters.getString(AppEventsConstants.EVENT_PARAM_CONTENT_ID));
        // With two items the content id is a JSON array string, while the single-item event above
        // holds a bare id.
        assertEquals("[\"PRINT-4X6\",\"BOOK-SQ-21\"]", events.get(3).parameters.getString(AppEventsConstants.EVENT_PARAM_CONTENT_ID));
        assertEquals(32.99, events.get(3).valueToSum, 1e-9);
        assertEquals("1", events.get(4).parameters.getString(AppEventsConstants.EVENT_PARAM_SUCCESS));
        // The payment-info event is given 40.0 but is expected to carry no currency object, unlike
        // the purchase event checked below.
        assertNull(events.get(4).currency);
        assertEquals(AppEventsLogger.EVENT_NAME_PURCHASED, events.get(5).name);
        assertEquals("USD", events.get(5).currency.getCurrencyCode());
        assertEquals(32.99, events.get(5).valueToSum, 1e-9);
    }
}
