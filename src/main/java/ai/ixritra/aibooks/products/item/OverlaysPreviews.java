package ai.ixritra.aibooks.products.item;

/** The version 2 overlay and mask of a product, drawn for its default orientation. */
public class OverlaysPreviews {
    private OverlayV2 overlay;
    private Mask mask;
    private String defaultOrientation;

    public OverlayV2 getOverlay() {
        return overlay;
    }

    public Mask getMask() {
        return mask;
    }

    public String getDefaultOrientation() {
        return defaultOrientation;
    }
}
