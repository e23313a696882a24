/*
 * Exercises the shared cover-layout client, which turns a stored photo book, its cover page and a
 * cached cover template into a cover surface of positioned elements. Each test stores a book with
 * one turned, flipped cover photo and sets the cover size in millimetres. It then reads back
 * element targets as fractions of the whole cover, which spans back cover, spine and front cover
 * across. One test covers the template's own slots and another takes targets from a supplied map.
 * The last covers the cover with no downloaded template and a change of cover size.
 */
package ai.ixritra.product.lib.internal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.IxriTra;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.Page;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.PageType;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.Pages;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.PhotoBooks;
import com.dranoto.v2.ixritra.CoverLayoutEngine;
import com.dranoto.v3.gps.model.Element;
import com.dranoto.v3.gps.model.Product;
import com.dranoto.v3.gps.model.Rect;
import com.dranoto.v3.gps.model.Source;
import com.dranoto.v3.gps.model.Surface;
import com.dranoto.v3.gps.model.Template;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ai.dalridex.ixritra.opencart.templates.TemplateManager;
import ai.dalridex.ixritra.opencart.templates.response.GetTemplateResponse;
import host.TestMedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InternalGpsClientTest {

    // A downloaded cover template: background art, a photo slot, title and subtitle slots.
    private static final String TEMPLATE = "{'id':'cover_t','cover':{'backgroundColor':'#336699','font':{'color':'#FF0000'},'assets':["
            + "{'id':'cover_pageElement','type':'IMAGE','target':{'relative':{'left':0,'top':0,'right':1,'bottom':1}}},"
            + "{'id':'cover_photo','type':'PHOTO','target':{'relative':{'left':0.1,'top':0.1,'right':0.9,'bottom':0.7}}},"
            + "{'id':'cover_title','type':'TEXT','target':{'relative':{'left':0.1,'top':0.75,'right':0.9,'bottom':0.85}}},"
            + "{'id':'cover_subtitle','type':'TEXT','target':{'relative':{'left':0.1,'top':0.86,'right':0.9,'bottom':0.94}}}]}}";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * One shared instance, so settings passed to its update methods stay in place from one test to
     * the next unless reset.
     */
    private final InternalGpsClient client = InternalGpsClient.INSTANCE;

    @After
    public void resetClient() {
        // Turns map-supplied targets off and empties the target map, so the next test starts on
        // the template-slot path.
        CoverLayoutEngine.setLocalTargetFromJSON(false);
        client.updateMapCoverTargetRect(new HashMap<>());
    }

    /** A 21-page book on the downloaded template, with one cover photo (400 x 300, turned 90 degrees and flipped). */
    private IxriTra book(boolean downloaded) throws Exception {
        // With false, the layout is still registered but its template is never cached, which
        // coverRules uses to reach the cover without a theme.
        if (downloaded) {
            TemplateManager.saveTemplateToCache(context, new Gson().fromJson(TEMPLATE, GetTemplateResponse.class));
        }
        CoverLayoutEngine.addLayoutToDownloadsList(new CoverLayoutEngine.CoverLayout("cover_t", false));
        IxriTra ixriTra = new IxriTra();
        ixriTra.setCoverTemplate("cover_t");
        ixriTra.setProductId("1");
        ixriTra.setNumberOfPages(21L);
        ixriTra.setTitle("Summer");
        ixriTra.setSubtitle("2026");
        // The book is stored before the page is built, and the page then takes the book's id
        // through getIxriTraId.
        PhotoBooks.insertOrUpdate(context, ixriTra);
        Page page = new Page();
        page.setIxriTraId(ixriTra.getIxriTraId());
        page.setPageType(PageType.COVER);
        page.setPageIndex(0L);
        page.setRotate("90");
        page.setFlip("true|false");
        // A 400 × 300 solid blue photo written to the cache folder; the crop assertion below is
        // measured against this aspect.
        page.setFilePath(TestMedia.photo(new File(context.getCacheDir(), "cover.jpg"), Color.BLUE, 400, 300, null, Double.NaN, Double.NaN).getPath());
        Pages.insertOrUpdate(context, page);
        return ixriTra;
    }

    /** Covers of 200 x 200 mm with a 20 mm spine, 3 mm bleed, the spine title 30 mm from the top. */
    private void squareCover() {
        // The first two sizes match the spread plus bleed: 200 back + 20 spine + 200 front = 420
        // wide and 200 high, plus 3 on each side, give 426 × 206.
        client.updateGpsCoverSize(426, 206, 200, 200, 20, 0, 0, 1, 30, 0, new Rect(3, 3, 3, 3));
    }

    @Test
    public void coverSurfacePlacesThemeElementsOnTheFrontCover() throws Exception {
        IxriTra ixriTra = book(true);
        squareCover();
        // Names the asset that the background element is expected to use, as checked below.
        client.updateDownloadAssetname("cover_pageElement");
        Product product = new Product();

        Surface surface = client.createCoverSurface(context, ixriTra, product, false);

        Template cover = product.targetTemplate.get("cover");
        // The template size leaves out the bleed: 420 × 200 rather than the 426 × 206 passed in.
        assertEquals(420, cover.width);
        assertEquals(200, cover.height);
        assertEquals("cover_t", product.coverId);
        assertEquals(Surface.Type.COVER, surface.type);
        assertEquals("#336699", surface.backgroundColor);
        List<Element> elements = surface.elements;
        assertEquals(5, elements.size());

        // The photo: its slot on the front cover (which starts after back cover and spine), raised,
        // turned and flipped as the page says, cropped to the front cover's shape.
        Element photo = elements.get(0);
        // Back cover and spine take 220 / 420 ≈ 0.524 of the width, and front-cover slots are
        // mapped into the remaining 200 / 420.
        double front = 220 / 420.0;
        // The slot's 0.1 to 0.9 across the front becomes (220 + 20) / 420 to (220 + 180) / 420 of
        // the whole cover, while vertical fractions stay as in the template.
        assertRect(front + (1 - front) * 0.1, 0.1, front + (1 - front) * 0.9, 0.7, photo.target);
        assertEquals(100, photo.zIndex);
        assertEquals(((Source.FileSource) photo.source).path, new File(context.getCacheDir(), "cover.jpg").getPath());
        assertEquals(90f, photo.source.rotate, 0);
        assertTrue(photo.source.flipHorizontal);
        Rect crop = photo.source.crop;
        // Crop fractions multiplied by 400 and 300 give the crop's pixel aspect, expected to be (1
        // − 220/420) × 2 = 400/420 ≈ 0.95 within 0.01.
        assertEquals((1 - front) * 2, (crop.right - crop.left) * 400 / ((crop.bottom - crop.top) * 300), 0.01);

        // The background art reaches into the bleed.
        Element background = elements.get(1);
        assertEquals("cover_pageElement", ((Source.AssetSource) background.source).name);
        // Three millimetres of bleed past every edge: −3/420 to 423/420 across and −3/200 to
        // 203/200 down.
        assertRect(-3 / 420.0, -3 / 200.0, 423 / 420.0, 203 / 200.0, background.target);

        // Title and subtitle go up as rendered text; the spine title starts 30 mm down.
        assertTrue(new File(((Source.FileSource) elements.get(2).source).path).length() > 0);
        assertTrue(elements.get(2).target.left > front);
        assertTrue(elements.get(3).target.top > elements.get(2).target.top);
        // A point 30 mm below the top of a 200 mm high cover is 0.15.
        assertEquals(0.15, elements.get(4).target.top, 1e-6);
    }

    @Test
    public void localJsonModeTakesTheServerTargetsAndTheTemplateTextColour() throws Exception {
        IxriTra ixriTra = book(true);
        squareCover();
        // With this flag set, targets are looked up by key in the map below instead of being taken
        // from the template's slots.
        CoverLayoutEngine.setLocalTargetFromJSON(true);
        client.setCoverFolderKey("folder_1");
        Map<String, Rect> targets = new HashMap<>();
        targets.put("photo1", new Rect(0.6, 0.1, 0.9, 0.5));
        targets.put("title1", new Rect(0.6, 0.6, 0.9, 0.7));
        targets.put("spine1", new Rect(0.49, 0.1, 0.51, 0.9));
        client.updateMapCoverTargetRect(targets);
        Product product = new Product();

        List<Element> elements = client.createCoverSurface(context, ixriTra, product, false).elements;

        // No background target is given, so the art stays out; the subtitle has no target.
        assertEquals(4, elements.size());
        // Each placed element's target equals the map entry for its key.
        assertEquals(targets.get("photo1"), elements.get(0).target);
        assertEquals(targets.get("title1"), elements.get(1).target);
        assertNull(elements.get(2).target);
        assertEquals(targets.get("spine1"), elements.get(3).target);
        Bitmap title = BitmapFactory.decodeFile(((Source.FileSource) elements.get(1).source).path);
        int red = 0;
        // Scans the middle row of the rendered title for opaque pixels that are strongly red and
        // low in blue; finding any shows that the template's red font colour reached the rendered
        // text.
        for (int x = 0; x < title.getWidth(); x++) {
            int pixel = title.getPixel(x, title.getHeight() / 2);
            if (Color.alpha(pixel) > 200 && Color.red(pixel) > 200 && Color.blue(pixel) < 60) red++;
        }
        assertTrue(red > 0);
    }

    @Test
    public void coverRules() throws Exception {
        // A template never downloaded has no theme: the plain cover shows the first cover photo on the front half.
        Surface plain = client.createCoverSurface(context, book(false), new Product(), false);
        assertEquals(1, plain.elements.size());
        // The single element covers the right half of the cover, 0.5 to 1 across, at full height.
        assertRect(0.5, 0, 1, 1, plain.elements.get(0).target);

        // A landscape cover's extra width is not carried over to the next, square cover.
        IxriTra ixriTra = book(true);
        // A wider cover size is applied first, and setting the square size afterwards must replace
        // it completely.
        client.updateGpsCoverSize(486, 206, 240, 200, 20, 0, 0, 1, 0, 0, new Rect(3, 3, 3, 3));
        squareCover();
        Element photo = client.createCoverSurface(context, ixriTra, new Product(), false).elements.get(0);
        double front = 220 / 420.0;
        // The expected left edge is the same 240 / 420 as in the first test, so nothing of the
        // wider size remains.
        assertEquals(front + (1 - front) * 0.1, photo.target.left, 1e-6);
    }

    /**
     * Compares all four edges within 1e-6, since the targets are computed fractions.
     */
    private static void assertRect(double left, double top, double right, double bottom, Rect rect) {
        assertEquals(left, rect.left, 1e-6);
        assertEquals(top, rect.top, 1e-6);
        assertEquals(right, rect.right, 1e-6);
        assertEquals(bottom, rect.bottom, 1e-6);
    }
}
