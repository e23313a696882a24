/*
 * Drives the arrange screen under Robolectric with native graphics, on books built from
 * solid-colour photos saved in the files folder. Each test first makes a collection, its media and
 * a book record, and sets the book as the engine's current one and its product as the selected
 * one; only then is ArrangeActivity built, and the main looper is idled so the pages bind.
 * Calendar tests either copy the template's pictures and cache its JSON directly, or download it
 * from a StandInServer. Checks cover rendered pixels, element elevation, saved page rows and
 * captions, and the checkout intent with its saved print project.
 */
package ai.ixritra.aibooks.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ai.dalridex.ixritra.opencart.templates.TemplateManager;
import ai.dalridex.ixritra.opencart.templates.TemplateUtil;
import ai.dalridex.ixritra.opencart.templates.response.GetTemplateResponse;
import ai.dalridex.ixritra.standin.StandInServer;
import ai.dalridex.ixritra.story.StoryApplication;
import ai.ixritra.aibooks.calendar.Utils;
import ai.ixritra.aibooks.checkout.opencart.OpenCartManagerV2;
import ai.ixritra.aibooks.checkout.CheckoutActivity;
import ai.ixritra.aibooks.database.PrintProject;
import ai.ixritra.aibooks.database.PrintProjectDatabaseHelper;
import ai.ixritra.aibooks.products.ProductUtils;
import host.TestMedia;
import uk.co.maxphoto.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ArrangeActivityTest {

    /** A book of the product made from a new collection of photos of the colours; it becomes the current book. */
    private static CollectionMediaDescriptorDatabase.IxriTra book(int productId, String template, int... colors) throws Exception {
        // Reloads the catalogue so the product id can be looked up and stored as the selected
        // product.
        Application app = RuntimeEnvironment.getApplication();
        ProductUtils.loadProductsFromCache(app);
        ((StoryApplication) app).setSelectedProduct(ProductUtils.getProductMap().get(productId));
        // The new collection is saved before its media, and each media row carries its collection
        // id, so the book can point at it.
        CollectionMediaDescriptorDatabase.Collection collection = CollectionMediaDescriptorDatabase.Collections.createNewCollection(app, 0, 1, "basic");
        CollectionMediaDescriptorDatabase.Collections.insertOrUpdate(app, collection);
        List<CollectionMediaDescriptorDatabase.Media> photos = new ArrayList<>();
        for (int i = 0; i < colors.length; i++) {
            // Each photo is a 200 by 200 image in one colour, named by its index, so a page can
            // later be matched to its photo by colour or file name.
            File photo = TestMedia.photo(new File(app.getFilesDir(), "photo" + i + ".jpg"), colors[i], 200, 200, null, Double.NaN, Double.NaN);
            photos.add(new CollectionMediaDescriptorDatabase.Media(collection.getCollectionId(), photo.getPath()));
        }
        CollectionMediaDescriptorDatabase.Medias.insert(app, photos);
        CollectionMediaDescriptorDatabase.IxriTra book = new CollectionMediaDescriptorDatabase.IxriTra();
        book.setSourceCollectionId(collection.getCollectionId());
        // The book keeps the product id as text, built from the int here.
        book.setProductId("" + productId);
        book.setCoverTemplate(template);
        CollectionMediaDescriptorDatabase.PhotoBooks.insertOrUpdate(app, book);
        // Set last, after the book is stored, so the arrange screen opened afterwards finds a book
        // whose rows already exist.
        IxriTraUiEngine.getInstance().setIxriTra(book);
        return book;
    }

    /** The arrange screen of a calendar book on the stand-in's classic template (as given), cached with its pictures. */
    private static RecyclerView calendarArrange(String template) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The book always uses the "calendar_classic" id; the argument only supplies the JSON
        // cached for that id below.
        book(3, "calendar_classic", Color.RED, Color.BLUE);
        for (String name : new String[]{"month_bg_a.png", "month_bg_b.png"}) {
            // Puts the two month backgrounds from the server's template files into the template's
            // local folder, so no download is needed.
            Files.copy(Path.of("stubs/server/templates/files", name), new File(TemplateUtil.getTemplateFolder(app, "calendar_classic"), name).toPath());
        }
        // The JSON is parsed into the download response type and cached, so the screen reads the
        // template without a server.
        TemplateManager.saveTemplateToCache(app, new Gson().fromJson(template, GetTemplateResponse.class));
        ArrangeActivity activity = Robolectric.buildActivity(ArrangeActivity.class).setup().get();
        // Idling runs the work posted during setup, so the first page holders are bound before the
        // list is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.findViewById(R.id.rv_arrange);
    }

    private static String classicTemplate() throws Exception {
        return Files.readString(Path.of("stubs/server/templates/calendar_classic.json"));
    }

    @Test
    public void rebindingAPageKeepsOneSavedElementPerPhoto() throws Exception {
        CollectionMediaDescriptorDatabase.IxriTra book = book(1, null, Color.RED, Color.BLUE);
        ArrangeActivity activity = Robolectric.buildActivity(ArrangeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.rv_arrange);
        // Rebinds page 0 alone; the extra second of idling lets work posted by that bind run
        // before the rows are counted.
        list.getAdapter().notifyItemChanged(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Two binds of page 0 must still leave one saved row for its one photo, not two.
        assertEquals(1, CollectionMediaDescriptorDatabase.Pages.queryAll(activity, book.getIxriTraId(), new int[]{0}).size());
    }

    @Test
    public void aTemplatePictureTakesItsOwnZIndexAsElevation() throws Exception {
        // Month page one shows the odd months' picture, raised here, and not the even months' one below it.
        RecyclerView list = calendarArrange(classicTemplate().replaceFirst("(?<head>\"month_pageElement_odd\",\\s*\"type\": \"IMAGE\",\\s*\"zIndex\": )0", "${head}7"));
        ArrangeAdapter.ViewHolder page = (ArrangeAdapter.ViewHolder) list.findViewHolderForAdapterPosition(0);
        // The first image asset on month page one is the odd months' picture, and its elevation
        // must equal the edited zIndex of 7.
        assertEquals(7f, page.pageControllerBuilder.getImageAssetList().get(0).getElevation(), 0f);
    }

    @Test
    public void aCycledTemplatePictureShowsOnThePageOfItsSecondStrategy() throws Exception {
        // The even months' picture: strategies 2 and 4, cycle 4, so month page 8 (position 7) is 4 + 4.
        RecyclerView list = calendarArrange(classicTemplate());
        // Scrolling and then idling for a second lets the list bind position 7, which is not on
        // screen after setup.
        list.scrollToPosition(7);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ArrangeAdapter.ViewHolder page = (ArrangeAdapter.ViewHolder) list.findViewHolderForAdapterPosition(7);
        // Position 7 holds the even months' picture alone, so exactly one image asset is expected.
        assertEquals(1, page.pageControllerBuilder.getImageAssetList().size());
    }

    @Test
    public void showsTheBookPagesWithItsPhotosAndAddsToCart() throws Exception {
        int[] colors = {Color.RED, Color.BLUE};
        CollectionMediaDescriptorDatabase.IxriTra book = book(1, null, colors);
        ArrangeActivity activity = Robolectric.buildActivity(ArrangeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView list = activity.findViewById(R.id.rv_arrange);
        // Product 1 gives 60 pages even though the book has only two photos.
        assertEquals(60, list.getAdapter().getItemCount());
        for (int page = 0; page < colors.length; page++) {
            ViewGroup surface = list.findViewHolderForAdapterPosition(page).itemView.findViewById(R.id.frameEditSurface);
            Bitmap shown = ((BitmapDrawable) ((ImageView) surface.getChildAt(0)).getDrawable()).getBitmap();
            // Alpha is forced to full on the sampled pixel near the top middle, and the colour is
            // then compared as a number within 0x202020 of the page's photo colour.
            assertEquals(colors[page], shown.getPixel(shown.getWidth() / 2, 10) | 0xFF000000, 0x202020);
        }
        // Page 1's saved row points at photo1.jpg, so photos go onto pages in the order they were
        // inserted.
        List<CollectionMediaDescriptorDatabase.Page> saved = CollectionMediaDescriptorDatabase.Pages.queryAll(activity, book.getIxriTraId(), new int[]{1});
        assertTrue(saved.get(0).getFilePath().endsWith("photo1.jpg"));

        // Adding to the cart saves a print project for the book and starts the checkout with its
        // id, then returns OK and finishes.
        activity.findViewById(R.id.btn_add_to_cart).performClick();
        Intent checkout = shadowOf(activity).getNextStartedActivity();
        assertEquals(CheckoutActivity.class.getName(), checkout.getComponent().getClassName());
        assertEquals(CheckoutActivity.ACTION_ADD_ITEM, checkout.getStringExtra(CheckoutActivity.EXTRA_ACTION));
        PrintProject project = PrintProjectDatabaseHelper.getProject(activity, checkout.getLongExtra(CheckoutActivity.EXTRA_PROJECT_ID, -1));
        assertEquals(book.getIxriTraId(), project.getIxritraId());
        // One print item is saved for each of the book's two photos.
        assertEquals(2, PrintProjectDatabaseHelper.getPrintItems(activity, project.getId()).size());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void templatePagesShowTheTemplatePicturesAndKeepTypedCaptions() throws Exception {
        // The server is stopped in the finally block even when an assertion fails.
        StandInServer server = new StandInServer();
        try {
            CollectionMediaDescriptorDatabase.IxriTra book = book(3, "calendar_classic", Color.RED, Color.BLUE);
            AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
            // The template download reads its base URL from the default preferences, so the
            // server's URL is stored before the download starts.
            PreferenceManager.getDefaultSharedPreferences(host).edit().putString(OpenCartManagerV2.PREF_BASE_URL, server.url()).commit();
            List<String> finished = new CopyOnWriteArrayList<>();
            // Only the finish callback is recorded; the loop below waits for it.
            IxriTraUiEngine.getInstance().setDownloadTemplateAdapter(new IxriTraUiEngine.DownloadTemplateAdapter() {
                public void onStartedDownload(String templateId) {
                }

                public void onProgressDownload(String templateId, int progress) {
                }

                public void onFinishedDownload(String templateId) {
                    finished.add(templateId);
                }

                public void onErrorDownload(String templateId, int errorCode) {
                }
            });
            Utils.checkAndDownloadDefaultTemplate(host, null, "calendar_classic");
            // Each round idles the main looper and sleeps 20 ms, for at most 500 rounds (about ten
            // seconds), and stops once any template has finished.
            for (int i = 0; i < 500 && finished.isEmpty(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }

            ArrangeActivity activity = Robolectric.buildActivity(ArrangeActivity.class).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            RecyclerView list = activity.findViewById(R.id.rv_arrange);
            // Product 3 with the downloaded template gives 14 pages.
            assertEquals(14, list.getAdapter().getItemCount());
            ViewGroup surface = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.frameEditSurface);
            // month page one: its background picture, the masked photo, the photo's copy, the caption
            assertEquals(4, surface.getChildCount());
            Bitmap background = ((BitmapDrawable) ((ImageView) surface.getChildAt(0)).getDrawable()).getBitmap();
            // The first child's top-left pixel must equal the downloaded month background's,
            // decoded from the template folder.
            assertEquals(BitmapFactory.decodeFile(new File(TemplateUtil.getTemplateFolder(activity, "calendar_classic"), "month_bg_a.png").getPath()).getPixel(0, 0),
                    background.getPixel(0, 0));
            AppCompatEditText caption = (AppCompatEditText) surface.getChildAt(3);
            assertEquals("Caption", caption.getHint().toString());
            caption.setText("Our holiday");
            // The typed text is read back from the store for page key 100 right after it is set,
            // with no other step in between.
            List<CollectionMediaDescriptorDatabase.Page> saved = CollectionMediaDescriptorDatabase.Pages.queryAll(activity, book.getIxriTraId(), new int[]{100});
            assertEquals("Our holiday", saved.get(0).getText());
        } finally {
            // Clears the listener on the engine singleton so it does not outlive this test.
            IxriTraUiEngine.getInstance().setDownloadTemplateAdapter(null);
            server.stop();
        }
    }
}
