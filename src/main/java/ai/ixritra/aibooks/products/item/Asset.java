package ai.ixritra.aibooks.products.item;

/** An overlay image (file name) of a given type (mask, crop, border, foregroundEdit, ...) and where it goes. */
public class Asset {
    private String type;
    private String source;
    private Target target;

    public String getType() {
        return type;
    }

    public String getSource() {
        return source;
    }

    public Target getTarget() {
        return target;
    }
}
