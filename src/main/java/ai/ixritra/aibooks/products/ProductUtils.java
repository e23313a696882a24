package ai.ixritra.aibooks.products;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;

import ai.dalridex.ixritra.story.StoryApplication;
import ai.ixritra.aibooks.products.item.Area;
import ai.ixritra.aibooks.products.item.Currency;
import ai.ixritra.aibooks.products.item.Product;
import ai.ixritra.aibooks.products.item.Target;

/**
 * The product catalogue (the shop's products.json: kept as {@code files/products.json} when fetched, else the copy in
 * the app's assets) and the sizes and limits of a product, or of the selected one
 * ({@link StoryApplication#getSelectedProduct()}).
 */
public class ProductUtils {
    private static final String TAG = ProductUtils.class.getSimpleName();
    public static final String PRODUCTS_FILE = "products.json";
    private static final float MM_PER_INCH = 25.4f;

    /** The JSON document of the catalogue. */
    private static class Catalogue {
        Currency currency;
        boolean pricesIncludeTax;
        List<Product> products;
    }

    private static final Map<Integer, Product> productMap = new LinkedHashMap<>();
    private static final Map<String, Product> productSkuMap = new LinkedHashMap<>();
    private static Catalogue catalogue = new Catalogue();

    /** Reads the catalogue from the cache file, or from the app's assets when there is no cache. */
    public static void loadProductsFromCache(Context context) {
        File cache = new File(context.getFilesDir(), PRODUCTS_FILE);
        try (InputStream in = cache.exists() ? new FileInputStream(cache) : context.getAssets().open(PRODUCTS_FILE);
             Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            Catalogue loaded = new Gson().fromJson(reader, Catalogue.class);
            productMap.clear();
            productSkuMap.clear();
            for (Product product : loaded.products) {
                productMap.put(product.getId(), product);
                productSkuMap.put(product.getSku(), product);
            }
            catalogue = loaded;
        } catch (Exception e) {
            Log.e(TAG, "loadProductsFromCache: ", e);
        }
    }

    public static Map<Integer, Product> getProductMap() {
        return productMap;
    }

    public static Map<String, Product> getProductSkuMap() {
        return productSkuMap;
    }

    public static Currency getCurrency() {
        return catalogue.currency;
    }

    public static boolean isPricesIncludeTax() {
        return catalogue.pricesIncludeTax;
    }

    /** The price with the currency symbol and two decimals, e.g. "$12.50". */
    public static String formatPriceWithCurrency(float price) {
        return getCurrency().getSymbol() + String.format(Locale.US, "%.2f", price);
    }

    public static String getCategoryName(Product product) {
        return product.getCategory();
    }

    /** A photo book (IxriTra). */
    public static boolean isIxriTra(Product product) {
        return "ixritra".equalsIgnoreCase(product.getLayout());
    }

    /** Single-photo prints: one photo per surface. */
    public static boolean isSPSS(Product product) {
        return "spss".equalsIgnoreCase(product.getLayout());
    }

    public static boolean isCalendar(Product product) {
        return "calendar".equalsIgnoreCase(product.getCategory());
    }

    /** The product's pages come from a downloaded template. */
    public static boolean isTemplates(Product product) {
        return product.isTemplates();
    }

    public static float getWidthMMForProduct(Product product) {
        return product.getSpecifications().getSurface().getWidth();
    }

    public static float getHeightMMForProduct(Product product) {
        return product.getSpecifications().getSurface().getHeight();
    }

    public static float getTargetWidthMMForProduct(Product product) {
        return product.getSpecifications().getTarget().getWidth();
    }

    public static float getTargetHeightMMForProduct(Product product) {
        return product.getSpecifications().getTarget().getHeight();
    }

    /** (target width + bleed on both sides) / target width. */
    public static float getTargetWidthBleedFactor(Product product) {
        Area target = product.getSpecifications().getTarget();
        return (target.getWidth() + 2 * target.getBleed()) / target.getWidth();
    }

    public static float getTargetHeightBleedFactor(Product product) {
        Area target = product.getSpecifications().getTarget();
        return (target.getHeight() + 2 * target.getBleed()) / target.getHeight();
    }

    /** The target's left offset as a fraction of the surface width. */
    public static float getTargetXOffset(Product product) {
        return product.getSpecifications().getTarget().getX() / getWidthMMForProduct(product);
    }

    public static float getTargetYOffset(Product product) {
        return product.getSpecifications().getTarget().getY() / getHeightMMForProduct(product);
    }

    /** Target width / surface width. */
    public static float getTargetWidthRatio(Product product) {
        return getTargetWidthMMForProduct(product) / getWidthMMForProduct(product);
    }

    public static float getTargetHeightRatio(Product product) {
        return getTargetHeightMMForProduct(product) / getHeightMMForProduct(product);
    }

    /** The surface colour ("#RRGGBB"), or null when the product names none. */
    public static String getMPSSSurfaceBGColor(Product product) {
        return product.getSpecifications().getSurfaceColor();
    }

    public static int getSurfaceBackgroundColor(Product product) {
        String color = getMPSSSurfaceBGColor(product);
        return color != null ? Color.parseColor(color) : Color.WHITE;
    }

    private static Product getSelectedProduct(Context context) {
        return ((StoryApplication) context.getApplicationContext()).getSelectedProduct();
    }

    public static int getProductIdForSelectedProduct(Context context) {
        return getSelectedProduct(context).getId();
    }

    public static int getMPSSNumOfPhotosPerPageForSelectedProduct(Context context) {
        return getSelectedProduct(context).getSpecifications().getPhotoTargets().size();
    }

    /** The photo slot of the given index on a page of the selected product. */
    public static Target getMPSSPhotoTarget(Context context, int slotIndex) {
        return getSelectedProduct(context).getSpecifications().getPhotoTargets().get(slotIndex);
    }

    public static int getMaxPagesForSelectedProduct(Context context) {
        return getSelectedProduct(context).getSpecifications().getMax().getPages();
    }

    public static int getMaxPhotosForSelectedProduct(Context context) {
        return getSelectedProduct(context).getSpecifications().getMax().getPhotos();
    }

    /** Cover width / height of the selected product. */
    public static float getCoverAspectRatioForSelectedProduct(Context context) {
        Product product = getSelectedProduct(context);
        return getWidthMMForProduct(product) / getHeightMMForProduct(product);
    }

    public static boolean isTallForSelectedProduct(Context context) {
        return getCoverAspectRatioForSelectedProduct(context) < 1;
    }

    /** Books bound on the right (pages turn right to left). */
    public static boolean isRTLBookForSelectedProduct(Context context) {
        return getSelectedProduct(context).getSpecifications().isRtl();
    }

    /** The cover width in print pixels at the product's dpi. */
    public static float getWidthPxForSelectedProduct(Context context) {
        Product product = getSelectedProduct(context);
        return getWidthMMForProduct(product) / MM_PER_INCH * product.getSpecifications().getDpi();
    }

    /** The spine width in print pixels: the product's spine per page times the book's pages (its minimum if unset). */
    public static float getSpinePxForSelectedProduct(Context context, CollectionMediaDescriptorDatabase.IxriTra ixriTra) {
        Product product = getSelectedProduct(context);
        Long pages = ixriTra.getNumberOfPages();
        float spineMM = product.getSpecifications().getSpinePerPage() * (pages != null ? pages : product.getSpecifications().getMin().getPages());
        return spineMM / MM_PER_INCH * product.getSpecifications().getDpi();
    }
}
