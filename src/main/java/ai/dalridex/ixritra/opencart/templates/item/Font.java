package ai.dalridex.ixritra.opencart.templates.item;

/** A template font: its file URL, PostScript name and text colour ("#RRGGBB"). */
public class Font {
    private String source;
    private String postScriptName;
    private String color;

    public String getSource() {
        return source;
    }

    public String getPostScriptName() {
        return postScriptName;
    }

    public String getColor() {
        return color;
    }
}
