package ai.dalridex.ixritra.opencart.templates.item;

import java.util.List;

/** What an asset shows: image URLs (resized copies first), or a text with its hint, font, alignment and turn. */
public class Source {
    private List<String> resized;
    private String original;
    private String align;
    private Float rotate;
    private String hint;
    private String text;
    private Font font;
    private Integer orientation;

    public List<String> getResized() {
        return resized;
    }

    public String getOriginal() {
        return original;
    }

    public String getAlign() {
        return align;
    }

    public Float getRotate() {
        return rotate;
    }

    public String getHint() {
        return hint;
    }

    public String getText() {
        return text;
    }

    public Font getFont() {
        return font;
    }

    public Integer getOrientation() {
        return orientation;
    }
}
