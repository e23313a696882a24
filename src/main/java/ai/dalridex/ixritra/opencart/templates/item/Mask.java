package ai.dalridex.ixritra.opencart.templates.item;

/** The mask image (URL) that shapes a photo slot. */
public class Mask {
    private String source;

    public String getSource() {
        return source;
    }
}
