package ai.dalridex.ixritra.opencart.templates.item;

/** Where an asset sits: relative to the surface (0..1), in surface pixels, and the mask that shapes it. */
public class Target {
    private Relative relative;
    private Px px;
    private Mask mask;

    public Relative getRelative() {
        return relative;
    }

    public Px getPx() {
        return px;
    }

    public Mask getMask() {
        return mask;
    }
}
