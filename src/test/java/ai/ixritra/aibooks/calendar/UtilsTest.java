/*
 * Exercises the calendar Utils against the test server and the stub template JSON under
 * stubs/server/templates. The areas covered are template listing and download, how template assets
 * map photos to surfaces, years and months, event settings, QR code and crop mask images, label
 * sorting and text cropping. setUp fixes the US locale, points the OpenCart base URL preference at
 * the server, loads products from cache, selects the calendar product and installs a download
 * adapter that logs each callback as a line in events. Download tests start work and then call
 * waitFor, which polls until an expected line appears.
 */
package ai.ixritra.aibooks.calendar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;

import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.dranoto.v2.ixritra.CoverLayoutEngine;
import com.google.gson.Gson;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.Reader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import ai.dalridex.ixritra.opencart.templates.TemplateManager;
import ai.dalridex.ixritra.opencart.templates.TemplateUtil;
import ai.dalridex.ixritra.opencart.templates.item.Label;
import ai.dalridex.ixritra.opencart.templates.response.GetTemplateResponse;
import ai.dalridex.ixritra.standin.StandInServer;
import ai.dalridex.ixritra.story.StoryApplication;
import ai.ixritra.aibooks.checkout.opencart.OpenCartManagerV2;
import ai.ixritra.aibooks.products.ProductUtils;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UtilsTest {
    /**
     * Key into ProductUtils.getProductMap() for the product selected before each test; the
     * template tests rely on its calendar templates.
     */
    private static final int CALENDAR_PRODUCT = 3;

    private StandInServer server;
    private AppCompatActivity activity;
    /**
     * Copy-on-write because download callbacks may add lines from other threads while the test
     * thread reads the list.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        // A fixed locale keeps month names such as "Feb" the same on every machine.
        Locale.setDefault(Locale.US);
        server = new StandInServer();
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // commit writes synchronously, so the base URL is in place before any request starts.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString(OpenCartManagerV2.PREF_BASE_URL, server.url()).commit();
        ProductUtils.loadProductsFromCache(activity);
        ((StoryApplication) activity.getApplication()).setSelectedProduct(ProductUtils.getProductMap().get(CALENDAR_PRODUCT));
        // Logs callbacks as "started id", "progress id n", "finished id" and "error id code", the
        // exact strings waitFor and the assertions look for.
        IxriTraUiEngine.getInstance().setDownloadTemplateAdapter(new IxriTraUiEngine.DownloadTemplateAdapter() {
            public void onStartedDownload(String templateId) {
                events.add("started " + templateId);
            }

            public void onProgressDownload(String templateId, int progress) {
                events.add("progress " + templateId + " " + progress);
            }

            public void onFinishedDownload(String templateId) {
                events.add("finished " + templateId);
            }

            public void onErrorDownload(String templateId, int errorCode) {
                events.add("error " + templateId + " " + errorCode);
            }
        });
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Up to 500 rounds of idling the main looper and sleeping 20 ms, about 10 s; if the line never
     * arrives, the failure message lists the events seen so far.
     */
    private void waitFor(String event) throws InterruptedException {
        for (int i = 0; i < 500 && !events.contains(event); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(events + " lacks " + event, events.contains(event));
    }

    private File templateFolder(String id) {
        return new File(new File(activity.getFilesDir(), "templates"), id);
    }

    /**
     * The path is relative, so these tests need the module directory as the working directory.
     */
    private static GetTemplateResponse stubTemplate(String id) throws Exception {
        try (Reader reader = new FileReader("stubs/server/templates/" + id + ".json")) {
            return new Gson().fromJson(reader, GetTemplateResponse.class);
        }
    }

    @Test
    public void checkAndDownloadDefaultTemplatePagesThroughTheListAndDownloadsTheChosenTemplate() throws Exception {
        // The id is passed in upper case, yet the events and the folder use calendar_classic.
        Utils.checkAndDownloadDefaultTemplate(activity, null, "CALENDAR_CLASSIC");
        waitFor("finished calendar_classic");

        List<String> ids = new ArrayList<>();
        Utils.getTemplates().forEach(t -> ids.add(t.getId()));
        assertTrue(ids.containsAll(Arrays.asList("calendar_classic", "calendar_modern")));
        // The listing is sorted by each template's order, which puts calendar_modern first.
        assertEquals("sorted by order", "calendar_modern", ids.get(0));
        assertTrue(Utils.getLabels().size() >= 2);
        File folder = templateFolder("calendar_classic");
        // Every asset, including the pressed copy of the mask and both json files, must exist and
        // be non-empty.
        for (String name : new String[]{"cover_bg.png", "month_bg_a.png", "month_bg_b.png", "photo_mask.png", "pressed/photo_mask.png", "template.json", "version.json"}) {
            assertTrue(name, new File(folder, name).length() > 0);
        }
        assertTrue(new File(activity.getFilesDir(), "fonts/DejaVuSerifDisplay.ttf").length() > 0);
        assertTrue(events.contains("progress calendar_classic 100"));
        assertEquals(3, TemplateManager.getTemplateFromCache(activity, "calendar_classic").getRevision());
        // Only the downloaded template is marked as not needing a download; the other listed
        // template still needs one.
        assertFalse(CoverLayoutEngine.getCoverList(CoverLayoutEngine.COVER_TYPE.DOWNLOAD).get("calendar_classic").isNeedToDownload());
        assertTrue(CoverLayoutEngine.getCoverList(CoverLayoutEngine.COVER_TYPE.DOWNLOAD).get("calendar_modern").isNeedToDownload());

        // Up to date now: the same call finishes without fetching the files again.
        new File(folder, "cover_bg.png").delete();
        events.clear();
        Utils.checkAndDownloadDefaultTemplate(activity, null, "calendar_classic");
        waitFor("finished calendar_classic");
        // The deleted file is still missing, so the second call fetched no files.
        assertFalse(new File(folder, "cover_bg.png").exists());
    }

    @Test
    public void checkAndDownloadDefaultTemplateReportsAnErrorForAProductWithoutTemplates() throws Exception {
        ((StoryApplication) activity.getApplication()).setSelectedProduct(ProductUtils.getProductMap().get(2));
        Utils.checkAndDownloadDefaultTemplate(activity, null, null);
        // The id reported in this error event is the text "defaultCover 7", followed by the
        // UNKNOWN ordinal as the code.
        waitFor("error defaultCover 7 " + IxriTraUiEngine.DownloadTemplateErrorCode.UNKNOWN.ordinal());
    }

    @Test
    public void startDownloadTemplateDownloadsAListedTemplate() throws Exception {
        // The listing is fetched first so that calendar_modern is known; clearing events leaves
        // only the second download's lines for the assertions.
        Utils.checkAndDownloadDefaultTemplate(activity, null, "calendar_classic");
        waitFor("finished calendar_classic");
        events.clear();

        Utils.startDownloadTemplate(activity, "calendar_modern");
        waitFor("finished calendar_modern");
        // The first recorded event is progress 10, so that report comes before the started
        // callback.
        assertEquals("progress calendar_modern 10", events.get(0));
        assertTrue(events.contains("started calendar_modern"));
        assertTrue(new File(templateFolder("calendar_modern"), "modern_bg.png").length() > 0);
        assertNotNull(TemplateManager.getTemplateFromCache(activity, "calendar_modern"));

        // An id that no listing named has no cover layout: nothing is downloaded and nothing throws.
        Utils.startDownloadTemplate(activity, "calendar_unknown");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(templateFolder("calendar_unknown").exists());
    }

    @Test
    public void aTemplateFileThatFailsToDownloadIsReportedAndTheTemplateStaysDue() throws Exception {
        // Loads the stub JSON with {base} replaced by the server URL and the background asset
        // renamed to missing.png, then places it in the template map so the task downloads from
        // it.
        String text = Files.readString(new File("stubs/server/templates/calendar_modern.json").toPath())
                .replace("{base}", server.url()).replace("modern_bg.png", "missing.png");
        TemplateManager.getTemplateMap().put("calendar_modern", new Gson().fromJson(text, GetTemplateResponse.class));
        // Runs the download task directly on the thread pool, without going through
        // startDownloadTemplate.
        new Utils.DownloadTemplateTask(activity, "calendar_modern").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        waitFor("error calendar_modern " + IxriTraUiEngine.DownloadTemplateErrorCode.UNKNOWN.ordinal());
        assertFalse(events.contains("finished calendar_modern"));
        // The template still needs an update and nothing was cached, so a failed file leaves the
        // template due for another download.
        assertTrue(TemplateUtil.isNeedToUpdateTemplate(activity, templateFolder("calendar_modern"), "1", "2"));
        assertNull(TemplateManager.getTemplateFromCache(activity, "calendar_modern"));
    }

    @Test
    public void startDownloadTemplateReportsAFailedRequest() throws Exception {
        // Stopping the server first makes the template request fail.
        server.stop();
        Utils.startDownloadTemplate(activity, "calendar_modern");
        waitFor("error calendar_modern " + IxriTraUiEngine.DownloadTemplateErrorCode.UNKNOWN.ordinal());
    }

    @Test
    public void aFailedTemplateListWithoutAnAdapterCrashesNothing() throws Exception {
        // No adapter and no server: the test passes if about 1 s of idling (50 rounds at 20 ms)
        // throws nothing.
        IxriTraUiEngine.getInstance().setDownloadTemplateAdapter(null);
        server.stop();
        Utils.checkAndDownloadDefaultTemplate(activity, null, null);
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void calendarSurfacesPhotosYearsAndMonths() throws Exception {
        GetTemplateResponse template = stubTemplate("calendar_classic");
        // The template must be in the cache before the surface map is built from it.
        TemplateManager.saveTemplateToCache(activity, template);
        CollectionMediaDescriptorDatabase.IxriTra ixriTra = new CollectionMediaDescriptorDatabase.IxriTra();
        ixriTra.setCoverTemplate("calendar_classic");

        Utils.makeNumOfPhotosInSurfaceMap(activity, ixriTra);
        // Cover: two photos; every month one photo, plus the extra one on surfaces 3, 4 and a cycle (6) later 9, 10;
        // the instance copy is not counted.
        LinkedHashMap<Integer, Integer> map = Utils.getPhotosInSurfaceMap();
        // With 2 photos on the cover and 2 on surfaces 3, 4, 9 and 10, the map sums to 19 photos
        // over the 14 surfaces.
        assertEquals(Arrays.asList(2, 1, 1, 2, 2, 1, 1, 1, 1, 2, 2, 1, 1, 1), new ArrayList<>(map.values()));
        assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13), new ArrayList<>(map.keySet()));

        // Indexes run through the surfaces in turn: surface 0 holds photos 0 and 1, so it gives 1.
        // Surface 3 holds photos 4 and 5, so it gives 5, the last photo on that surface.
        assertEquals(1, Utils.getPhotoIndexForSurface(activity, 0));
        assertEquals(5, Utils.getPhotoIndexForSurface(activity, 3));
        assertEquals(1, Utils.getSurfaceIndexFromPhotoIndex(activity, 2));
        assertEquals(3, Utils.getSurfaceIndexFromPhotoIndex(activity, 5));
        // Going the other way, photo 15 falls on surface 10, because surfaces 0 to 9 take
        // 2+1+1+2+2+1+1+1+1+2 = 14 photos and surface 10 holds photos 14 and 15.
        assertEquals(10, Utils.getSurfaceIndexFromPhotoIndex(activity, 15));

        // Surfaces 1 to 12 are the twelve months of the start year, and the cover shares that
        // year; surface 13 rolls over into month 1 of the next year.
        assertEquals(2027, Utils.getYearFromSurfaceIndex(activity, 5, template));
        assertEquals(2028, Utils.getYearFromSurfaceIndex(activity, 13, template));
        assertEquals(2027, Utils.getYearFromSurfaceIndex(activity, 0, template));
        assertEquals(5, Utils.getMonthFromSurfaceIndex(activity, 5, template));
        assertEquals(1, Utils.getMonthFromSurfaceIndex(activity, 13, template));
        // With true, the text is the month name alone; with false, the year follows in brackets.
        assertEquals("Feb", Utils.getMonthTextByIndex(activity, 2027, 2, true));
        assertEquals("Jan(2028)", Utils.getMonthTextByIndex(activity, 2028, 1, false));
        assertEquals(3, Utils.getStrategyFromId(activity, template.getPages().getAssets(), "MONTH_PHOTO_EXTRA"));

        File folder = TemplateUtil.getTemplateFolder(activity, "calendar_classic");
        // One-byte files are enough to exist on disk, while month_bg_a.png is left out on purpose.
        Files.write(new File(folder, "month_bg_b.png").toPath(), new byte[]{1});
        Files.write(new File(folder, "cover_bg.png").toPath(), new byte[]{1});
        // Even months: strategies 2 and 4 with a cycle of 4, so surface 8 is 4 + 4.
        assertEquals(new File(folder, "month_bg_b.png").getAbsolutePath(), Utils.getPageElementPathForSurface(activity, 8, template));
        assertEquals(new File(folder, "cover_bg.png").getAbsolutePath(), Utils.getPageElementPathForSurface(activity, 0, template));
        assertNull("month_bg_a.png is not on disk", Utils.getPageElementPathForSurface(activity, 9, template));
    }

    @Test
    public void eventsComeFromGridAssets() throws Exception {
        GetTemplateResponse template = stubTemplate("calendar_classic");
        assertTrue(Utils.isSupportEvents(activity, template));
        assertEquals(2, Utils.getNumOfEventsPerDate(activity, template));
        // Event slot 1 has a relative target whose top is 0.5, and slot 2 has none, so it returns
        // null.
        assertEquals(0.5f, Utils.getEventRelativeTarget(activity, template, 1).getTop(), 0f);
        assertNull(Utils.getEventRelativeTarget(activity, template, 2));
        assertEquals("right", Utils.getEventAlignment(activity, template, 1));
        assertEquals(3.0f, Utils.eventTextRatio(activity, template), 0f);

        GetTemplateResponse withoutGrid = stubTemplate("calendar_modern");
        // calendar_modern has no grid asset, so events are unsupported and both counts come out as
        // zero.
        assertFalse(Utils.isSupportEvents(activity, withoutGrid));
        assertEquals(0, Utils.getNumOfEventsPerDate(activity, withoutGrid));
        assertEquals(0f, Utils.eventTextRatio(activity, withoutGrid), 0f);
    }

    @Test
    public void createQRCodeFileWritesAJpegThatReadsBackToTheText() throws Exception {
        File file = new File(activity.getFilesDir(), "qr.jpg");
        Utils.createQRCodeFile(activity, 300, 300, "https://example.test/calendar/2027", file.getAbsolutePath(), Color.WHITE);

        byte[] bytes = Files.readAllBytes(file.toPath());
        // The first two bytes every JPEG file starts with.
        assertEquals((byte) 0xFF, bytes[0]);
        assertEquals((byte) 0xD8, bytes[1]);
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // Decodes the image with ZXing's QR reader to show that the written code reads back to the
        // same text.
        BinaryBitmap binary = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)));
        assertEquals("https://example.test/calendar/2027", new QRCodeReader().decode(binary).getText());
    }

    @Test
    public void createCropMaskDarkensWhereTheMaskIsTransparent() throws Exception {
        File folder = new File(activity.getFilesDir(), "mask");
        folder.mkdirs();
        // A 40 by 40 mask, transparent except for an opaque white 20 by 20 square from 10 to 29 on
        // both axes.
        Bitmap mask = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        mask.eraseColor(Color.TRANSPARENT);
        for (int x = 10; x < 30; x++) {
            for (int y = 10; y < 30; y++) {
                mask.setPixel(x, y, Color.WHITE);
            }
        }
        try (FileOutputStream out = new FileOutputStream(new File(folder, "m.png"))) {
            mask.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // Writes the result as pressed/m.png beside the source.
        Utils.createCropMask(folder, "m.png");

        Bitmap pressed = BitmapFactory.decodeFile(new File(folder, "pressed/m.png").getAbsolutePath());
        assertEquals(40, pressed.getWidth());
        // Outside the square, the pressed mask is black at about half alpha (128, within 1).
        assertEquals(128, Color.alpha(pressed.getPixel(2, 2)), 1);
        assertEquals(0, Color.red(pressed.getPixel(2, 2)));
        assertTrue("lighter where the mask is opaque", Color.alpha(pressed.getPixel(20, 20)) < 100);
        // A missing source writes nothing and throws nothing.
        Utils.createCropMask(folder, "missing.png");
        assertFalse(new File(folder, "pressed/missing.png").exists());
    }

    @Test
    public void sortLabelOrdersLabelsInPlace() {
        List<Label> labels = new ArrayList<>(Arrays.asList(new Gson().fromJson(
                "[{\"name\":\"c\",\"order\":3},{\"name\":\"a\",\"order\":1},{\"name\":\"b\",\"order\":2},{\"name\":\"a2\",\"order\":1}]", Label[].class)));
        Utils.sortLabel(activity, labels);
        String[] names = new String[labels.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = labels.get(i).getName();
        }
        // Sorted by ascending order; the tie at order 1 keeps input order, a before a2.
        assertArrayEquals(new String[]{"a", "a2", "b", "c"}, names);
    }

    @Test
    public void checkTextLengthAndCropCutsTextWiderThanTheField() {
        AppCompatEditText editText = new AppCompatEditText(activity);
        editText.setTextSize(20);
        editText.setLayoutParams(new ViewGroup.LayoutParams(300, 100));
        // Measuring exactly 300 by 100 gives the field a width to compare the text against.
        editText.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        editText.setText("Short");
        Utils.checkTextLengthAndCrop(activity, editText);
        assertEquals("Short", editText.getText().toString());
        // Text that fits is left alone, and no input filter is added.
        assertEquals(0, editText.getFilters().length);

        String longText = "A caption that is far too long for the field it is typed into";
        editText.setText(longText);
        Utils.checkTextLengthAndCrop(activity, editText);
        String cut = editText.getText().toString();
        assertTrue(cut, cut.length() > 3 && cut.length() < longText.length());
        assertTrue(longText.startsWith(cut));
        // Long text is cut to a prefix, and a LengthFilter of exactly that length is installed so
        // that typing cannot make it longer again.
        assertEquals(cut.length(), ((InputFilter.LengthFilter) editText.getFilters()[0]).getMax());
    }
}
