/*
 * Checks how cover templates load per product and how a cover name maps to its type and background
 * colour, through CoverLayoutEngine's static cover lists and the template cache.
 */
package ai.dalridex.ixritra.opencart.templates;

import android.app.Application;

import com.dranoto.asset.ixritra.ui.screen.CoverControlBuilder;
import com.dranoto.v2.ixritra.CoverLayoutEngine;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ai.dalridex.ixritra.opencart.templates.response.GetTemplateResponse;
import ai.ixritra.aibooks.products.ProductUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CoverTemplatesTest {

    @Test
    public void booksListTheAppCoversAndEachNameHasItsType() {
        Application app = RuntimeEnvironment.getApplication();
        ProductUtils.loadProductsFromCache(app);
        // The cover lists are static and outlive earlier tests, so the colour list is emptied
        // first to see what product 2 adds: nothing.
        CoverLayoutEngine.getCoverList(CoverLayoutEngine.COVER_TYPE.COLOR).clear();
        TemplateUtil.loadCoverTemplates(app, ProductUtils.getProductMap().get(2));
        assertTrue(CoverLayoutEngine.getCoverList(CoverLayoutEngine.COVER_TYPE.COLOR).isEmpty());
        // Product 1 fills both the colour list and the template list.
        TemplateUtil.loadCoverTemplates(app, ProductUtils.getProductMap().get(1));
        assertEquals("color_white", CoverLayoutEngine.getCoverList(CoverLayoutEngine.COVER_TYPE.COLOR).keySet().iterator().next());
        assertEquals("classic", CoverLayoutEngine.getCoverList(CoverLayoutEngine.COVER_TYPE.TEMPLATE).keySet().iterator().next());

        // A cached template response makes its id, t9, resolve as a downloaded cover, while a name
        // found nowhere falls back to TEMPLATE.
        TemplateManager.saveTemplateToCache(app, new Gson().fromJson("{\"id\":\"t9\",\"cover\":{\"backgroundColor\":\"#102030\"}}", GetTemplateResponse.class));
        assertEquals(CoverLayoutEngine.COVER_TYPE.COLOR, CoverControlBuilder.getCoverType(app, "color_sand"));
        assertEquals(CoverLayoutEngine.COVER_TYPE.TEMPLATE, CoverControlBuilder.getCoverType(app, "full_photo"));
        assertEquals(CoverLayoutEngine.COVER_TYPE.DOWNLOAD, CoverControlBuilder.getCoverType(app, "t9"));
        assertEquals(CoverLayoutEngine.COVER_TYPE.TEMPLATE, CoverControlBuilder.getCoverType(app, "unknown"));

        assertEquals(0xFFE8D9B5, TemplateUtil.getCoverBackgroundColor(app, "color_sand"));
        // A downloaded cover's colour comes from its cached backgroundColor, here #102030 with
        // full alpha added.
        assertEquals(0xFF102030, TemplateUtil.getCoverBackgroundColor(app, "t9"));
    }
}
