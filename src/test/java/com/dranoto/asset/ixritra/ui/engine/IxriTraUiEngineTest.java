/*
 * Checks the photo book UI engine on four things. The first is how a crop is cut from a photo for
 * a given target shape and turn. The second is how a matrix maps that crop into a view. The third
 * is how page backgrounds and caption colours are resolved and bulk-updated. The last is whether
 * fonts survive a JSON round trip. The geometry tests call static helpers directly, while the
 * background test drives the shared engine instance against a book and page stored in the
 * database.
 */
package com.dranoto.asset.ixritra.ui.engine;

import android.app.Application;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;

import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.dranoto.v3.ixritra.style.Font;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ai.dalridex.ixritra.Constants;
import ai.dalridex.ixritra.opencart.templates.TemplateUtil;
import ai.ixritra.aibooks.products.ProductUtils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class IxriTraUiEngineTest {

    /**
     * Compares all four edges as one array, so a failure reports every edge at once, within 1e-4.
     */
    private static void assertRect(float l, float t, float r, float b, RectF rect) {
        assertArrayEquals(new float[]{l, t, r, b}, new float[]{rect.left, rect.top, rect.right, rect.bottom}, 1e-4f);
    }

    /**
     * Applies the matrix to one point and returns where it lands in view pixels.
     */
    private static float[] map(Matrix matrix, float x, float y) {
        float[] point = {x, y};
        matrix.mapPoints(point);
        return point;
    }

    @Test
    public void cropsAreCutAroundTheirCentreToTheTurnedTarget() {
        // Full target, no turn and square aspect: the 400 × 300 photo yields a centred 300 × 300
        // square, so the crop runs from 50/400 = 0.125 to 350/400 = 0.875 across.
        assertRect(0.125f, 0, 0.875f, 1, IxriTraUiEngine.prepareSourceRect(new RectF(0, 0, 1, 1), 400, 300, 0, 1f));
        // turned a quarter, a 400 x 300 photo shows 300 wide: a 1:2 target takes a 400 x 200 band
        assertRect(0, 1 / 6f, 1, 5 / 6f, IxriTraUiEngine.prepareSourceRect(new RectF(0, 0, 1, 1), 400, 300, 90, 0.5f));
        // a narrow strip keeps its width and is cut square around its centre
        assertRect(0.8f, 110 / 300f, 1, 190 / 300f, IxriTraUiEngine.prepareSourceRect(new RectF(0.8f, 0, 1, 1), 400, 300, 0, 1f));
    }

    @Test
    public void theCropFillsTheTargetTurnedThenMirrored() {
        // The square crop from the first case: pixels 50 to 350 across and 0 to 300 down.
        RectF crop = new RectF(0.125f, 0, 0.875f, 1);
        Matrix plain = IxriTraUiEngine.prepareMatrix(crop, 400, 300, 0, false, 100, 100);
        // The crop's top-left corner goes to the view's top-left, and its bottom-right corner
        // (350, 300) goes to (100, 100), so 300 crop pixels fill 100 view pixels.
        assertArrayEquals(new float[]{0, 0}, map(plain, 50, 0), 1e-3f);
        assertArrayEquals(new float[]{100, 100}, map(plain, 350, 300), 1e-3f);
        Matrix flipped = IxriTraUiEngine.prepareMatrix(crop, 400, 300, 0, true, 100, 100);
        // Mirroring sends the crop's top-left corner to the view's top-right corner.
        assertArrayEquals(new float[]{100, 0}, map(flipped, 50, 0), 1e-3f);
        Matrix turned = IxriTraUiEngine.prepareMatrix(crop, 400, 300, 90, false, 100, 100);
        // A 90° turn also sends the top-left corner to the top-right, as a clockwise quarter turn
        // does.
        assertArrayEquals(new float[]{100, 0}, map(turned, 50, 0), 1e-3f);
        Matrix turnedFlipped = IxriTraUiEngine.prepareMatrix(crop, 400, 300, 90, true, 100, 100);
        // Turning then mirroring returns the top-left corner to (0, 0); mirroring first and then
        // turning would land it at (100, 100) instead.
        assertArrayEquals(new float[]{0, 0}, map(turnedFlipped, 50, 0), 1e-3f);
    }

    @Test
    public void pageBackgroundsComeFromThePageThenTheBookAndCaptionsTakeTheTextColour() {
        Application app = RuntimeEnvironment.getApplication();
        CollectionMediaDescriptorDatabase.IxriTra book = new CollectionMediaDescriptorDatabase.IxriTra();
        // The test relies on this cover template name resolving to the expected colour once the
        // templates for product 1 are loaded below.
        book.setCoverTemplate("color_navy");
        CollectionMediaDescriptorDatabase.PhotoBooks.insertOrUpdate(app, book);
        IxriTraUiEngine engine = IxriTraUiEngine.getInstance();
        engine.setIxriTra(book);
        ProductUtils.loadProductsFromCache(app);
        TemplateUtil.loadCoverTemplates(app, ProductUtils.getProductMap().get(1));
        CollectionMediaDescriptorDatabase.Page coloured = new CollectionMediaDescriptorDatabase.Page();
        coloured.setIxriTraId(book.getIxriTraId());
        coloured.setPageIndex(3L);
        coloured.setPageType(CollectionMediaDescriptorDatabase.PageType.CAPTION);
        coloured.setPageBackground(CollectionMediaDescriptorDatabase.ColorOption.COLOR);
        // Only page 3 is stored; page 4 has no record at all.
        CollectionMediaDescriptorDatabase.Pages.insertOrUpdate(app, coloured);

        assertTrue(engine.isColorPageBackground(app, 3, false));
        assertEquals(0xFF1F3A5F, engine.getBackgroundColor(app, 3, false));
        // Page 4 has no stored page, so it reports the automatic background and white.
        assertTrue(engine.isAutoPageBackground(app, 4, false));
        assertEquals(Color.WHITE, engine.getBackgroundColor(app, 4, false));

        // With false, page 3 keeps its own colour while page 4 stops being automatic, so the flag
        // decides whether pages with a set colour are overwritten as well.
        engine.updateAllGraphicPageBackground(app, false, Color.RED, "theme");
        assertTrue(engine.isColorPageBackground(app, 3, false));
        assertFalse(engine.isAutoPageBackground(app, 4, false));
        engine.updateAllGraphicPageBackground(app, true, Color.RED, "theme");
        assertFalse(engine.isColorPageBackground(app, 3, false));
        // Page 3 is read back from the database, so the assertion below checks the stored text
        // colour.
        CollectionMediaDescriptorDatabase.Page caption = CollectionMediaDescriptorDatabase.Pages.queryAll(app, book.getIxriTraId(), new int[]{3}).get(0);
        assertEquals(Color.RED, (int) caption.getTextColor());
        // The book-wide background setting is stored as THEME after the update.
        assertEquals(CollectionMediaDescriptorDatabase.ColorOption.THEME, CollectionMediaDescriptorDatabase.PhotoBooks.query(app, book.getIxriTraId()).getBookAllPageBackground());
    }

    @Test
    public void aStoredFontReadsBackAsTheSameFont() {
        for (Constants.FontType type : Constants.FontType.values()) {
            // Relies on Font.equals comparing content, since fromJson builds a separate object.
            assertEquals(type.getFont(), Font.fromJson(type.getFont().toJson()));
        }
        // Guards the loop above: two different font types must not compare equal, or the
        // round-trip checks would pass for any font.
        assertFalse(Constants.FontType.DEFAULT.getFont().equals(Font.fromJson(Constants.FontType.SERIF_DISPLAY.getFont().toJson())));
    }
}
