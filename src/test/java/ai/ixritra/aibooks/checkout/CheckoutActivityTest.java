/*
 * Drives CheckoutActivity end to end under Robolectric against a local StandInServer that answers
 * both the shop (OpenCartManagerV2) and the print server (GPSManager). Each test builds a project
 * or book, opens the checkout with an intent action, steps through cart, delivery or pick-up, and
 * card sheet by clicking the activity's buttons, then checks the UI, the local PrintProject state
 * and what the server recorded. The helpers share the server, the app and the main looper, so
 * every step is followed by idling the looper until the asynchronous server answers have been
 * posted back. The TestStripe and TestPayments switches decide whether the card and the shop's
 * payment succeed.
 */
package ai.ixritra.aibooks.checkout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerLib;
import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.Collection;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.Collections;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.Media;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.Medias;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.PhotoBooks;
import com.dranoto.v2.ixritra.CoverLayoutEngine;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.stripe.android.TestStripe;
import com.stripe.android.view.CardInputWidget;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import ai.dalridex.ixritra.opencart.templates.TemplateManager;
import ai.dalridex.ixritra.opencart.templates.TemplateUtil;
import ai.dalridex.ixritra.opencart.templates.response.GetTemplateResponse;
import ai.dalridex.ixritra.standin.StandInServer;
import ai.dalridex.ixritra.standin.TestPayments;
import ai.dalridex.ixritra.story.StoryApplication;
import ai.ixritra.aibooks.checkout.fragment.DeliveryFragment;
import ai.ixritra.aibooks.checkout.fragment.OrderConfirmationFragmentV2;
import ai.ixritra.aibooks.checkout.fragment.PayByCardFragment;
import ai.ixritra.aibooks.checkout.fragment.ShoppingCartFragment;
import ai.ixritra.aibooks.checkout.gps.CreateBookRequest;
import ai.ixritra.aibooks.checkout.gps.GPSManager;
import ai.ixritra.aibooks.checkout.item.ShoppingCartItem;
import ai.ixritra.aibooks.checkout.opencart.OpenCartManagerV2;
import ai.ixritra.aibooks.checkout.opencart.item.GetCartProductResult;
import ai.ixritra.aibooks.checkout.opencart.request.CreateStripePaymentRequest;
import ai.ixritra.aibooks.checkout.opencart.request.DeleteCartProductRequest;
import ai.ixritra.aibooks.checkout.opencart.request.GetCartProductsRequest;
import ai.ixritra.aibooks.checkout.opencart.request.UpdateCartRequest;
import ai.ixritra.aibooks.database.PrintItem;
import ai.ixritra.aibooks.database.PrintProject;
import ai.ixritra.aibooks.database.PrintProjectDatabaseHelper;
import ai.ixritra.aibooks.products.ProductUtils;
import ai.ixritra.aibooks.screen.ArrangeActivity;
import host.TestMedia;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import uk.co.maxphoto.R;

/** The checkout's jobs through the stand-in shop and print servers: add, deliver or pick up, pay, reorder. */
@RunWith(RobolectricTestRunner.class)
public class CheckoutActivityTest {
    /**
     * Product ids as keys of ProductUtils.getProductMap(); BOOK selects the photo-book product and
     * PRINTS the prints product.
     */
    private static final int BOOK = 1;
    private static final int PRINTS = 2;

    private StandInServer server;
    private StoryApplication app;
    /** The shop's order id of the last {@link #paidBook}. */
    private int orderId;

    /**
     * A new server per test; commit() writes the base URLs synchronously, so both managers already
     * point at this server when the first activity starts.
     */
    @Before
    public void setUp() throws Exception {
        server = new StandInServer();
        app = (StoryApplication) RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(OpenCartManagerV2.PREF_BASE_URL, server.url())
                .putString(GPSManager.PREF_BASE_URL, server.url()).commit();
        ProductUtils.loadProductsFromCache(app);
        // Recorded analytics events are cleared so a test can read the last event as its own.
        AppsFlyerLib.getInstance().getEvents().clear();
        AppEventsLogger.getEvents().clear();
    }

    /**
     * Both switches go back to false, so a test that does not turn them on sees the card and the
     * shop's payment fail.
     */
    @After
    public void tearDown() {
        TestStripe.issuePaymentMethods(false);
        TestPayments.accept(false);
        server.stop();
    }

    /** A prints project of the given number of photos, drawn and saved in the app's files, each in its own folder under one name. */
    private PrintProject prints(int photos) throws Exception {
        PrintProject project = new PrintProject();
        project.setProductId(PRINTS);
        project.setTitle("Garden prints");
        project.setCreatedTime(System.currentTimeMillis());
        // Saved before the items, which are stored under project.getId() read after this save.
        PrintProjectDatabaseHelper.saveProject(project, app);
        List<PrintItem> items = new ArrayList<>();
        for (int i = 0; i < photos; i++) {
            Bitmap bitmap = Bitmap.createBitmap(60, 90, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.rgb(40 * i, 160, 90));
            File file = new File(app.getFilesDir(), "print" + i + "/IMG_0001.jpg");
            // The folder must exist before FileOutputStream opens the file.
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            items.add(new PrintItem(file.getPath()));
        }
        PrintProjectDatabaseHelper.savePrintItems(app, project.getId(), items);
        return project;
    }

    /**
     * setup() takes the activity through create, start, resume and visible, so its first fragment
     * is attached on return.
     */
    private static CheckoutActivity open(Intent intent) {
        return Robolectric.buildActivity(CheckoutActivity.class, intent).setup().get();
    }

    /**
     * The cart reaching one item means the add finished against the shop and the print server.
     */
    private CheckoutActivity addToCart(PrintProject project) {
        Intent intent = new Intent(app, CheckoutActivity.class)
                .putExtra(CheckoutActivity.EXTRA_ACTION, CheckoutActivity.ACTION_ADD_ITEM)
                .putExtra(CheckoutActivity.EXTRA_PROJECT_ID, project.getId());
        CheckoutActivity activity = open(intent);
        waitFor(() -> activity.getShoppingCartItems().size() == 1);
        return activity;
    }

    /** Runs the main looper (and its clock) until the condition holds, while the servers answer. */
    private static void waitFor(BooleanSupplier condition) {
        TestMedia.idleUntil(condition);
        // A further 300 ms of looper clock lets delayed posts queued by the answer run before the
        // check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    /**
     * The fragment in frm_container is the checkout step now shown.
     */
    private static Fragment shown(CheckoutActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.frm_container);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The cart's Next, then the delivery step with an address typed in (the city given) and its Next. */
    private static void deliverTo(CheckoutActivity activity, String city) {
        activity.getBtnNext().performClick();
        // Idling attaches the delivery fragment before its fields are looked up through the
        // activity.
        shadowOf(Looper.getMainLooper()).idle();
        ((TextView) activity.findViewById(R.id.edt_name)).setText("Ann Lee");
        ((TextView) activity.findViewById(R.id.edt_line_1)).setText("1 Rose Lane");
        ((TextView) activity.findViewById(R.id.edt_city)).setText(city);
        ((TextView) activity.findViewById(R.id.edt_postcode)).setText("12345");
        ((TextView) activity.findViewById(R.id.edt_country)).setText("US");
        // With country "US" and city Springfield, the confirmation shows "Springfield, US".
        activity.getBtnNext().performClick();
    }

    /** Types a card on the card sheet and presses Pay. */
    private static void payByCard(CheckoutActivity activity) {
        waitFor(() -> shown(activity) instanceof PayByCardFragment);
        // The widget's first three children are filled by position with the number, the expiry and
        // the CVC.
        CardInputWidget card = activity.findViewById(R.id.card_input_widget);
        ((TextView) card.getChildAt(0)).setText("4242424242424242");
        ((TextView) card.getChildAt(1)).setText("1230");
        ((TextView) card.getChildAt(2)).setText("123");
        activity.findViewById(R.id.btn_pay_now).performClick();
    }

    @Test
    public void addedProjectShowsInTheCartWithItsPrice() throws Exception {
        PrintProject project = prints(3);
        CheckoutActivity activity = addToCart(project);

        ShoppingCartItem item = activity.getShoppingCartItems().get(0);
        // One cart unit per photo: three photos give a quantity of 3.
        assertEquals(3, item.getDisplayQuantity());
        assertTrue(item.getBookId().startsWith("book-"));
        // Three prints at $0.39 each: 3 × 0.39 = $1.17.
        assertEquals("Total $1.17", activity.getTxtPrice().getText().toString());
        RecyclerView list = activity.findViewById(R.id.rv_shopping_cart);
        assertEquals("Garden prints", text(list.getChildAt(0), R.id.txt_item_name));
        assertEquals("$1.17", text(list.getChildAt(0), R.id.txt_item_price));
        assertEquals(PrintProject.State.ADDED_TO_CART, PrintProjectDatabaseHelper.getProject(app, project.getId()).getState());
        // A non-zero order id shows that adding the item opened an order on the shop.
        assertNotEquals(0, app.getOrderId());
    }

    @Test
    public void aPhotoBookWhoseBookRecordIsGoneStillEntersTheCart() throws Exception {
        PrintProject project = new PrintProject();
        project.setProductId(BOOK);
        project.setTitle("Lost book");
        // No PhotoBooks record has this id, so the item is built from the project alone and keeps
        // its title.
        project.setIxritraId("no-such-book");
        project.setCreatedTime(System.currentTimeMillis());
        PrintProjectDatabaseHelper.saveProject(project, app);
        CheckoutActivity activity = addToCart(project);
        assertEquals(PrintProject.State.ADDED_TO_CART, PrintProjectDatabaseHelper.getProject(app, project.getId()).getState());
        assertEquals("Lost book", text(((RecyclerView) activity.findViewById(R.id.rv_shopping_cart)).getChildAt(0), R.id.txt_item_name));
    }

    @Test
    public void aProjectAddedAgainIsPaidWithItsDeliveryInANewCheckout() throws Exception {
        TestStripe.issuePaymentMethods(true);
        TestPayments.accept(true);
        PrintProject project = prints(3);
        // The first checkout is finished after adding; the second add of the same project opens a
        // fresh activity.
        addToCart(project).finish();
        CheckoutActivity activity = addToCart(project);
        // Waiting for the cart check keeps Next from being pressed before the cart is confirmed
        // with the shop.
        waitFor(activity::isCartItemsVerified);

        deliverTo(activity, "Springfield");
        waitFor(() -> shown(activity) instanceof PayByCardFragment);
        // $6.16 is $4.99 above the cart's $1.17, so the card sheet charges more than the prints
        // alone.
        assertEquals("Pay $6.16 now", text(activity.getWindow().getDecorView(), R.id.btn_pay_now));
        payByCard(activity);
        waitFor(() -> shown(activity) instanceof OrderConfirmationFragmentV2);
    }

    @Test
    public void payByCardAnswersUnpaidAndBackReturnsToTheDeliveryStepThenTheCart() throws Exception {
        // Neither switch is turned on, so the payment fails and the order stays open.
        CheckoutActivity activity = addToCart(prints(3));
        int orderId = app.getOrderId();

        deliverTo(activity, "Springfield");
        payByCard(activity);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Pay $6.16 now", text(activity.getWindow().getDecorView(), R.id.btn_pay_now));
        assertTrue(shown(activity) instanceof PayByCardFragment);
        // A failed payment keeps the same shop order and records no paid order id.
        assertEquals(orderId, app.getOrderId());
        assertEquals(0, activity.getPaidOrderId());
        activity.getBtnBack().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(activity) instanceof DeliveryFragment);
        activity.getBtnBack().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(activity) instanceof ShoppingCartFragment);
        activity.getBtnNext().performClick();
        // The extra 300 ms lets the cart's Next finish its delayed work, showing that the cart can
        // move forward again after the failed payment.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(shown(activity) instanceof DeliveryFragment);
    }

    @Test
    public void paidDeliveryReachesTheOrderConfirmationWithTheTypedAddress() throws Exception {
        TestStripe.issuePaymentMethods(true);
        TestPayments.accept(true);
        PrintProject project = prints(3);
        CheckoutActivity activity = addToCart(project);
        // Read before paying, because the app's order id is cleared to 0 once the order is paid.
        int orderId = app.getOrderId();

        deliverTo(activity, "Springfield");
        payByCard(activity);
        waitFor(() -> shown(activity) instanceof OrderConfirmationFragmentV2);
        View view = shown(activity).getView();
        // The estimated date is filled in after a later answer, so the test waits for it before
        // reading the view.
        waitFor(() -> text(view, R.id.txt_estimated_date).length() > 0);

        assertEquals(String.valueOf(orderId), text(view, R.id.txt_order_id_value));
        assertEquals("$6.16", text(view, R.id.txt_order_total_value));
        assertEquals("Ann Lee", text(view, R.id.txt_delivery_name));
        assertEquals("1 Rose Lane", text(view, R.id.txt_delivery_address_1));
        assertEquals("Springfield, US", text(view, R.id.txt_delivery_address_2));
        assertEquals("12345", text(view, R.id.txt_delivery_postal_code));
        assertEquals("Your order will arrive by", text(view, R.id.txt_message));
        assertEquals(0, app.getOrderId());
        assertTrue(activity.getShoppingCartItems().get(0).isLayOutUploaded());
        assertEquals(PrintProject.State.COMPLETED, PrintProjectDatabaseHelper.getProject(app, project.getId()).getState());
        // The print server's book holds one uploaded file for each of the three photos.
        assertEquals(3, serverJson("books/" + activity.getShoppingCartItems().get(0).getBookId(), "").getAsJsonObject("files").size());
        // The last AppsFlyer event is the purchase, and its revenue equals the charged $6.16.
        AppsFlyerLib.Event purchase = AppsFlyerLib.getInstance().getEvents().get(AppsFlyerLib.getInstance().getEvents().size() - 1);
        assertEquals(AFInAppEventType.PURCHASE, purchase.name);
        assertEquals(6.16, (double) purchase.values.get(AFInAppEventParameterName.REVENUE), 1e-6);

        // Back on the confirmation ends the checkout instead of returning to the card sheet.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /** The stand-in server's JSON answer to the body posted to the path. */
    private JsonObject serverJson(String path, String body) throws Exception {
        // This uses OkHttp 3's create(MediaType, String) form; an empty body is posted for a book
        // lookup. execute() blocks until the server answers.
        Request request = new Request.Builder().url(server.url() + path).post(RequestBody.create(MediaType.parse("application/json"), body)).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return JsonParser.parseString(response.body().string()).getAsJsonObject();
        }
    }

    /**
     * A story of two photos: the launch screen makes its book on the app's default cover, the cover editor keeps
     * the title, subtitle and cover given; then it is bought through the delivery step and the card sheet. The
     * print server's book, with the shop's order id in {@link #orderId}.
     */
    private JsonObject paidBook(String title, String subtitle, String coverTemplate) throws Exception {
        TestStripe.issuePaymentMethods(true);
        TestPayments.accept(true);
        // The book product must be selected, and its cover templates loaded, before the collection
        // and the book are built.
        app.setSelectedProduct(ProductUtils.getProductMap().get(BOOK));
        TemplateUtil.loadCoverTemplates(app, ProductUtils.getProductMap().get(BOOK));
        Collection collection = Collections.createNewCollection(app, 0, 1, "basic");
        Collections.insertOrUpdate(app, collection);
        List<Media> photos = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            File photo = TestMedia.photo(new File(app.getFilesDir(), "park" + i + ".jpg"), Color.GREEN, 80, 60, null, Double.NaN, Double.NaN);
            photos.add(new Media(collection.getCollectionId(), photo.getPath()));
        }
        Medias.insert(app, photos);
        IxriTraUiEngine engine = IxriTraUiEngine.getInstance();
        engine.setCurrentCollection(app, Collections.query(app, collection.getCollectionId(), true), true);
        CoverLayoutEngine.setLocalTargetFromJSON(Boolean.TRUE);
        engine.getIxriTra().setTitle(title);
        engine.getIxriTra().setSubtitle(subtitle);
        // With null, the cover template set by setCurrentCollection is left in place.
        if (coverTemplate != null) {
            engine.getIxriTra().setCoverTemplate(coverTemplate);
        }
        // The book is stored with its title, subtitle and cover before the arrange screen opens.
        PhotoBooks.insertOrUpdate(app, engine.getIxriTra());
        ArrangeActivity arrange = Robolectric.buildActivity(ArrangeActivity.class).setup().get();
        arrange.findViewById(R.id.btn_add_to_cart).performClick();
        // The add-to-cart click starts the checkout; the test opens the intent it was started
        // with.
        CheckoutActivity activity = open(shadowOf(arrange).getNextStartedActivity());
        waitFor(() -> activity.getShoppingCartItems().size() == 1);
        // Kept in the field before payment clears the app's order id, so a test can query the
        // shop's cart row afterwards.
        orderId = app.getOrderId();

        deliverTo(activity, "Springfield");
        payByCard(activity);
        waitFor(() -> shown(activity) instanceof OrderConfirmationFragmentV2);
        return serverJson("books/" + activity.getShoppingCartItems().get(0).getBookId(), "");
    }

    @Test
    public void paidPhotoBookReachesThePrintServerWithItsCoverSurfaceItsFilesAndItsPages() throws Exception {
        // The linen template is read from the server's data folder and put in the template cache,
        // and the layout is registered with CoverLayoutEngine, before the book is made.
        try (FileReader linen = new FileReader(new File(server.getDataFolder(), "templates/book_linen.json"))) {
            TemplateManager.saveTemplateToCache(app, new Gson().fromJson(linen, GetTemplateResponse.class));
        }
        CoverLayoutEngine.addLayoutToDownloadsList(new CoverLayoutEngine.CoverLayout("book_linen", false));
        JsonObject book = paidBook("Park days", "", "book_linen");

        JsonObject files = book.getAsJsonObject("files");
        // the two photos (one of them on the cover), the title and the spine title
        assertEquals(4, files.size());
        // the cover photo above the theme's art, the art, the title, the subtitle (none typed), the spine title
        JsonArray elements = book.getAsJsonObject("cover").getAsJsonArray("elements");
        assertEquals(5, elements.size());
        JsonObject photo = elements.get(0).getAsJsonObject();
        // The cover photo is the first element, at zIndex 100.
        assertEquals(100, photo.get("zIndex").getAsInt());
        // The size the server stored for the cover photo equals the size of the app's cover-page
        // file.
        assertEquals(new File(IxriTraUiEngine.getInstance().getCoverPage(app, 0).getFilePath()).length(), files.get(photo.getAsJsonObject("source").get("path").getAsString()).getAsLong());
        assertEquals("coverElement1", elements.get(1).getAsJsonObject().getAsJsonObject("source").get("name").getAsString());
        // Elements 2 and 4 are the title and the spine title; element 3, the subtitle, is skipped
        // because no subtitle was typed.
        for (int i : new int[]{2, 4}) {
            assertTrue(files.get(elements.get(i).getAsJsonObject().getAsJsonObject("source").get("path").getAsString()).getAsLong() > 0);
        }
        // a new book has the product's 20 pages and its cover: 20 pages, none extra
        assertEquals(20, book.get("pages").getAsInt());
        // The shop's cart row for the order read in paidBook; extraPage 0 means no pages were
        // added beyond the product's 20.
        JsonObject row = serverJson("cart/products", "{orderId: " + orderId + "}").getAsJsonArray("results").get(0).getAsJsonObject();
        assertEquals(0, row.get("extraPage").getAsInt());
    }

    @Test
    public void paidPhotoBookOnTheDefaultCoverReachesThePrintServerWithItsColourPhotoTitleAndSubtitle() throws Exception {
        // A null template keeps the app's default cover.
        JsonObject cover = paidBook("Summer walk", "Jul 6, 2024", null).getAsJsonObject("cover");

        // "classic": white, the photo with its crop, the title and the subtitle in their slots on the front cover
        assertEquals("#FFFFFF", cover.get("backgroundColor").getAsString());
        JsonArray elements = cover.getAsJsonArray("elements");
        String[] files = {"_park0.jpg", "_title.png", "_sub.title.png"};
        // Each row holds the top and bottom, as fractions of the cover, of the photo, the title
        // and the subtitle, in the order of files.
        double[][] slots = {{0.08, 0.7}, {0.74, 0.86}, {0.86, 0.94}};
        for (int i = 0; i < files.length; i++) {
            JsonObject element = elements.get(i).getAsJsonObject();
            assertTrue(element.getAsJsonObject("source").get("path").getAsString().endsWith(files[i]));
            JsonObject target = element.getAsJsonObject("target");
            // Left above 0.5 and right below 1 place each element on the right half of the cover
            // spread, the front cover.
            assertTrue(target.get("left").getAsDouble() > 0.5 && target.get("right").getAsDouble() < 1);
            assertEquals(slots[i][0], target.get("top").getAsDouble(), 1e-6);
            assertEquals(slots[i][1], target.get("bottom").getAsDouble(), 1e-6);
        }
        // The 80 × 60 photo is cropped to fit its slot, so its crop starts to the right of 0.
        assertTrue(elements.get(0).getAsJsonObject().getAsJsonObject("source").getAsJsonObject("crop").get("left").getAsDouble() > 0);
    }

    @Test
    public void reorderAddsACopyOfAPastBook() throws Exception {
        CreateBookRequest book = new CreateBookRequest();
        book.setBookName("Last summer");
        book.setEndUserId("user@localhost");
        book.setRenderOptions(ProductUtils.getProductMap().get(PRINTS).getRenderOptions());
        GPSManager gps = GPSManager.getInstance();
        // The past book is created directly on the print server through the GPS interface; its id
        // is the book being reordered.
        String oldBookId = gps.getGpsInterface().createBook(gps.getGpsAuth(), gps.getGpsEnv(), book).execute().body().getId();

        Intent intent = new Intent(app, CheckoutActivity.class)
                .putExtra(CheckoutActivity.EXTRA_ACTION, CheckoutActivity.ACTION_REORDER_ITEM)
                .putExtra(CheckoutActivity.EXTRA_ORDER_ITEMS, "[{\"bookId\":\"" + oldBookId + "\",\"product\":{\"sku\":\"PRINT-4X6\"},\"coverPreview\":\"cover.jpg\"}]");
        CheckoutActivity activity = open(intent);
        waitFor(() -> activity.getShoppingCartItems().size() == 1);

        ShoppingCartItem item = activity.getShoppingCartItems().get(0);
        assertEquals(ShoppingCartItem.State.REORDER_ITEM, item.getState());
        // The reorder makes a new book on the print server instead of reusing the old id.
        assertNotEquals(oldBookId, item.getBookId());
        assertTrue(item.isLayOutUploaded());
        assertEquals("Last summer", item.getPrintProject().getTitle());
        // The new book's project is stored already COMPLETED and found by its new print-server id.
        assertEquals(PrintProject.State.COMPLETED, PrintProjectDatabaseHelper.getProjectByGPSBookId(app, item.getBookId()).getState());
        assertEquals("Total $0.39", activity.getTxtPrice().getText().toString());
    }

    /**
     * getChildAt counts laid-out children, so the position matches the adapter position only while
     * the list is not scrolled.
     */
    private static View row(CheckoutActivity activity, int position) {
        return ((RecyclerView) activity.findViewById(R.id.rv_shopping_cart)).getChildAt(position);
    }

    @Test
    public void printsArePricedAtTheTierOfTheCartQuantity() throws Exception {
        CheckoutActivity activity = addToCart(prints(10));
        // Ten prints at $0.39: 10 × 0.39 = $3.90.
        assertEquals("Total $3.90", activity.getTxtPrice().getText().toString());

        // Each plus adds 10 prints, so four taps take 10 to 50; 100 ms between taps lets each
        // update finish.
        for (int i = 0; i < 4; i++) {
            row(activity, 0).findViewById(R.id.btn_plus).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }

        assertEquals(50, activity.getShoppingCartItems().get(0).getDisplayQuantity());
        // At 50 prints the price per print falls: 14.50 / 50 = $0.29.
        assertEquals("Total $14.50", activity.getTxtPrice().getText().toString());
    }

    @Test
    public void deletedRowLeavesTheCartAndTheShopAndRetriesWhenOffline() throws Exception {
        PrintProject project = prints(2);
        CheckoutActivity activity = addToCart(project);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network the app sees itself offline; the saved NetworkInfo is put back
        // later.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        row(activity, 0).findViewById(R.id.btn_delete).performClick();
        AlertDialog offline = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(offline.isShowing());
        // While offline, the delete waits behind the dialog and the item stays in the cart.
        assertEquals(1, activity.getShoppingCartItems().size());
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // The dialog's positive button retries the delete once the network is back.
        offline.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> activity.getShoppingCartItems().isEmpty());

        assertEquals("Total $0.00", activity.getTxtPrice().getText().toString());
        // The removed project goes back to SAVED, so it can be added again.
        assertEquals(PrintProject.State.SAVED, PrintProjectDatabaseHelper.getProject(app, project.getId()).getState());
        assertEquals(0, cartRowsOnTheShop().size());
    }

    /**
     * Reads the shop's rows for the app's current order; execute() runs the call synchronously.
     */
    private List<GetCartProductResult> cartRowsOnTheShop() throws Exception {
        GetCartProductsRequest request = new GetCartProductsRequest();
        request.setOrderId(app.getOrderId());
        return OpenCartManagerV2.getInstance().getOpenCartInterface().getCartProducts(request).execute().body().getResults();
    }

    @Test
    public void cartRowsTheShopNoLongerHasEmptyTheCart() throws Exception {
        CheckoutActivity first = addToCart(prints(2));
        DeleteCartProductRequest delete = new DeleteCartProductRequest();
        delete.setOrderId(app.getOrderId());
        delete.setOrderProductId(first.getShoppingCartItems().get(0).getOcCartItem().getId());
        // The row is deleted on the shop without the app knowing, so the local cart now differs
        // from the shop's.
        assertTrue(OpenCartManagerV2.getInstance().getOpenCartInterface().deleteCartProduct(delete).execute().isSuccessful());

        CheckoutActivity activity = open(new Intent(app, CheckoutActivity.class).putExtra(CheckoutActivity.EXTRA_ACTION, CheckoutActivity.ACTION_SHOW_CART));
        // Showing the cart checks it against the shop and drops the rows the shop no longer has.
        waitFor(() -> activity.getShoppingCartItems().isEmpty());

        // With no rows left, the app clears its order id.
        assertEquals(0, app.getOrderId());
    }

    @Test
    public void cardAcceptedButDeclinedByTheShopLeavesTheOrderUnpaid() throws Exception {
        // Only the card is accepted; TestPayments stays false, so the shop refuses the payment.
        TestStripe.issuePaymentMethods(true);
        CheckoutActivity activity = addToCart(prints(3));
        int orderId = app.getOrderId();

        deliverTo(activity, "Springfield");
        payByCard(activity);
        // The added-payment-info event marks that the card was accepted and the shop's payment was
        // sent.
        waitFor(() -> AppEventsLogger.getEvents().stream().anyMatch(e -> e.name.equals(AppEventsConstants.EVENT_NAME_ADDED_PAYMENT_INFO)));
        // Twenty rounds of 50 ms of looper clock with 20 ms of real sleep give the background
        // answer time to arrive and be posted back.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }

        assertTrue(shown(activity) instanceof PayByCardFragment);
        assertEquals(orderId, app.getOrderId());
        // Status 1 is the order's status on the shop, unchanged after the refused payment.
        assertEquals(1, cartRowsOnTheShop().get(0).getOrderStatusId());
    }

    @Test
    public void orderAlreadyPaidOnTheShopCompletesWhenPaidAgain() throws Exception {
        TestStripe.issuePaymentMethods(true);
        TestPayments.accept(true);
        CheckoutActivity activity = addToCart(prints(1));
        int orderId = app.getOrderId();
        UpdateCartRequest finalize = new UpdateCartRequest();
        finalize.setOrderId(orderId);
        CreateStripePaymentRequest pay = new CreateStripePaymentRequest();
        pay.setOrderId(orderId);
        // The order is finalized and paid on the shop with an earlier payment method before the
        // app tries to pay it.
        pay.setPaymentMethodId("pm_earlier");
        assertTrue(OpenCartManagerV2.getInstance().getOpenCartInterface().finalizeCart(finalize).execute().isSuccessful());
        assertTrue(OpenCartManagerV2.getInstance().getOpenCartInterface().createStripePayment(pay).execute().isSuccessful());

        deliverTo(activity, "Springfield");
        payByCard(activity);
        waitFor(() -> shown(activity) instanceof OrderConfirmationFragmentV2);

        // The app's own payment still completes under the same order id.
        assertEquals(String.valueOf(orderId), text(shown(activity).getView(), R.id.txt_order_id_value));
        assertEquals(0, app.getOrderId());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void paidPickUpReachesTheOrderConfirmationWithTheStoreAndItsHours() throws Exception {
        TestStripe.issuePaymentMethods(true);
        TestPayments.accept(true);
        CheckoutActivity activity = addToCart(prints(1));

        activity.getBtnNext().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Choosing pick-up loads the stores from the server; the test waits until both radio
        // buttons are shown.
        activity.findViewById(R.id.rb_pickup).performClick();
        RadioGroup stores = activity.findViewById(R.id.rg_stores);
        waitFor(() -> stores.getChildCount() == 2);
        stores.getChildAt(0).performClick();
        activity.getBtnNext().performClick();
        payByCard(activity);
        waitFor(() -> shown(activity) instanceof OrderConfirmationFragmentV2);
        View view = shown(activity).getView();

        assertEquals("Main Street", text(view, R.id.txt_pickup_branch_name));
        assertEquals("Monday: 9:00-17:00", text(view, R.id.txt_monday));
        assertEquals("Tuesday: 10:00-18:00", text(view, R.id.txt_tuesday));
        assertEquals("Sunday: closed", text(view, R.id.txt_sunday));
        // One print with pick-up is charged only the print's $0.39.
        assertEquals("$0.39", text(view, R.id.txt_order_total_value));
        // Pick-up details are shown instead of the delivery address, and the second pick-up
        // address line is hidden.
        assertEquals(View.VISIBLE, view.findViewById(R.id.frm_pickup_details).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.frm_delivery_details).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.txt_pickup_address_2).getVisibility());
    }

    @Test
    public void deliveryStepStaysWithAMessageWithoutLineOneOrAStore() throws Exception {
        CheckoutActivity activity = addToCart(prints(1));

        // A city of one space counts as missing, so Next shows a toast and the delivery step
        // stays.
        deliverTo(activity, " ");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Enter the address line 1 and the city", ShadowToast.getTextOfLatestToast());
        assertTrue(shown(activity) instanceof DeliveryFragment);

        activity.findViewById(R.id.rb_pickup).performClick();
        // Pick-up with no store chosen is stopped as well, with its own message.
        activity.getBtnNext().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Choose a store to pick up your order", ShadowToast.getTextOfLatestToast());
        assertTrue(shown(activity) instanceof DeliveryFragment);
    }
}
