/*
 * Groups a product's print rules, all read through getters: orientation and direction flags, a
 * resolution, size limits and areas, spine growth per page and the photo slots.
 */
package ai.ixritra.aibooks.products.item;

import java.util.List;

/** Print specifications; sizes are in millimetres. */
public class Specifications {
    private boolean rotatable;
    private boolean printable;
    private boolean rtl;
    private int dpi;
    private Limits min;
    private Limits max;
    private Area surface;
    private Area target;
    private float spinePerPage;
    private String surfaceColor;
    /**
     * Each Target here has setters, so a caller can change a slot's pixel rectangle through this
     * list; its relative part has no setters.
     */
    private List<Target> photoTargets;

    public boolean isRotatable() {
        return rotatable;
    }

    public boolean isPrintable() {
        return printable;
    }

    public boolean isRtl() {
        return rtl;
    }

    public int getDpi() {
        return dpi;
    }

    public Limits getMin() {
        return min;
    }

    public Limits getMax() {
        return max;
    }

    public Area getSurface() {
        return surface;
    }

    public Area getTarget() {
        return target;
    }

    public float getSpinePerPage() {
        return spinePerPage;
    }

    public String getSurfaceColor() {
        return surfaceColor;
    }

    public List<Target> getPhotoTargets() {
        return photoTargets;
    }
}
