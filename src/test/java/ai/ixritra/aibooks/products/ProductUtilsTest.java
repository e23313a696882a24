/*
 * Checks that the product catalogue comes from the app's bundled assets while no cached product
 * file exists, and from the cached file once one is written. The first load gives three products,
 * found by id and by SKU, and their category checks, dollar price formatting and print geometry.
 * Selecting the calendar then drives the selected-product queries. Writing a one-product file in
 * euros and loading again replaces both the whole catalogue and the currency.
 */
package ai.ixritra.aibooks.products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import ai.dalridex.ixritra.story.StoryApplication;
import ai.ixritra.aibooks.products.item.Product;

@RunWith(RobolectricTestRunner.class)
public class ProductUtilsTest {
    @Test
    public void catalogueComesFromTheAppAssetsUntilACacheExists() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // No file named by PRODUCTS_FILE exists yet, so this load falls back to the assets'
        // catalogue of three products.
        ProductUtils.loadProductsFromCache(context);
        assertEquals(3, ProductUtils.getProductMap().size());
        Product book = ProductUtils.getProductMap().get(1);
        Product prints = ProductUtils.getProductSkuMap().get("PRINT-4X6");
        Product calendar = ProductUtils.getProductMap().get(3);
        assertTrue(ProductUtils.isIxriTra(book) && !ProductUtils.isTemplates(book));
        assertTrue(ProductUtils.isSPSS(prints) && !ProductUtils.isCalendar(prints));
        assertTrue(ProductUtils.isCalendar(calendar) && ProductUtils.isTemplates(calendar));
        assertEquals("$12.50", ProductUtils.formatPriceWithCurrency(12.5f));
        assertEquals("USD", ProductUtils.getCurrency().getCode());
        // Bleed factor and x offset are compared with these exact fractions within a float
        // tolerance, so a change in the print product's sizes shows here.
        assertEquals(96f / 92f, ProductUtils.getTargetWidthBleedFactor(prints), 1e-6f);
        assertEquals(5f / 102f, ProductUtils.getTargetXOffset(prints), 1e-6f);

        ((StoryApplication) context).setSelectedProduct(calendar);
        // These three answers come from the product stored on the application, not from a product
        // passed in.
        assertTrue(ProductUtils.isTallForSelectedProduct(context));
        assertEquals(14, ProductUtils.getMaxPagesForSelectedProduct(context));
        assertEquals(0.9f, ProductUtils.getMPSSPhotoTarget(context, 0).getRelative().getWidth(), 0f);

        // The cache file goes into the files folder under PRODUCTS_FILE; its JSON sets currency
        // code and symbol, the tax flag and a single product with id 7 and SKU "X".
        Files.write(new File(context.getFilesDir(), ProductUtils.PRODUCTS_FILE).toPath(),
                ("{\"currency\":{\"code\":\"EUR\",\"symbol\":\"\u20ac\"},\"pricesIncludeTax\":false,"
                        + "\"products\":[{\"id\":7,\"sku\":\"X\",\"category\":\"prints\",\"layout\":\"spss\"}]}").getBytes(StandardCharsets.UTF_8));
        ProductUtils.loadProductsFromCache(context);
        // Only the cached product is left, so a reload replaces the map rather than adding to it.
        assertEquals(1, ProductUtils.getProductMap().size());
        assertEquals("X", ProductUtils.getProductMap().get(7).getSku());
        // The symbol comes from the cached currency, and 3f is formatted with two decimals, as
        // 12.5f gave "$12.50" above.
        assertEquals("\u20ac3.00", ProductUtils.formatPriceWithCurrency(3f));
        assertFalse(ProductUtils.isPricesIncludeTax());
    }
}
