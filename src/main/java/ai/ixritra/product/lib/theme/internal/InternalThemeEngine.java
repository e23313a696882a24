package ai.ixritra.product.lib.theme.internal;

import android.content.Context;
import android.graphics.Color;

import ai.dalridex.ixritra.opencart.templates.TemplateUtil;
import ai.dalridex.ixritra.opencart.templates.item.Asset;
import ai.dalridex.ixritra.opencart.templates.item.Relative;
import ai.dalridex.ixritra.opencart.templates.item.Section;
import ai.ixritra.aibooks.products.ProductUtils;
import ai.ixritra.aibooks.products.item.Area;
import ai.ixritra.aibooks.products.item.Product;

import com.dranoto.v3.gps.model.Template;

/** Print themes and templates for books: cover themes from the templates the app downloaded, sizes from the product catalogue. */
public class InternalThemeEngine {

    /**
     * The cover theme of an app layout or a downloaded cover template (the JSON kept in the template's folder),
     * from its cover section, or a theme with an empty id when it has none. The COVER surface is the spread: a
     * BACKGROUND_IMAGE box for each IMAGE asset, and on the FRONT_COVER (right half) a COVER_IMAGE box
     * for each PHOTO asset and TITLE then SUB_TITLE boxes for the TEXT assets, at their relative targets;
     * the SPINE (the middle strip) holds a TITLE.
     */
    public static Theme get(Context context, String coverTemplate, String productId, Boolean localTargetFromJSON) {
        Section section = TemplateUtil.getCoverSection(context, coverTemplate);
        if (section == null) {
            return new Theme();
        }
        Theme theme = new Theme(coverTemplate, coverTemplate);
        ThemeSurface cover = new ThemeSurface();
        String color = section.getBackgroundColor();
        cover.getBackground().add(new Background(Color.parseColor(color != null ? color : "#FFFFFF")));
        Box front = cover.add("FRONT_COVER", null, 0.5f, 0, 1, 1);
        Box spine = cover.add("SPINE", null, 0.48f, 0, 0.52f, 1);
        // Each box's index is its number among boxes of its kind; a cover photo's is its cover page index.
        int backgrounds = 0;
        int photos = 0;
        int texts = 0;
        for (Asset asset : section.getAssets()) {
            Relative r = asset.getTarget() != null ? asset.getTarget().getRelative() : null;
            float[] rect = r == null ? new float[]{0, 0, 1, 1} : new float[]{r.getLeft(), r.getTop(), r.getRight(), r.getBottom()};
            if ("IMAGE".equals(asset.getType())) {
                cover.add("BACKGROUND_IMAGE", backgrounds++, rect[0], rect[1], rect[2], rect[3]);
            } else if ("PHOTO".equals(asset.getType())) {
                front.add("COVER_IMAGE", photos++, rect[0], rect[1], rect[2], rect[3]);
            } else if ("TEXT".equals(asset.getType()) && texts < 2) {
                front.add(texts == 0 ? "TITLE" : "SUB_TITLE", texts++, rect[0], rect[1], rect[2], rect[3]);
            }
        }
        spine.add("TITLE", texts, 0, 0.1f, 1, 0.9f);
        theme.surfaces.put("COVER", cover);
        return theme;
    }

    /**
     * The print template (mm) of the cover of a book whose pages run to the range's end: back cover,
     * spine (the product's spine per page for each page) and front cover, with the product's bleed.
     */
    public static Template get(Context context, PageRange range, String productId) {
        if (ProductUtils.getProductMap().isEmpty()) {
            ProductUtils.loadProductsFromCache(context);
        }
        Product product = ProductUtils.getProductMap().get(Integer.valueOf(productId));
        Area target = product.getSpecifications().getTarget();
        float spine = product.getSpecifications().getSpinePerPage() * (range.end + 1);
        float bleed = target.getBleed();
        return new Template(Math.round(target.getWidth() * 2 + spine), Math.round(target.getHeight()),
                new com.dranoto.v3.gps.model.Rect(bleed, bleed, bleed, bleed));
    }
}
