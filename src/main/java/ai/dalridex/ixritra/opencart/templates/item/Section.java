package ai.dalridex.ixritra.opencart.templates.item;

import java.util.List;

/** The cover or the pages of a template: their assets, font and background colour. */
public class Section {
    private List<Asset> assets;
    private Font font;
    private String backgroundColor;

    public List<Asset> getAssets() {
        return assets;
    }

    public Font getFont() {
        return font;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }
}
