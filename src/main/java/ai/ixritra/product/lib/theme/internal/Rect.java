package ai.ixritra.product.lib.theme.internal;

/** A rect in fractions of a theme surface. */
public class Rect {
    public double left;
    public double top;
    public double right;
    public double bottom;
}
